package io.lorlato.scm.svn;

import io.lorlato.api.ErrorCode;

/** A failed Subversion operation; the message is the reason shown to the user. */
public class ScmException extends Exception {
    /**
     * Callers map the failure by this code, not by the message text.
     */
    private final ErrorCode code;

    public ScmException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    /** The code of the review error this failure becomes. */
    public ErrorCode code() {
        return code;
    }
}
