package io.lorlato.rules.io;

/**
 * Limits of a loaded document: its size in bytes, the nesting depth of arrays and objects,
 * and the number of YAML aliases.
 */
public record DocumentLimits(long maxBytes, int maxDepth, int maxAliases) {

    /** For configuration files (project.yaml, suppressions, test maps). */
    public static DocumentLimits defaults() {
        return new DocumentLimits(1L << 20, 32, 20);
    }

    /** For large generated documents such as rule manifests and baselines. */
    public static DocumentLimits manifests() {
        return new DocumentLimits(64L << 20, 64, 50);
    }
}
