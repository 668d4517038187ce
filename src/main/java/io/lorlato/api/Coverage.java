/*
 * A mutable record of what a review scanned, with public fields: counters, a list of notes, and
 * per-file entries that can carry per-rule results. Callers fill the fields directly.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** What a review looked at and what it could not do. */
public class Coverage {
    /**
     * Both lists start empty rather than null, so callers can add to them at once.
     */
    public List<CoverageIssue> issues = new ArrayList<>();
    public List<FileCoverage> files = new ArrayList<>();
    public int filesScanned;
    public int filesExcluded;
    public int filesFailed;
    public int filesSkipped;
    public int rulesExecuted;
    public int rulesSkipped;
    public boolean changedCodeOnly;
    public boolean allApplicableChecksCompleted;

    /** A note or limitation; {@code count} collects repeats of the same issue. */
    public static class CoverageIssue {
        public String code;
        public String ruleId;
        public String path;
        public String detail;
        public int count;

        /**
         * Leaves every field at its default, null or zero.
         */
        public CoverageIssue() {
        }

        public CoverageIssue(String code, String ruleId, String path, String detail, int count) {
            this.code = code;
            this.ruleId = ruleId;
            this.path = path;
            this.detail = detail;
            this.count = count;
        }
    }

    /** One file of the review. */
    public static class FileCoverage {

        public enum Status { SCANNED, SKIPPED, FAILED, EXCLUDED }

        public String path;
        public Status status;
        public String reason;
        /**
         * Plain strings describing where the file content came from and how it was decoded; no
         * format is enforced here.
         */
        public String svnStatus;
        public String baseRevision;
        public String origin;
        public String contentHash;
        public String encoding;
        public AnalysisQuality quality;
        /**
         * Unlike the lists above, this has no initializer and stays null until it is set.
         */
        public List<RuleCoverage> rules;
    }

    /** How one rule ran on one file. */
    public static class RuleCoverage {
        public String ruleId;
        public String status;
        public String detail;
        /**
         * Measured in nanoseconds.
         */
        public long durationNanos;

        /**
         * Leaves every field at its default, null or zero.
         */
        public RuleCoverage() {
        }

        public RuleCoverage(String ruleId, String status, String detail, long durationNanos) {
            this.ruleId = ruleId;
            this.status = status;
            this.detail = detail;
            this.durationNanos = durationNanos;
        }
    }
}
