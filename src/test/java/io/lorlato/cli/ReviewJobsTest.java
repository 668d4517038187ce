/*
 * Runs each job end to end on a small demo project written fresh into a temporary root before
 * every test. The project has Shell, with a process launch, an inline-suppressed exit and a gc
 * call, plus a named bean, a caller of Shell.run, a test class, an XHTML page and a MyBatis
 * mapper. Tests go either through Main.run, whose standard output is kept in out, or straight to a
 * ReviewEngine built from the built-in detectors. The SVN tests need svn and svnadmin on the path,
 * and keep the repository and working copy in a second temporary directory outside the imported
 * root.
 */
package io.lorlato.cli;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.lorlato.api.BaselineState;
import io.lorlato.api.CancelToken;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.engine.ReviewEngine;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.engine.rules.LocalRuleSource;
import io.lorlato.rules.catalog.DetectorRegistry;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test per job, through the classes as the command line joins them. */
class ReviewJobsTest {
    static final String SHELL = """
            package demo;

            public class Shell {
                public void run(String cmd) throws Exception {
                    Runtime.getRuntime().exec(cmd);
                }

                public void stop() {
                    // lorlato:disable-next-line SR-GEN-EXIT-001 reason="the launcher expects it"
                    System.exit(1);
                }

                public void clean() {
                    System.gc();
                }
            }
            """;

    @TempDir Path root;
    /**
     * Kept separate from root, so that importing root into the repository does not pull in the
     * repository or the working copy.
     */
    @TempDir Path scratch;
    /**
     * Holds the standard output of the last cli call.
     */
    String out;

    @BeforeEach
    void project() throws Exception {
        write("src/main/java/demo/Shell.java", SHELL);
        write("src/main/java/demo/UserBean.java",
                "package demo;\n@javax.inject.Named\npublic class UserBean {\n    public String getName() { return \"x\"; }\n}\n");
        write("src/main/java/demo/Caller.java",
                "package demo;\npublic class Caller {\n    void go() throws Exception { new Shell().run(\"ls\"); }\n}\n");
        write("src/test/java/demo/ShellTest.java", "package demo;\nclass ShellTest { Shell shell = new Shell(); }\n");
        write("src/main/webapp/index.xhtml", "<html xmlns:h=\"http://xmlns.jcp.org/jsf/html\">\n"
                + "<!-- lorlato:disable-next-line SR-JSF-EL-001 reason=\"filled by a filter\" -->\n"
                + "<h:outputText value=\"#{request.x} #{userBean.name} #{ghost.x}\"/>\n"
                + "<h:outputText value=\"#{userBean.missing}\"/>\n</html>\n");
        write("src/main/resources/demo/UserMapper.xml", "<?xml version=\"1.0\"?>\n<mapper namespace=\"demo.UserMapper\">\n"
                + "  <select id=\"find\">select * from users where name = '${name}' and id = #{id}</select>\n</mapper>\n");
    }

    @Test
    void wholeProjectReviewFindsJavaPageAndMapperProblems() {
        // The whole project has findings, and the job exits with 1.
        assertEquals(1, cli("review", "-p", root.toString()));
        assertTrue(out.contains("SR-SEC-COMMAND-001") && out.contains("SR-PERF-GC-001") && out.contains("SR-SEC-SQL-001"), out);
        // An EL property the bean lacks is reported by its expression text.
        assertTrue(out.contains("userBean.missing"), out);
        // suppressed inline: System.exit, and the page line under the XML comment
        assertFalse(out.contains("SR-GEN-EXIT-001") || out.contains("ghost"), out);
        // An unknown format value gives status 64, distinct from the status of a completed run.
        assertEquals(64, cli("review", "--format", "pdf"));
    }

