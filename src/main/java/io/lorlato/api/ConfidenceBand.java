package io.lorlato.api;

/** How sure a finding (or a test hint) is. */
public enum ConfidenceBand {
    /**
     * Finding.reviewPriority uses these same three values.
     */
    HIGH, MEDIUM, LOW
}
