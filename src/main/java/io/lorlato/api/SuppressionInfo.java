package io.lorlato.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

/** Why and how a finding is suppressed. */
public class SuppressionInfo {

    public enum Kind { INLINE, FILE }

    public enum Status { ACTIVE, EXPIRED, NOT_PERMITTED }

    public Kind kind;
    public Status status;
    public String id;
    public String reason;
    public String owner;
    public String approvedBy;
    /** ISO date. */
    public String createdAt;
    /** ISO date, or null for no expiry. */
    public String expiresAt;
    /** {@code path:line} or {@code .lorlato/suppressions.yaml#id}. */
    public String source;

    /**
     * Kept out of JSON because it is derived. Only ACTIVE counts; EXPIRED, NOT_PERMITTED and a
     * null status give false.
     */
    @JsonIgnore
    public boolean isActive() {
        return status == Status.ACTIVE;
    }
}
