/*
 * Drives project configuration from files under a temporary root through
 * ProjectConfigLoader.resolve into LocalRuleSource.snapshot. It then inspects the resulting
 * RuleSnapshot and the validation report kept per project id. Each test writes
 * .lorlato/project.yaml, .lorlato/local.yaml or a rule package to disk before resolving, because
 * resolve reads what those writes left. The tests cover the precedence of profile, group and rule
 * overrides from the project against IDE settings, the error text for bad configuration, the trust
 * gate on a local svnExecutable, and the dropping of a rule whose detector id is not registered.
 */
package io.lorlato.engine.rules;

import static org.junit.jupiter.api.Assertions.*;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.Severity;
import io.lorlato.engine.project.ProjectConfigLoader;
import io.lorlato.engine.project.ProjectConfigLoader.ConfigException;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.runtime.RuleSnapshot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** project.yaml, local.yaml and IDE settings through ProjectConfigLoader into LocalRuleSource. */
class RuleConfigurationTest {
    @TempDir Path root;

    /**
     * Parent directories are created first so nested paths such as .lorlato/project.yaml can be
     * written into the empty temp root.
     */
    void write(String rel, String text) throws Exception {
        Files.createDirectories(root.resolve(rel).getParent());
        Files.writeString(root.resolve(rel), text);
    }

    @Test
    void precedenceOfPackageProfileGroupAndRuleFromProjectAndIde() throws Exception {
        // Group and rule overrides are layered over the security profile. For SR-GEN-EXIT-001, the
        // rule's severity ERROR beats the group's INFO. SR-GEN-API-001 has no rule entry, so it
        // keeps the group's INFO.
        write(".lorlato/project.yaml", """
                projectId: demo
                profile: security
                ruleOverrides:
                  "group:GENERAL": {enabled: true, severity: INFO}
                  SR-GEN-EXIT-001: {severity: ERROR, exclude: ["**/Main.java"], reason: CLI}
                  SR-SEC-COMMAND-001: {enabled: false}
                """);
        var ide = new ReviewRequest.ProjectDescriptor();
        var on = new ReviewRequest.RuleSetting();
        on.enabled = true;
        ide.ruleSettings = Map.of("SR-SEC-COMMAND-001", on);
        // The group name may carry surrounding spaces. The performance group still ends up
        // disabled, as SR-PERF-GC-001 shows below.
        ide.disabledRuleGroups = List.of(" performance ");
        // An empty list of extra packages leaves only the built-in package, so packages.get(0)
        // below is the BUILTIN one.
        var src = new LocalRuleSource(DetectorRegistry.builtin(), List.of());
        RuleSnapshot s = src.snapshot(new ProjectConfigLoader().resolve(root, null, ide));
        // Reports are looked up by project id, here the projectId from project.yaml. The last test
        // has no project.yaml, so it looks up by the root folder's name instead.
        var report = src.lastReport("demo");
        assertTrue(report.ok && report.issues.isEmpty(), () -> report.issues.stream().map(i -> i.message).toList().toString());
        assertEquals("BUILTIN", s.info().packages.get(0).trust);

        var cmd = s.rule("SR-SEC-COMMAND-001").orElseThrow();
        assertTrue(cmd.enabled());                                  // user beats project
        assertEquals("user", cmd.valueSources().get("enabled"));
        var exit = s.rule("SR-GEN-EXIT-001").orElseThrow();        // group and rule beat the profile
        assertTrue(exit.enabled());
        assertEquals(Severity.ERROR, exit.severity());
        assertFalse(exit.appliesTo("src/app/Main.java", "17"));
        assertEquals(Severity.INFO, s.rule("SR-GEN-API-001").orElseThrow().severity());
        assertFalse(s.rule("SR-PERF-GC-001").orElseThrow().enabled());
        // changedBy lists only project-sourced keys for this rule, because the IDE settings touch
        // only SR-SEC-COMMAND-001 and the performance group.
        var changed = s.info().rules.stream().filter(r -> r.id.equals("SR-GEN-EXIT-001")).findFirst().orElseThrow().changedBy;
        assertEquals(Map.of("enabled", "project", "severity", "project", "exclude", "project"), changed);
    }

