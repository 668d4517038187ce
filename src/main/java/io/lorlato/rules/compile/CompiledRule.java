package io.lorlato.rules.compile;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.Severity;
import io.lorlato.rules.catalog.Detector;
import io.lorlato.rules.model.RuleGroup;

import java.util.List;
import java.util.Map;

/**
 * One rule with every override applied. {@link #valueSources()} names, for each setting
 * (enabled, severity, include, exclude, parameters), the layer that set it: {@code package},
 * {@code profile}, {@code project} or {@code user}.
 */
public final class CompiledRule {

    /** The message templates of one language; {@code {name}} placeholders come from evidence. */
    public record Message(String title, String summary, String explanation, String suggestion) {
    }

    private final String id;
    private final String version;
    private final RuleGroup group;
    private final Severity severity;
    private final ConfidenceBand confidence;
    private final boolean enabled;
    private final Detector detector;
    private final List<String> languages;
    private final List<String> include;
    private final List<String> exclude;
    private final Integer minSourceLevel;
    private final Map<String, JsonNode> parameters;
    private final Map<String, Message> messages;
    private final Map<String, String> valueSources;
    private final List<GlobMatcher> includeGlobs;
    private final List<GlobMatcher> excludeGlobs;

    /** Invalid include or exclude globs throw IllegalArgumentException. */
    public CompiledRule(String id, String version, RuleGroup group, Severity severity,
                        ConfidenceBand confidence, boolean enabled, Detector detector,
                        List<String> languages, List<String> include, List<String> exclude,
                        Integer minSourceLevel, Map<String, JsonNode> parameters,
                        Map<String, Message> messages, Map<String, String> valueSources) {
        this.id = id;
        this.version = version;
        this.group = group;
        this.severity = severity;
        this.confidence = confidence;
        this.enabled = enabled;
        this.detector = detector;
        // List.copyOf and Map.copyOf throw NullPointerException on a null collection or a null
        // element, key or value, so callers pass empty collections rather than null.
        this.languages = List.copyOf(languages);
        this.include = List.copyOf(include);
        this.exclude = List.copyOf(exclude);
        this.minSourceLevel = minSourceLevel;
        this.parameters = Map.copyOf(parameters);
        this.messages = Map.copyOf(messages);
        // Kept in insertion order: enabled, severity, include, exclude, parameters.
        this.valueSources = java.util.Collections.unmodifiableMap(
                new java.util.LinkedHashMap<>(valueSources));
        // Compiled once here so appliesTo does no pattern work per file; a bad glob throws from
        // this constructor, which RuleCompiler catches and reports.
        this.includeGlobs = include.stream().map(GlobMatcher::compile).toList();
        this.excludeGlobs = exclude.stream().map(GlobMatcher::compile).toList();
    }

    public String id() {
        return id;
    }

    public String version() {
        return version;
    }

    public RuleGroup group() {
        return group;
    }

    public Severity severity() {
        return severity;
    }

    public ConfidenceBand confidence() {
        return confidence;
    }

    public boolean enabled() {
        return enabled;
    }

    public Detector detector() {
        return detector;
    }

    public List<String> languages() {
        return languages;
    }

    public List<String> include() {
        return include;
    }

    public List<String> exclude() {
        return exclude;
    }

    public Map<String, JsonNode> parameters() {
        return parameters;
    }

    public Map<String, Message> messages() {
        return messages;
    }

    public Map<String, String> valueSources() {
        return valueSources;
    }

    /**
     * Whether the rule examines this project-relative path at this source level: the file's
     * language (by extension), the include and exclude globs and the minimum source level.
     */
    public boolean appliesTo(String path, String level) {
        if (!languages.contains(language(path))) {
            return false;
        }
        // An empty include list admits every path; a non-empty one needs at least one glob to
        // match.
        if (!includeGlobs.isEmpty() && includeGlobs.stream().noneMatch(g -> g.matches(path))) {
            return false;
        }
        // Exclusion is checked after inclusion and wins over it.
        if (excludeGlobs.stream().anyMatch(g -> g.matches(path))) {
            return false;
        }
        Integer l = level(level);
        // No minimum, or a level that does not parse, lets the rule apply; with minimum 8, "1.7"
        // gives 7 and fails, while "11" passes.
        return minSourceLevel == null || l == null || l >= minSourceLevel;
    }

    /** A file's language is its extension: .java, .xhtml, .xml (mybatis); otherwise null. */
    public static String language(String path) {
        if (path == null) {
            return null;
        }
        // The suffix test is case-sensitive, so "A.JAVA" gets no language, and every ".xml" file
        // counts as a mybatis mapper.
        if (path.endsWith(".java")) {
            return "java";
        }
        if (path.endsWith(".xhtml")) {
            return "xhtml";
        }
        return path.endsWith(".xml") ? "mybatis" : null;
    }

    /** "1.8" and "8" both give 8; text that is no level gives null. */
    static Integer level(String text) {
        if (text == null) {
            return null;
        }
        String t = text.strip();
        // Only one leading "1." is removed, so "1.8" gives 8 and "17" stays 17; "8.0" does not
        // parse and gives null.
        if (t.startsWith("1.")) {
            t = t.substring(2);
        }
        try {
            return Integer.valueOf(t);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return id + "@" + version;
    }
}
