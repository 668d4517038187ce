/*
 * Validates a parsed rule document field by field, sending every problem into the shared
 * ValidationReport through a per-call Problems object, and builds a CompiledRule only when no
 * error was recorded. Apart from a document that is not a mapping, checking continues after an
 * error, so one pass reports every problem of a file. Overrides are looked up in the map under the
 * profile marker key, the key from groupKey and the rule id. The profile marker can change only
 * enabled; group overrides are applied next, then rule overrides, each ranked so user entries come
 * after project entries. The registry given at construction is the only instance state.
 */
package io.lorlato.rules.compile;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.ErrorCode;
import io.lorlato.api.Severity;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.catalog.Detector;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.catalog.VersionRange;
import io.lorlato.rules.model.RuleGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Turns one rule document into a {@link CompiledRule} with the overrides applied. Precedence,
 * lowest first: the rule file, the profile, a group override, a rule override; under one key the
 * layer {@code project} loses to {@code user}.
 */
public final class RuleCompiler {

    /** The same shape inline suppressions accept. */
    private static final Pattern RULE_ID = Pattern.compile("[A-Z][A-Z0-9]*(?:-[A-Z0-9]+)+");
    /**
     * Dotted numbers with an optional suffix after - or +: "1.0.0" is \d+ followed by two (\.\d+)
     * groups, and "2.1-beta.1" adds the suffix "-beta.1".
     */
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)*([-+][0-9A-Za-z.-]+)?");
    /**
     * Top-level fields compile reads; any other field gives only a warning, not an error.
     */
    private static final Set<String> KEYS = Set.of("id", "version", "group", "severity",
            "confidence", "enabled", "detector", "scope", "parameters", "messages");
    /**
     * Message languages that are kept; entries under other keys are warned about and dropped.
     */
    private static final Set<String> LANGUAGES = Set.of("en", "zh", "ja");
    /** The key of the profile marker in the overrides map. */
    public static final String PROFILE_KEY = "profile:";

    /**
     * Used by detector() to resolve detector.id and read the detector's version.
     */
    private final DetectorRegistry registry;

    public RuleCompiler(DetectorRegistry registry) {
        this.registry = registry;
    }

    /**
     * Compiles one rule document. Problems go into {@code report} (file and JSON pointer); a rule
     * that cannot be used gives an ERROR issue and {@code null}.
     */
    public CompiledRule compile(JsonNode doc, String file, Map<String, List<RuleOverride>> overrides,
                                ValidationReport report) {
        // Failure is tracked per call; the prefix stays empty until the id is valid, so with a bad
        // id no message carries a "rule ..." prefix.
        Problems p = new Problems(report, file);
        // Every later lookup assumes a mapping, so a non-object stops here.
        if (doc == null || !doc.isObject()) {
            p.error("", "a rule must be a mapping");
            return null;
        }
        String id = text(doc, "id");
        // "SR-SEC-SQL-001" matches as SR followed by three dash groups; a bare "SR" fails because
        // at least one dash group is required.
        if (id == null || !RULE_ID.matcher(id).matches()) {
            p.error("/id", "rule id must look like SR-SEC-SQL-001, got " + doc.get("id"));
        } else {
            p.prefix = "rule " + id + ": ";
        }
        // Unknown fields only warn and never set failed.
        doc.fieldNames().forEachRemaining(k -> {
            if (!KEYS.contains(k)) {
                p.warning("/" + k, "unknown field '" + k + "' ignored");
            }
        });
        String version = text(doc, "version");
        if (version == null || !VERSION.matcher(version).matches()) {
            p.error("/version", "version must be a version such as 1.0.0");
        }
        // Each returns null after recording an error when the value is missing or is not an exact
        // constant name.
        RuleGroup group = constant(RuleGroup.class, doc, "group", p);
        Severity severity = constant(Severity.class, doc, "severity", p);
        ConfidenceBand confidence = constant(ConfidenceBand.class, doc, "confidence", p);
        // An absent enabled is allowed and means true later on; a present non-boolean is an error.
        JsonNode en = doc.get("enabled");
        if (en != null && !en.isBoolean()) {
            p.error("/enabled", "enabled must be true or false");
        }
        // doc.path gives a missing node rather than null, so an absent detector reaches the
        // "detector.id is required" error.
        Detector detector = detector(doc.path("detector"), p);
        JsonNode scope = doc.path("scope");
        // Without scope.languages the rule covers every language the detector examines; a null
        // detector has already failed the rule.
        List<String> languages = detector == null ? List.of() : detector.languages();
        if (scope.has("languages")) {
            languages = strings(scope.get("languages"), "/scope/languages", p);
            for (String l : languages) {
                if (detector != null && !detector.languages().contains(l)) {
                    p.error("/scope/languages", "detector " + detector.id() + " does not examine '"
                            + l + "' (it examines " + detector.languages() + ")");
                }
            }
        }
        // A missing scope or key gives an empty list, which CompiledRule.appliesTo treats as no
        // include restriction.
        List<String> include = strings(scope.get("include"), "/scope/include", p);
        List<String> exclude = strings(scope.get("exclude"), "/scope/exclude", p);
        Integer minLevel = null;
        // "1.8", "8" or the number 11 are accepted through CompiledRule.level; text such as
        // "eight" is an error.
        if (scope.hasNonNull("minSourceLevel")) {
            minLevel = CompiledRule.level(scope.get("minSourceLevel").asText());
            if (minLevel == null) {
                p.error("/scope/minSourceLevel", "not a Java source level: " + scope.get("minSourceLevel"));
            }
        }
        // Mutable and in document order so override parameters can be merged in key by key later.
        Map<String, JsonNode> parameters = new LinkedHashMap<>();
        JsonNode params = doc.get("parameters");
        if (params != null && !params.isObject()) {
            p.error("/parameters", "parameters must be a mapping");
        } else if (params != null) {
            params.fields().forEachRemaining(e -> parameters.put(e.getKey(), e.getValue()));
        }
        Map<String, CompiledRule.Message> messages = messages(doc.get("messages"), p);
        // Any error so far stops here, warnings do not; past this point group, severity,
        // confidence, version and detector are all non-null.
        if (p.failed) {
            return null;
        }

        // Apply the layers, lowest first, recording which layer set each value.
        boolean enabled = en == null || en.asBoolean();
        // Every setting starts as "package"; the insertion order is the one CompiledRule keeps for
        // valueSources.
        Map<String, String> sources = new LinkedHashMap<>();
        for (String k : List.of("enabled", "severity", "include", "exclude", "parameters")) {
            sources.put(k, "package");
        }
        // Profile markers touch only enabled: "security" on a non-SECURITY rule gives false,
        // "recommended" gives null and leaves it. With several markers the last non-null result
        // wins.
        for (RuleOverride marker : overrides.getOrDefault(PROFILE_KEY, List.of())) {
            Boolean on = marker.reason() == null ? null : RuleProfiles.enabled(marker.reason(), group);
            if (on != null) {
                enabled = on;
                sources.put("enabled", RuleProfiles.LAYER);
            }
        }
        // Final order is group project, group user, rule project, rule user, so a rule-level user
        // setting beats everything else.
        List<RuleOverride> layers = new ArrayList<>();
        layers.addAll(ranked(overrides.get(groupKey(group))));
        layers.addAll(ranked(overrides.get(id)));
        for (RuleOverride o : layers) {
            // A missing layer is recorded as project, matching how ranked sorts it.
            String layer = o.layer() == null ? "project" : o.layer();
            if (o.enabled() != null) {
                enabled = o.enabled();
                sources.put("enabled", layer);
            }
            if (o.severity() != null) {
                severity = o.severity();
                sources.put("severity", layer);
            }
            // An empty list counts as unchanged, so an override cannot clear a list; a non-empty
            // one replaces the whole list.
            if (o.include() != null && !o.include().isEmpty()) {
                include = o.include();
                sources.put("include", layer);
            }
            if (o.exclude() != null && !o.exclude().isEmpty()) {
                exclude = o.exclude();
                sources.put("exclude", layer);
            }
            // Parameters merge per key: rule {limit:5, mode:a} with override {limit:10} gives
            // {limit:10, mode:a}.
            if (o.parameters() != null && !o.parameters().isEmpty()) {
                parameters.putAll(o.parameters());
                sources.put("parameters", layer);
            }
        }
        // Globs are compiled only in the CompiledRule constructor, so a bad pattern from the file
        // or an override surfaces here; the message names the layers that set include and exclude.
        try {
            return new CompiledRule(id, version, group, severity, confidence, enabled, detector,
                    languages, include, exclude, minLevel, parameters, messages, sources);
        } catch (IllegalArgumentException e) {
            p.error("/scope", "invalid include or exclude pattern (set by "
                    + sources.get("include") + "/" + sources.get("exclude") + "): " + e.getMessage());
            return null;
        }
    }

    /** The overrides-map key of a rule group: {@code "group:" + g}. */
    public static String groupKey(RuleGroup g) {
        return "group:" + g;
    }

    /** Overrides of one key, project before user, so the user layer is applied last. */
    private static List<RuleOverride> ranked(List<RuleOverride> list) {
        // No overrides under that key.
        if (list == null) {
            return List.of();
        }
        // Sorting a copy leaves the caller's list untouched.
        List<RuleOverride> out = new ArrayList<>(list);
        // List.sort is stable, so [user A, project B, user C] becomes [B, A, C]; entries with a
        // null layer rank with project.
        out.sort(Comparator.comparingInt(o -> "user".equals(o.layer()) ? 1 : 0));
        return out;
    }

    /**
     * The id is required, must be in the registry, and the registered version must fall inside
     * detector.versions; d may be a missing node.
     */
    private Detector detector(JsonNode d, Problems p) {
        String id = text(d, "id");
        if (id == null) {
            p.error("/detector/id", "detector.id is required");
            return null;
        }
        Detector det = registry.find(id).orElse(null);
        if (det == null) {
            p.error("/detector/id", "unknown detector '" + id + "'");
            return null;
        }
        // An absent or null versions field defaults to "*".
        String versions = d.hasNonNull("versions") ? d.get("versions").asText() : "*";
        // An IllegalArgumentException while parsing or checking the range becomes an error at
        // /detector/versions.
        try {
            if (!VersionRange.parse(versions).includes(det.version())) {
                p.error("/detector/versions", "detector " + id + " " + det.version()
                        + " is outside the required versions '" + versions + "'");
                return null;
            }
        } catch (IllegalArgumentException e) {
            p.error("/detector/versions", e.getMessage());
            return null;
        }
        return det;
    }

    private static Map<String, CompiledRule.Message> messages(JsonNode m, Problems p) {
        Map<String, CompiledRule.Message> out = new LinkedHashMap<>();
        // Missing, non-object or without "en" gives an error and an empty map.
        if (m == null || !m.isObject() || !m.has("en")) {
            p.error("/messages", "messages need at least an \"en\" entry");
            return out;
        }
        m.fields().forEachRemaining(e -> {
            String where = "/messages/" + e.getKey();
            JsonNode x = e.getValue();
            if (!LANGUAGES.contains(e.getKey())) {
                p.warning(where, "unsupported message language '" + e.getKey() + "' ignored");
            } else if (text(x, "title") == null || text(x, "summary") == null) {
                p.error(where, "a message needs a title and a summary");
            } else {
                out.put(e.getKey(), new CompiledRule.Message(text(x, "title"), text(x, "summary"),
                        text(x, "explanation"), text(x, "suggestion")));
            }
        });
        return out;
    }

    private static <E extends Enum<E>> E constant(Class<E> type, JsonNode doc, String key, Problems p) {
        String t = text(doc, key);
        try {
            // A missing value becomes "", which no constant name can equal, so it always reaches
            // the error; matching is case-sensitive.
            return Enum.valueOf(type, t == null ? "" : t);
        } catch (IllegalArgumentException e) {
            StringBuilder known = new StringBuilder();
            for (E c : type.getEnumConstants()) {
                known.append(known.length() == 0 ? "" : ", ").append(c.name());
            }
            // The message lists every constant comma-separated, and doc.get prints "null" when the
            // key is absent.
            p.error("/" + key, key + " must be one of " + known + ", got " + doc.get(key));
            return null;
        }
    }

    private static List<String> strings(JsonNode arr, String pointer, Problems p) {
        List<String> out = new ArrayList<>();
        // Absent or JSON null gives an empty list without an error.
        if (arr == null || arr.isNull()) {
            return out;
        }
        if (!arr.isArray()) {
            p.error(pointer, "must be a list of strings");
            return out;
        }
        // Each element is taken through asText, so non-text elements are turned into text rather
        // than rejected.
        arr.forEach(x -> out.add(x.asText()));
        return out;
    }

    private static String text(JsonNode n, String key) {
        JsonNode v = n == null ? null : n.get(key);
        // Only scalar non-null nodes give text; numbers and booleans come back as text, so
        // version: 1 reads as "1", while objects, arrays, null and missing give null.
        return v == null || !v.isValueNode() || v.isNull() ? null : v.asText();
    }

    /** Collects issues for one rule file and remembers whether any was an error. */
    private static final class Problems {
        final ValidationReport report;
        final String file;
        /**
         * Set by error only; compile returns null when it is true.
         */
        boolean failed;
        /**
         * Changed by compile once the id is valid.
         */
        String prefix = "";

        Problems(ValidationReport report, String file) {
            this.report = report;
            this.file = file;
        }

        void error(String pointer, String message) {
            failed = true;
            report.issues.add(new ValidationReport.Issue(Severity.ERROR, ErrorCode.INVALID_RULE,
                    prefix + message, file, pointer));
        }

        void warning(String pointer, String message) {
            // Warnings are reported but leave failed unchanged.
            report.issues.add(new ValidationReport.Issue(Severity.WARNING, ErrorCode.INVALID_RULE,
                    prefix + message, file, pointer));
        }
    }
}
