/*
 * Builds a self-contained HTML report from a review result and later checks such a page. render
 * turns the result and its context into a JSON data tree, digests the canonical form of that tree,
 * and has page() write the HTML around it through the escaping Html writer. The page embeds the
 * data, the page texts in three languages and an empty acceptance script. verify reads the data
 * back out of the page, digests it again, re-renders it with page() when the renderer and format
 * match, and hashes the reviewed project files again. acceptance() replays the hash-chained log
 * found in the acceptance script. page() takes only the data tree and the digest, so the same
 * renderer can reproduce a page for comparison.
 */
package io.lorlato.engine.report;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.Coverage;
import io.lorlato.api.Finding;
import io.lorlato.api.FindingMessage;
import io.lorlato.api.ReviewError;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ReviewStatus;
import io.lorlato.api.Severity;
import io.lorlato.api.SuppressionInfo;
import io.lorlato.api.protocol.ProtocolJson;
import io.lorlato.engine.EngineInfo;
import io.lorlato.engine.EngineMessages;
import io.lorlato.engine.merge.FindingMerger;
import io.lorlato.rules.io.CanonicalJson;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The review report: a self-contained HTML page (inline CSS and JavaScript) presenting one
 * {@link ReviewResult} for a human reader. The complete result is embedded as canonical JSON in
 * {@code lorlato-report}, so the page can be re-rendered by the same renderer and verified.
 *
 * <p>Finding messages are pre-rendered in Chinese, Japanese and English, and the page's own texts
 * in these languages are embedded as well, so the page can switch language offline.
 *
 * <p>Source lines are split at any line terminator ({@code LF}, {@code CRLF}, {@code CR}) and
 * numbered from one.
 *
 * <p><b>Integrity.</b> {@link #verify} checks the embedded data against its digest, compares the
 * page with a re-rendering of that data by the same renderer, and compares every reviewed project
 * file with the content hash the review recorded.
 */
public final class ReviewReport {

    /** Format version of the {@code lorlato-report} data island. */
    public static final String FORMAT = "1.0";

    /** Layout revision; part of the renderer string. */
    static final int LAYOUT = 6;

    /** Meta carrying the SHA-256 of the canonical {@code lorlato-report} data. */
    static final String DIGEST_META = "lorlato-report-digest";

    /** Meta marking a re-exported page; such a page is not compared with a re-rendering. */
    static final String EXPORTED_META = "lorlato-exported";

    /**
     * Element ids of the embedded JSON scripts. The DATA and REVIEW patterns and page() must use
     * the same ids, or verify no longer finds the islands.
     */
    static final String DATA_ID = "lorlato-report";
    static final String I18N_ID = "lorlato-i18n";

    /** The acceptance tool's state; rendered empty by the engine. */
    static final String REVIEW_ID = "lorlato-review";

    /** The languages the messages and page texts are pre-rendered in. */
    static final List<String> LANGUAGES = List.of("zh", "ja", "en");

    /**
     * Matches the digest meta exactly as page() writes it, attribute order and quoting included.
     * Group 1 is the recorded digest. A page with differently formatted markup counts as having no
     * embedded data.
     */
    private static final Pattern META
            = Pattern.compile("<meta name=\"" + DIGEST_META + "\" content=\"([^\"]*)\">");
    private static final Pattern DATA = Pattern.compile(
            "<script type=\"application/json\" id=\"" + DATA_ID + "\">(.*?)</script>", Pattern.DOTALL);
    /**
     * Three groups, so verify can replace only the content (group 2) while keeping the opening and
     * closing tags around it.
     */
    private static final Pattern REVIEW = Pattern.compile(
            "(<script type=\"application/json\" id=\"" + REVIEW_ID + "\">)(.*?)(</script>)",
            Pattern.DOTALL);
    /**
     * Example output: 2024-05-01 09:30:00 +09:00. "xxx" always prints the offset with a colon, so
     * UTC shows as +00:00 and not as Z.
     */
    private static final DateTimeFormatter TIME
            = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss xxx", Locale.ROOT);

    /**
     * Both resources are loaded once, when the class is initialised. A missing resource makes
     * class initialisation fail, so no page can be rendered without them.
     */
    private static final String CSS = resource("report.css");
    private static final String SCRIPT = resource("report.js");

    /**
     * Static helpers only; the class is never instantiated.
     */
    private ReviewReport() {
    }

    /** The overall verdict, derivable from the data alone. */
    public enum Verdict {
        /** Completed without effective findings. */
        PASSED,
        /** Completed with at least one effective finding. */
        FINDINGS,
        /** Anything else; the page lists the reasons. */
        INCOMPLETE
    }

    /**
     * Page context. Without a {@link #localizer} no per-language messages are embedded and the page
     * shows each finding's own message. The optional {@link #files} source supplies a recorded
     * file's bytes so the page can embed the source around every finding.
     */
    public record Context(
            String projectName,
            String projectRoot,
            String user,
            String client,
            Instant generatedAt,
            ZoneId zone,
            String locale,
            ReviewRequest request,
            BiFunction<Finding, String, FindingMessage> localizer,
            Function<String, byte[]> files) {

        /** A context without localizer and source recovery: no messages or snippets are embedded. */
        public Context(String projectName, String projectRoot, String user, String client,
                       Instant generatedAt, ZoneId zone, String locale, ReviewRequest request) {
            // Passes null for the localizer and the file source. data() then leaves out the
            // messages and snippets entries, and the page falls back to each finding's own
            // message.
            this(projectName, projectRoot, user, client, generatedAt, zone, locale, request, null, null);
        }
    }

    /** One rendered page. */
    public record Rendered(String html, String digest, Verdict verdict, String fileName) {
    }

    /**
     * The acceptance state, read from the embedded {@code lorlato-review} script.
     * {@code sharedNames} lists the reviewer names seen with more than one token. {@code memos} is
     * the number of memo targets whose last logged action added or edited a memo.
     */
    public record Acceptance(
            int entries, int brokenAt,
            List<String> reviewers, List<String> sharedNames,
            int judged, int findings, Map<String, Integer> byStatus,
            String signoff, String signoffBy, String signoffAt,
            int memos) {

        /** The acceptance log hash-chain is intact. */
        public boolean intact() {
            // brokenAt holds the index of the first log entry whose stored hash did not match; -1
            // means every entry matched.
            return brokenAt < 0;
        }
    }

    /** The result of verifying a page. */
    public record Verification(
            /** The data island matches its digest. */
            boolean dataIntact,
            /** Whether the page equals a re-rendering of its data. {@code null} when not checked:
             *  the page was re-exported, or it was written by a different renderer or format. */
            Boolean pageMatches,
            /** The renderer recorded in the page. */
            String renderer,
            /** The page was re-exported. */
            boolean exported,
            String digest,
            Verdict verdict,
            int effectiveFindings,
            String startedAt,
            String project,
            /** Reviewed files whose content still equals the recorded hash. */
            int filesUnchanged,
            List<String> changed,
            List<String> missing,
            /** Scanned files that do not come from the project and so are not compared. */
            int notCompared,
            /** The acceptance state; {@code null} if the acceptance script is absent or has no log. */
            Acceptance acceptance) {

        /** Intact data, matching page, unchanged working files and an intact acceptance log. */
        public boolean ok() {
            // A null pageMatches (not checked) does not fail the check; only an explicit FALSE
            // does. A null acceptance also passes. Files that were not compared count neither as
            // changed nor as missing.
            return dataIntact && !Boolean.FALSE.equals(pageMatches)
                    && changed.isEmpty() && missing.isEmpty() && (acceptance == null || acceptance.intact());
        }
    }

    /** The overall verdict a result deserves. */
    public static Verdict verdict(ReviewResult r) {
        // Any one of these makes the review INCOMPLETE: a status other than COMPLETED, a recorded
        // error, missing coverage, or coverage reporting unfinished checks. Only a review that
        // passes all four is split by its effective finding count, so zero findings with a
        // coverage gap still reads INCOMPLETE.
        if (r.status != ReviewStatus.COMPLETED || !r.errors.isEmpty()
                || r.coverage == null || !r.coverage.allApplicableChecksCompleted) {
            return Verdict.INCOMPLETE;
        }
        return r.effectiveFindingCount == 0 ? Verdict.PASSED : Verdict.FINDINGS;
    }

    /** Renders the result to a self-contained page. */
    public static Rendered render(ReviewResult result, Context context) {
        // The order matters: the digest is taken from the canonical data, and page() writes that
        // same digest into the meta. verify later repeats both steps on the embedded copy.
        ObjectNode data = data(result, context);
        String digest = CanonicalJson.digest(data);
        String html = page(data, digest);
        // The verdict is computed from the live result, not from the data tree. page() computes it
        // again from the tree it parses back, so both rest on the same rule.
        return new Rendered(html, digest, verdict(result), fileName(context));
    }

    /**
     * Verifies a page: data against its digest, the page against a re-rendering by the same
     * renderer, and every recorded project file against its content hash when a project root is given.
     */
    public static Verification verify(String html, Path project) throws IOException {
        // Both the digest meta and the data island must be present. Only the first match of each
        // pattern is used.
        Matcher meta = META.matcher(html);
        Matcher data = DATA.matcher(html);
        if (!meta.find() || !data.find()) {
            throw new IOException("not a LorlaTo review report (no embedded data)");
        }
        JsonNode node = ProtocolJson.mapper().readTree(data.group(1));
        String digest = CanonicalJson.digest(node);
        boolean dataIntact = digest.equals(meta.group(1));

        // A page without a renderer field gets "", which never equals renderer(), so such a page
        // skips the re-rendering comparison.
        String renderer = node.path("renderer").asText("");
        // The export marker is looked for in the page head only.
        int head = html.indexOf("</head>");
        // With no </head> the whole page is searched for the marker; otherwise only the part
        // before the first </head> counts.
        boolean exported = (head < 0 ? html : html.substring(0, head)).contains("<meta name=\"" + EXPORTED_META + "\"");
        Boolean pageMatches = null;
        // A re-rendering is only meaningful with the same renderer string, which includes the
        // engine version and LAYOUT, and the same data format. Otherwise pageMatches stays null,
        // meaning "not checked".
        if (!exported && renderer.equals(renderer()) && node.path("reportFormat").asText("").equals(FORMAT)) {
            Matcher review = REVIEW.matcher(html);
            // The acceptance island is the one part of the page that may change after rendering.
            // page() always writes "{}" there, so that content is reset to "{}" before the
            // byte-for-byte comparison. The tags themselves stay and are compared.
            String page = review.find()
                    ? html.substring(0, review.start(2)) + "{}" + html.substring(review.end(2))
                    : html;
            // The page is re-rendered with the digest recorded in the meta, not with the
            // recomputed one. A tampered data island then shows up through dataIntact, while the
            // rest of the page is still compared.
            pageMatches = page(node, meta.group(1)).equals(page);
        }

        // result() guarantees a non-null coverage, so the loop below can read coverage.files
        // without checking.
        ReviewResult r = result(node);
        List<String> changed = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        int unchanged = 0;
        int notCompared = 0;
        // Only scanned files with a recorded content hash are candidates; excluded, failed or
        // skipped files, and files without a hash, are left out of every counter.
        for (Coverage.FileCoverage f : r.coverage.files) {
            if (f.contentHash == null || f.status != Coverage.FileCoverage.Status.SCANNED) {
                continue;
            }
            // Only files read from disk or an editor buffer are compared with the project.
            boolean projectFile = f.origin == null || f.origin.equals("DISK") || f.origin.equals("BUFFER");
            if (project == null || !projectFile) {
                // Without a project root, project files are skipped silently and only non-project
                // files increase notCompared. Example: three scanned files, one of them from
                // another origin, and no root give notCompared = 1 and all other counters 0.
                notCompared += projectFile ? 0 : 1;
                continue;
            }
            // Read through ProjectFiles: "../x" leaving the root, a symbolic link, a linked directory
            // leading out of the root, a directory or an unreadable file counts as missing.
            byte[] bytes = ProjectFiles.of(project).apply(f.path);
            // A file that cannot be read is reported as missing, not as changed, so changed only
            // lists files whose bytes could be hashed.
            if (bytes == null) {
                missing.add(f.path);
            } else if (CanonicalJson.sha256Hex(bytes).equals(f.contentHash)) {
                unchanged++;
            } else {
                changed.add(f.path);
            }
        }
        // The verdict comes from the embedded result, so it shows what the page claims even when
        // dataIntact is false. The digest reported is the recorded one from the meta.
        return new Verification(dataIntact, pageMatches, renderer, exported, meta.group(1), verdict(r),
                r.effectiveFindingCount, r.startedAt,
                node.path("project").path("name").asText(""),
                unchanged, changed, missing, notCompared, acceptance(html, r));
    }

    /**
     * Recovers the project root recorded in a page's embedded data.
     *
     * @return the recorded root, or {@code null} when absent
     */
    public static String recordedProjectRoot(String html) throws IOException {
        // Unlike verify, this needs only the data island, not the digest meta.
        Matcher data = DATA.matcher(html);
        if (!data.find()) {
            throw new IOException("not a LorlaTo review report (no embedded data)");
        }
        JsonNode root = ProtocolJson.mapper().readTree(data.group(1))
                .path("project").path("root");
        // A missing root, or a root that is not a string, gives null, so a caller can fall back to
        // a root of its own.
        return root.isTextual() ? root.asText() : null;
    }

    /** Re-derives the acceptance state from the embedded script, or {@code null} if none. */
    static Acceptance acceptance(String html, ReviewResult r) throws IOException {
        // No acceptance script, a log that is not an array, or an empty log all give null.
        // Verification.ok() treats that as nothing to check.
        Matcher review = REVIEW.matcher(html);
        if (!review.find()) {
            return null;
        }
        JsonNode log = ProtocolJson.mapper().readTree(review.group(2)).path("log");
        if (!log.isArray() || log.isEmpty()) {
            return null;
        }
        // prev starts empty, so the first entry is hashed as SEP plus its own text.
        int broken = -1;
        String prev = "";
        Map<String, Set<String>> reviewers = new LinkedHashMap<>();
        Map<String, String> status = new HashMap<>();
        // target -> whether its memo is still present after the last memo action
        Map<String, Boolean> memos = new LinkedHashMap<>();
        JsonNode signoff = null;
        for (int i = 0; i < log.size(); i++) {
            JsonNode e = log.get(i);
            // Each entry's expected hash is sha256 of the previous entry's stored hash, SEP and
            // this entry's canonical text (see entryText). Only the first mismatch is kept in
            // broken.
            String h = CanonicalJson.sha256Hex((prev + SEP + entryText(e)).getBytes(StandardCharsets.UTF_8));
            if (broken < 0 && !h.equals(e.path("h").asText())) {
                broken = i;
            }
            // The chain continues from the stored hash, not the computed one. After a mismatch the
            // following entries are still checked against their own predecessors, and the replay
            // of statuses, memos and signoff goes on over the whole log.
            prev = e.path("h").asText();
            // A reviewer name maps to every token seen with it; a missing tok adds "" as a token.
            // Two different tokens for one name later put that name into sharedNames.
            reviewers.computeIfAbsent(e.path("by").asText(), k -> new HashSet<>()).add(e.path("tok").asText(""));
            switch (e.path("act").asText()) {
                // Later entries overwrite earlier ones, so each target keeps the value of its last
                // status or inherit action. The last signoff entry in the log likewise wins.
                case "status", "inherit" -> status.put(e.path("target").asText(), e.path("value").asText());
                case "signoff" -> signoff = e;
                // Each memo target keeps only its last memo action: true after add or edit, false
                // after delete. liveMemos counts the targets that end as true.
                case "memo-add", "memo-edit" -> memos.put(e.path("target").asText(), true);
                case "memo-delete" -> memos.put(e.path("target").asText(), false);
                default -> {
                }
            }
        }
        // TreeMap keeps the status names sorted, so the counts come out in a stable order.
        Map<String, Integer> byStatus = new TreeMap<>();
        int judged = 0;
        int findings = 0;
        for (int i = 0; i < r.findings.size(); i++) {
            Finding f = r.findings.get(i);
            // Only effective, non-merged findings are counted, the same set page() shows as
            // findings.
            if (!f.effective || f.mergedInto != null) {
                continue;
            }
            findings++;
            String s = status.getOrDefault("f:" + (f.fingerprint != null ? f.fingerprint : String.valueOf(i)), "todo");
            byStatus.merge(s, 1, Integer::sum);
            if (!s.equals("todo")) {
                judged++;
            }
        }
        int liveMemos = (int) memos.values().stream().filter(Boolean::booleanValue).count();
        // Names are kept in the order they first appear in the log, because reviewers is a
        // LinkedHashMap.
        List<String> shared = reviewers.entrySet().stream()
                .filter(e -> e.getValue().size() > 1).map(Map.Entry::getKey).toList();
        return new Acceptance(log.size(), broken, new ArrayList<>(reviewers.keySet()), shared, judged, findings,
                byStatus, signoff == null ? null : signoff.path("value").asText(),
                signoff == null ? null : signoff.path("by").asText(),
                signoff == null ? null : signoff.path("at").asText(), liveMemos);
    }

    /**
     * The unit separator joins hash inputs. Field values are not escaped, so it only separates the
     * parts unambiguously as long as the values do not contain it.
     */
    private static final String SEP = "\u001F";

    /**
     * Builds the canonical text of a log entry that is hashed into the chain: nine fields in this
     * fixed order, joined by SEP.
     */
    private static String entryText(JsonNode e) {
        List<String> parts = new ArrayList<>();
        for (String field : List.of("seq", "at", "by", "tok", "act", "target", "value", "note", "anchor")) {
            JsonNode v = e.path(field);
            // A missing tok is left out entirely, so the entry has one part fewer. Every other
            // field that is missing or null still takes a slot with an empty string. Example: an
            // entry with seq, at, by, act, target and value but no tok, note or anchor has 8 parts
            // and 7 separators, the last two parts empty.
            if (field.equals("tok") && v.isMissingNode()) {
                continue;
            }
            parts.add(v.isMissingNode() || v.isNull() ? "" : v.asText());
        }
        return String.join(SEP, parts);
    }

    /**
     * Version and layout revision together decide in verify whether a page may be compared with a
     * re-rendering, so changing LAYOUT or the engine version stops older pages from being
     * compared.
     */
    private static String renderer() {
        return "lorlato " + EngineInfo.version() + " (report layout " + LAYOUT + ")";
    }

    // ----- data --------------------------------------------------------------------------

    private static ObjectNode data(ReviewResult r, Context c) {
        // The insertion order of the keys does not matter for the digest, because CanonicalJson
        // writes the canonical form of the tree.
        ObjectMapper m = ProtocolJson.mapper();
        ObjectNode d = m.createObjectNode();
        d.put("reportFormat", FORMAT);
        d.put("renderer", renderer());
        // Truncated to whole seconds, the same precision that time() and fileName() show.
        d.put("generatedAt", c.generatedAt().truncatedTo(ChronoUnit.SECONDS).toString());
        d.put("zone", c.zone().getId());
        // The requested locale is normalised through EngineMessages, so the page is later rendered
        // with the language tag the engine supports rather than the raw request.
        d.put("locale", EngineMessages.forLocale(c.locale()).languageTag());
        ObjectNode by = d.putObject("generatedBy");
        // text() omits null values, so absent context values leave their keys out instead of
        // storing JSON nulls. page() and verify read them with defaults through path().
        text(by, "user", c.user());
        text(by, "client", c.client());
        ObjectNode project = d.putObject("project");
        text(project, "name", c.projectName());
        // The root is recorded verbatim.
        text(project, "root", c.projectRoot());
        ReviewRequest q = c.request();
        // A null request leaves out the whole scope object. scope() in the page then sees a
        // missing node and falls back to the project wording unless the mode is a Subversion one.
        if (q != null) {
            ObjectNode scope = d.putObject("scope");
            ArrayNode paths = scope.putArray("paths");
            q.paths.forEach(paths::add);
            scope.put("includeUnsavedBuffers", q.includeUnsavedBuffers);
            if (q.svn != null) {
                text(scope, "svnOldRevision", q.svn.oldRevision);
                text(scope, "svnNewRevision", q.svn.newRevision);
                text(scope, "svnTarget", q.svn.target);
            }
            // An empty rule filter is recorded the same as no filter: the key is left out.
            if (q.onlyRules != null && !q.onlyRules.isEmpty()) {
                ArrayNode only = scope.putArray("onlyRules");
                q.onlyRules.forEach(only::add);
            }
        }
        // The complete result is stored, so page() and verify can rebuild the ReviewResult from
        // the tree alone.
        d.set("result", m.valueToTree(r));
        if (c.localizer() != null) {
            d.set("messages", messages(r.findings, c.localizer(), m));
            if (!r.resolvedFindings.isEmpty()) {
                // resolvedMessages is only added when there are resolved findings. The Html
                // writer's lookups on a missing node fall back to each finding's own summary.
                d.set("resolvedMessages", messages(r.resolvedFindings, c.localizer(), m));
            }
        }
        if (c.files() != null) {
            // Snippets are only embedded when a file source is given; a missing node makes every
            // snippets.path(i) test false in the page.
            d.set("snippets", snippets(r, c.files(), m));
        }
        return d;
    }

    /** Every finding's message per engine language, parallel to its list; the finding's own message
     *  stands in where the localizer gives none, and a language is left out when neither exists. */
    private static ArrayNode messages(List<Finding> findings, BiFunction<Finding, String, FindingMessage> localizer,
                                      ObjectMapper m) {
        // One object per finding, even an empty one, so index i here always belongs to finding i.
        // The page and its script look messages up by index.
        ArrayNode messages = m.createArrayNode();
        for (Finding f : findings) {
            ObjectNode byLanguage = messages.addObject();
            for (String language : LANGUAGES) {
                // A finding without a message of its own is never passed to the localizer. fm
                // stays null and every language is left out for it.
                FindingMessage fm = f.message == null ? null : localizer.apply(f, language);
                if (fm == null) {
                    fm = f.message;
                }
                if (fm != null) {
                    byLanguage.set(language, m.valueToTree(fm));
                }
            }
        }
        return messages;
    }

    /** How many snippets one page embeds at most. */
    private static final int SNIPPET_MAX = 1_000;

    /** Context lines around a finding, lines per snippet, and characters kept per line. */
    private static final int SNIPPET_CONTEXT = 3;
    private static final int SNIPPET_MAX_LINES = 16;
    private static final int SNIPPET_LINE_CHARS = 400;

    /**
     * The source around every finding, parallel to the findings (null where none is shown or none
     * could be recovered: no usable range, an unreadable file or a changed content hash). Only a few
     * lines per finding are embedded, never a whole file.
     */
    private static ArrayNode snippets(ReviewResult r, Function<String, byte[]> files, ObjectMapper m) {
        // One entry per finding, with JSON null where no snippet is shown, so the array stays
        // parallel to r.findings like the messages.
        ArrayNode out = m.createArrayNode();
        // A per-page cache of file lines, so a file with many findings is read, hashed and decoded
        // once. computeIfAbsent stores no null result, so for a file that yields no lines
        // fileLines runs again for each of its findings.
        Map<String, String[]> lines = new HashMap<>();
        // Counts only snippets actually produced. After SNIPPET_MAX of them every later finding
        // gets null without its file being read.
        int made = 0;
        for (Finding f : r.findings) {
            boolean shown = f.effective && f.mergedInto == null
                    && f.primaryLocation != null && f.primaryLocation.range != null;
            String[] text = shown && made < SNIPPET_MAX && f.path != null
                    ? lines.computeIfAbsent(f.path, p -> fileLines(p, r, files)) : null;
            if (text == null) {
                out.addNull();
                continue;
            }
            // The focus is the finding's start and end line, clamped so both are at least 1 and
            // end is not before start.
            int start = Math.max(1, f.primaryLocation.range.startLine);
            int end = Math.max(start, f.primaryLocation.range.endLine);
            int from = Math.max(1, start - SNIPPET_CONTEXT);
            int to = Math.min(text.length, Math.min(end + SNIPPET_CONTEXT, from + SNIPPET_MAX_LINES - 1));
            ObjectNode s = out.addObject();
            s.put("start", from);
            s.put("focusStart", start);
            // The highlighted range is cut to the window, so the page does not claim focus on
            // lines it does not have.
            s.put("focusEnd", Math.min(end, to));
            ArrayNode ls = s.putArray("lines");
            for (int i = from; i <= to; i++) {
                String line = text[i - 1];
                // Longer lines are cut to their first SNIPPET_LINE_CHARS characters, and an
                // ellipsis marks the cut.
                ls.add(line.length() > SNIPPET_LINE_CHARS ? line.substring(0, SNIPPET_LINE_CHARS) + "…" : line);
            }
            made++;
        }
        return out;
    }

    /** The file's lines, or null when its content can no longer be attributed to the review. */
    private static String[] fileLines(String path, ReviewResult r, Function<String, byte[]> files) {
        // The first coverage entry with this path decides. A result without coverage yields no
        // lines for any file.
        Coverage.FileCoverage cov = r.coverage == null ? null : r.coverage.files.stream()
                .filter(f -> path.equals(f.path)).findFirst().orElse(null);
        // Only content that still hashes as recorded is quoted: a file changed after the review must
        // not be presented as the code the rule fired on.
        if (cov == null || cov.contentHash == null
                || !(cov.origin == null || cov.origin.equals("DISK") || cov.origin.equals("BUFFER"))) {
            return null;
        }
        // A read failure only drops this file's snippets.
        byte[] bytes;
        try {
            bytes = files.apply(path);
        } catch (RuntimeException e) {
            return null;
        }
        // A source that returns no bytes, or bytes with a different hash, yields no lines. Every
        // finding in that file then gets a null snippet.
        if (bytes == null || !CanonicalJson.sha256Hex(bytes).equals(cov.contentHash)) {
            return null;
        }
        // The recorded encoding decodes the bytes; a missing or unknown label falls back to UTF-8.
        Charset cs = StandardCharsets.UTF_8;
        try {
            if (cov.encoding != null) {
                cs = Charset.forName(cov.encoding);
            }
        } catch (RuntimeException ignored) {
            // unknown encoding label: decode as UTF-8
        }
        String text = new String(bytes, cs);
        if (!text.isEmpty() && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        // \R treats CRLF as one terminator, and the limit -1 keeps trailing empty strings, so a
        // file ending in a newline gets a final empty line. Example: "a\r\nb\n" splits into "a",
        // "b" and "". Array index i - 1 then holds line i.
        return text.split("\\R", -1);
    }

    /**
     * Turns the data tree's result back into a ReviewResult, for both page() and verify.
     */
    private static ReviewResult result(JsonNode data) throws IOException {
        try {
            ReviewResult r = ProtocolJson.mapper().treeToValue(data.path("result"), ReviewResult.class);
            // A result without coverage is shown and checked as one that covered nothing.
            if (r.coverage == null) {
                r.coverage = new Coverage();
            }
            return r;
        } catch (JsonProcessingException e) {
            // Only Jackson's mapping errors become an IOException naming the report data. page()
            // turns that back into an IllegalArgumentException.
            throw new IOException("the report data is not a review result: " + e.getOriginalMessage(), e);
        }
    }

    /**
     * Writes the value only when it is present, so a null leaves the key absent rather than
     * storing JSON null.
     */
    private static void text(ObjectNode node, String name, String value) {
        if (value != null) {
            node.put(name, value);
        }
    }

    private static String fileName(Context c) {
        // Every run of characters outside letters, digits, dot, underscore and hyphen becomes one
        // underscore. Example: "My App/v2" becomes "My_App_v2". Non-ASCII letters are replaced
        // too.
        String name = c.projectName() == null ? "project" : c.projectName().replaceAll("[^A-Za-z0-9._-]+", "_");
        // The time stamp uses the context's zone, so the name shows the same local time as the
        // page header, to the second.
        String time = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT)
                .format(c.generatedAt().atZone(c.zone()));
        return "lorlato-report-" + name + "-" + time + ".html";
    }

    // ----- the page ----------------------------------------------------------------------

    private static String page(JsonNode data, String digest) {
        // page() works only from the data tree, never from the caller's ReviewResult, which lets
        // verify render a page the same way render did.
        ReviewResult r;
        try {
            r = result(data);
        } catch (IOException e) {
            // render only passes trees it built itself, so a failure to read them back is reported
            // as an argument error rather than a checked IOException.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // Missing locale and zone fall back to "en" and UTC, so a tree without them can still be
        // rendered.
        EngineMessages msg = EngineMessages.forLocale(data.path("locale").asText("en"));
        ZoneId zone = ZoneId.of(data.path("zone").asText("UTC"));
        Verdict verdict = verdict(r);
        String project = data.path("project").path("name").asText("");
        // All page output goes through this writer, which escapes text and attribute values and
        // tags static texts for switching language.
        Html h = new Html(msg, data);

        // The digest meta is written in exactly the form the META pattern expects; changing its
        // attributes or quoting would make verify miss it.
        h.raw("<!DOCTYPE html>\n<html lang=\"").text(msg.languageTag()).raw("\">\n<head>\n")
                .raw("<meta charset=\"utf-8\">\n")
                .raw("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n")
                .raw("<meta name=\"generator\" content=\"").text(data.path("renderer").asText(""))
                .raw("\">\n")
                .raw("<meta name=\"" + DIGEST_META + "\" content=\"").text(digest).raw("\">\n")
                .raw("<title>").text(msg.get("html.title") + " - " + project).raw("</title>\n")
                .raw("<style>").raw(CSS).raw("</style>\n</head>\n<body>\n");

        h.raw("<header class=\"report\" id=\"sec-top\">")
                .raw("<h1>").t("html.title").raw("</h1>")
                .raw("<div><span class=\"target\">").text(project).raw("</span></div>")
                .raw("<div class=\"meta\">").t("html.generated").raw(" ")
                .text(time(data.path("generatedAt").asText(null), zone))
                .raw(" \u00b7 LorlaTo ").text(r.engineVersion == null ? "" : r.engineVersion)
                .raw("</div></header>\n");

        // ----- verdict banner -----
        // Effective, non-merged findings: the ones a reader sees as defects.
        List<Integer> shown = new ArrayList<>();
        // Keeps the indices into r.findings rather than the findings. Row ids, message lookups and
        // snippets all address a finding by its position in that list.
        for (int i = 0; i < r.findings.size(); i++) {
            Finding f = r.findings.get(i);
            if (f.effective && f.mergedInto == null) {
                shown.add(i);
            }
        }
        // PASSED maps to "lo", FINDINGS to "md" and INCOMPLETE to "hi", the same classes
        // sevClass() uses for severities.
        String banner = verdict == Verdict.PASSED ? "lo" : verdict == Verdict.FINDINGS ? "md" : "hi";
        h.raw("<section id=\"sec-verdict\"><h2>").t("html.sec.verdict").raw("</h2>")
                .raw("<div class=\"risk-banner ").raw(banner).raw("\">")
                .t("html.verdict." + verdict + ".title").raw("</div><p class=\"intro\">");
        if (verdict == Verdict.FINDINGS) {
            // Only the FINDINGS text takes an argument, the effective finding count from the
            // result.
            h.t("html.verdict.FINDINGS", r.effectiveFindingCount);
        } else {
            h.t("html.verdict." + verdict);
        }
        h.raw("</p>");
        if (verdict == Verdict.INCOMPLETE) {
            h.raw("<ul class=\"reasons\">");
            // Lists exactly the conditions verdict() tests, except a missing coverage, which
            // result() has already replaced with an empty one.
            if (r.status != ReviewStatus.COMPLETED) {
                h.raw("<li>").t("html.reason.status", String.valueOf(r.status)).raw("</li>");
            }
            if (!r.errors.isEmpty()) {
                h.raw("<li>").t("html.reason.errors", r.errors.size()).raw("</li>");
            }
            if (r.coverage != null && !r.coverage.allApplicableChecksCompleted) {
                h.raw("<li>").t("html.reason.coverage").raw("</li>");
            }
            h.raw("</ul>");
        }
        // Counted over the shown findings only, so suppressed and merged findings do not raise the
        // error or warning cards.
        long errors = count(r, shown, Severity.ERROR);
        long warnings = count(r, shown, Severity.WARNING);
        h.raw("<div class=\"cards\">");
        // result() gives a result without coverage an empty one, so coverage is never null here.
        h.card("", r.coverage.filesScanned, "html.card.files")
                .card(errors > 0 ? "hi" : "", errors, "html.card.errors")
                .card(warnings > 0 ? "md" : "", warnings, "html.card.warnings")
                .card("", count(r, shown, Severity.INFO), "html.card.info")
                .card("", r.suppressedFindingCount, "html.card.suppressed");
        h.raw("</div></section>\n");

        // ----- overview -----
        overview(h, data, r, zone);

        // ----- findings -----
        Map<String, Integer> fileIndex = new HashMap<>();
        // Maps each path to its first position in coverage.files. That position gives the "file-j"
        // row in files() and the "ff-j" group row in findings(), which link to each other.
        for (int j = 0; j < r.coverage.files.size(); j++) {
            fileIndex.putIfAbsent(r.coverage.files.get(j).path, j);
        }
        // A missing snippets node answers isObject() false for every index, so no code section or
        // jump link is written.
        JsonNode snippets = data.path("snippets");
        findings(h, r, shown, fileIndex, snippets);
        resolved(h, r, fileIndex);
        code(h, r, shown, snippets);

        // ----- evidence the reader may open -----
        files(h, r, shown, fileIndex);
        suppressed(h, r);
        // An incomplete review shows its limitations as their own section; any other review folds
        // them into the appendix instead, so they appear once either way.
        boolean incomplete = verdict == Verdict.INCOMPLETE;
        if (incomplete) {
            limitations(h, r, false); // an incomplete review shows its limitations uncollapsed
        }

        // ----- technical appendix -----
        parameters(h, data, r, !incomplete);

        // ----- integrity and re-verification -----
        String root = data.path("project").path("root").asText("");
        h.raw("<footer id=\"sec-integrity\"><h2>").t("html.integrity").raw("</h2>")
                .raw("<p>").t("html.integrityText", digest).raw("</p>")
                .raw("<pre>").text("lorlato report verify <report.html>"
                        + (root.isEmpty() ? "" : " -p \"" + root + "\"")).raw("</pre></footer>\n");

        h.raw("<script type=\"application/json\" id=\"").raw(DATA_ID).raw("\">")
                .raw(CanonicalJson.write(data).replace("<", "\\u003c"))
                .raw("</script>\n<script type=\"application/json\" id=\"").raw(I18N_ID).raw("\">")
                .raw(i18n().replace("<", "\\u003c"))
                .raw("</script>\n<script type=\"application/json\" id=\"").raw(REVIEW_ID)
                .raw("\">{}</script>\n")
                .raw("<script>").raw(SCRIPT).raw("</script>\n</body>\n</html>\n");
        return h.toString();
    }

    /** The page's own text in all three languages. */
    private static String i18n() {
        // TreeMap keeps the languages in a fixed order, so the embedded text table is identical on
        // every rendering and the page comparison holds.
        Map<String, Map<String, String>> all = new TreeMap<>();
        for (String language : LANGUAGES) {
            // Only keys starting with html. or ui. are embedded; both the page texts and the
            // script's own labels use these prefixes.
            all.put(language, EngineMessages.forLocale(language).patterns("html.", "ui."));
        }
        try {
            return ProtocolJson.mapper().writeValueAsString(all);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long count(ReviewResult r, List<Integer> shown, Severity severity) {
        // Counts the shown findings of one severity; indices refer to r.findings.
        return shown.stream().filter(i -> r.findings.get(i).severity == severity).count();
    }

    // ----- sections ----------------------------------------------------------------------

    private static void overview(Html h, JsonNode data, ReviewResult r, ZoneId zone) {
        // The project row, the scope row and the start time are always written; the user row only
        // when the data records a user.
        h.raw("<section id=\"sec-overview\"><h2>").t("html.overview").raw("</h2>")
                .raw("<table class=\"kv\">\n");
        // The root is shown verbatim.
        String root = data.path("project").path("root").asText(null);
        h.raw("<tr><th>").t("html.project").raw("</th><td>")
                .text(data.path("project").path("name").asText("")
                        + (root == null ? "" : " (" + root + ")"))
                .raw("</td></tr>\n")
                .raw("<tr><th>").t("html.scope").raw("</th><td>");
        scope(h, data.path("scope"), r);
        h.raw("</td></tr>\n<tr><th>").t("html.started").raw("</th><td>")
                .text(time(r.startedAt, zone)).raw("</td></tr>\n");
        JsonNode by = data.path("generatedBy");
        if (by.has("user")) {
            h.raw("<tr><th>").t("html.user").raw("</th><td>").text(by.path("user").asText())
                    .raw("</td></tr>\n");
        }
        h.raw("</table></section>\n");
    }

    /**
     * Writes the scope as parts separated by "; ". Parts are collected as deferred writes so the
     * loop can put separators between them while each part still writes directly through the
     * writer.
     */
    private static void scope(Html h, JsonNode scope, ReviewResult r) {
        List<Runnable> parts = new ArrayList<>();
        // The mode decides the first part. Only a review in neither Subversion mode looks at the
        // recorded paths, and without paths it reads as the whole project.
        if (r.mode == ReviewMode.SVN_BASE_TO_SNAPSHOT) {
            parts.add(() -> h.t("html.scope.svnLocal"));
        } else if (r.mode == ReviewMode.SVN_REVISIONS) {
            // A missing revision in the scope data shows as "?".
            parts.add(() -> h.t("html.scope.svnRevisions",
                    scope.path("svnOldRevision").asText("?"), scope.path("svnNewRevision").asText("?")));
        } else if (scope.path("paths").size() > 0) {
            List<String> paths = new ArrayList<>();
            scope.path("paths").forEach(p -> paths.add(p.asText()));
            parts.add(() -> h.t("html.scope.paths", String.join(", ", paths)));
        } else {
            parts.add(() -> h.t("html.scope.project"));
        }
        // The Subversion client is not shown for a `single` review.
        if (r.svnClient != null && r.mode != ReviewMode.SINGLE) {
            parts.add(() -> h.t("html.scope.svnClient", r.svnClient));
        }
        if (r.coverage != null && r.coverage.changedCodeOnly) {
            parts.add(() -> h.t("html.scope.changedOnly"));
        }
        if (scope.path("includeUnsavedBuffers").asBoolean(false)) {
            parts.add(() -> h.t("html.scope.unsaved"));
        }
        // Example: a path review with unsaved buffers writes "paths; unsaved" in the localized
        // wording.
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                h.raw("; ");
            }
            parts.get(i).run();
        }
    }

    private static void findings(Html h, ReviewResult r, List<Integer> shown,
                                 Map<String, Integer> fileIndex, JsonNode snippets) {
        // The heading counts the shown findings, not the effective count recorded in the result.
        h.raw("<section id=\"sec-findings\"><h2>").t("html.findings", shown.size()).raw("</h2>\n");
        if (shown.isEmpty()) {
            h.raw("<p class=\"none\">").t("html.none").raw("</p></section>\n");
            return;
        }
        // Grouped by file, ordered by line.
        Map<String, List<Integer>> byFile = new TreeMap<>();
        for (int i : shown) {
            Finding f = r.findings.get(i);
            byFile.computeIfAbsent(f.path == null ? "" : f.path, k -> new ArrayList<>()).add(i);
        }
        h.raw("<table class=\"findings\"><tr><th>").t("html.col.severity").raw("</th>")
                .raw("<th class=\"num\">").t("html.col.line").raw("</th>")
                .raw("<th>").t("html.col.message").raw("</th>")
                .raw("<th>").t("html.col.rule").raw("</th>")
                .raw("<th class=\"acc-col\">").t("ui.acc.col").raw("</th></tr>\n");
        for (Map.Entry<String, List<Integer>> file : byFile.entrySet()) {
            List<Integer> list = new ArrayList<>(file.getValue());
            list.sort(Comparator.comparingInt(i -> line(r.findings.get(i))));
            // A path without a coverage entry gets a plain span and no "ff-" id, so no row in
            // files() links to it.
            Integer j = fileIndex.get(file.getKey());
            h.raw("<tr class=\"file\"").raw(j == null ? "" : " id=\"ff-" + j + "\"")
                    .raw("><td colspan=\"5\">");
            if (j != null) {
                h.raw("<a href=\"#file-").raw(String.valueOf(j)).raw("\" data-path=\"")
                        .attr(file.getKey()).raw("\">").text(file.getKey()).raw("</a>");
            } else {
                h.raw("<span data-path=\"").attr(file.getKey()).raw("\">").text(file.getKey()).raw("</span>");
            }
            h.raw(" <span class=\"count\">").t("html.result.count", list.size()).raw("</span></td></tr>\n");
            for (int i : list) {
                Finding f = r.findings.get(i);
                String sev = String.valueOf(f.severity);
                // "f-i" is the target of the back link in the code section.
                h.raw("<tr id=\"f-").raw(String.valueOf(i)).raw("\">")
                        .raw("<td><span class=\"sev ").raw(sevClass(f.severity)).raw("\">")
                        .t("html.sev." + sev).raw("</span></td>")
                        .raw("<td class=\"num\">").text(line(f) > 0 ? String.valueOf(line(f)) : "").raw("</td>")
                        .raw("<td>").msg(i, "summary", f.message == null ? String.valueOf(f.title) : f.message.summary);
                // A jump link is added only where snippets() produced an object for this index.
                if (snippets.path(i).isObject()) {
                    h.raw("<a class=\"jump\" href=\"#code-").raw(String.valueOf(i)).raw("\">")
                            .t("html.code.jump").raw("</a>");
                }
                h.raw("</td><td class=\"rule\">").text(f.ruleId).raw("</td>")
                        .raw("<td class=\"acc-col\" data-acc=\"").raw(String.valueOf(i)).raw("\"></td></tr>\n");
            }
        }
        h.raw("</table></section>\n");
    }

    /**
     * Lists findings of the earlier state that no longer occur, grouped into risks by
     * FindingMerger. Each row carries the indices of all its findings.
     */
    private static void resolved(Html h, ReviewResult r, Map<String, Integer> fileIndex) {
        // A comparison review always shows this section; any other only when it has resolved findings.
        boolean comparison = r.mode == ReviewMode.SVN_BASE_TO_SNAPSHOT || r.mode == ReviewMode.SVN_REVISIONS;
        if (!comparison && r.resolvedFindings.isEmpty()) {
            return;
        }
        // Each group is non-empty, so get(0) below is safe. The group's first finding supplies the
        // path, line and message shown.
        List<List<Finding>> risks = FindingMerger.groups(r.resolvedFindings);
        h.raw("<section id=\"sec-resolved\"><h2>").t("html.resolved", risks.size()).raw("</h2>")
                .raw("<p class=\"intro\">")
                .t(r.coverage.changedCodeOnly ? "html.resolved.noteChanged" : "html.resolved.note")
                .raw("</p>\n");
        if (risks.isEmpty()) {
            h.raw("<p class=\"none\">").t("html.none").raw("</p></section>\n");
            return;
        }
        // Identity keys give each finding object its own position even when two findings compare
        // as equal.
        Map<Finding, Integer> index = new IdentityHashMap<>();
        for (int i = 0; i < r.resolvedFindings.size(); i++) {
            index.put(r.resolvedFindings.get(i), i);
        }
        Map<String, List<List<Finding>>> byFile = new TreeMap<>();
        for (List<Finding> risk : risks) {
            byFile.computeIfAbsent(risk.get(0).path == null ? "" : risk.get(0).path, k -> new ArrayList<>())
                    .add(risk);
        }
        h.raw("<table class=\"resolved\"><tr><th class=\"num\">").t("html.col.oldLine").raw("</th>")
                .raw("<th>").t("html.col.message").raw("</th>")
                .raw("<th>").t("html.col.rule").raw("</th></tr>\n");
        for (Map.Entry<String, List<List<Finding>>> file : byFile.entrySet()) {
            List<List<Finding>> list = new ArrayList<>(file.getValue());
            // Groups are ordered by their first finding's line, stably like the findings table.
            list.sort(Comparator.comparingInt(risk -> line(risk.get(0))));
            Integer j = fileIndex.get(file.getKey());
            h.raw("<tr class=\"file\"><td colspan=\"3\">");
            if (j != null) {
                h.raw("<a href=\"#file-").raw(String.valueOf(j)).raw("\" data-path=\"")
                        .attr(file.getKey()).raw("\">").text(file.getKey()).raw("</a>");
            } else {
                h.raw("<span data-path=\"").attr(file.getKey()).raw("\">").text(file.getKey()).raw("</span>");
            }
            h.raw(" <span class=\"count\">").t("html.resolved.count", list.size()).raw("</span></td></tr>\n");
            for (List<Finding> risk : list) {
                Finding f = risk.get(0);
                List<String> indices = risk.stream().map(x -> String.valueOf(index.get(x))).toList();
                // data-resolved lists every index in the group, comma separated, so the script can
                // address all the merged findings of one risk.
                h.raw("<tr data-resolved=\"").raw(String.join(",", indices)).raw("\">")
                        .raw("<td class=\"num\">").text(line(f) > 0 ? String.valueOf(line(f)) : "").raw("</td>")
                        .raw("<td>").resolvedMsg(index.get(f), "summary",
                                f.message == null ? String.valueOf(f.title) : f.message.summary);
                // With more than one finding the row names the distinct kinds FindingMerger
                // reports, skipping null kinds.
                if (risk.size() > 1) {
                    List<String> kinds = risk.stream().map(FindingMerger::kind)
                            .filter(Objects::nonNull).distinct().toList();
                    h.raw("<div class=\"evidence\">").t("html.resolved.evidence", String.join(", ", kinds))
                            .raw("</div>");
                }
                h.raw("</td><td class=\"rule\">")
                        .text(String.join("\n", risk.stream().map(x -> String.valueOf(x.ruleId)).distinct().toList()))
                        .raw("</td></tr>\n");
            }
        }
        h.raw("</table></section>\n");
    }

    /** The embedded source around every shown finding that has a snippet, ordered by path and line;
     *  each card links back to its finding row. */
    private static void code(Html h, ReviewResult r, List<Integer> shown, JsonNode snippets) {
        // Only shown findings with an embedded snippet get a card, so the heading counts cards,
        // not findings.
        List<Integer> with = shown.stream().filter(i -> snippets.path(i).isObject()).toList();
        if (with.isEmpty()) {
            return;
        }
        h.raw("<section id=\"sec-code\"><h2>").t("html.code", with.size()).raw("</h2>")
                .raw("<p class=\"none\">").t("html.code.note").raw("</p>\n");
        List<Integer> ordered = new ArrayList<>(with);
        // Ordered by path text and then line. A null path sorts as the text "null", because it
        // goes through String.valueOf.
        ordered.sort(Comparator.comparing((Integer i) -> String.valueOf(r.findings.get(i).path))
                .thenComparingInt(i -> line(r.findings.get(i))));
        for (int i : ordered) {
            Finding f = r.findings.get(i);
            JsonNode s = snippets.path(i);
            String sev = String.valueOf(f.severity);
            // id="code-<i>" is the jump target of the finding rows above.
            h.raw("<div class=\"snippet\" id=\"code-").raw(String.valueOf(i)).raw("\">")
                    .raw("<div class=\"fp\"><span class=\"who\">")
                    .raw("<span class=\"sev ").raw(sevClass(f.severity)).raw("\">")
                    .t("html.sev." + sev).raw("</span>")
                    .raw("<span class=\"path\">").text(f.path + ":" + line(f)).raw("</span>")
                    .msg(i, "summary", f.message == null ? String.valueOf(f.title) : f.message.summary)
                    .raw("</span>")
                    .raw("<a class=\"back\" href=\"#f-").raw(String.valueOf(i)).raw("\">\u21A9 ")
                    .t("html.code.back").raw("</a></div>")
                    .raw("<pre class=\"code\">");
            // Line numbers start at the recorded window start. Missing fields fall back so that at
            // worst only the first line is highlighted.
            int n = s.path("start").asInt(1);
            int focusStart = s.path("focusStart").asInt(n);
            int focusEnd = s.path("focusEnd").asInt(focusStart);
            for (JsonNode l : s.path("lines")) {
                // Lines inside focusStart to focusEnd get the "hl" class. Example: start 7 and
                // focus 10 to 12 highlight the fourth to sixth rows.
                h.raw(n >= focusStart && n <= focusEnd
                                ? "<span class=\"row hl\">" : "<span class=\"row\">")
                        .raw("<span class=\"ln\">").raw(String.valueOf(n)).raw("</span>")
                        .code(l.asText()).raw("</span>");
                n++;
            }
            h.raw("</pre></div>\n");
        }
        h.raw("</section>\n");
    }

    /**
     * Any severity other than ERROR or WARNING, null included, gets the low class.
     */
    private static String sevClass(Severity s) {
        return s == Severity.ERROR ? "hi" : s == Severity.WARNING ? "md" : "lo";
    }

    /**
     * 0 stands for "no line": findings without a location or range. Callers show it as an empty
     * cell and sort it first.
     */
    private static int line(Finding f) {
        return f.primaryLocation != null && f.primaryLocation.range != null
                ? f.primaryLocation.range.startLine : 0;
    }

    private static void suppressed(Html h, ReviewResult r) {
        // Suppressed findings: not effective, not merged into another, and carrying suppression
        // details. Without any, the section is left out.
        List<Finding> shown = r.findings.stream()
                .filter(f -> !f.effective && f.mergedInto == null && f.suppression != null).toList();
        if (shown.isEmpty()) {
            return;
        }
        h.raw("<section id=\"sec-suppressed\"><h2>").t("html.suppressed").raw("</h2>")
                .raw("<table><tr><th>").t("html.col.location").raw("</th>")
                .raw("<th>").t("html.col.message").raw("</th>")
                .raw("<th>").t("html.col.suppression").raw("</th>")
                .raw("<th>").t("html.col.rule").raw("</th></tr>\n");
        for (Finding f : shown) {
            SuppressionInfo s = f.suppression;
            h.raw("<tr><td>").text(location(f)).raw("</td><td>")
                    .text(f.message == null ? "" : f.message.summary).raw("</td><td>")
                    .text(s.kind + " " + s.status + (s.reason == null ? "" : ": " + s.reason));
            if (s.approvedBy != null) {
                h.raw("; ").t("html.suppression.approved", s.approvedBy);
            }
            if (s.expiresAt != null) {
                h.raw("; ").t("html.suppression.until", s.expiresAt);
            }
            h.raw("</td><td class=\"rule\">").text(f.ruleId).raw("</td></tr>\n");
        }
        h.raw("</table></section>\n");
    }

    private static void limitations(Html h, ReviewResult r, boolean collapsed) {
        // Nothing is written when there are neither errors nor coverage issues, in the collapsed
        // form as well as the section form.
        if (r.errors.isEmpty() && r.coverage.issues.isEmpty()) {
            return;
        }
        if (collapsed) {
            h.raw("<details><summary>")
                    .t("html.limitationsCount", r.errors.size() + r.coverage.issues.size())
                    .raw("</summary>");
        } else {
            h.raw("<section id=\"sec-limitations\"><h2>").t("html.limitations").raw("</h2>");
        }
        h.raw("<table><tr><th>").t("html.col.code").raw("</th><th>").t("html.col.rule")
                .raw("</th><th>").t("html.col.path").raw("</th><th>").t("html.col.detail")
                .raw("</th></tr>\n");
        for (ReviewError e : r.errors) {
            h.raw("<tr class=\"error\"><td>").text(String.valueOf(e.code)).raw("</td><td></td><td>")
                    .text(e.path == null ? "" : e.path)
                    .raw("</td><td>").text(e.message + (e.detail == null ? "" : " (" + e.detail + ")"))
                    .raw("</td></tr>\n");
        }
        for (Coverage.CoverageIssue i : r.coverage.issues) {
            h.raw("<tr><td>").text(i.code).raw("</td><td>").text(i.ruleId == null ? "" : i.ruleId)
                    .raw("</td><td>").text(i.path == null ? "" : i.path)
                    .raw("</td><td>").text((i.detail == null ? "" : i.detail)
                            + (i.count > 1 ? " (x" + i.count + ")" : "")).raw("</td></tr>\n");
        }
        h.raw(collapsed ? "</table></details>\n" : "</table></section>\n");
    }

    private static void files(Html h, ReviewResult r, List<Integer> shown, Map<String, Integer> fileIndex) {
        // Lists every coverage entry; a path's result cell counts its shown findings and links to
        // its group row in the findings table.
        List<Coverage.FileCoverage> files = r.coverage.files;
        Map<String, Integer> found = new HashMap<>();
        // Shown findings are counted per path, with "" for findings without a path, the same key
        // findings() groups them under.
        shown.forEach(i -> found.merge(r.findings.get(i).path == null ? "" : r.findings.get(i).path, 1, Integer::sum));
        // The list is expanded by default only up to 300 files.
        h.raw("<section id=\"sec-files\"><details").raw(files.size() <= 300 ? " open" : "")
                .raw("><summary><h2>").t("html.reviewedFiles", files.size()).raw("</h2></summary>")
                .raw("<table><tr><th>").t("html.col.path").raw("</th><th>").t("html.col.result")
                .raw("</th></tr>\n");
        for (int j = 0; j < files.size(); j++) {
            Coverage.FileCoverage f = files.get(j);
            int n = found.getOrDefault(f.path, 0);
            h.raw("<tr id=\"file-").raw(String.valueOf(j)).raw("\">")
                    .raw("<td><span data-path=\"").attr(f.path).raw("\">").text(f.path).raw("</span></td>");
            // A file that was not scanned shows its status and reason, even if findings exist for
            // it.
            if (f.status != Coverage.FileCoverage.Status.SCANNED) {
                h.raw("<td class=\"warn\">").t("html.fileStatus." + f.status)
                        .text(f.reason == null ? "" : ": " + f.reason);
            } else if (n > 0) {
                Integer first = fileIndex.get(f.path);
                // The link points at the first coverage index of this path, which is the id
                // findings() gave the group row. When two coverage entries share a path, both link
                // to the same group.
                h.raw("<td class=\"warn\"><a href=\"#ff-").raw(String.valueOf(first == null ? j : first))
                        .raw("\">").t("html.result.count", n).raw("</a>");
            } else {
                h.raw("<td class=\"ok\">").t("html.result.none");
            }
            h.raw("</td></tr>\n");
        }
        h.raw("</table></details></section>\n");
    }

    /** Technical appendix. {@code limitationsInline} adds the limitation table here, collapsed. */
    private static void parameters(Html h, JsonNode data, ReviewResult r, boolean limitationsInline) {
        h.raw("<section id=\"sec-params\" class=\"params\"><h2>").t("html.params").raw("</h2>")
                .raw("<table class=\"kv\">\n");
        // Appendix rows use row(), which leaves the value cell open; each row is closed explicitly
        // after its value.
        h.row("html.engine").text("LorlaTo " + r.engineVersion).raw("</td></tr>\n");
        JsonNode by = data.path("generatedBy");
        if (by.has("client")) {
            h.row("html.client").text(by.path("client").asText()).raw("</td></tr>\n");
        }
        // The duration is only shown when timings record a total; ms are shown as seconds with one
        // decimal. Example: 12345 ms shows as "12.3". Locale.ROOT keeps the decimal point the same
        // in every language.
        Long total = r.timingsMs.get("total");
        if (total != null) {
            h.row("html.duration")
                    .t("html.seconds", String.format(Locale.ROOT, "%.1f", total / 1000.0))
                    .raw("</td></tr>\n");
        }
        h.row("html.status").text(r.status + " / " + r.analysisQuality).raw("</td></tr>\n");
        Coverage c = r.coverage;
        h.row("html.files").t("html.filesValue", c.filesScanned, c.filesExcluded, c.filesFailed, c.filesSkipped)
                .raw("</td></tr>\n");
        h.row("html.findingCounts")
                .t("html.findingCountsValue", r.effectiveFindingCount, r.suppressedFindingCount)
                .raw("</td></tr>\n");
        // Rule details are only shown when the result records its rules; without them the table
        // has no package, rule count, run count or digest rows.
        if (r.rules != null) {
            List<String> packages = new ArrayList<>();
            // Each package is written as id@version (trust), plus its manifest digest when
            // present, one per line.
            r.rules.packages.forEach(p -> packages.add(p.packageId + "@" + p.packageVersion
                    + " (" + p.trust + ")" + (p.manifestDigest == null ? "" : " " + p.manifestDigest)));
            h.row("html.packages").text(String.join("\n", packages)).raw("</td></tr>\n");
            // The rule count row shows the enabled rules out of all recorded rules.
            long enabled = r.rules.rules.stream().filter(x -> x.enabled).count();
            h.row("html.ruleCount").t("html.ruleCountValue", enabled, r.rules.rules.size())
                    .raw("</td></tr>\n");
            h.row("html.ruleChanges");
            ruleChanges(h, r.rules.rules);
            h.raw("</td></tr>\n");
            h.row("html.ruleRuns").t("html.ruleRunsValue", c.rulesExecuted, c.rulesSkipped)
                    .raw("</td></tr>\n");
            h.row("html.snapshotDigest")
                    .text(r.rules.snapshotDigest == null ? "" : r.rules.snapshotDigest).raw("</td></tr>\n");
            h.row("html.configDigest")
                    .text(r.rules.configDigest == null ? "" : r.rules.configDigest).raw("</td></tr>\n");
        }
        h.raw("</table>\n");
        // Only for a review that is not incomplete; an incomplete one already shows its
        // limitations as their own section in page().
        if (limitationsInline) {
            limitations(h, r, true);
        }
        h.raw("<details><summary>").t("html.fileHashes", c.files.size()).raw("</summary>")
                .raw("<table><tr><th>").t("html.col.path").raw("</th><th>").t("html.col.origin")
                .raw("</th><th>").t("html.col.svn").raw("</th><th>").t("html.col.quality")
                .raw("</th><th>").t("html.col.hash").raw("</th></tr>\n");
        for (Coverage.FileCoverage f : c.files) {
            // Subversion status and base revision are joined; strip() removes the leading space
            // when only the revision exists.
            String svn = (f.svnStatus == null ? "" : f.svnStatus)
                    + (f.baseRevision == null ? "" : " r" + f.baseRevision);
            h.raw("<tr><td>").text(f.path).raw("</td><td>");
            if (f.origin != null) {
                // The origin goes through a localized key, so an origin without a key in the texts
                // shows whatever EngineMessages returns for an unknown key.
                h.t("html.origin." + f.origin);
            }
            h.raw("</td><td>").text(svn.strip()).raw("</td><td>")
                    .text(f.quality == null ? "" : String.valueOf(f.quality))
                    .raw("</td><td class=\"mono\">").text(f.contentHash == null ? "" : f.contentHash)
                    .raw("</td></tr>\n");
        }
        h.raw("</table></details></section>\n");
    }

    /**
     * The local rule changes ({@link ReviewResult.RuleRef#changedBy}), one line per changed rule,
     * each change with the layer it came from.
     */
    private static void ruleChanges(Html h, List<ReviewResult.RuleRef> rules) {
        // Rules are separated by <br> and changes within a rule by ", ". Unchanged rules are
        // skipped, and the none text appears only when no rule has changes.
        boolean any = false;
        for (ReviewResult.RuleRef rule : rules) {
            if (rule.changedBy == null || rule.changedBy.isEmpty()) {
                continue;
            }
            if (any) {
                h.raw("<br>");
            }
            any = true;
            h.text(rule.id + ": ");
            boolean first = true;
            for (Map.Entry<String, String> e : rule.changedBy.entrySet()) {
                if (!first) {
                    h.raw(", ");
                }
                first = false;
                switch (e.getKey()) {
                    // The enabled change is described by the rule's current state, not by the
                    // layer's value.
                    case "enabled" -> h.t(rule.enabled ? "html.change.enabled" : "html.change.disabled");
                    case "severity" -> h.t("html.change.severity",
                            h.msg.get("html.sev." + rule.severity));
                    default -> h.t("html.change." + e.getKey());
                }
                // Each change names the layer it came from, localized through the "html.layer."
                // key for its value.
                h.raw(" (").t("html.layer." + e.getValue()).raw(")");
            }
        }
        if (!any) {
            h.t("html.change.none");
        }
    }

    /**
     * Path and start line as "path:line"; without a range only the path, and without a path only
     * ":line" or "".
     */
    private static String location(Finding f) {
        StringBuilder sb = new StringBuilder(f.path == null ? "" : f.path);
        if (f.primaryLocation != null && f.primaryLocation.range != null) {
            sb.append(':').append(f.primaryLocation.range.startLine);
        }
        return sb.toString();
    }

    /**
     * Null or empty gives an empty string. A text Instant.parse cannot read throws, which aborts
     * the whole rendering.
     */
    private static String time(String instant, ZoneId zone) {
        if (instant == null || instant.isEmpty()) {
            return "";
        }
        return TIME.format(Instant.parse(instant).truncatedTo(ChronoUnit.SECONDS).atZone(zone));
    }

    /**
     * Loaded relative to this class's package, as UTF-8.
     */
    private static String resource(String name) {
        try (InputStream in = ReviewReport.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("report resource missing: " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ----- HTML writer -------------------------------------------------------------------

    /** Escaping, structured writer: the only way text and values enter the page. */
    private static final class Html {
        /**
         * The whole page is built in memory; 64K characters is only the initial capacity.
         */
        private final StringBuilder sb = new StringBuilder(65536);
        private final EngineMessages msg;
        private final JsonNode data;
        /**
         * Language of the embedded messages picked for the first rendering; message() uses it to
         * choose among the pre-rendered languages.
         */
        private final String language;

        Html(EngineMessages msg, JsonNode data) {
            this.msg = msg;
            this.data = data;
            // Messages are keyed by language alone ("zh"), also for a regional tag ("zh-CN").
            this.language = Locale.forLanguageTag(msg.languageTag()).getLanguage();
        }

        /**
         * Writes markup unescaped; only fixed markup or values already escaped for their place may
         * pass through here.
         */
        Html raw(String s) {
            sb.append(s);
            return this;
        }

        /** Text content: entity-escaped, newlines as {@code <br>}. */
        Html text(String s) {
            // Escapes both quote kinds as well, so the same text is also safe inside an attribute
            // value. Newlines become <br> only here; attr() keeps them as a character reference.
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '&' -> sb.append("&amp;");
                    case '<' -> sb.append("&lt;");
                    case '>' -> sb.append("&gt;");
                    case '"' -> sb.append("&quot;");
                    case '\'' -> sb.append("&#39;");
                    case '\n' -> sb.append("<br>");
                    default -> sb.append(c);
                }
            }
            return this;
        }

        Html attr(String s) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '&' -> sb.append("&amp;");
                    case '<' -> sb.append("&lt;");
                    case '>' -> sb.append("&gt;");
                    case '"' -> sb.append("&quot;");
                    case '\'' -> sb.append("&#39;");
                    // Inside an attribute a newline stays a newline as a character reference, so
                    // data-path values keep multi-line text intact.
                    case '\n' -> sb.append("&#10;");
                    default -> sb.append(c);
                }
            }
            return this;
        }

        /**
         * A source line: entity-escaped verbatim, but newlines as a space, so a line never breaks
         * into what looks like a further source line.
         */
        Html code(String s) {
            // A decoded line normally has no newline left, since fileLines splits at every
            // terminator; the replacement only guards text that still contains one.
            return text(s.replace("\n", " "));
        }

        /** Static page text: localized now, retranslatable later through the embedded i18n table. */
        Html t(String key, Object... args) {
            // The span keeps the key and, below, the arguments as JSON, so the page script can
            // re-format the text in another language from the embedded table.
            raw("<span data-i18n=\"").attr(key).raw("\"");
            if (args.length > 0) {
                try {
                    // The arguments are serialised as a JSON array and escaped for the attribute;
                    // a serialisation failure is turned into an unchecked error.
                    raw(" data-args=\"").attr(ProtocolJson.mapper().writeValueAsString(args)).raw("\"");
                } catch (JsonProcessingException e) {
                    throw new IllegalStateException(e);
                }
            }
            // The visible text is the message in the rendering language, escaped like any text.
            return raw(">").text(msg.get(key, args)).raw("</span>");
        }

        /** A finding's message field, switchable by language through the embedded messages. */
        Html msg(int index, String field, String fallback) {
            return message("messages", "data-msg", index, field, fallback);
        }

        Html resolvedMsg(int index, String field, String fallback) {
            return message("resolvedMessages", "data-rmsg", index, field, fallback);
        }

        private Html message(String messages, String attribute, int index, String field, String fallback) {
            // Looks up messages[index][language][field]. Any missing level gives a missing node,
            // and then the fallback or "" is used, so pages rendered without a localizer still
            // show each finding's own text.
            JsonNode v = data.path(messages).path(index).path(language).path(field);
            String text = v.isTextual() ? v.asText() : fallback == null ? "" : fallback;
            // The index and field go into attributes the script uses to swap the text when the
            // language changes.
            return raw("<span " + attribute + "=\"").raw(String.valueOf(index)).raw("\" data-field=\"")
                    .raw(field).raw("\">").text(text).raw("</span>");
        }

        /**
         * A summary card: the number and a localized label, plus an optional colour class.
         */
        Html card(String cls, long value, String key) {
            return raw("<div class=\"card").raw(cls.isEmpty() ? "" : " " + cls)
                    .raw("\"><div class=\"v\">").raw(String.valueOf(value))
                    .raw("</div><div class=\"l\">").t(key).raw("</div></div>");
        }

        /**
         * Opens a two-column row and leaves the value cell open for the caller to fill and close.
         */
        Html row(String key) {
            return raw("<tr><th>").t(key).raw("</th><td>");
        }

        @Override
        public String toString() {
            // Returns the page built so far; page() calls this once, after the last script.
            return sb.toString();
        }
    }
}