    @Test
    void sarifCarriesInlineAndFileSuppressions() throws Exception {
        // Adds a file-level suppression for the gc finding, matched by rule, path and member, with
        // an expiry far in the future.
        write(".lorlato/suppressions.yaml", """
                suppressionsFormatVersion: "1.0"
                suppressions:
                  - {id: gc, ruleId: SR-PERF-GC-001, path: src/main/java/demo/Shell.java,
                     member: "demo.Shell#clean()", reason: measured, owner: ops, expiresAt: 2999-01-01}
                """);
        assertEquals(1, cli("review", "-p", root.toString(), "--format", "sarif"));
        Map<String, String> kinds = new java.util.HashMap<>();
        // Jackson's at returns a missing node for a result without suppressions, and its asText is
        // the empty string.
        for (JsonNode r : new ObjectMapper().readTree(out).at("/runs/0/results"))
            kinds.put(r.path("ruleId").asText(), r.at("/suppressions/0/kind").asText());
        assertEquals("external", kinds.get("SR-PERF-GC-001"));
        assertEquals("inSource", kinds.get("SR-GEN-EXIT-001"));
        assertEquals("", kinds.get("SR-SEC-COMMAND-001"));
    }

    @Test
    void htmlReportVerifiesUntilAReviewedFileChanges() throws Exception {
        Path page = root.resolve("review.html");
        assertEquals(1, cli("review", "-p", root.toString(), "--format", "html", "-o", page.toString(), "--locale", "zh-CN"));
        // the page language's finding message, although the locale is regional
        assertTrue(Files.readString(page).contains("启动了一个操作系统进程"));
        // Verification rechecks the page against the project and exits 0 while every reviewed file
        // is unchanged.
        assertEquals(0, cli("report", "verify", page.toString(), "-p", root.toString()));
        // Renaming clean to tidy changes Shell.java, so verification now exits 1.
        write("src/main/java/demo/Shell.java", SHELL.replace("clean", "tidy"));
        assertEquals(1, cli("report", "verify", page.toString(), "-p", root.toString()));
        // without -p, the page's recorded project root
        assertEquals(1, cli("report", "verify", page.toString()));
        // The failed verification names the changed files.
        assertTrue(out.contains("changed=[src/main/java/demo/Shell.java]"), out);
    }

    @Test
    void baselineMarksFindingsAfterAnUpdate() throws Exception {
        // Before any baseline exists, every finding is UNKNOWN.
        assertTrue(review(new ReviewRequest()).findings.stream().allMatch(f -> f.baselineState == BaselineState.UNKNOWN));
        // Writes the baseline; the run still has findings and exits 1.
        assertEquals(1, cli("review", "-p", root.toString(), "--update-baseline"));
        // A new file with a gc call produces a finding that is absent from the baseline.
        write("src/main/java/demo/Other.java", "package demo;\nclass Other { void x() { System.gc(); } }\n");
        var states = new ArrayList<String>();
        for (Finding f : review(new ReviewRequest()).findings)
            if (f.effective) states.add(f.path.substring(f.path.lastIndexOf('/') + 1) + ":" + f.baselineState);
        assertTrue(states.contains("Other.java:NEW") && states.contains("Shell.java:EXISTING"), states.toString());
    }

    @Test
    void projectYamlProfileAndOverridesDecideTheRules() throws Exception {
        // Uses the security profile plus an override that turns on the gc rule at ERROR severity.
        write(".lorlato/project.yaml", """
                projectId: demo
                profile: security
                ruleOverrides:
                  SR-PERF-GC-001: {enabled: true, severity: ERROR, reason: banned here}
                """);
        ReviewResult r = review(new ReviewRequest());
        assertEquals(List.of("SR-PERF-GC-001:ERROR", "SR-SEC-COMMAND-001:ERROR", "SR-SEC-SQL-001:ERROR"),
                effective(r).map(f -> f.ruleId + ":" + f.severity).sorted().toList());
        var gc = r.rules.rules.stream().filter(x -> x.id.equals("SR-PERF-GC-001")).findFirst().orElseThrow();
        // changedBy names where each changed setting came from, here the project file.
        assertEquals(Map.of("enabled", "project", "severity", "project"), gc.changedBy);
    }

