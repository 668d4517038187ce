/*
 * Checks the plain-text and SARIF renderings of one shared review result built by ReportFixture.
 * The text test renders the result twice, first terse and then verbose. This shows that suppressed
 * findings and CONFIG_WARNING notes appear only in verbose output. It then renders under regional
 * language tags. The SARIF test parses the written JSON with Jackson and walks the first run's
 * results, suppressions, tool notifications, completion flag and rule list. Last, it clears the
 * first finding's primary location and checks that a physical location with only the file URI
 * remains.
 */
package io.lorlato.engine.report;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.lorlato.api.ReviewResult;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TextAndSarifReportTest {

    @Test
    void textReportShowsEffectiveFindingsCoverageAndLimitations() {
        ReviewResult r = ReportFixture.result();
        // The third argument selects verbose output. With false, the suppressed SR-GEN-EXIT-001
        // finding and the CONFIG_WARNING note are left out, as the next assertions check.
        String text = TextReport.write(r, "en", false);
        assertTrue(text.startsWith("[LorlaTo] Code review\n"), text);
        assertTrue(text.contains("Rule: SR-SEC-COMMAND-001  1.0.0"), text);
        assertTrue(text.contains("Location: src/App.java:3:5"), text);
        assertFalse(text.contains("SR-GEN-EXIT-001"), "suppressed finding only in verbose mode");
        assertTrue(text.contains("Coverage: 1 files scanned, 0 excluded, 0 failed, 0 skipped; 3 rule runs executed, 1 skipped"), text);
        // The expected line holds the limitation's code, rule id, path, message and the (x2)
        // suffix. The SARIF test below expects the same text as a tool notification.
        assertTrue(text.contains("  - RULE_FAILED [SR-GEN-API-001] src/App.java: detector failed (x2)"), text);
        assertFalse(text.contains("CONFIG_WARNING"), text);
        // The fixture's failed and skipped rule runs go with this notice. The SARIF run reports
        // the same state as allApplicableChecksCompleted false.
        assertTrue(text.contains("The review is not complete"), text);

        String verbose = TextReport.write(r, "en", true);
        assertTrue(verbose.contains("[suppressed: tool exits on purpose]"), verbose);
        assertTrue(verbose.contains("CONFIG_WARNING"), verbose);
    }

    @Test
    void textReportUsesTheLanguageOfARegionalTag() {
        // zh-CN and ja-JP both produce their own language's text rather than English, so a region
        // suffix on the tag does not stop the language from being found.
        String text = TextReport.write(ReportFixture.result(), "zh-CN", false);
        assertTrue(text.startsWith("[LorlaTo] 代码审查\n"), text);
        assertTrue(text.contains("覆盖范围: 已扫描 1 个文件"), text);
        assertTrue(TextReport.write(ReportFixture.result(), "ja-JP", false).contains("レビューは完了していません"));
    }

    @Test
    void sarifListsResultsSuppressionsAndCoverageNotifications() throws Exception {
        // A project root is given here. The second write below passes null and still produces a
        // location.
        JsonNode run = new ObjectMapper().readTree(SarifWriter.write(ReportFixture.result(), Path.of("/tmp/p")))
                .path("runs").path(0);
        JsonNode results = run.path("results");
        // Both results are present: the effective exec finding first, and the suppressed finding
        // second, which stays in the output with a suppressions entry.
        assertEquals(2, results.size());
        assertEquals("error", results.path(0).path("level").asText());
        assertEquals("fp-exec", results.path(0).path("partialFingerprints").path("lorlato/v1").asText());
        assertEquals(3, results.path(0).path("locations").path(0).path("physicalLocation").path("region")
                .path("startLine").asInt());
        // An effective finding must have no suppressions property at all; an empty array would
        // fail isMissingNode.
        assertTrue(results.path(0).path("suppressions").isMissingNode());
        JsonNode suppression = results.path(1).path("suppressions").path(0);
        assertEquals("inSource", suppression.path("kind").asText());
        assertEquals("accepted", suppression.path("status").asText());
        JsonNode notes = run.path("invocations").path(0).path("toolExecutionNotifications");
        assertEquals(2, notes.size());
        assertEquals("RULE_FAILED [SR-GEN-API-001] src/App.java: detector failed (x2)",
                notes.path(0).path("message").path("text").asText());
        // asBoolean(true) reads a missing property as true, so this passes only when the flag is
        // written and is false.
        assertFalse(run.path("properties").path("allApplicableChecksCompleted").asBoolean(true));
        assertEquals(2, run.path("tool").path("driver").path("rules").size());

        ReviewResult r = ReportFixture.result();
        // A fresh fixture is changed so the first run's results stay untouched. With no primary
        // location, the writer still emits the artifact URI but no region.
        r.findings.get(0).primaryLocation = null;
        JsonNode located = new ObjectMapper().readTree(SarifWriter.write(r, null))
                .at("/runs/0/results/0/locations/0/physicalLocation");
        assertEquals(ReportFixture.PATH, located.at("/artifactLocation/uri").asText());
        assertTrue(located.path("region").isMissingNode());
    }
}
