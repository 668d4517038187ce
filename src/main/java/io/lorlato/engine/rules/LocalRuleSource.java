/*
 * Builds one rule snapshot per project by loading each package directory in order. It merges their
 * validation reports and records a trust level and a content digest for each package. Results are
 * cached per project id under a key built from the project's config digest and a digest of every
 * package directory, so a config change or any edited, added or removed rule file causes a full
 * recompile on the next call. The merged report from the last compile is kept per project for
 * lastReport.
 */
package io.lorlato.engine.rules;

import io.lorlato.api.ValidationReport;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.runtime.RulePackageLoader;
import io.lorlato.rules.runtime.RuleSnapshot;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Compiles the effective snapshot from the configured package directories,
 * recompiling when any local rule file changes.
 */
public final class LocalRuleSource implements RuleSnapshotSource {

    /**
     * Pairs a snapshot with the state key it was compiled under; a cached snapshot is reused only
     * when the key matches exactly.
     */
    private record Cached(String stateKey, RuleSnapshot snapshot) {}

    private final RuleCompiler compiler;
    private final List<Path> extraPackages;
    private final Path builtin;
    /**
     * Both maps are keyed by project id and are written without further locking, so two callers
     * that miss at the same time can both compile, and the later put wins.
     */
    private final Map<String, Cached> cache = new ConcurrentHashMap<>();
    private final Map<String, ValidationReport> reports = new ConcurrentHashMap<>();

    public LocalRuleSource(DetectorRegistry registry, List<Path> extraPackages) {
        // If no built-in package can be located, builtin is null, and packageDirs then leaves it
        // out even when the project enables built-in rules.
        this(registry, extraPackages, BuiltinRules.locate().orElse(null));
    }

    public LocalRuleSource(DetectorRegistry registry, List<Path> extraPackages, Path builtin) {
        this.compiler = new RuleCompiler(registry);
        this.extraPackages = List.copyOf(extraPackages);
        this.builtin = builtin;
    }

    @Override
    public RuleSnapshot snapshot(ResolvedProject project) {
        List<Path> dirs = packageDirs(project);
        // The key is computed on every call, so even a cache hit reads and hashes every file under
        // every package directory.
        String key = stateKey(dirs, project);
        Cached c = cache.get(project.projectId());
        if (c != null && c.stateKey().equals(key)) return c.snapshot();

        RulePackageLoader loader = new RulePackageLoader(compiler);
        List<RulePackageLoader.LoadedPackage> loaded = new ArrayList<>();
        Map<String, String> trust = new LinkedHashMap<>();
        ValidationReport combined = new ValidationReport();
        for (Path dir : dirs) {
            RulePackageLoader.LoadedPackage p = loader.load(dir, project.overrides());
            combined.issues.addAll(p.report().issues);
            combined.developmentRequests.addAll(p.report().developmentRequests);
            if (p.manifest() != null) {
                // Every package other than the built-in one is a local draft; the
                // directory digest is recorded next to its trust level.
                trust.put(p.manifest().packageId(),
                        dir.equals(builtin) ? "BUILTIN" : "LOCAL_DRAFT");
                // The digest shares the trust map with the trust levels, stored under the package
                // id with a #digest suffix added.
                trust.put(p.manifest().packageId() + "#digest", directoryDigest(dir));
            }
            loaded.add(p);
        }
        RuleSnapshot snapshot = RulePackageLoader.snapshot(loaded, trust, project.configDigest(), combined);
        // ok is set after snapshot is called, so it also counts any errors that call adds to the
        // combined report.
        combined.ok = !combined.hasErrors();
        reports.put(project.projectId(), combined);
        cache.put(project.projectId(), new Cached(key, snapshot));
        return snapshot;
    }

    @Override
    public ValidationReport lastReport(String projectId) {
        return reports.get(projectId);
    }

    private List<Path> packageDirs(ResolvedProject project) {
        List<Path> dirs = new ArrayList<>();
        // Order is built-in first, then the project's local packages, then the extra packages
        // given at construction; duplicate directories are kept and loaded again.
        if (project.rules().builtin() && builtin != null) dirs.add(builtin);
        dirs.addAll(project.rules().localPackages());
        dirs.addAll(extraPackages);
        return dirs;
    }

    private static String stateKey(List<Path> dirs, ResolvedProject project) {
        StringBuilder sb = new StringBuilder(project.configDigest()).append('\n');
        for (Path d : dirs) sb.append(d).append('=').append(directoryDigest(d)).append('\n');
        return sb.toString();
    }

    static String directoryDigest(Path dir) {
        // A missing directory gives the constant missing and an I/O failure gives unreadable, so
        // both still form a stable part of the cache key.
        if (!Files.isDirectory(dir)) return "missing";
        StringBuilder sb = new StringBuilder();
        try (Stream<Path> s = Files.walk(dir)) {
            // Files are sorted by path and each is listed as its slash-separated relative path
            // plus a SHA-256 of its bytes, so renames, edits, additions and deletions all change
            // the final hash.
            List<Path> files = s.filter(Files::isRegularFile).sorted().toList();
            for (Path f : files) {
                sb.append(dir.relativize(f).toString().replace('\\', '/'))
                        .append(':')
                        .append(CanonicalJson.sha256Hex(Files.readAllBytes(f)))
                        .append('\n');
            }
        } catch (IOException | UncheckedIOException e) {
            return "unreadable";
        }
        return "sha256:" + CanonicalJson.sha256Hex(
                sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
