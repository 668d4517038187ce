package io.lorlato.api;

/** An error that kept (part of) a review from completing. Treated as immutable once built. */
public class ReviewError {
    public ErrorCode code;
    public String message;
    public String path;
    public String detail;

    public ReviewError() {
    }

    public ReviewError(ErrorCode code, String message, String path, String detail) {
        this.code = code;
        this.message = message;
        this.path = path;
        this.detail = detail;
    }

    /** {@code CODE: message [path] (detail)}, leaving out the parts that are null. */
    @Override
    public String toString() {
        // A null code or message prints as "null"; only path and detail are left out when null.
        StringBuilder b = new StringBuilder().append(code).append(": ").append(message);
        if (path != null) b.append(" [").append(path).append(']');
        if (detail != null) b.append(" (").append(detail).append(')');
        return b.toString();
    }
}
