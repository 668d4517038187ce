package io.lorlato.rules.runtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.Severity;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.compile.RuleOverride;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.io.DocumentException;
import io.lorlato.rules.io.DocumentLimits;
import io.lorlato.rules.io.SafeDocumentLoader;
import io.lorlato.rules.model.PackageManifest;
import io.lorlato.rules.model.RuleGroup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads rule packages: a directory with {@code manifest.json} naming its rule files. Loading never
 * throws; every problem becomes an issue of the package's report.
 */
public final class RulePackageLoader {

    /** One package as loaded; {@code manifest} is null when no usable manifest was found. */
    public record LoadedPackage(Path dir, PackageManifest manifest, List<CompiledRule> rules,
                                ValidationReport report) {
    }

    private static final SafeDocumentLoader MANIFESTS = new SafeDocumentLoader(DocumentLimits.manifests());
    private static final SafeDocumentLoader RULES = new SafeDocumentLoader();

    private final RuleCompiler compiler;

    public RulePackageLoader(RuleCompiler compiler) {
        this.compiler = compiler;
    }

    /** The overrides-map key of a rule group. */
    public static String groupKey(RuleGroup group) {
        return RuleCompiler.groupKey(group);
    }

    public LoadedPackage load(Path packageDir, Map<String, List<RuleOverride>> overrides) {
        ValidationReport report = new ValidationReport();
        Path dir = packageDir.toAbsolutePath().normalize();
        Path manifestFile = dir.resolve("manifest.json");
        try {
            if (!Files.isRegularFile(manifestFile)) {
                error(report, "rule package has no manifest.json: " + dir, dir.toString(), null);
                return new LoadedPackage(dir, null, List.of(), report);
            }
            PackageManifest manifest = manifest(MANIFESTS.load(manifestFile), manifestFile.toString(), report);
            if (manifest == null) {
                return new LoadedPackage(dir, null, List.of(), report);
            }
            List<CompiledRule> rules = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < manifest.rules().size(); i++) {
                String rel = manifest.rules().get(i);
                Path file = dir.resolve(rel).normalize();
                if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
                    error(report, "rule file " + rel + " is missing or outside the package",
                            manifestFile.toString(), "/rules/" + i);
                    continue;
                }
                JsonNode doc;
                try {
                    doc = RULES.load(file);
                } catch (DocumentException e) {
                    error(report, e.getMessage(), file.toString(), null);
                    continue;
                }
                CompiledRule rule = compiler.compile(doc, file.toString(), overrides, report);
                if (rule != null && !ids.add(rule.id())) {
                    error(report, "rule " + rule.id() + " is defined twice in package "
                            + manifest.packageId(), file.toString(), "/id");
                } else if (rule != null) {
                    rules.add(rule);
                }
            }
            return new LoadedPackage(dir, manifest, rules, report);
        } catch (DocumentException e) {
            error(report, e.getMessage(), manifestFile.toString(), null);
        } catch (RuntimeException e) {
            error(report, "rule package could not be loaded: " + e, dir.toString(), null);
        }
        return new LoadedPackage(dir, null, List.of(), report);
    }

    /**
     * The snapshot of the loaded packages, in load order. A rule id that an earlier package
     * already defined is dropped with an error in {@code combined}. {@code trust} maps a package
     * id to its trust level and {@code id + "#digest"} to its directory digest.
     */
    public static RuleSnapshot snapshot(List<LoadedPackage> loaded, Map<String, String> trust,
                                        String configDigest, ValidationReport combined) {
        List<ReviewResult.PackageRef> packages = new ArrayList<>();
        List<CompiledRule> rules = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        PackageManifest.TeamPolicy policy = null;
        for (LoadedPackage p : loaded) {
            if (p.manifest() == null) {
                continue;
            }
            ReviewResult.PackageRef ref = new ReviewResult.PackageRef();
            ref.packageId = p.manifest().packageId();
            ref.packageVersion = p.manifest().packageVersion();
            ref.trust = trust.get(ref.packageId);
            ref.manifestDigest = trust.get(ref.packageId + "#digest");
            packages.add(ref);
            if (policy == null) {
                policy = p.manifest().teamPolicy();
            }
            for (CompiledRule r : p.rules()) {
                if (ids.add(r.id())) {
                    rules.add(r);
                } else {
                    error(combined, "rule " + r.id() + " of package " + ref.packageId
                            + " is already defined by an earlier package; dropped",
                            p.dir().resolve("manifest.json").toString(), null);
                }
            }
        }
        return new RuleSnapshot(rules, packages, digest(packages, rules, configDigest), configDigest, policy);
    }

    /** Digest of what decides the review's rule behaviour: packages, effective rules, config. */
    private static String digest(List<ReviewResult.PackageRef> packages, List<CompiledRule> rules,
                                 String configDigest) {
        JsonNodeFactory f = JsonNodeFactory.instance;
        ObjectNode root = f.objectNode();
        root.put("configDigest", configDigest);
        ArrayNode ps = root.putArray("packages");
        for (ReviewResult.PackageRef p : packages) {
            ps.addObject().put("packageId", p.packageId).put("packageVersion", p.packageVersion)
                    .put("trust", p.trust).put("manifestDigest", p.manifestDigest);
        }
        ArrayNode rs = root.putArray("rules");
        for (CompiledRule r : rules) {
            ObjectNode o = rs.addObject();
            o.put("id", r.id()).put("version", r.version()).put("enabled", r.enabled())
                    .put("severity", r.severity().name())
                    .put("detector", r.detector().id() + "@" + r.detector().version());
            r.include().forEach(o.putArray("include")::add);
            r.exclude().forEach(o.putArray("exclude")::add);
            ObjectNode params = o.putObject("parameters");
            r.parameters().forEach(params::set);
        }
        return CanonicalJson.digest(root);
    }

    private static PackageManifest manifest(JsonNode m, String file, ValidationReport report) {
        int errors = report.issues.size();
        if (!m.isObject()) {
            error(report, "manifest.json must be an object", file, "");
            return null;
        }
        if (!m.path("formatVersion").asText("").startsWith("1.")) {
            error(report, "manifest formatVersion must be \"1.x\"", file, "/formatVersion");
        }
        String id = m.path("packageId").isTextual() ? m.get("packageId").asText() : null;
        String version = m.path("packageVersion").isTextual() ? m.get("packageVersion").asText() : null;
        if (id == null || id.isBlank()) {
            error(report, "packageId is required", file, "/packageId");
        }
        if (version == null || version.isBlank()) {
            error(report, "packageVersion is required", file, "/packageVersion");
        }
        List<String> rules = new ArrayList<>();
        if (!m.path("rules").isArray()) {
            error(report, "rules must be a list of rule files", file, "/rules");
        } else {
            m.get("rules").forEach(r -> rules.add(r.asText()));
        }
        PackageManifest.TeamPolicy policy = null;
        JsonNode tp = m.get("teamPolicy");
        if (tp != null && !tp.isNull()) {
            JsonNode days = tp.get("maxSuppressionDays");
            if (!tp.isObject() || (days != null && !(days.canConvertToInt() && days.isIntegralNumber()
                    && days.asInt() >= 0))) {
                error(report, "teamPolicy.maxSuppressionDays must be a whole number of days",
                        file, "/teamPolicy");
            } else {
                policy = new PackageManifest.TeamPolicy(days == null ? null : days.asInt());
            }
        }
        if (report.issues.size() > errors) {
            return null;
        }
        return new PackageManifest(id, version, rules, policy);
    }

    private static void error(ValidationReport report, String message, String file, String pointer) {
        report.issues.add(new ValidationReport.Issue(Severity.ERROR, ErrorCode.INVALID_RULE,
                message, file, pointer));
    }
}
