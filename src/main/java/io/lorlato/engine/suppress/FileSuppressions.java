package io.lorlato.engine.suppress;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.rules.catalog.VersionRange;
import io.lorlato.rules.compile.GlobMatcher;
import io.lorlato.rules.io.DocumentException;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Repository acceptances ({@code .lorlato/suppressions.yaml},
 * {@code suppressionsFormatVersion: 1.x}). Known fields are checked strictly:
 * an unknown field rejects the entry. A WIDE entry (no {@code member} and no
 * {@code fingerprint}) matches every occurrence of the rule in the path.
 * Problems are returned as messages and never suppress anything.
 */
public final class FileSuppressions {

    /**
     * Every key an entry may carry; any other key rejects that entry.
     */
    private static final Set<String> FIELDS = Set.of(
            "id", "ruleId", "ruleVersions", "path", "member", "fingerprint",
            "reason", "owner", "createdAt", "expiresAt", "approvedBy");

    /** One validated acceptance; the path glob is compiled once. */
    public record Entry(String id, String ruleId, VersionRange ruleVersions, GlobMatcher path,
                        String member, String fingerprint, String reason, String owner,
                        LocalDate createdAt, LocalDate expiresAt, String approvedBy) {
        /** {@code true} when the entry matches every occurrence of the rule in the path. */
        public boolean isWide() {
            return member == null && fingerprint == null;
        }
    }

    /** Parsed entries plus the human-readable problems of rejected ones (never fatal). */
    public record Loaded(List<Entry> entries, List<String> problems) {
        public static final Loaded EMPTY = new Loaded(List.of(), List.of());
    }

    private FileSuppressions() {
    }

    /**
     * Loads and validates one suppressions file; a missing file is no acceptances.
     *
     * @param file the {@code .lorlato/suppressions.yaml} path, maybe absent
     * @return the validated entries plus per-entry problems
     */
    public static Loaded load(Path file) {
        if (file == null || !Files.isRegularFile(file)) {
            return Loaded.EMPTY;
        }
        JsonNode root;
        try {
            root = new SafeDocumentLoader().load(file);
        } catch (DocumentException e) {
            return new Loaded(List.of(), List.of(e.getMessage()));
        }
        List<Entry> entries = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        // A missing or non-text version reads as "", so it fails this check; "1.0" and "1.x" pass,
        // "10.1" does not.
        if (!root.path("suppressionsFormatVersion").asText("").startsWith("1.")) {
            return new Loaded(List.of(),
                    List.of("suppressions file needs suppressionsFormatVersion \"1.x\""));
        }
        JsonNode list = root.path("suppressions");
        // A mapping has a size but no indexed entries, so it is reported instead of read.
        if (list.isObject()) {
            return new Loaded(List.of(), List.of("suppressions must be a list of entries"));
        }
        // A missing or scalar "suppressions" node has size 0, so the loop yields no entries and no
        // problem.
        for (int i = 0; i < list.size(); i++) {
            JsonNode n = list.get(i);
            String where = "suppressions[" + i + "]";
            var unknown = new ArrayList<String>();
            // Any unknown field rejects the whole entry, so a misspelt "expiresAt" cannot quietly
            // turn a bounded acceptance into an open-ended one.
            n.fieldNames().forEachRemaining(f -> {
                if (!FIELDS.contains(f)) {
                    unknown.add(f);
                }
            });
            if (!unknown.isEmpty()) {
                problems.add(where + ": unknown fields " + unknown);
                continue;
            }
            String id = text(n, "id");
            String ruleId = text(n, "ruleId");
            String path = text(n, "path");
            String reason = text(n, "reason");
            // A blank id, ruleId or path is accepted here; only the reason must have
            // non-whitespace text.
            if (id == null || ruleId == null || path == null
                    || reason == null || reason.isBlank()) {
                problems.add(where + ": id, ruleId, path and a non-empty reason are required");
                continue;
            }
            // A bad range, date or glob drops only this entry; its message goes to problems and
            // the loop continues with the next one.
            try {
                VersionRange range = n.hasNonNull("ruleVersions")
                        ? VersionRange.parse(n.get("ruleVersions").asText()) : null;
                LocalDate created = n.hasNonNull("createdAt")
                        ? LocalDate.parse(n.get("createdAt").asText()) : null;
                LocalDate expires = n.hasNonNull("expiresAt")
                        ? LocalDate.parse(n.get("expiresAt").asText()) : null;
                entries.add(new Entry(id, ruleId, range, GlobMatcher.compile(path),
                        text(n, "member"), text(n, "fingerprint"), reason,
                        text(n, "owner"), created, expires, text(n, "approvedBy")));
            } catch (IllegalArgumentException | DateTimeParseException e) {
                problems.add(where + ": " + e.getMessage());
            }
        }
        return new Loaded(entries, problems);
    }

    private static String text(JsonNode n, String f) {
        // An absent key and an explicit YAML null both give null, which keeps member and
        // fingerprint out of the match.
        return n.hasNonNull(f) ? n.get(f).asText() : null;
    }
}
