package io.lorlato.engine.suppress;

import io.lorlato.analysis.diff.LineDiff;
import io.lorlato.analysis.java.facts.CommentFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.SourceRange;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inline suppression comments:
 * {@code // lorlato:disable-next-line RULE-ID[,RULE-ID] reason="..." [until=YYYY-MM-DD]}
 * and the same-line form {@code disable-line}.
 *
 * <p>A line or block comment is a directive candidate only when its content,
 * after the comment delimiter and optional whitespace, starts (case-insensitively)
 * with {@code lorlato:}. A candidate that fails to parse is not dropped — it
 * yields an {@link Invalid}. Javadoc is never a directive; multi-line block
 * comments are rejected. {@code disable-next-line} skips blank lines and
 * single-line comment lines to the next code line. Reasons are double-quoted with
 * {@code \"} and {@code \\} escapes.
 */
public final class InlineSuppressions {

    /** Directive shape: kind, rule-id list, the remainder (attributes). */
    private static final Pattern DIRECTIVE = Pattern.compile(
            "^lorlato:(disable-next-line|disable-line)\\s+"
                    + "([A-Z][A-Z0-9]*(?:-[A-Z0-9]+)+(?:\\s*,\\s*[A-Z][A-Z0-9]*(?:-[A-Z0-9]+)+)*)"
                    + "\\s*(.*)$");

    /**
     * \G anchors each match where the previous one ended, so attributes must follow one another
     * with only whitespace between; a quoted value allows backslash escapes and cannot hold a bare
     * quote.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "\\G\\s*([a-z]+)=(\"([^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+)\"|[^\\s\"]+)");

    /** One valid directive bound to the line its findings target. */
    public record Directive(boolean nextLine, Set<String> ruleIds, String reason, LocalDate until,
                            int commentLine, int targetLine, SourceRange range, String raw) {
    }

    /** A directive candidate that could not be parsed — reported, never ignored. */
    public record Invalid(SourceRange range, String raw, String problem) {
    }

    /** All directives plus structurally invalid candidates of one file. */
    public record Parsed(List<Directive> directives, List<Invalid> invalid) {
    }

    private InlineSuppressions() {
    }

    /**
     * Parses every directive candidate in one file's comments.
     *
     * @param facts the retained file facts carrying all comments
     * @return valid directives with their resolved target lines, plus invalid
     *         candidates
     */
    public static Parsed parse(JavaFileFacts facts) {
        List<Directive> directives = new ArrayList<>();
        List<Invalid> invalid = new ArrayList<>();
        String text = facts.source().text();
        List<String> lines = LineDiff.lines(text);
        for (CommentFact c : facts.comments()) {
            if (c.kind() == CommentFact.Kind.JAVADOC) {
                continue;
            }
            String body = stripDelimiters(c);
            if (body == null) {
                continue;
            }
            String trimmed = body.trim();
            if (!trimmed.toLowerCase(Locale.ROOT).startsWith("lorlato:")) {
                continue; // strict: no implicit suppression from ordinary comments
            }
            // Only block comments are checked, because a line comment always ends on its own line.
            if (c.kind() == CommentFact.Kind.BLOCK
                    && c.range().startLine != c.range().endLine) {
                invalid.add(new Invalid(c.range(), trimmed,
                        "suppression comments must be on a single line"));
                continue;
            }
            Matcher m = DIRECTIVE.matcher(trimmed);
            if (!m.matches()) {
                invalid.add(new Invalid(c.range(), trimmed, "expected: lorlato:"
                        + "disable-next-line|disable-line RULE-ID[,RULE-ID] reason=\"...\" [until=YYYY-MM-DD]"));
                continue;
            }
            boolean nextLine = m.group(1).equals("disable-next-line");
            Set<String> ids = new LinkedHashSet<>();
            // Ids are kept in written order with duplicates dropped; the regex already limits each
            // one to the form LETTERS-PART[-PART].
            for (String id : m.group(2).split(",")) {
                ids.add(id.trim());
            }
            String reason = null;
            LocalDate until = null;
            String problem = null;
            String rest = m.group(3);
            Matcher a = ATTRIBUTE.matcher(rest);
            int consumed = 0;
            Set<String> seen = new LinkedHashSet<>();
            while (a.find()) {
                consumed = a.end();
                String key = a.group(1);
                // Unescaping drops each backslash and keeps the next character: reason="a \"b\"
                // \\c" becomes a "b" \c.
                String value = a.group(3) != null
                        ? a.group(3).replaceAll("\\\\(.)", "$1") : a.group(2);
                // A repeated key records a problem but leaves the first value in place; later keys
                // are still parsed, so the last problem found is the one reported.
                if (!seen.add(key)) {
                    problem = "duplicate attribute " + key;
                    continue;
                }
                if (key.equals("reason")) {
                    // An unquoted reason is still stored but marks the directive invalid.
                    if (a.group(3) == null) {
                        problem = "reason must be quoted";
                    }
                    reason = value;
                } else if (key.equals("until")) {
                    try {
                        until = LocalDate.parse(value);
                    } catch (DateTimeParseException e) {
                        problem = "until must be an ISO date (YYYY-MM-DD)";
                    }
                } else {
                    problem = "unknown attribute " + key;
                }
            }
            // Text the attribute scan could not consume, such as a stray quote, makes the
            // directive invalid rather than being ignored.
            if (problem == null && !rest.substring(consumed).isBlank()) {
                problem = "unexpected text: " + rest.substring(consumed).trim();
            }
            if (problem == null && (reason == null || reason.isBlank())) {
                problem = "a non-empty reason=\"...\" is required";
            }
            if (problem != null) {
                invalid.add(new Invalid(c.range(), trimmed, problem));
                continue;
            }
            int commentLine = c.range().startLine;
            // The search starts after endLine, the comment's last line, so the comment itself is
            // never its own target; -1 means no code follows, so nothing can match.
            int target = nextLine ? nextCodeLine(lines, c.range().endLine) : commentLine;
            directives.add(new Directive(nextLine, ids, reason, until, commentLine,
                    target, c.range(), trimmed));
        }
        return new Parsed(directives, invalid);
    }

    /** Strips the comment delimiters, or {@code null} when the kind has none to strip. */
    private static String stripDelimiters(CommentFact c) {
        String t = c.text();
        if (c.kind() == CommentFact.Kind.LINE && t.startsWith("//")) {
            return t.substring(2);
        }
        if (c.kind() == CommentFact.Kind.BLOCK && t.startsWith("/*") && t.endsWith("*/")
                && t.length() >= 4) {
            return t.substring(2, t.length() - 2);
        }
        return null;
    }

    /**
     * The first code line after {@code afterLine} (1-based), or {@code -1}: a line
     * is skipped when its trimmed text is blank, starts with {@code //}, or is a
     * block comment opening and closing on that line.
     */
    static int nextCodeLine(List<String> lines, int afterLine) {
        // afterLine is 1-based, so index afterLine is the line just after it; for a comment on
        // line 5, the search starts at index 5, which is line 6.
        for (int i = afterLine; i < lines.size(); i++) {
            String l = lines.get(i).trim();
            if (l.isEmpty() || l.startsWith("//")
                    || (l.startsWith("/*") && l.endsWith("*/"))) {
                continue;
            }
            return i + 1;
        }
        return -1;
    }

    /**
     * Builds the canonical directive comment in the same DSL this parser reads back.
     *
     * @param ruleId the finding's rule id
     * @param reason the human acceptance reason
     * @param until  optional ISO expiry, or {@code null}
     * @return the comment line to insert directly above the finding
     */
    public static String format(String ruleId, String reason, LocalDate until) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled; line breaks become spaces because a directive must stay on one line.
        String escaped = reason.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace('\n', ' ').replace('\r', ' ');
        return "// lorlato:disable-next-line " + ruleId + " reason=\"" + escaped + "\""
                + (until == null ? "" : " until=" + until);
    }
}
