package io.lorlato.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The outcome of a review; round-trips through {@code ProtocolJson.mapper()}. */
public class ReviewResult {
    /** ISO instant. */
    public String startedAt;
    public String requestId;
    public Long documentVersion;
    public ReviewMode mode;
    public String engineVersion;
    public String snapshotId;
    public RuleSetInfo rules;
    public List<ReviewError> errors = new ArrayList<>();
    /**
     * Starts as an empty Coverage whose allApplicableChecksCompleted is false, so the no-risk
     * statement stays off until coverage is filled in.
     */
    public Coverage coverage = new Coverage();
    /**
     * Insertion order of the timing entries is kept; values are milliseconds.
     */
    public Map<String, Long> timingsMs = new LinkedHashMap<>();
    public String svnClient;
    public ReviewStatus status;
    public List<Finding> findings = new ArrayList<>();
    public List<Finding> resolvedFindings = new ArrayList<>();
    /** Indices into {@link #resolvedFindings}, grouped by path and line. */
    public List<List<Integer>> resolvedGroups;
    public List<TestHint> testHints = new ArrayList<>();
    public List<ImpactHint> impact = new ArrayList<>();
    public int rawFindingCount;
    public int effectiveFindingCount;
    public int suppressedFindingCount;
    public AnalysisQuality analysisQuality;

    /** True when the review may state that it found no risk: complete, error-free and without findings. */
    public boolean noRiskStatementAllowed() {
        // All conditions must hold. A null coverage blocks the statement, while errors must not be
        // null here.
        return status == ReviewStatus.COMPLETED
                && errors.isEmpty()
                && coverage != null
                && coverage.allApplicableChecksCompleted
                && effectiveFindingCount == 0;
    }

    /** The rule set the review ran with. */
    public static class RuleSetInfo {
        public List<PackageRef> packages = new ArrayList<>();
        public List<RuleRef> rules = new ArrayList<>();
        public String snapshotDigest;
        public String configDigest;
    }

    /** One loaded rule package; trust is e.g. BUILTIN or LOCAL_DRAFT. */
    public static class PackageRef {
        public String packageId;
        public String packageVersion;
        public String trust;
        public String manifestDigest;
    }

    /** One effective rule; {@code changedBy} maps a setting to the layer that changed it. */
    public static class RuleRef {
        public String id;
        public boolean enabled;
        public Severity severity;
        /**
         * Setting name maps to the name of the layer that last changed it; null when nothing
         * changed.
         */
        public Map<String, String> changedBy;
    }
}
