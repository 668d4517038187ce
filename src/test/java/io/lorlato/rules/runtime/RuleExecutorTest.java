/*
 * Runs RuleExecutor over JDT facts of a small class, using the built-in rule package or a
 * hand-built snapshot. It checks findings, per-rule run statuses, notes and issues. The facts and
 * execute helpers are public and are also used by SuppressionApplierTest, so changes to their
 * signatures reach beyond this class. The last test passes one Health through four runs: the first
 * three record failures and the fourth reports CIRCUIT_OPEN.
 */
package io.lorlato.rules.runtime;

import static org.junit.jupiter.api.Assertions.*;

import io.lorlato.analysis.diff.ChangedLines;
import io.lorlato.analysis.java.JavaProjectContext;
import io.lorlato.analysis.java.JdtAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.Severity;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.ValidationReport;
import io.lorlato.engine.rules.BuiltinRules;
import io.lorlato.rules.catalog.Detector;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.model.RuleGroup;
import io.lorlato.rules.runtime.RuleExecutor.RunStatus;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class RuleExecutorTest {
    static final String CMD = """
            package p;
            public class Cmd {
                void run(int n) throws Exception {
                    Runtime.getRuntime().exec("ls");
                }
                void stop() {
                    System.exit(1);
                }
            }
            """;

    /** Real facts of one buffer from JDT. */
    public static JavaFileFacts facts(String path, String text) {
        // The context is rooted at the working directory with source level 17. The facts returned
        // are those stored under the buffer's own path.
        var ctx = JavaProjectContext.builder(Path.of(".")).sourceLevel("17").build();
        return new JdtAnalyzer().analyze(ctx, List.of(SourceText.buffer(path, text)), CancelToken.none()).files().get(path);
    }

    /** Runs rules (the built-in package when null) over facts. */
    public static RuleExecutor.Outcome execute(RuleSnapshot rules, JavaFileFacts f, JavaFileFacts base,
                                               ChangedLines changed, String locale, long budget, RuleExecutor.Health h) {
        // A null base selects SINGLE mode and any base selects SVN_BASE_TO_SNAPSHOT. In SINGLE
        // mode, SR-GEN-API-001 is skipped, as the first test shows.
        var ctx = new RuleExecutor.Context(base == null ? ReviewMode.SINGLE : ReviewMode.SVN_BASE_TO_SNAPSHOT, locale, "17", Set.of(), budget);
        return new RuleExecutor().execute(rules == null ? builtin() : rules, f, base, changed, ctx, h, CancelToken.none(), Map.of());
    }

    static RuleSnapshot builtin() {
        // orElseThrow fails the test if the built-in package cannot be located. The snapshot gets
        // an empty map and a fresh validation report.
        var p = new RulePackageLoader(new RuleCompiler(DetectorRegistry.builtin())).load(BuiltinRules.locate().orElseThrow(), Map.of());
        return RulePackageLoader.snapshot(List.of(p), Map.of(), "c", new ValidationReport());
    }

    static RunStatus status(RuleExecutor.Outcome o, String id) {
        // Throws if no run was recorded for that rule id.
        return o.runs().stream().filter(r -> r.ruleId().equals(id)).findFirst().orElseThrow().status();
    }

    @Test
    void forbiddenCallsWithLocalizedMessagesAndChangedLines() {
        JavaFileFacts f = facts("src/p/Cmd.java", CMD);
        var out = execute(null, f, null, ChangedLines.ALL, "zh-CN", 10_000, new RuleExecutor.Health());
        // Only the command and exit rules produce findings here. SR-PERF-GC-001 runs but finds no
        // call.
        assertEquals(List.of("SR-SEC-COMMAND-001", "SR-GEN-EXIT-001"), out.findings().stream().map(x -> x.ruleId).toList());
        Finding cmd = out.findings().get(0);
        assertEquals("执行操作系统命令", cmd.title);
        assertEquals("java.lang.Runtime#exec 启动了一个操作系统进程。", cmd.message.summary);
        assertEquals(List.of("MUST_FIX", "p.Cmd#run(int)", 4, "CURRENT"),
                List.of(cmd.businessVerdict, cmd.containerSignature, cmd.primaryLocation.range.startLine, cmd.primaryLocation.side));
        // The fingerprint is built from rule id, path, container signature and called API, with no
        // line number.
        assertEquals(Fingerprints.of("SR-SEC-COMMAND-001", "src/p/Cmd.java", "p.Cmd#run(int)", "java.lang.Runtime#exec"), cmd.fingerprint);
        var builtinRule = builtin().rule("SR-SEC-COMMAND-001").orElseThrow();
        // RuleExecutor.message renders the same finding's summary again in another locale.
        assertEquals("java.lang.Runtime#exec が OS のプロセスを起動しています。", RuleExecutor.message(builtinRule, cmd, "ja").summary);
        assertEquals("java.lang.Runtime#exec starts an operating-system process.", RuleExecutor.message(builtinRule, cmd, "en").summary);

        // Without a base, the comparison rule is skipped by mode and leaves a
        // RULE_REQUIRES_COMPARISON note.
        assertEquals(RunStatus.SKIPPED_MODE, status(out, "SR-GEN-API-001"));
        assertEquals("RULE_REQUIRES_COMPARISON", out.notes().get(0).code);
        assertEquals(RunStatus.EXECUTED, status(out, "SR-PERF-GC-001"));

        // Restricting changed lines to 7 keeps only the System.exit finding. A null locale gives
        // the English title.
        var line7 = execute(null, f, null, ChangedLines.of(List.of(7)), null, 10_000, new RuleExecutor.Health());
        assertEquals(List.of("JVM shutdown from application code"), line7.findings().stream().map(x -> x.title).toList());
    }

    @Test
    void signatureChangedComparesBaseAndCurrentFacts() {
        JavaFileFacts base = facts("src/p/Cmd.java", CMD);
        JavaFileFacts now = facts("src/p/Cmd.java", CMD.replace("void run(int n)", "void run(long n)"));
        var out = execute(null, now, base, ChangedLines.of(List.of(3)), "en", 10_000, new RuleExecutor.Health());
        Finding f = out.findings().stream().filter(x -> x.ruleId.equals("SR-GEN-API-001")).findFirst().orElseThrow();
        assertEquals("p.Cmd#run(int) was changed to p.Cmd#run(long).", f.message.summary);
        assertEquals(List.of("BASE", 3), List.of(f.relatedLocations.get(0).side, f.relatedLocations.get(0).range.startLine));
    }

    @Test
    void failuresTimeoutsAndTheCircuitBreaker() throws Exception {
        var rules = new java.util.ArrayList<CompiledRule>();
        for (var d : List.of(new TestDetector("test.boom", 0), new TestDetector("test.slow", 5_000))) {
            // Rule ids come from the detector ids: substring(5) drops test., so test.boom becomes
            // SR-T-BOOM-001.
            rules.add(new CompiledRule("SR-T-" + d.id().substring(5).toUpperCase() + "-001", "1.0.0", RuleGroup.GENERAL,
                    Severity.WARNING, ConfidenceBand.HIGH, true, d, List.of("java"), List.of(), List.of(), null,
                    Map.of(), Map.of(), Map.of()));
        }
        var snap = new RuleSnapshot(rules, List.of(), "d", "c", null);
        var health = new RuleExecutor.Health();
        JavaFileFacts f = facts("src/p/Cmd.java", CMD);
        for (int i = 1; i <= 4; i++) {
            // A budget of 50 against a 5 000 ms sleep makes the slow rule time out on every run
            // where it is executed.
            var out = execute(snap, f, null, ChangedLines.ALL, null, 50, health);
            var codes = out.issues().stream().map(c -> c.code).toList();
            if (i < 4) {
                // Runs 1 to 3 record FAILED, with the thrown message, for the boom rule and
                // TIMEOUT for the slow rule.
                assertEquals(List.of(RunStatus.FAILED, RunStatus.TIMEOUT), out.runs().stream().map(r -> r.status()).toList());
                assertTrue(out.runs().get(0).detail().contains("bad facts"));
                assertEquals(List.of("RULE_FAILED", "RULE_SKIPPED_TIMEOUT"), codes);
            } else {
                // On run 4 both rules are skipped with RULE_SKIPPED_CIRCUIT_OPEN, and the skip
                // counts as reduced coverage.
                assertEquals(RunStatus.CIRCUIT_OPEN, out.runs().get(0).status());
                assertTrue(out.runs().get(0).reducesCoverage());
                assertEquals(List.of("RULE_SKIPPED_CIRCUIT_OPEN", "RULE_SKIPPED_CIRCUIT_OPEN"), codes);
            }
        }
    }

    /** Throws when sleepMs is 0, else sleeps. */
    record TestDetector(String id, long sleepMs) implements Detector {
        public String version() { return "1.0.0"; }
        public List<String> languages() { return List.of("java"); }
        public List<Hit> detect(Input in) {
            if (sleepMs == 0) throw new IllegalStateException("bad facts");
            // An interrupt ends the sleep early. The flag is set again before the detector returns
            // no hits.
            try { Thread.sleep(sleepMs); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            return List.of();
        }
    }
}