    @Test
    void localRulePackageRunsAloneWithOnlyAndIsTraced() throws Exception {
        teamPackage("team-rules");
        // The package directory is listed by name under localPackages.
        write(".lorlato/project.yaml", "projectId: demo\nrules: {localPackages: [team-rules]}\n");
        ReviewRequest request = new ReviewRequest();
        // onlyRules keeps just the team rule, and traceRules makes coverage list a status for each
        // rule and file.
        request.onlyRules = List.of("TEAM-SHELL-001");
        request.traceRules = true;
        ReviewResult r = review(request);
        assertEquals(List.of("TEAM-SHELL-001"), effective(r).map(f -> f.ruleId).toList());
        var shell = r.coverage.files.stream().filter(f -> f.path.endsWith("Shell.java")).findFirst().orElseThrow();
        var rows = new java.util.HashMap<String, String>();
        shell.rules.forEach(x -> rows.put(x.ruleId, x.status));
        assertEquals("EXECUTED", rows.get("TEAM-SHELL-001"));
        // The built-in command rule applies to the same file but is filtered out.
        assertEquals("SKIPPED_FILTER", rows.get("SR-SEC-COMMAND-001"));
    }

    @Test
    void previewShowsWhatACandidatePackageAdds() throws Exception {
        Path team = teamPackage("candidate");
        try (ReviewEngine engine = engine()) {
            ResolvedProject project = engine.resolveProject(root, null, null, false);
            // The candidate is a rule source holding the team package, snapshotted for a project
            // that does not list that package.
            var candidate = new LocalRuleSource(engine.registry(), List.of(team)).snapshot(project);
            var preview = engine.preview(project, new ReviewRequest(), candidate, CancelToken.none());
            assertTrue(preview.complete());
            // Compared with the project's own rules, the candidate adds exactly the team rule's
            // finding and removes none.
            assertEquals(List.of("TEAM-SHELL-001"), preview.added().stream().map(f -> f.ruleId).toList());
            assertTrue(preview.removed().isEmpty());
        }
    }

    @Test
    void workingCopyChangesAgainstBaseReportOnlyChangedLines() throws Exception {
        // A working copy of root, checked out at revision 1.
        Path wc = checkout();
        Files.writeString(wc.resolve("src/main/java/demo/Shell.java"),
                SHELL.replace("System.gc();", "Runtime.getRuntime().halt(2);"));
        ReviewRequest request = new ReviewRequest();
        request.mode = ReviewMode.SVN_BASE_TO_SNAPSHOT;
        request.changedFilesOnly = true;
        ReviewResult r = review(wc, request);
        // Only the changed line counts, and halt falls under the exit rule. The gc finding from
        // the base is reported as resolved.
        assertEquals(List.of("SR-GEN-EXIT-001"), effective(r).map(f -> f.ruleId).toList());
        assertEquals(List.of("SR-PERF-GC-001"), r.resolvedFindings.stream().map(f -> f.ruleId).toList());
        assertEquals("MODIFIED", r.coverage.files.get(0).svnStatus);
    }

    @Test
    void revisionRangeReviewsTheCommittedChange() throws Exception {
        Path wc = checkout();
        Files.writeString(wc.resolve("src/main/java/demo/Caller.java"),
                "package demo;\npublic class Caller {\n    void go() { System.exit(3); }\n}\n");
        // The import made revision 1 of the fresh repository; this commit makes revision 2.
        svn(wc, "commit", "-m", "exit");
        ReviewRequest request = new ReviewRequest();
        request.mode = ReviewMode.SVN_REVISIONS;
        request.svn = new ReviewRequest.SvnSelection();
        request.svn.oldRevision = "1";
        request.svn.newRevision = "2";
        ReviewResult r = review(wc, request);
        // Only Caller's committed change is examined, not the whole tree.
        assertEquals(List.of("src/main/java/demo/Caller.java:SR-GEN-EXIT-001"),
                effective(r).map(f -> f.path + ":" + f.ruleId).toList());
        assertEquals("SVN_REVISION", r.coverage.files.get(0).origin);
    }

