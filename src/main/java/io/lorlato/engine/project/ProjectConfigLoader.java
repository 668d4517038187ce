/*
 * Turns a project folder into one ResolvedProject by layering settings in a fixed order: built-in
 * defaults, then Eclipse metadata (read only when there is no project.yaml), then project.yaml,
 * then local.yaml, then the IDE descriptor from the request. The path lists and maps are filled in
 * that order and later layers either replace or append to them. The merged values then pass
 * through checks: encodings must name a known charset, source roots must sit under an allowed
 * root, and program paths in local.yaml depend on the trusted flag. Finally it computes a digest
 * of the review-shaping settings and packs everything into the record.
 */
package io.lorlato.engine.project;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.lorlato.analysis.java.JavaProjectContext;
import io.lorlato.api.ErrorCode;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.Severity;
import io.lorlato.rules.compile.GlobMatcher;
import io.lorlato.rules.compile.RuleOverride;
import io.lorlato.rules.compile.RuleProfiles;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.io.DocumentException;
import io.lorlato.rules.io.SafeDocumentLoader;
import io.lorlato.rules.model.RuleGroup;
import io.lorlato.rules.runtime.RulePackageLoader;
import io.lorlato.rules.schema.SchemaValidator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Resolves a {@link ResolvedProject} from a project root.
 *
 * <p>Precedence, lowest to highest: defaults, {@code .lorlato/project.yaml}, {@code
 * .lorlato/local.yaml}, IDE-supplied values embedded in the request. {@code local.yaml} may
 * add JDK paths, classpath entries, allowed external roots and the SVN executable.
 */
public final class ProjectConfigLoader {

    public static final String CONFIG_DIR = ".lorlato";
    /**
     * One loader instance is shared by every call, for both project.yaml and local.yaml.
     */
    private static final SafeDocumentLoader LOADER = new SafeDocumentLoader();

    /**
     * Carries an ErrorCode with the message so callers can tell an invalid configuration from a
     * path outside the project.
     */
    public static final class ConfigException extends Exception {
        private static final long serialVersionUID = 1L;
        private final ErrorCode code;

        public ConfigException(ErrorCode code, String message) {
            super(message);
            this.code = code;
        }

        public ErrorCode code() {
            return code;
        }
    }

    /** Resolve the project configuration for {@code rootPath}. */
    public ResolvedProject resolve(Path rootPath, String projectIdHint, ReviewRequest.ProjectDescriptor ide)
            throws ConfigException {
        // Delegates with the trusted flag false, so any svnExecutable or jdkHome in local.yaml is
        // reported as ignored rather than used.
        return resolve(rootPath, projectIdHint, ide, false);
    }

