package io.lorlato.api;

/** Outcome of a review run. */
public enum ReviewStatus {
    COMPLETED, PARTIAL, FAILED, CANCELLED
}
