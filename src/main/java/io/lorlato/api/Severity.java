package io.lorlato.api;

/** Severity of a finding or an issue; the names are the user-facing spellings. */
public enum Severity {
    /**
     * Declared strongest first; FindingMerger ranks by ordinal, so reordering changes which
     * finding becomes primary.
     */
    ERROR, WARNING, INFO
}