    /**
     * Resolve the project configuration, honouring the trust decision.
     *
     * <p>Only a trusted project may name programs in {@code local.yaml}; otherwise its {@code
     * svnExecutable} and {@code jdkHome} are ignored and reported.
     */
    public ResolvedProject resolve(Path rootPath, String projectIdHint,
            ReviewRequest.ProjectDescriptor ide, boolean trusted) throws ConfigException {
        // Normalizing first means the root check, the allowed-roots list and every later resolve
        // work on one absolute path without "." or ".." segments.
        Path root = rootPath.toAbsolutePath().normalize();
        if (!Files.isDirectory(root)) {
            // Only the folder name goes into the message, not the full absolute path.
            throw new ConfigException(ErrorCode.INVALID_CONFIGURATION,
                    "project root is not a directory: " + root.getFileName());
        }
        List<String> warnings = new ArrayList<>();
        JsonNode project = null;
        Path projectFile = root.resolve(CONFIG_DIR).resolve("project.yaml");
        String origin = "defaults";
        if (Files.isRegularFile(projectFile)) {
            try {
                project = LOADER.load(projectFile);
            } catch (DocumentException e) {
                throw new ConfigException(ErrorCode.INVALID_CONFIGURATION, e.getMessage());
            }
            // Validate against the schema before any value is used.
            var v = SchemaValidator.instance().validate(SchemaValidator.Kind.PROJECT, project);
            // Every violation is collected into one message instead of failing on the first, so a
            // user sees all problems at once.
            if (!v.isEmpty()) {
                StringBuilder sb = new StringBuilder("invalid .lorlato/project.yaml:");
                for (var x : v) {
                    // An empty JSON pointer refers to the whole document, so it is shown as "/".
                    sb.append("\n  ").append(x.pointer().isEmpty() ? "/" : x.pointer())
                            .append(": ").append(x.message());
                }
                throw new ConfigException(ErrorCode.INVALID_CONFIGURATION, sb.toString());
            }
            // The origin records the highest layer that contributed; the Eclipse and IDE branches
            // below may overwrite it.
            origin = "project.yaml";
        }
        // local.yaml holds machine-specific settings; malformed content is a hard error.
        JsonNode local = loadLocal(root, warnings);

        // Without a hint the folder name is the ID; project.yaml's projectId replaces it below,
        // but a hint always wins.
        String projectId = projectIdHint != null ? projectIdHint
                : root.getFileName().toString();
        List<String> sourceRoots = new ArrayList<>();
        List<String> classpath = new ArrayList<>();
        String level = null;
        String encoding = null;
        Map<String, String> encodings = new LinkedHashMap<>();
        List<String> exclude = new ArrayList<>();
        boolean resolveBindings = true;
        // Web roots found in Eclipse metadata.
        List<String> importedWebRoots = new ArrayList<>();

        // Eclipse .project/.classpath are used only when there is no project.yaml.
        if (project == null && EclipseProjectImporter.isEclipseProject(root)) {
            // An unreadable .project or .classpath only adds a warning, and the lists stay as
            // filled so far.
            try {
                EclipseProjectImporter.Imported imp = EclipseProjectImporter.read(root);
                sourceRoots.addAll(imp.sourceRoots());
                // Test source roots are merged into the same list as main roots; nothing
                // downstream tells them apart.
                sourceRoots.addAll(imp.testSourceRoots());
                classpath.addAll(imp.classpath());
                level = imp.sourceLevel();
                encoding = imp.encoding();
                encodings.putAll(imp.encodings());
                warnings.addAll(imp.gaps());
                importedWebRoots.addAll(imp.webRoots());
                origin = "eclipse-metadata";
            } catch (IOException e) {
                warnings.add("Eclipse metadata could not be read: " + e.getMessage());
            }
        }
        // project.yaml assigns fresh lists rather than appending, so its sourceRoots and classpath
        // stand on their own; an absent key yields an empty list through strings().
        if (project != null) {
            projectId = projectIdHint != null ? projectIdHint : project.get("projectId").asText();
            sourceRoots = strings(project.get("sourceRoots"));
            sourceRoots.addAll(strings(project.get("testSourceRoots")));
            classpath = strings(project.get("classpath"));
            level = text(project, "javaSourceLevel");
            encoding = text(project, "encoding");
            if (project.has("encodings")) {
                project.get("encodings").fields().forEachRemaining(
                        e -> encodings.put(e.getKey(), e.getValue().asText()));
            }
            exclude.addAll(strings(project.get("exclude")));
            // path() returns a missing node when the key is absent, and asBoolean(true) then keeps
            // the default of resolving bindings.
            resolveBindings = project.path("resolveBindings").asBoolean(true);
            if (project.hasNonNull("classpathFile")) {
                // Entries from the classpath file follow the inline classpath entries, so the
                // inline order comes first.
                classpath.addAll(readClasspathFile(root, project.get("classpathFile").asText(), warnings));
            }
        }

        // Web roots: project.yaml's list when given, otherwise the imported and conventional ones.
        List<String> webRoots = new ArrayList<>(project != null && project.has("webRoots")
                ? strings(project.get("webRoots")) : List.of());
        // Any webRoots key in project.yaml, even an empty list, turns off both the Eclipse web
        // roots and the folder probing below.
        if (project == null || !project.has("webRoots")) {
            // An explicit webRoots list suppresses the conventional locations as well as the
            // Eclipse ones.
            webRoots.addAll(importedWebRoots);
            for (String candidate : List.of("src/main/webapp", "WebContent", "web")) {
                // The contains check stops a folder that Eclipse already reported from being
                // listed twice.
                if (Files.isDirectory(root.resolve(candidate)) && !webRoots.contains(candidate)) {
                    webRoots.add(candidate);
                }
            }
        }

        // The fallback runs only when no earlier layer gave any source root; an explicit empty
        // list in project.yaml also reaches it.
        if (sourceRoots.isEmpty()) {
            // Fall back to conventional layouts.
            for (String candidate : new String[] {"src/main/java", "src/test/java", "src"}) {
                // A candidate is skipped when it lies under a root already added. Checks run in
                // order src/main/java, src/test/java, src.
                if (Files.isDirectory(root.resolve(candidate))
                        && sourceRoots.stream().noneMatch(s -> candidate.startsWith(s + "/"))) {
                    sourceRoots.add(candidate);
                }
            }
            // Once either Maven folder is detected, plain src would enclose src/main/java or
            // src/test/java and duplicate them, so it is dropped.
            if (sourceRoots.contains("src")
                    && (sourceRoots.contains("src/main/java") || sourceRoots.contains("src/test/java"))) {
                // For example, a tree with src/main/java and src/test/java first collects
                // [src/main/java, src/test/java, src]; removing src leaves the two Maven roots.
                sourceRoots.remove("src");
            }
            if (sourceRoots.isEmpty()) {
                // "." makes the project root itself the single source root.
                sourceRoots.add(".");
                warnings.add("no source roots configured or detected; using the project root");
            }
        }

        // Machine-local settings; program paths are honoured only for a trusted project, and
        // the reasons for ignoring any are reported as warnings.
        Path jdkHome = null;
        // The project root is always allowed, so relative source roots inside it pass the check at
        // the source-root loop without configuration.
        List<Path> allowedRoots = new ArrayList<>(List.of(root));
        List<String> ignored = new ArrayList<>();
        SvnSetting svn;
        if (local != null) {
            // svnSetting records its own reason in ignored when it drops the value.
            svn = svnSetting(local, trusted, ignored);
            // local.yaml's jdkHome is looked at only when the IDE gives none; otherwise the IDE
            // value wins below, and skipping here avoids an ignored-setting warning for a value
            // that would be replaced anyway.
            if (local.hasNonNull("jdkHome") && (ide == null || ide.jdkHome == null)) {
                String value = local.get("jdkHome").asText();
                String why = programIgnored("jdkHome", value, trusted);
                if (why == null) {
                    jdkHome = Path.of(value);
                } else {
                    ignored.add(why);
                }
            }
            // local.yaml classpath entries are appended after those from project.yaml or Eclipse,
            // but a non-empty IDE classpath below replaces the whole list.
            classpath.addAll(strings(local.get("classpath")));
            for (String r : strings(local.get("allowedExternalRoots"))) {
                // Path.of(r).toAbsolutePath() resolves a relative entry against the process
                // working directory, not the project root.
                allowedRoots.add(Path.of(r).toAbsolutePath().normalize());
            }
            // A local encoding replaces the project or Eclipse default, and the IDE can still
            // replace it below.
            if (local.hasNonNull("encoding")) {
                encoding = local.get("encoding").asText();
            }
        } else {
            svn = svnSetting(null, trusted, ignored);
        }
        // The same reasons are kept twice: merged into warnings for display and kept alone as
        // ignoredLocalSettings.
        warnings.addAll(ignored);
        if (ide != null) {
            // IDE test roots are used only together with non-empty IDE source roots; an IDE with
            // only test roots leaves the earlier list in place.
            if (!ide.sourceRoots.isEmpty()) {
                sourceRoots = new ArrayList<>(ide.sourceRoots);
                sourceRoots.addAll(ide.testSourceRoots);
            }
            if (!ide.classpath.isEmpty()) {
                classpath = new ArrayList<>(ide.classpath);
            }
            if (ide.sourceLevel != null) {
                level = ide.sourceLevel;
            }
            if (ide.encoding != null) {
                encoding = ide.encoding;
            }
            if (ide.encodingsByPath != null) {
                // putAll on a LinkedHashMap keeps a key's first position and only updates its
                // charset, which matters because encodingOf takes the first matching glob.
                encodings.putAll(ide.encodingsByPath);
            }
            if (ide.jdkHome != null) {
                jdkHome = Path.of(ide.jdkHome);
            }
            if (ide.resolveBindings != null) {
                resolveBindings = ide.resolveBindings;
            }
            // Once an IDE descriptor is present it is named as the origin even if it changed no
            // values.
            origin = ide.origin == null ? "ide" : ide.origin;
        }
        if (level == null) {
            level = "17";
            warnings.add("Java source level not configured; assuming 17");
        }
        // An unknown or illegal charset name stops resolution with INVALID_CONFIGURATION rather
        // than falling back to UTF-8.
        Charset defaultCharset = charset(encoding == null ? "UTF-8" : encoding, warnings);
        if (encoding == null) {
            warnings.add("source encoding not configured; assuming UTF-8");
        }
        // Each per-glob encoding is checked in the same way, so one bad entry fails the whole
        // configuration.
        Map<String, Charset> encodingRules = new LinkedHashMap<>();
        for (var e : encodings.entrySet()) {
            encodingRules.put(e.getKey(), charset(e.getValue(), warnings));
        }

        JavaProjectContext.Builder java = JavaProjectContext.builder(root)
                .sourceLevel(level)
                .encoding(defaultCharset)
                .jdkHome(jdkHome)
                .resolveBindings(resolveBindings);
        for (String s : sourceRoots) {
            // resolve() lets an absolute entry replace the root, and normalize() folds "..", so
            // both kinds of escape reach the check as real locations.
            Path p = root.resolve(s).normalize();
            // For example, with root /work/app, "../lib/src" becomes /work/lib/src and fails.
            // Path.startsWith compares whole name elements, so /work/app2 does not count as inside
            // /work/app.
            if (!isAllowed(p, allowedRoots)) {
                throw new ConfigException(ErrorCode.PATH_OUTSIDE_PROJECT,
                        "source root " + s + " is outside the project; list it in local.yaml allowedExternalRoots");
            }
            java.sourceRoot(p);
        }
        for (String c : classpath) {
            // A wildcard entry may expand to zero or many paths; a plain entry is passed on as-is
            // whether or not it exists.
            for (Path p : expandClasspath(root, c)) {
                java.classpathEntry(p);
            }
        }

        ResolvedProject.RulesSettings rules = rulesSettings(root, project);
        // IDE exclude patterns that do not compile are reported and skipped.
        if (ide != null && ide.exclude != null) {
            for (String g : ide.exclude) {
                try {
                    // Compiling here only proves the glob is valid; the record compiles it again
                    // for each match.
                    GlobMatcher.compile(g);
                    exclude.add(g);
                } catch (IllegalArgumentException e) {
                    warnings.add("IDE settings: exclude pattern '" + g + "' ignored: " + e.getMessage());
                }
            }
        }
        // The map is copied into a LinkedHashMap so the profile marker can be added next to the
        // rule overrides.
        Map<String, List<RuleOverride>> overrides = new LinkedHashMap<>(overrides(project, ide, warnings));
        // An IDE profile takes precedence over project.yaml; textValue() gives null for a missing
        // or non-text profile, which means no profile.
        String profile = ide != null && ide.profile != null ? ide.profile
                : project == null ? null : project.path("profile").textValue();
        if (profile != null) {
            try {
                // The marker is stored under the fixed key "profile:" in the same map as the rule
                // and group overrides.
                overrides.put("profile:", List.of(RuleProfiles.marker(profile)));
            } catch (IllegalArgumentException e) {
                // An unknown profile is a configuration error.
                throw new ConfigException(ErrorCode.INVALID_CONFIGURATION, e.getMessage());
            }
        }
        ResolvedProject.AiSettings ai = aiSettings(project, local);

        // Each file path defaults to a fixed name under .lorlato, and a configured value is
        // resolved against the root without normalizing.
        Path suppressions = root.resolve(project != null && project.hasNonNull("suppressionsFile")
                ? project.get("suppressionsFile").asText() : CONFIG_DIR + "/suppressions.yaml");
        Path baseline = root.resolve(project != null && project.hasNonNull("baselineFile")
                ? project.get("baselineFile").asText() : CONFIG_DIR + "/baseline.json");
        Path testMap = root.resolve(project != null && project.hasNonNull("testMappingFile")
                ? project.get("testMappingFile").asText() : CONFIG_DIR + "/test-map.yaml");
        // Following svn:externals is off unless project.yaml sets svn.followExternals to true.
        boolean externals = project != null && project.path("svn").path("followExternals").asBoolean(false);

        // Canonical projection of the settings that shape the review; local machine paths are not
        // part of it. The request's IDE preferences are included so changing a setting changes
        // the digest.
        var digestInput = JsonNodeFactory.instance
                .objectNode();
        // The final, post-IDE values go in, so the digest reflects what the review actually used.
        // The classpath, JDK, allowed roots, AI settings and file paths are left out.
        digestInput.put("projectId", projectId);
        digestInput.putPOJO("sourceRoots", sourceRoots);
        // The level is normalized so that different spellings of the same Java version give the
        // same digest.
        digestInput.put("level", JavaProjectContext.normalizeLevel(level));
        digestInput.put("encoding", defaultCharset.name());
        digestInput.putPOJO("encodings", encodings);
        digestInput.putPOJO("exclude", exclude);
        digestInput.putPOJO("webRoots", webRoots);
        digestInput.put("resolveBindings", resolveBindings);
        digestInput.put("builtinRules", rules.builtin());
        digestInput.put("profile", profile);
        // project.yaml ruleOverrides go in as raw JSON; with none, an empty object keeps the shape
        // of the input fixed.
        digestInput.set("overrides", project != null && project.has("ruleOverrides")
                ? project.get("ruleOverrides")
                : JsonNodeFactory.instance.objectNode());
        if (ide != null && ide.ruleSettings != null && !ide.ruleSettings.isEmpty()) {
            // TreeMap fixes the key order so the digest does not depend on Map iteration order. It
            // covers severity and per-rule parameters too, since either changes what the engine
            // reports.
            digestInput.set("userOverrides", new ObjectMapper()
                    .valueToTree(new TreeMap<>(ide.ruleSettings)));
        }
        // Passing null for warnings keeps unknown group names from being reported a second time,
        // since overrides() already reported them.
        if (!disabledGroups(ide, null).isEmpty()) {
            // An EnumSet iterates in declaration order, so the digest stays stable.
            digestInput.putPOJO("disabledRuleGroups", disabledGroups(ide, null));
        }
        // valueToTree turns the POJO entries (lists and maps) into plain JSON nodes before the
        // canonical digest is taken.
        String digest = CanonicalJson.digest(
                new ObjectMapper().valueToTree(digestInput));
        // The record constructor copies the lists and maps, so later changes to these locals do
        // not reach it.
        return new ResolvedProject(projectId, root, java.build(), exclude,
                encodingRules, rules, overrides, suppressions, baseline, testMap, externals,
                ai, allowedRoots, svn, origin, warnings, ignored, digest, webRoots);
    }

