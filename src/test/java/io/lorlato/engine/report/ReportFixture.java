/*
 * Supplies the fixed review result and source text that the report tests render and verify. Both
 * findings sit in PATH, and the file coverage entry stores the SHA-256 of SOURCE, so verifying
 * against a folder that holds SOURCE at PATH finds the file unchanged. Coverage is marked
 * incomplete, with one failed rule and one config warning.
 */
package io.lorlato.engine.report;

import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.Coverage;
import io.lorlato.api.Finding;
import io.lorlato.api.FindingMessage;
import io.lorlato.api.Location;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ReviewStatus;
import io.lorlato.api.Severity;
import io.lorlato.api.SourceRange;
import io.lorlato.api.SuppressionInfo;
import io.lorlato.rules.io.CanonicalJson;

import java.nio.charset.StandardCharsets;

/** A hand-built result: one effective finding, one suppressed finding and two coverage issues. */
final class ReportFixture {
    static final String PATH = "src/App.java";
    static final String SOURCE = "class App {\n  void run() {\n    Runtime.getRuntime().exec(cmd);\n  }\n}\n";

    private ReportFixture() {
    }

    /**
     * The counts agree with the findings added: raw 2 equals effective 1 plus suppressed 1.
     */
    static ReviewResult result() {
        ReviewResult r = new ReviewResult();
        r.startedAt = "2024-05-01T10:00:00Z";
        r.mode = ReviewMode.SINGLE;
        r.engineVersion = "0.1.8";
        r.status = ReviewStatus.COMPLETED;
        r.findings.add(finding("SR-SEC-COMMAND-001", Severity.ERROR, 3, "fp-exec", "Runtime.exec runs a command"));
        Finding suppressed = finding("SR-GEN-EXIT-001", Severity.WARNING, 2, "fp-exit", "System.exit stops the JVM");
        suppressed.effective = false;
        suppressed.suppression = new SuppressionInfo();
        suppressed.suppression.kind = SuppressionInfo.Kind.INLINE;
        suppressed.suppression.status = SuppressionInfo.Status.ACTIVE;
        suppressed.suppression.reason = "tool exits on purpose";
        r.findings.add(suppressed);
        r.rawFindingCount = 2;
        r.effectiveFindingCount = 1;
        r.suppressedFindingCount = 1;
        Coverage c = r.coverage;
        c.filesScanned = 1;
        c.rulesExecuted = 3;
        c.rulesSkipped = 1;
        // Together with the failed rule, this leaves the checks incomplete, and the report tests
        // expect an INCOMPLETE verdict.
        c.allApplicableChecksCompleted = false;
        c.issues.add(new Coverage.CoverageIssue("RULE_FAILED", "SR-GEN-API-001", PATH, "detector failed", 2));
        c.issues.add(new Coverage.CoverageIssue("CONFIG_WARNING", null, null, "unknown key", 1));
        Coverage.FileCoverage file = new Coverage.FileCoverage();
        file.path = PATH;
        file.status = Coverage.FileCoverage.Status.SCANNED;
        file.origin = "DISK";
        file.encoding = "UTF-8";
        // Hash of the UTF-8 bytes of SOURCE; appending to the file on disk makes verification list
        // PATH as changed.
        file.contentHash = CanonicalJson.sha256Hex(SOURCE.getBytes(StandardCharsets.UTF_8));
        c.files.add(file);
        r.timingsMs.put("total", 1234L);
        return r;
    }

    private static Finding finding(String ruleId, Severity severity, int line, String fingerprint, String summary) {
        Finding f = new Finding();
        // The result id and the fingerprint share a suffix; the acceptance log in the report tests
        // targets this finding as f:fp-exec.
        f.resultId = "f-" + fingerprint;
        f.ruleId = ruleId;
        f.ruleVersion = "1.0.0";
        f.detectorId = "java.forbidden-call";
        f.detectorVersion = "1.0.0";
        f.title = summary;
        f.severity = severity;
        f.confidenceBand = ConfidenceBand.HIGH;
        f.reviewPriority = ConfidenceBand.HIGH;
        // ERROR maps to MUST_FIX and any other severity to SHOULD_FIX.
        f.businessVerdict = severity == Severity.ERROR ? "MUST_FIX" : "SHOULD_FIX";
        f.path = PATH;
        f.primaryLocation = new Location(PATH, new SourceRange(line, 5, line, 30, 20, 45), null, "PRIMARY", "CURRENT", null);
        f.message = new FindingMessage(summary, "Because.", "Do not.");
        f.fingerprint = fingerprint;
        return f;
    }
}
