/*
 * Covers the baseline file: write stores finding fingerprints, load returns them as an optional
 * set, mark labels findings against that set, and update folds a review result in. A full update
 * drops saved entries whose rule and file were examined again, but keeps those for skipped rules
 * or unscanned files. A changed-code-only update only appends, and a review that is not completed
 * is refused.
 */
package io.lorlato.engine.baseline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.lorlato.api.BaselineState;
import io.lorlato.api.Coverage;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ReviewStatus;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaselineTest {

    @TempDir
    Path dir;

    private static Finding finding(String fp, String rule, String path) {
        Finding f = new Finding();
        f.fingerprint = fp;
        f.ruleId = rule;
        f.ruleVersion = "1.0.0";
        f.path = path;
        return f;
    }

    /**
     * Builds a completed result with rules R1 and R2 enabled and files A.java and B.java scanned;
     * these define the rule and file pairs the update tests treat as re-examined, and changedOnly
     * sets the changed-code-only flag.
     */
    private static ReviewResult completed(List<Finding> findings, boolean changedOnly) {
        ReviewResult r = new ReviewResult();
        r.status = ReviewStatus.COMPLETED;
        r.engineVersion = "test";
        r.coverage.allApplicableChecksCompleted = true;
        r.coverage.changedCodeOnly = changedOnly;
        r.findings.addAll(findings);
        r.rules = new ReviewResult.RuleSetInfo();
        for (String id : List.of("R1", "R2")) {
            ReviewResult.RuleRef ref = new ReviewResult.RuleRef();
            ref.id = id;
            ref.enabled = true;
            r.rules.rules.add(ref);
        }
        for (String p : List.of("A.java", "B.java")) {
            Coverage.FileCoverage fc = new Coverage.FileCoverage();
            fc.path = p;
            fc.status = Coverage.FileCoverage.Status.SCANNED;
            r.coverage.files.add(fc);
        }
        return r;
    }

    @Test
    void markUsesSavedFingerprints() throws Exception {
        Path file = dir.resolve("baseline.json");
        Baseline.write(file, List.of(finding("old", "R1", "A.java")), "test");
        List<Finding> now = List.of(finding("old", "R1", "A.java"), finding("new", "R1", "A.java"));
        // The saved set is {old}, so the matching finding becomes EXISTING and the other becomes
        // NEW.
        Baseline.mark(now, Baseline.load(file));
        assertEquals(BaselineState.EXISTING, now.get(0).baselineState);
        assertEquals(BaselineState.NEW, now.get(1).baselineState);
        // With no baseline at all, the earlier marks are overwritten with UNKNOWN.
        Baseline.mark(now, Optional.empty());
        assertEquals(BaselineState.UNKNOWN, now.get(0).baselineState);
    }

    @Test
    void onlyCompletedReviewMayUpdate() {
        ReviewResult r = completed(List.of(), false);
        r.status = ReviewStatus.PARTIAL;
        assertThrows(IllegalArgumentException.class,
                () -> Baseline.update(dir.resolve("baseline.json"), r, new ReviewRequest()));
    }

    @Test
    void fullUpdateReplacesReexaminedEntriesAndKeepsSkippedRules() throws Exception {
        Path file = dir.resolve("baseline.json");
        Baseline.write(file, List.of(finding("gone", "R1", "A.java"), finding("skipped", "R2", "A.java"),
                finding("elsewhere", "R1", "C.java")), "test");
        ReviewResult r = completed(List.of(finding("fresh", "R1", "B.java")), false);
        r.coverage.issues.add(new Coverage.CoverageIssue("RULE_SKIPPED_TIMEOUT", "R2", "A.java", "slow", 1));
        Baseline.update(file, r, new ReviewRequest());
        // gone (R1 on A.java) was examined again and not found, so it is dropped; skipped survives
        // because R2 timed out on A.java; elsewhere survives because C.java is not among the
        // scanned files; fresh is added.
        assertEquals(Optional.of(Set.of("skipped", "elsewhere", "fresh")), Baseline.load(file));
    }

    @Test
    void changedFilesOnlyUpdateAppends() throws Exception {
        Path file = dir.resolve("baseline.json");
        Baseline.write(file, List.of(finding("gone", "R1", "A.java")), "test");
        // The same rule and file that a full update would replace, yet with changedOnly true gone
        // is kept and fresh is appended.
        Baseline.update(file, completed(List.of(finding("fresh", "R1", "A.java")), true), new ReviewRequest());
        assertEquals(Optional.of(Set.of("gone", "fresh")), Baseline.load(file));
    }
}