    /** The SVN setting from {@code local.yaml}, without resolving the rest of the project. */
    public static SvnSetting svnSetting(Path rootPath, boolean trusted) throws ConfigException {
        // Runs the same root check as resolve and reads only local.yaml; the warning and ignored
        // lists are throwaways, so a reason for ignoring the setting survives only inside the
        // returned SvnSetting.
        Path root = rootPath.toAbsolutePath().normalize();
        if (!Files.isDirectory(root)) {
            throw new ConfigException(ErrorCode.INVALID_CONFIGURATION,
                    "project root is not a directory: " + root.getFileName());
        }
        return svnSetting(loadLocal(root, new ArrayList<>()), trusted, new ArrayList<>());
    }

    /**
     * {@code local.yaml} may name an SVN executable. Honour the value only for a project the user
     * has trusted and only as an absolute, non-network path; record why it was ignored otherwise.
     */
    private static SvnSetting svnSetting(JsonNode local, boolean trusted, List<String> ignored) {
        // A missing local.yaml, a missing key and an explicit null all mean no SVN executable was
        // configured.
        if (local == null || !local.hasNonNull("svnExecutable")) {
            return SvnSetting.NONE;
        }
        String value = local.get("svnExecutable").asText();
        String why = programIgnored("svnExecutable", value, trusted);
        if (why != null) {
            ignored.add(why);
            // The reason is both added to ignored and kept in the setting, so a caller holding
            // only the SvnSetting can still explain why it has no path.
            return new SvnSetting(null, why);
        }
        return new SvnSetting(Path.of(value), null);
    }

