/*
 * Renders an HTML review report from the fixture and checks what verify says about it: whether the
 * embedded result data is intact, whether the page matches, whether each reviewed file under the
 * root still has its recorded hash, and whether an acceptance log's hash chain holds. Before each
 * test, the fixture source is written under a temporary root and the page is rendered once. Tests
 * then edit the HTML text or the files and verify again.
 */
package io.lorlato.engine.report;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.lorlato.api.ReviewResult;
import io.lorlato.rules.io.CanonicalJson;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReviewReportTest {
    /**
     * The script element of an empty review log as rendered; withLog swaps it for a filled log.
     */
    private static final String EMPTY_LOG = "id=\"lorlato-review\">{}</script>";

    @TempDir
    Path root;
    private String html;

    @BeforeEach
    void render() throws IOException {
        Files.createDirectories(root.resolve("src"));
        Files.writeString(root.resolve(ReportFixture.PATH), ReportFixture.SOURCE);
        html = page(ReportFixture.result());
    }

    /**
     * Language zh-CN makes the page text Chinese, the message function returns each finding's own
     * message whatever the language, and read supplies file bytes from the root.
     */
    private String page(ReviewResult result) {
        ReviewReport.Context context = new ReviewReport.Context("demo", root.toString(), "alice", "junit",
                Instant.parse("2024-05-01T10:00:05Z"), ZoneId.of("Asia/Tokyo"), "zh-CN", null,
                (f, language) -> f.message, this::read);
        return ReviewReport.render(result, context).html();
    }

    /**
     * IOException is wrapped unchecked because the method is passed as a functional reference.
     */
    private byte[] read(String path) {
        try {
            return Files.readAllBytes(root.resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void renderedPageVerifies() throws IOException {
        assertTrue(html.contains("<html lang=\"zh-CN\">"));
        assertTrue(html.contains(">审查未完成<"), "page text in the requested language");
        assertTrue(html.contains("data-acc=\"0\""));
        ReviewReport.Verification v = ReviewReport.verify(html, root);
        assertTrue(v.ok(), v.toString());
        assertTrue(v.dataIntact());
        assertEquals(Boolean.TRUE, v.pageMatches());
        assertEquals(1, v.filesUnchanged());
        // The fixture's coverage is incomplete, so the verdict is INCOMPLETE, and no log has been
        // added, so acceptance is null.
        assertEquals(ReviewReport.Verdict.INCOMPLETE, v.verdict());
        assertNull(v.acceptance());

        // a result without coverage
        ReviewResult r = ReportFixture.result();
        // With coverage removed, the verdict stays INCOMPLETE and verification still passes.
        r.coverage = null;
        ReviewReport.Verification none = ReviewReport.verify(page(r), root);
        assertEquals(ReviewReport.Verdict.INCOMPLETE, none.verdict());
        assertTrue(none.ok(), none.toString());
    }

    @Test
    void tamperedDataIslandIsNotIntact() throws IOException {
        // Rewriting a finding summary inside the JSON data island breaks data integrity.
        String tampered = html.replace("\"summary\":\"Runtime.exec runs a command\"", "\"summary\":\"harmless\"");
        assertFalse(tampered.equals(html));
        ReviewReport.Verification v = ReviewReport.verify(tampered, root);
        assertFalse(v.dataIntact());
        assertFalse(v.ok());
    }

    @Test
    void changedOrMissingReviewedFileFails(@TempDir Path outside) throws IOException {
        // Appending a line changes the file hash: the data stays intact, but PATH is listed as
        // changed.
        Files.writeString(root.resolve(ReportFixture.PATH), ReportFixture.SOURCE + "// edited\n");
        ReviewReport.Verification v = ReviewReport.verify(html, root);
        assertTrue(v.dataIntact());
        assertEquals(List.of(ReportFixture.PATH), v.changed());
        assertFalse(v.ok());

        Files.delete(root.resolve(ReportFixture.PATH));
        assertEquals(List.of(ReportFixture.PATH), ReviewReport.verify(html, root).missing());

        // reached through a linked folder that leads out of the root
        Files.writeString(outside.resolve("App.java"), ReportFixture.SOURCE);
        // The link leads out of the root, so ProjectFiles refuses the path and verify reports the
        // file missing instead of hashing it.
        Files.createSymbolicLink(root.resolve("linked"), outside);
        assertNull(ProjectFiles.of(root).apply("linked/App.java"));
        ReviewResult r = ReportFixture.result();
        r.coverage.files.get(0).path = "linked/App.java";
        assertEquals(List.of("linked/App.java"), ReviewReport.verify(page(r), root).missing());
        // a relative root: Maven runs the tests in the project folder
        r.coverage.files.get(0).path = "pom.xml";
        // The relative root "." resolves against the working directory, where pom.xml is read both
        // for the hash and by verify.
        r.coverage.files.get(0).contentHash = CanonicalJson.sha256Hex(Files.readAllBytes(Path.of("pom.xml")));
        assertEquals(1, ReviewReport.verify(page(r), Path.of(".")).filesUnchanged());
    }

    @Test
    void acceptanceLogIsReadAndItsChainChecked() throws IOException {
        // Two entries by one reviewer on the exec finding, a status and a memo, then a page
        // signoff by a second reviewer.
        List<Map<String, Object>> log = new ArrayList<>();
        entry(log, "alice", "tok-a", "status", "f:fp-exec", "accepted", "");
        entry(log, "alice", "tok-a", "memo-add", "f:fp-exec", "", "known <b>risk</b>");
        entry(log, "bob", "tok-b", "signoff", "page", "approved", "");
        String accepted = withLog(log);
        ReviewReport.Verification v = ReviewReport.verify(accepted, root);
        assertEquals(Boolean.TRUE, v.pageMatches(), "the log island is ignored by the page comparison");
        assertTrue(v.ok(), v.toString());
        ReviewReport.Acceptance a = v.acceptance();
        // Three entries in all: one status judgement on one finding, one memo and one signoff.
        assertEquals(3, a.entries());
        assertEquals(1, a.judged());
        assertEquals(1, a.findings());
        assertEquals(Map.of("accepted", 1), a.byStatus());
        assertEquals("approved", a.signoff());
        assertEquals("bob", a.signoffBy());
        assertEquals(1, a.memos());
        assertEquals(List.of("alice", "bob"), a.reviewers());

        // Editing the note without recomputing h breaks the chain at list index 1, which is the
        // edited entry.
        log.get(1).put("note", "rewritten");
        ReviewReport.Verification broken = ReviewReport.verify(withLog(log), root);
        assertEquals(1, broken.acceptance().brokenAt());
        assertFalse(broken.ok());
    }

    @Test
    void exportedPageIsNotComparedButStillChecked() throws IOException {
        // An export marker in the head turns off page comparison, so pageMatches is null, but the
        // data island is still checked, as the edited summary below shows.
        String exported = html.replace("<meta charset=\"utf-8\">",
                "<meta charset=\"utf-8\">\n<meta name=\"lorlato-exported\" content=\"2024-05-02T08:00:00Z\">");
        ReviewReport.Verification v = ReviewReport.verify(exported, root);
        assertTrue(v.exported());
        assertNull(v.pageMatches());
        assertTrue(v.ok(), v.toString());
        assertFalse(ReviewReport.verify(exported.replace("Runtime.exec runs a command", "x"), root).ok());
    }

    /** Appends an entry hashed as the page script does: previous h, U+001F, the fields joined by U+001F. */
    private static void entry(List<Map<String, Object>> log, String by, String tok, String act, String target,
                              String value, String note) {
        // Insertion order fixes the order of the joined fields; h is put only after hashing, so it
        // is not part of its own input.
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("seq", log.size() + 1);
        // The seconds digit comes from the log size, which keeps timestamps distinct only while
        // there are fewer than ten entries.
        e.put("at", "2024-05-02T08:00:0" + log.size() + "Z");
        e.put("by", by);
        e.put("tok", tok);
        e.put("act", act);
        e.put("target", target);
        e.put("value", value);
        e.put("note", note);
        e.put("anchor", target.startsWith("f:") ? ReportFixture.PATH + ":3" : "");
        // The first entry chains from an empty string, so its hash input starts with U+001F.
        String prev = log.isEmpty() ? "" : (String) log.get(log.size() - 1).get("h");
        List<String> parts = new ArrayList<>();
        e.values().forEach(x -> parts.add(String.valueOf(x)));
        e.put("h", CanonicalJson.sha256Hex((prev + "\u001F" + String.join("\u001F", parts))
                .getBytes(StandardCharsets.UTF_8)));
        log.add(e);
    }

    private String withLog(List<Map<String, Object>> log) throws IOException {
        String json = new ObjectMapper().writeValueAsString(Map.of("log", log))
                .replace("<", "\\u003c");
        // Fails early if the page no longer holds the empty-log placeholder, which would turn the
        // replace into a no-op.
        assertTrue(html.contains(EMPTY_LOG));
        return html.replace(EMPTY_LOG, "id=\"lorlato-review\">" + json + "</script>");
    }
}