    @Test
    void ideStatusWithAnUnsavedBufferNeedsNoSvn() throws Exception {
        ReviewRequest request = new ReviewRequest();
        request.mode = ReviewMode.SVN_BASE_TO_SNAPSHOT;
        request.changedFilesOnly = true;
        request.includeUnsavedBuffers = true;
        var buffer = new ReviewRequest.BufferSnapshot();
        buffer.path = "src/main/java/demo/Shell.java";
        buffer.content = SHELL.replace("System.gc();", "System.gc();\n        Runtime.getRuntime().halt(2);");
        request.buffers.add(buffer);
        var entry = new ReviewRequest.SvnStatusEntry();
        entry.path = buffer.path;
        entry.item = "modified";
        // The base text comes with the status entry, so no svn command has to run.
        entry.base = SHELL.getBytes(StandardCharsets.UTF_8);
        request.svnStatus = new ReviewRequest.SvnStatus();
        request.svnStatus.client = "TestIDE";
        request.svnStatus.depth = "infinity";
        request.svnStatus.entries.add(entry);
        ReviewResult r = review(request);
        assertEquals("TestIDE", r.svnClient);
        assertEquals(List.of("SR-GEN-EXIT-001:15"),
                effective(r).map(f -> f.ruleId + ":" + f.primaryLocation.range.startLine).toList());
        assertEquals("BUFFER", r.coverage.files.get(0).origin);
    }

    @Test
    void impactListsCallersAndTestHintsNameTheTest() throws Exception {
        ReviewRequest request = new ReviewRequest();
        request.includeImpact = true;
        ReviewResult r = review(request);
        var run = r.impact.stream().filter(h -> h.member.equals("demo.Shell#run(String)")).findFirst().orElseThrow();
        assertEquals("demo.Caller#go()", run.callers.get(0).member);
        // ShellTest is linked to Shell by its name.
        assertTrue(r.testHints.stream().anyMatch(h -> "src/test/java/demo/ShellTest.java".equals(h.testPath)
                && h.basis == io.lorlato.api.TestHint.Basis.NAMING), r.testHints.toString());
    }

    @Test
    void capabilitiesAndLocalizedMessages() throws Exception {
        try (ReviewEngine engine = engine()) {
            // The built-in registry offers exactly these four detectors.
            assertEquals(List.of("java.forbidden-call", "java.signature-changed", "mybatis.dollar-substitution",
                    "xhtml.el-unresolved"), engine.capabilities().detectors.stream().map(d -> d.id).sorted().toList());
            ResolvedProject project = engine.resolveProject(root, null, null, false);
            ReviewRequest request = new ReviewRequest();
            request.locale = "ja";
            ReviewResult r = engine.review(project, request, CancelToken.none());
            Finding sql = effective(r).filter(f -> f.ruleId.equals("SR-SEC-SQL-001")).findFirst().orElseThrow();
            // The ja summary keeps the literal ${name} from the mapper and lacks the English word
            // "pastes".
            assertTrue(sql.message.summary.contains("${name}") && !sql.message.summary.contains("pastes"), sql.message.summary);
            // The localizer renders the same finding again in English.
            assertTrue(engine.localizer(project).apply(sql, "en").summary.contains("pastes"));
        }
    }

    @Test
    void secondReviewReusesTheCaches() throws Exception {
        assertEquals(1, cli("review", "-p", root.toString()));
        Path cache = root.resolve(".lorlato/cache");
        // Records the modification time of every cache file after the first run.
        Map<Path, Long> first = stamps(cache);
        assertFalse(first.isEmpty());
        String report = out;
        assertEquals(1, cli("review", "-p", root.toString()));
        assertEquals(report, out);
        // The second run rewrites no cache file and prints the same report text.
        assertEquals(first, stamps(cache));
    }

