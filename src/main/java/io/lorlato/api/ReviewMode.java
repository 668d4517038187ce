package io.lorlato.api;

/** What a review compares: the files alone, BASE against the working copy, or two revisions. */
public enum ReviewMode {
    /**
     * A request with a null mode is treated as SINGLE.
     */
    SINGLE, SVN_BASE_TO_SNAPSHOT, SVN_REVISIONS
}
