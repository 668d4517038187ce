package io.lorlato.engine.project;

import io.lorlato.analysis.java.JavaProjectContext;
import io.lorlato.rules.compile.GlobMatcher;
import io.lorlato.rules.compile.RuleOverride;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A project's configuration merged to one effective value, with provenance for diagnostics.
 *
 * @param projectId      stable identifier used in output
 * @param root           absolute project root
 * @param java           Java project context (source roots, classpath, encoding, level)
 * @param exclude        glob patterns, relative to the project root, never analysed
 * @param encodingRules  per-glob encoding overrides
 * @param rules          rule-package settings
 * @param overrides      rule overrides keyed by rule ID or group key
 * @param suppressionsFile path to the audited false-positive file
 * @param baselineFile   path to the baseline snapshot
 * @param testMappingFile path to the test-method-to-source mapping
 * @param followExternals whether {@code svn:externals} may be reviewed
 * @param ai             AI-completion settings
 * @param allowedRoots   roots a path may live under: the project root and allowed external roots
 * @param svn            the SVN executable setting from {@code local.yaml}
 * @param origin         where the configuration came from
 * @param warnings       non-fatal configuration problems
 * @param ignoredLocalSettings {@code local.yaml} values that change how programs run, dropped
 *        because the project was not trusted or the value was not a usable path. Empty for a
 *        project with no {@code local.yaml} at all.
 * @param configDigest   digest of the effective configuration that shaped this project's review
 * @param webRoots       project-relative paths looked under to resolve web resource URLs
 */
public record ResolvedProject(
        String projectId,
        Path root,
        JavaProjectContext java,
        List<String> exclude,
        Map<String, Charset> encodingRules,
        RulesSettings rules,
        Map<String, List<RuleOverride>> overrides,
        Path suppressionsFile,
        Path baselineFile,
        Path testMappingFile,
        boolean followExternals,
        AiSettings ai,
        List<Path> allowedRoots,
        SvnSetting svn,
        String origin,
        List<String> warnings,
        List<String> ignoredLocalSettings,
        String configDigest,
        List<String> webRoots) {

    public ResolvedProject {
        // Defensive copies make the record immutable; webRoots and ignoredLocalSettings also
        // accept null for older callers.
        webRoots = webRoots == null ? List.of() : List.copyOf(webRoots);
        exclude = List.copyOf(exclude);
        // encodingRules is copied into a LinkedHashMap, not Map.copyOf, because encodingOf returns
        // the first matching glob and so depends on insertion order.
        encodingRules = new LinkedHashMap<>(encodingRules);
        // Map.copyOf drops key order; this map is looked up by key, not iterated for precedence.
        overrides = Map.copyOf(overrides);
        allowedRoots = List.copyOf(allowedRoots);
        // A null svn becomes NONE so svnExecutable never dereferences null.
        svn = svn == null ? SvnSetting.NONE : svn;
        warnings = List.copyOf(warnings);
        ignoredLocalSettings = ignoredLocalSettings == null ? List.of()
                : List.copyOf(ignoredLocalSettings);
    }

    /** The configured SVN executable, or {@code null} if none is configured. */
    public Path svnExecutable() {
        return svn.executable();
    }

    /** Rule-package settings. */
    public record RulesSettings(boolean builtin, Path lockFile,
                                List<Path> localPackages, boolean allowLocalDrafts) {
        public RulesSettings {
            localPackages = List.copyOf(localPackages);
        }
    }

    /** AI settings. */
    public record AiSettings(String provider, String baseUrl, String modelId,
                             String sendSourceAllowed) {
        /** Disabled, the default. */
        public static final AiSettings DISABLED =
                new AiSettings("disabled", null, null, "NEVER");
    }

    /** Encoding a path reads with: the first matching rule, else the default. */
    public Charset encodingOf(String relativePath) {
        // Rules are tried in configuration order and the first match wins, so an earlier broad
        // glob hides a later narrow one.
        for (var e : encodingRules.entrySet()) {
            // Globs are compiled on each call; a pattern that fails to compile throws here, since
            // project encoding globs are not checked at load time.
            if (GlobMatcher.compile(e.getKey())
                    .matches(relativePath)) {
                return e.getValue();
            }
        }
        return java.defaultEncoding();
    }

    /** Whether a path matches one of the exclude patterns. */
    public boolean isExcluded(String relativePath) {
        for (String g : exclude) {
            // Exclude patterns are recompiled per call; IDE ones were already filtered for
            // compilability during resolution.
            if (GlobMatcher.compile(g).matches(relativePath)) {
                return true;
            }
        }
        return false;
    }
}
