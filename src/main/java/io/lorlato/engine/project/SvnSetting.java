package io.lorlato.engine.project;

import java.nio.file.Path;

/**
 * The svn executable configured in {@code .lorlato/local.yaml}, or a
 * note on why a configured one was ignored.
 */
public record SvnSetting(Path executable, String ignored) {
    /**
     * Both fields null: no executable was configured and nothing was ignored, so notFound() falls
     * through to the generic install hint.
     */
    public static final SvnSetting NONE = new SvnSetting(null, null);

    /** The prerequisite detail for a failed {@code svn} probe. */
    public String notFound() {
        // A configured executable takes precedence over the ignored note, so when both are set
        // only the executable is named.
        if (executable != null) {
            return "svn command-line client not found: svnExecutable in .lorlato/local.yaml ("
                    + executable + ") is not a working svn, and neither LORLATO_SVN nor the PATH has one";
        }
        if (ignored != null) {
            return "svn command-line client not found: neither LORLATO_SVN nor the PATH has one, and " + ignored;
        }
        return "svn command-line client not found; install it or set svnExecutable in .lorlato/local.yaml";
    }
}
