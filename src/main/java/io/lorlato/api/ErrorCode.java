package io.lorlato.api;

/** Codes of review errors and exceptions shown to the user. */
public enum ErrorCode {
    /**
     * ReviewError.toString prints the constant's name, so renaming one changes user-visible text.
     */
    INVALID_REQUEST,
    INTERNAL_ERROR,
    INVALID_RULE,
    SVN_UNAVAILABLE,
    PATH_OUTSIDE_PROJECT,
    REVIEW_BUDGET_EXCEEDED,
    NOT_FOUND,
    INVALID_CONFIGURATION
}
