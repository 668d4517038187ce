package io.lorlato.api;

/** How well a file could be analysed, best first. */
public enum AnalysisQuality {
    /**
     * Order matters: worst() compares ordinals, so a later constant is worse.
     */
    RESOLVED, PARTIAL, SYNTAX_ONLY, UNAVAILABLE;

    /** The lower quality of the two; a null argument gives the other one. */
    public static AnalysisQuality worst(AnalysisQuality a, AnalysisQuality b) {
        if (a == null) return b;
        if (b == null) return a;
        // On a tie, a is returned.
        return a.ordinal() >= b.ordinal() ? a : b;
    }
}