    /**
     * Why a {@code local.yaml} program setting may not be used, or {@code null} when it may.
     * An untrusted project gets no program at all; a trusted one must still name an absolute
     * local path rather than a network share or a relative path.
     */
    static String programIgnored(String key, String value, boolean trusted) {
        // The checks run in order: the trusted flag, then the network-path prefix, then whether
        // the path is absolute; the first failure gives the reason.
        String notUsed = key + " in " + CONFIG_DIR + "/local.yaml not used: ";
        if (!trusted) {
            return notUsed + "the project is not trusted (trust its folder in the IDE, or use "
                    + "--trust-project on the command line)";
        }
        // This check must come before the absolute check: on Unix "//server/share/svn" parses as
        // absolute and would otherwise be accepted.
        if (value.startsWith("\\\\") || value.startsWith("//")) {
            return notUsed + value + " is a network (UNC) path";
        }
        try {
            // For example, "bin/svn" is refused here as not absolute, while "/usr/bin/svn" passes
            // and null is returned.
            if (!Path.of(value).isAbsolute()) {
                return notUsed + value + " is not an absolute path";
            }
        } catch (InvalidPathException e) {
            return notUsed + value + " is not a valid path";
        }
        return null;
    }

    private static JsonNode loadLocal(Path root, List<String> warnings) throws ConfigException {
        Path f = root.resolve(CONFIG_DIR).resolve("local.yaml");
        // No local.yaml is normal and returns null; callers treat null as "no machine-local
        // settings".
        if (!Files.isRegularFile(f)) {
            return null;
        }
        JsonNode n;
        try {
            n = LOADER.load(f);
        } catch (DocumentException e) {
            throw new ConfigException(ErrorCode.INVALID_CONFIGURATION, e.getMessage());
        }
        // A scalar or list at the top level is rejected before field names are read, since
        // fieldNames() would yield nothing for those.
        if (!n.isObject()) {
            throw new ConfigException(ErrorCode.INVALID_CONFIGURATION, "local.yaml must be a mapping");
        }
        // local.yaml is not schema-validated here, so reject unknown top-level keys directly.
        List<String> known = List.of("jdkHome", "classpath", "allowedExternalRoots",
                "svnExecutable", "encoding", "ai");
        var it = n.fieldNames();
        while (it.hasNext()) {
            String k = it.next();
            // The first unknown key stops resolution, so a misspelled key such as "jdkhome" is an
            // error rather than being silently ignored.
            if (!known.contains(k)) {
                throw new ConfigException(ErrorCode.INVALID_CONFIGURATION,
                        "local.yaml: unknown field '" + k + "'");
            }
        }
        return n;
    }

