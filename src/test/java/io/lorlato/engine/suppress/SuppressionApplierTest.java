/*
 * Runs the built-in rules over JDT facts of one fixed source and passes the findings to
 * SuppressionApplier.apply. apply marks suppressed findings in place and returns issues and
 * diagnostic findings. The first test covers inline comment directives, including one with a
 * misspelled attribute. The second rewrites suppressions.yaml for each case and checks expiry,
 * team policy, and the approval needed by an entry without a member. Each case calls findings()
 * again, because apply changes the findings it is given.
 */
package io.lorlato.engine.suppress;

import static org.junit.jupiter.api.Assertions.*;

import io.lorlato.analysis.diff.ChangedLines;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.Finding;
import io.lorlato.api.SuppressionInfo.Status;
import io.lorlato.engine.EngineMessages;
import io.lorlato.rules.model.PackageManifest.TeamPolicy;
import io.lorlato.rules.runtime.RuleExecutor;
import io.lorlato.rules.runtime.RuleExecutorTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SuppressionApplierTest {
    @TempDir Path root;

    static final JavaFileFacts FACTS = RuleExecutorTest.facts("src/p/Cmd.java", """
            package p;
            public class Cmd {
                void run() throws Exception {
                    // lorlato:disable-next-line SR-SEC-COMMAND-001 reason="fixed argument list"
                    Runtime.getRuntime().exec("ls");
                }
                void stop() {
                    System.exit(1);
                }
                void gc() {
                    System.gc(); // lorlato:disable-line SR-PERF-GC-001 reson="typo"
                }
            }
            """);
    /**
     * A fixed review date keeps the expiry checks independent of the clock.
     */
    static final LocalDate TODAY = LocalDate.parse("2024-01-01");

    static List<Finding> findings() {
        return RuleExecutorTest.execute(null, FACTS, null, ChangedLines.ALL, "en", 10_000, new RuleExecutor.Health()).findings();
    }

    static Finding of(List<Finding> all, String ruleId) {
        return all.stream().filter(f -> f.ruleId.equals(ruleId)).findFirst().orElseThrow();
    }

    @Test
    void inlineDirectiveAndInvalidComment() {
        List<Finding> all = findings();
        var out = SuppressionApplier.apply(all, FACTS, FileSuppressions.Loaded.EMPTY, null, TODAY, EngineMessages.forLocale("en"));
        Finding cmd = of(all, "SR-SEC-COMMAND-001");
        assertEquals(List.of(false, Status.ACTIVE, "src/p/Cmd.java:4"), List.of(cmd.effective, cmd.suppression.status, cmd.suppression.source));
        assertTrue(of(all, "SR-GEN-EXIT-001").effective);
        assertEquals(List.of("INVALID_SUPPRESSION"), out.issues().stream().map(i -> i.code).toList());
        Finding diag = out.diagnostics().get(0);
        assertEquals(List.of(SuppressionApplier.META_RULE_ID, 11), List.of(diag.ruleId, diag.primaryLocation.range.startLine));
        assertTrue(diag.message.summary.endsWith("unknown attribute reson"), diag.message.summary);
    }

    @Test
    void fileEntriesExpiryWideEntriesAndTeamPolicy() throws Exception {
        // The member entry expires on 2024-01-10, nine days after TODAY. It is NOT_PERMITTED under
        // a team limit of 5 and ACTIVE under 30. The wide entry names a whole file with no member
        // and is refused until approvedBy is added.
        String member = "{id: s1, ruleId: SR-GEN-EXIT-001, path: \"src/**\", member: \"p.Cmd#stop()\", reason: CLI, expiresAt: 2024-01-10}";
        String wide = "{id: s2, ruleId: SR-GEN-EXIT-001, path: src/p/Cmd.java, reason: CLI}";
        // Each row holds the entry text, the team policy or null, the review date and the expected
        // status. The 2024-02-01 date is past the entry's expiry, so that row expects EXPIRED.
        Object[][] cases = {
                {member, null, TODAY, Status.ACTIVE},
                {member, null, LocalDate.parse("2024-02-01"), Status.EXPIRED},
                {member, new TeamPolicy(5), TODAY, Status.NOT_PERMITTED},
                {member, new TeamPolicy(30), TODAY, Status.ACTIVE},
                {wide, null, TODAY, Status.NOT_PERMITTED},
                {wide.replace("}", ", approvedBy: lead}"), null, TODAY, Status.ACTIVE},
        };
        Path yaml = root.resolve("suppressions.yaml");
        for (Object[] c : cases) {
            // The file is rewritten and reloaded for each case, so each row sees only its own
            // entry.
            Files.writeString(yaml, "suppressionsFormatVersion: \"1.0\"\nsuppressions:\n  - " + c[0] + "\n");
            List<Finding> all = findings();
            SuppressionApplier.apply(all, FACTS, FileSuppressions.load(yaml), (TeamPolicy) c[1], (LocalDate) c[2],
                    EngineMessages.forLocale("en"));
            Finding f = of(all, "SR-GEN-EXIT-001");
            assertEquals(c[3], f.suppression.status, (String) c[0]);
            // Any status other than ACTIVE leaves the finding effective.
            assertEquals(c[3] != Status.ACTIVE, f.effective);
        }
    }
}