    // ---- helpers ----

    int cli(String... args) {
        // Captures standard output as UTF-8 with autoflush, while standard error goes straight
        // through. Each call replaces out.
        var bytes = new ByteArrayOutputStream();
        int status = Main.run(args, new PrintStream(bytes, true, StandardCharsets.UTF_8), System.err);
        out = bytes.toString(StandardCharsets.UTF_8);
        return status;
    }

    /**
     * Creates a fresh engine with the built-in detectors and no local rule packages; callers must
     * close it.
     */
    static ReviewEngine engine() {
        DetectorRegistry registry = DetectorRegistry.builtin();
        return new ReviewEngine(registry, new LocalRuleSource(registry, List.of()));
    }

    ReviewResult review(ReviewRequest request) throws Exception {
        return review(root, request);
    }

    /**
     * Each call opens and closes its own engine, resolving the project from dir with no further
     * options.
     */
    static ReviewResult review(Path dir, ReviewRequest request) throws Exception {
        try (ReviewEngine engine = engine()) {
            return engine.review(engine.resolveProject(dir, null, null, false), request, CancelToken.none());
        }
    }

    /**
     * Keeps the findings that count: those that are effective and not merged into another finding.
     */
    static Stream<Finding> effective(ReviewResult r) {
        return r.findings.stream().filter(f -> f.effective && f.mergedInto == null);
    }

    /**
     * Writes a rule package under root: a manifest naming one rule, which uses the forbidden-call
     * detector to flag calls to demo.Shell#run as a warning.
     */
    Path teamPackage(String dir) throws Exception {
        write(dir + "/manifest.json", "{\"formatVersion\": \"1.0\", \"packageId\": \"team\", \"packageVersion\": \"1.0.0\","
                + " \"rules\": [\"exec.json\"]}");
        write(dir + "/exec.json", "{\"id\": \"TEAM-SHELL-001\", \"version\": \"1.0.0\", \"group\": \"SECURITY\","
                + " \"severity\": \"WARNING\", \"confidence\": \"HIGH\", \"enabled\": true,"
                + " \"detector\": {\"id\": \"java.forbidden-call\", \"versions\": \"*\"}, \"scope\": {\"languages\": [\"java\"]},"
                + " \"parameters\": {\"calls\": [\"demo.Shell#run\"]},"
                + " \"messages\": {\"en\": {\"title\": \"Shell\", \"summary\": \"{call} is banned by the team.\"}}}");
        return root.resolve(dir);
    }

    Path checkout() throws Exception {
        Path repo = scratch.resolve("repo");
        Path wc = scratch.resolve("wc");
        String trunk = "file://" + repo + "/trunk";
        run(root, "svnadmin", "create", repo.toString());
        // Imports the whole demo project as trunk, quietly.
        svn(root, "import", "-q", "-m", "init", root.toString(), trunk);
        svn(root, "checkout", "-q", trunk, wc.toString());
        return wc;
    }

    static void svn(Path dir, String... args) throws Exception {
        var all = new ArrayList<>(List.of("svn", "--non-interactive"));
        all.addAll(List.of(args));
        run(dir, all.toArray(String[]::new));
    }

    /**
     * Merges standard error into the output and reads all of it before waitFor, so a full pipe
     * cannot block the child. A nonzero exit fails the test with that output as the message.
     */
    static void run(Path dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), text);
    }

    static Map<Path, Long> stamps(Path dir) throws Exception {
        try (var files = Files.walk(dir)) {
            // Maps each regular file under dir to its modification time in milliseconds.
            var out = new java.util.TreeMap<Path, Long>();
            for (Path f : files.filter(Files::isRegularFile).toList()) out.put(f, Files.getLastModifiedTime(f).toMillis());
            return out;
        }
    }

    /**
     * Writes under the current test's root, creating parent directories as needed.
     */
    void write(String rel, String text) throws Exception {
        Path file = root.resolve(rel);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