    private static ResolvedProject.RulesSettings rulesSettings(Path root, JsonNode project) {
        JsonNode r = project == null ? null : project.get("rules");
        // Built-in rules are on unless a rules section sets builtin to false.
        boolean builtin = r == null || r.path("builtin").asBoolean(true);
        Path lock = root.resolve(r != null && r.hasNonNull("lockFile")
                ? r.get("lockFile").asText() : CONFIG_DIR + "/rules.lock.json");
        List<Path> locals = new ArrayList<>();
        if (r != null) {
            for (String p : strings(r.get("localPackages"))) {
                // Local package paths are resolved and normalized against the root but not checked
                // against allowed roots here.
                locals.add(root.resolve(p).normalize());
            }
        }
        // Local draft packages stay disallowed unless rules.allowLocalDrafts is true.
        boolean drafts = r != null && r.path("allowLocalDrafts").asBoolean(false);
        return new ResolvedProject.RulesSettings(builtin, lock, locals, drafts);
    }

    private static Map<String, List<RuleOverride>> overrides(JsonNode project,
            ReviewRequest.ProjectDescriptor ide, List<String> warnings) {
        // Each key maps to a list so several sources can add to one rule. Lists are appended in
        // the order group switches, IDE per-rule settings, project.yaml, so a consumer reading in
        // list order sees the project entries last.
        Map<String, List<RuleOverride>> out = new LinkedHashMap<>();
        // IDE rule-group switches first, then the IDE's per-rule settings, then project.yaml's
        // ruleOverrides.
        for (RuleGroup g : disabledGroups(ide, warnings)) {
            // A disabled group becomes one override that sets enabled to false with no severity,
            // no include or exclude globs and no parameters, tagged as coming from the user.
            out.put(RulePackageLoader.groupKey(g),
                    new ArrayList<>(List.of(new RuleOverride(Boolean.FALSE, null, List.of(), List.of(),
                    Map.of(), "user", null))));
        }
        if (ide != null && ide.ruleSettings != null) {
            ObjectMapper json = new ObjectMapper();
            ide.ruleSettings.forEach((id, s) -> {
                // A null value in the IDE map is skipped rather than becoming an override that
                // changes nothing.
                if (s == null) {
                    return;
                }
                Map<String, JsonNode> params = new LinkedHashMap<>();
                if (s.parameters != null) {
                    // Each IDE parameter value is turned into a JsonNode so the IDE and
                    // project.yaml parameters share one type.
                    s.parameters.forEach((name, value) ->
                            params.put(name, json.valueToTree(value)));
                }
                // computeIfAbsent appends to an existing list, so an IDE setting keyed like a
                // group key adds to that group's entry instead of replacing it.
                out.computeIfAbsent(id, k -> new ArrayList<>())
                        .add(new RuleOverride(s.enabled, s.severity, List.of(), List.of(),
                        params, "user", null));
            });
        }
        if (project == null) {
            return out;
        }
        if (!project.has("ruleOverrides")) {
            return out;
        }
        project.get("ruleOverrides").fields().forEachRemaining(e -> {
            JsonNode o = e.getValue();
            Map<String, JsonNode> params = new LinkedHashMap<>();
            if (o.has("parameters")) {
                o.get("parameters").fields().forEachRemaining(p -> params.put(p.getKey(), p.getValue()));
            }
            // An absent enabled or severity stays null, meaning that field is not overridden;
            // severity text must be an exact Severity constant name.
            out.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(new RuleOverride(
                    o.has("enabled") ? o.get("enabled").asBoolean() : null,
                    o.has("severity") ? Severity.valueOf(o.get("severity").asText()) : null,
                    strings(o.get("include")),
                    strings(o.get("exclude")),
                    params,
                    "project",
                    text(o, "reason")));
        });
        return out;
    }