    @Test
    void unknownProfileAndInvalidProjectYamlAreConfigErrors() throws Exception {
        write(".lorlato/project.yaml", "projectId: demo\nprofile: strict\n");
        var e = assertThrows(ConfigException.class, () -> new ProjectConfigLoader().resolve(root, null, null));
        assertEquals(ErrorCode.INVALID_CONFIGURATION, e.code());
        // The message lists the known profiles in a fixed order, so adding a profile changes this
        // expected text.
        assertEquals("unknown rule profile 'strict' (known: recommended, security, all)", e.getMessage());

        // Two schema errors in one file are both reported, one per indented line. sourceRoot given
        // as a list is reported at the root pointer /, and the unknown severity FATAL at its own
        // JSON pointer.
        write(".lorlato/project.yaml", "projectId: demo\nsourceRoot: [src]\nruleOverrides:\n  X-1: {severity: FATAL}\n");
        e = assertThrows(ConfigException.class, () -> new ProjectConfigLoader().resolve(root, null, null));
        assertTrue(e.getMessage().matches("(?s)invalid \\.lorlato/project\\.yaml:\n  /: .*sourceRoot.*"
                + "\n  /ruleOverrides/X-1/severity: .*"), e.getMessage());
    }

    @Test
    void untrustedLocalSvnExecutableIsIgnoredAndReported() throws Exception {
        write(".lorlato/local.yaml", "svnExecutable: /opt/svn/bin/svn\n");
        // The fourth argument says whether the project is trusted. When it is false, svnExecutable
        // is dropped and the reason is recorded in both ignoredLocalSettings and warnings.
        var p = new ProjectConfigLoader().resolve(root, null, null, false);
        assertNull(p.svnExecutable());
        assertTrue(p.ignoredLocalSettings().get(0).startsWith("svnExecutable in .lorlato/local.yaml not used: the project is not trusted"));
        assertTrue(p.warnings().containsAll(p.ignoredLocalSettings()));
        // The same file resolved as trusted yields the configured path.
        assertEquals(Path.of("/opt/svn/bin/svn"), new ProjectConfigLoader().resolve(root, null, null, true).svnExecutable());
    }

    @Test
    void ruleWithUnknownDetectorIsDroppedWithError() throws Exception {
        // The manifest's teamPolicy still applies when its only rule is dropped, as
        // maxSuppressionDays 30 shows below.
        write("pkg/manifest.json", """
                {"formatVersion": "1.0", "packageId": "team", "packageVersion": "1.0.0",
                 "rules": ["rules/a.yaml"], "teamPolicy": {"maxSuppressionDays": 30}}""");
        write("pkg/rules/a.yaml", "id: SR-TEAM-X-001\nversion: 1.0.0\ngroup: GENERAL\nseverity: WARNING\n"
                + "confidence: LOW\ndetector: {id: java.nothing}\nmessages: {en: {title: t, summary: s}}\n");
        var src = new LocalRuleSource(DetectorRegistry.builtin(), List.of(root.resolve("pkg")));
        RuleSnapshot s = src.snapshot(new ProjectConfigLoader().resolve(root, null, null));
        assertTrue(s.rule("SR-TEAM-X-001").isEmpty());
        assertEquals(30, s.teamPolicy().maxSuppressionDays());
        // The extra package is listed second, after the built-in one, and is marked LOCAL_DRAFT.
        assertEquals("LOCAL_DRAFT", s.info().packages.get(1).trust);
        var r = src.lastReport(root.getFileName().toString());
        var issue = r.issues.get(0);
        assertFalse(r.ok);
        // The issue carries severity, error code, a JSON pointer into the rule file and a message
        // naming both the rule and the detector.
        assertEquals(List.of(Severity.ERROR, ErrorCode.INVALID_RULE, "/detector/id", "rule SR-TEAM-X-001: unknown detector 'java.nothing'"),
                List.of(issue.severity, issue.code, issue.pointer, issue.message));
        assertTrue(issue.file.endsWith("a.yaml"));
    }
}