    private static ResolvedProject.AiSettings aiSettings(JsonNode project, JsonNode local) {
        JsonNode ai = project == null ? null : project.get("ai");
        JsonNode localAi = local == null ? null : local.get("ai");
        // With no ai section the provider is "disabled" and sending source is "NEVER"; the same
        // defaults apply per key when the section omits them.
        String provider = ai == null ? "disabled" : ai.path("provider").asText("disabled");
        String model = ai == null ? null : text(ai, "modelId");
        String send = ai == null ? "NEVER" : ai.path("sendSourceAllowed").asText("NEVER");
        // The base URL is read only from local.yaml.
        String baseUrl = localAi == null ? null : text(localAi, "baseUrl");
        // A local modelId replaces project.yaml's modelId, so one machine can pick another model
        // without changing the shared file.
        if (localAi != null && localAi.hasNonNull("modelId")) {
            model = localAi.get("modelId").asText();
        }
        return new ResolvedProject.AiSettings(provider, baseUrl, model, send);
    }

    private static List<String> readClasspathFile(Path root, String rel, List<String> warnings) {
        Path f = root.resolve(rel).normalize();
        List<String> out = new ArrayList<>();
        if (!Files.isRegularFile(f)) {
            // A missing file is a warning, not an error; the review goes on with fewer classpath
            // entries.
            warnings.add("classpathFile " + rel + " does not exist; dependent types will be unresolved");
            return out;
        }
        try {
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                // Lines split on the platform separator, ":" on Unix and ";" on Windows, so
                // "lib/a.jar:lib/b.jar" gives two entries on Unix. Blank pieces are dropped and
                // the others trimmed.
                for (String part : line.split(File.pathSeparator)) {
                    if (!part.isBlank()) {
                        out.add(part.trim());
                    }
                }
            }
        } catch (IOException e) {
            // On a read error the entries collected so far are lost, because readAllLines fails
            // before the loop starts.
            warnings.add("classpathFile " + rel + " could not be read: " + e.getMessage());
        }
        return out;
    }

    /**
     * Expand a classpath entry into the JAR/class-root paths it names. {@code library/*.jar} expands
     * to every matching file in that one directory; an entry without a wildcard resolves to itself
     * and may point at a directory of compiled classes. Matching is in-process and never executes
     * anything.
     */
    static List<Path> expandClasspath(Path root, String entry) {
        int slash = Math.max(entry.lastIndexOf('/'), entry.lastIndexOf('\\'));
        String name = entry.substring(slash + 1);
        if (!name.contains("*")) {
            return List.of(root.resolve(entry).normalize());
        }
        List<Path> out = new ArrayList<>();
        Path dir;
        try {
            dir = root.resolve(entry.substring(0, slash + 1)).normalize();
        } catch (InvalidPathException e) {
            return out;
        }
        if (!Files.isDirectory(dir)) {
            return out;
        }
        // The name is used as a DirectoryStream glob, so matching covers only the direct children
        // of dir, not subfolders.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, name)) {
            for (Path x : ds) {
                out.add(x);
            }
        } catch (IOException ignored) {
            // An unreadable directory contributes no entries rather than failing configuration.
        }
        // Sorting by natural Path order keeps the classpath order stable whatever order the file
        // system lists entries in.
        out.sort(null);
        return out;
    }

    /** A path may live in the project or under an explicitly allowed external root. */
    static boolean isAllowed(Path p, List<Path> allowedRoots) {
        // The candidate is normalized again so callers may pass paths that are not yet absolute or
        // normalized.
        Path n = p.toAbsolutePath().normalize();
        return allowedRoots.stream().anyMatch(n::startsWith);
    }

    private static Charset charset(String name, List<String> warnings)
            throws ConfigException {
        try {
            // Charset.forName accepts aliases as well as canonical names, so the digest's name()
            // is the canonical form.
            return Charset.forName(name);
        } catch (IllegalCharsetNameException
                | UnsupportedCharsetException e) {
            throw new ConfigException(ErrorCode.INVALID_CONFIGURATION,
                    "unsupported encoding: " + name);
        }
    }

    private static String text(JsonNode n, String f) {
        // Returns null for a null node, a missing field and a JSON null alike, so callers need
        // only one check.
        return n == null || !n.hasNonNull(f) ? null : n.get(f).asText();
    }

    /**
     * The rule groups the IDE has switched off, with names trimmed and matched case-insensitively.
     * An unrecognised name is reported, not guessed at.
     */
    private static Set<RuleGroup> disabledGroups(
            ReviewRequest.ProjectDescriptor ide, List<String> warnings) {
        // An EnumSet keeps entries unique and in declaration order whatever order the IDE lists
        // them in.
        Set<RuleGroup> out = EnumSet.noneOf(RuleGroup.class);
        if (ide == null || ide.disabledRuleGroups == null) {
            return out;
        }
        for (String raw : ide.disabledRuleGroups) {
            try {
                // Names are stripped and upper-cased, so " security " matches SECURITY.
                // String.valueOf turns a null element into "null", which fails valueOf and is
                // reported like any other unknown name.
                out.add(RuleGroup.valueOf(
                        String.valueOf(raw).strip().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                // A null warnings list lets the digest re-read the groups without reporting the
                // same names twice.
                if (warnings != null) {
                    warnings.add("unknown rule group '" + raw
                            + "' in the IDE settings (known: GENERAL, PERFORMANCE, SECURITY); ignored");
                }
            }
        }
        return out;
    }

    private static List<String> strings(JsonNode arr) {
        List<String> out = new ArrayList<>();
        // A missing key, a JSON null or a non-array value all give an empty list; array elements
        // become their asText form.
        if (arr != null && arr.isArray()) {
            arr.forEach(x -> out.add(x.asText()));
        }
        return out;
    }
}
