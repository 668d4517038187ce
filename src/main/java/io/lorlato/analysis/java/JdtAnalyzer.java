/*
 * Turns batches of Java source texts into per-file facts by parsing them with Eclipse JDT and
 * running FactCollector on each unit. analyze first builds the parser settings and the environment
 * notes from the project context. It answers the whole batch from a persistent per-path cache when
 * every file has an entry under its current key. Otherwise it parses the batch: all together
 * through temporary files when bindings are on, and one file at a time when bindings are off or
 * the batch parse throws. Parsed facts are written back to the cache under one lock object per
 * path, and each cache file is replaced atomically on disk. A file that fails gets a reason in the
 * failure map instead of facts.
 */
package io.lorlato.analysis.java;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.lorlato.analysis.java.facts.CallFact;
import io.lorlato.analysis.java.facts.CommentFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.MemberFact;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.io.CanonicalJson;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FileASTRequestor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Java facts from Eclipse JDT: each batch is parsed together against the project's source roots,
 * classpath and JDK, with bindings when the project asks for them. Safe to use from several threads.
 */
public class JdtAnalyzer {

    /** Layout of the cached facts; change it when the facts or their derivation change. */
    private static final int CACHE_VERSION = 1;
    /** Cached results kept per path (e.g. current and base side, a chunk and the whole project). */
    private static final int CACHE_ENTRIES = 4;

    /**
     * One mapper is shared by all threads; an ObjectMapper that is not reconfigured after setup
     * can be used concurrently.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * @param files       facts per analysed path
     * @param failures    reason per path that could not be analysed
     * @param environment what the analysis could see
     * @param cancelled   whether files were left out because of cancellation
     */
    public record Result(Map<String, JavaFileFacts> files, Map<String, String> failures,
                         Environment environment, boolean cancelled) {
    }

    /** @param notes what the analysis could not see, one sentence each */
    public record Environment(List<String> notes) {
    }

    /** One cached result of a file. */
    record CacheEntry(String key, AnalysisQuality quality, List<MemberFact> members, List<CallFact> calls,
                      List<CommentFact> comments) {
    }

    /** The cache file of one path, newest entry first. */
    record CacheFile(int version, String path, List<CacheEntry> entries) {
    }

    /**
     * Volatile so that a directory set from one thread is seen by analyses running on others; null
     * turns the cache off.
     */
    private volatile Path cacheDirectory;
    /**
     * One monitor per source path, so reads and writes of the same cache file within this analyzer
     * never interleave.
     */
    private final Map<String, Object> cacheLocks = new ConcurrentHashMap<>();

    /** Keeps each file's facts under {@code directory} and reuses them while their inputs match. */
    public void useCacheDirectory(Path directory) {
        // Facts go to their own subdirectory, directory/jdt-facts.
        this.cacheDirectory = directory == null ? null : directory.resolve("jdt-facts");
    }

    /** Analyses one batch; files skipped by cancellation are in neither map. */
    public Result analyze(JavaProjectContext ctx, List<SourceText> sources, CancelToken cancel) {
        Map<String, JavaFileFacts> files = new LinkedHashMap<>();
        Map<String, String> failures = new LinkedHashMap<>();
        // Without sources the parser is not loaded (its first use takes seconds).
        Setup setup = setup(ctx, !sources.isEmpty());
        if (sources.isEmpty()) {
            return new Result(files, failures, setup.environment, false);
        }
        // A copy, so the batch used for the keys, the parsing and the result order cannot change
        // during the call.
        List<SourceText> batch = List.copyOf(sources);
        // Read once, so a single call uses one directory even if the directory is changed
        // meanwhile.
        Path cache = cacheDirectory;
        Map<String, String> keys = cache == null ? Map.of() : keys(ctx, setup, batch);
        if (cache != null) {
            Map<String, JavaFileFacts> cached = new LinkedHashMap<>();
            for (SourceText s : batch) {
                JavaFileFacts f = readCache(cache, s, keys.get(s.path()));
                if (f != null) cached.put(s.path(), f);
            }
            // The cache only answers a batch as a whole. A single miss re-parses every file, since
            // the files resolve against each other and each key covers the whole batch.
            if (cached.size() == batch.size()) {
                return new Result(cached, failures, setup.environment, false);
            }
        }
        // A stop requested before parsing returns empty maps marked as cancelled, and any cache
        // hits found above are discarded.
        if (cancel.shouldStop()) {
            return new Result(files, failures, setup.environment, true);
        }
        Map<String, JavaFileFacts> parsed = new HashMap<>();
        boolean cancelled;
        if (ctx.resolveBindings()) {
            cancelled = parseBatch(setup, batch, parsed, failures, cancel);
        } else {
            cancelled = false;
            // Cancellation is checked before each file, so a stopped loop leaves the remaining
            // files in neither map.
            for (SourceText s : batch) {
                if (cancel.shouldStop()) {
                    cancelled = true;
                    break;
                }
                parseOne(setup, s, false, parsed, failures);
            }
        }
        // Results are copied in batch order, since parsed is unordered. Failed and skipped files
        // are never cached, so they are analysed again next time.
        for (SourceText s : batch) {
            JavaFileFacts f = parsed.get(s.path());
            if (f == null) continue;
            files.put(s.path(), f);
            if (cache != null) writeCache(cache, f, keys.get(s.path()));
        }
        return new Result(files, failures, setup.environment, cancelled);
    }

    // ---- environment ----

    /** The parser settings of a project and what they leave out. */
    private record Setup(Environment environment, String[] classpath, String[] sourcepath,
                         String[] encodings, boolean runningVm, String compliance) {
    }

    private static Setup setup(JavaProjectContext ctx, boolean parsing) {
        List<String> notes = new ArrayList<>();
        List<String> classpath = new ArrayList<>();
        List<String> sourcepath = new ArrayList<>();
        boolean runningVm = true;
        // Syntax-only parsing needs no classpath, source path or JDK, so none of them is
        // collected.
        if (!ctx.resolveBindings()) {
            notes.add("name resolution is off: Java facts are syntax only");
        } else {
            String vm = "the running JVM (Java " + System.getProperty("java.version") + ")";
            if (ctx.jdkHome() == null) {
                notes.add("no JDK home configured: JDK types come from " + vm);
            } else if (Files.isRegularFile(ctx.jdkHome().resolve("lib/jrt-fs.jar"))) {
                classpath.add(ctx.jdkHome().resolve("lib/jrt-fs.jar").toString());
                runningVm = false;
            } else {
                notes.add("JDK home " + ctx.jdkHome() + " has no lib/jrt-fs.jar: JDK types come from " + vm);
            }
            // Missing classpath entries and source roots are dropped with a note instead of being
            // passed to the parser.
            for (Path p : ctx.classpath()) {
                if (Files.exists(p)) classpath.add(p.toString());
                else notes.add("classpath entry not found: " + p);
            }
            for (Path p : ctx.sourceRoots()) {
                if (Files.isDirectory(p)) sourcepath.add(p.toString());
                else notes.add("source root not found: " + p);
            }
        }
        String level = ctx.sourceLevel();
        // JDT spells levels up to 8 as 1.x, so 8 becomes 1.8 while 17 stays 17. The whole string
        // must be a single digit, so 10 does not match.
        String compliance = level.matches("[1-8]") ? "1." + level : level;
        // The check runs only when a parse follows. An unsupported level is parsed at the newest
        // level JDT supports, and a note records that.
        if (parsing && !JavaCore.isSupportedJavaVersion(compliance)) {
            compliance = JavaCore.latestSupportedJavaVersion();
            notes.add("source level " + level + " is not supported by the Java parser: parsed as " + compliance);
        }
        // One encoding per source path entry, each set to the project's default encoding.
        String[] encodings = new String[sourcepath.size()];
        java.util.Arrays.fill(encodings, ctx.defaultEncoding().name());
        return new Setup(new Environment(List.copyOf(notes)), classpath.toArray(String[]::new),
                sourcepath.toArray(String[]::new), encodings, runningVm, compliance);
    }

    private static ASTParser parser(Setup setup, boolean bindings) {
        ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        Map<String, String> options = new HashMap<>(JavaCore.getOptions());
        // Starts from JavaCore's default options and sets the compliance, source and target levels
        // together.
        JavaCore.setComplianceOptions(setup.compliance, options);
        parser.setCompilerOptions(options);
        // Statement recovery keeps the statements of code with syntax errors in the tree instead
        // of dropping them.
        parser.setStatementsRecovery(true);
        if (bindings) {
            parser.setEnvironment(setup.classpath, setup.sourcepath, setup.encodings, setup.runningVm);
            parser.setResolveBindings(true);
            // With bindings recovery, JDT returns recovered bindings for types it cannot resolve;
            // FactCollector counts calls with such bindings as unresolved.
            parser.setBindingsRecovery(true);
        }
        return parser;
    }

    // ---- parsing ----

    /**
     * Parses the batch in one go: the texts are written to a temporary directory, since JDT reads a
     * batch from files, and they take precedence over the same types on the source path.
     *
     * @return whether the batch was cancelled
     */
    private static boolean parseBatch(Setup setup, List<SourceText> batch, Map<String, JavaFileFacts> parsed,
                                      Map<String, String> failures, CancelToken cancel) {
        Path tmp = null;
        try {
            tmp = Files.createTempDirectory("lorlato-jdt");
            Map<String, SourceText> byFile = new HashMap<>();
            String[] paths = new String[batch.size()];
            for (int i = 0; i < batch.size(); i++) {
                SourceText s = batch.get(i);
                // Each file gets its own numbered subdirectory and keeps its file name, so two
                // sources named Foo.java cannot collide and a public type still matches its file
                // name.
                Path f = tmp.resolve(Integer.toString(i)).resolve(Path.of(s.path()).getFileName().toString());
                Files.createDirectories(f.getParent());
                // The texts are already decoded, so they are written as UTF-8 and read back as
                // UTF-8, whatever their original encoding.
                Files.writeString(f, s.text(), StandardCharsets.UTF_8);
                paths[i] = f.toString();
                byFile.put(paths[i], s);
            }
            String[] encodings = new String[paths.length];
            java.util.Arrays.fill(encodings, "UTF-8");
            FileASTRequestor requestor = new FileASTRequestor() {
                @Override
                public void acceptAST(String file, CompilationUnit unit) {
                    SourceText s = byFile.get(file);
                    // Units delivered after a cancellation are skipped, which leaves those files
                    // in neither map.
                    if (s == null || cancel.shouldStop()) return;
                    try {
                        parsed.put(s.path(), FactCollector.collect(unit, s, true));
                    } catch (RuntimeException | StackOverflowError e) {
                        failures.put(s.path(), "Java analysis failed: " + e);
                    }
                }
            };
            try {
                // No binding keys are requested. The monitor lets JDT stop early, which it does by
                // throwing OperationCanceledException.
                parser(setup, true).createASTs(paths, encodings, new String[0], requestor, monitor(cancel));
            } catch (OperationCanceledException e) {
                return true;
            } catch (RuntimeException | StackOverflowError e) {
                // One file broke the batch: the rest are parsed one at a time.
                for (SourceText s : batch) {
                    if (cancel.shouldStop()) return true;
                    // Files that were already collected or had failed before the throw are not
                    // parsed again.
                    if (!parsed.containsKey(s.path()) && !failures.containsKey(s.path())) {
                        parseOne(setup, s, true, parsed, failures);
                    }
                }
            }
            // The batch counts as cancelled only if a stop was requested and some file ended up
            // with neither facts nor a failure.
            return cancel.shouldStop() && parsed.size() + failures.size() < batch.size();
        } catch (IOException e) {
            // putIfAbsent keeps any reason recorded before the I/O error.
            for (SourceText s : batch) failures.putIfAbsent(s.path(), "Java analysis failed: " + e);
            return false;
        } finally {
            // This runs on every path out, including cancellation and errors; tmp is still null if
            // the directory was never created.
            delete(tmp);
        }
    }

    private static void parseOne(Setup setup, SourceText s, boolean bindings, Map<String, JavaFileFacts> parsed,
                                 Map<String, String> failures) {
        try {
            ASTParser parser = parser(setup, bindings);
            parser.setSource(s.text().toCharArray());
            // JDT needs a unit name to resolve bindings when parsing from a source string.
            parser.setUnitName("/" + s.path());
            CompilationUnit unit = (CompilationUnit) parser.createAST(null);
            parsed.put(s.path(), FactCollector.collect(unit, s, bindings));
        } catch (RuntimeException | StackOverflowError e) {
            failures.put(s.path(), "Java analysis failed: " + e);
        }
    }

    private static NullProgressMonitor monitor(CancelToken cancel) {
        return new NullProgressMonitor() {
            @Override
            public boolean isCanceled() {
                // JDT polls this flag, so a stop on the token also cancels createASTs.
                return cancel.shouldStop();
            }
        };
    }

    private static void delete(Path dir) {
        if (dir == null) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order deletes children before their directories, so each directory is empty
            // by the time it is deleted; failures are ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException | RuntimeException e) {
            // a leftover temporary directory is harmless
        }
    }

    // ---- persistent cache ----

    /** Per path: a digest of the path, its content, encoding and level, the environment and the batch. */
    private static Map<String, String> keys(JavaProjectContext ctx, Setup setup, List<SourceText> batch) {
        // The environment part covers the cache version, source level, bindings flag, JDK home
        // (the text null when unset), encoding, every configured classpath entry and every
        // existing source root, each with its stamp.
        StringBuilder env = new StringBuilder().append(CACHE_VERSION).append('\n')
                .append(ctx.sourceLevel()).append('\n').append(ctx.resolveBindings()).append('\n')
                .append(ctx.jdkHome()).append('\n').append(ctx.defaultEncoding().name()).append('\n');
        for (Path p : ctx.classpath()) env.append("cp ").append(p).append(' ').append(stamp(p)).append('\n');
        for (String p : setup.sourcepath) {
            env.append("src ").append(p).append(' ').append(stamp(Path.of(p))).append('\n');
        }
        // Every batch member's path and content hash goes into the digest, sorted so batch order
        // does not matter. The same file analysed in another batch therefore gets another key,
        // which is why several entries are kept per path.
        batch.stream().map(s -> s.path() + " " + s.contentHash()).sorted()
                .forEach(s -> env.append("batch ").append(s).append('\n'));
        String envDigest = CanonicalJson.sha256Hex(env.toString().getBytes(StandardCharsets.UTF_8));
        Map<String, String> keys = new HashMap<>();
        for (SourceText s : batch) {
            // The per-file key adds the file's own path, content hash and encoding to the
            // environment digest.
            String k = envDigest + '\n' + s.path() + '\n' + s.contentHash() + '\n' + s.encoding();
            keys.put(s.path(), CanonicalJson.sha256Hex(k.getBytes(StandardCharsets.UTF_8)));
        }
        return keys;
    }

    /**
     * Size and modification time of a file entry, or of each source and class file in a folder, so a
     * rebuilt jar or a changed file that the batch resolves against changes the key.
     */
    private static String stamp(Path p) {
        try {
            BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
            // A regular file is stamped as its size and its modification time in milliseconds,
            // joined by a slash.
            if (a.isRegularFile()) return a.size() + "/" + a.lastModifiedTime().toMillis();
            StringBuilder dir = new StringBuilder();
            // A directory is stamped by every .java and .class file below it, sorted and relative
            // to the directory, so adding, removing or touching one of them changes the stamp.
            try (var files = Files.find(p, Integer.MAX_VALUE, (f, fa) -> fa.isRegularFile()
                    && (f.toString().endsWith(".java") || f.toString().endsWith(".class")))) {
                files.sorted().forEach(f -> dir.append(p.relativize(f)).append(' ').append(stamp(f)).append(';'));
            }
            return dir.toString();
        } catch (IOException | RuntimeException e) {
            // An unreadable or absent path stamps as missing, so the key still changes when that
            // path appears.
            return "missing";
        }
    }

    private Path cacheFile(Path cache, String path) {
        // The file name is the SHA-256 hex digest of the source path; readers also compare the
        // path stored inside the file.
        return cache.resolve(CanonicalJson.sha256Hex(path.getBytes(StandardCharsets.UTF_8)) + ".json");
    }

    private JavaFileFacts readCache(Path cache, SourceText s, String key) {
        // The lock is held while loading, so a write to the same path in this analyzer cannot be
        // seen half-done.
        synchronized (cacheLocks.computeIfAbsent(s.path(), p -> new Object())) {
            CacheFile file = load(cacheFile(cache, s.path()));
            if (file == null || !s.path().equals(file.path())) return null;
            for (CacheEntry e : file.entries()) {
                if (e.key().equals(key)) {
                    // Stored facts are rebuilt around the current SourceText, whose path and
                    // content the key has already matched.
                    return new JavaFileFacts(s.path(), s, e.quality(), e.members(), e.calls(), e.comments());
                }
            }
            return null;
        }
    }

    private void writeCache(Path cache, JavaFileFacts f, String key) {
        synchronized (cacheLocks.computeIfAbsent(f.path(), p -> new Object())) {
            Path target = cacheFile(cache, f.path());
            CacheFile old = load(target);
            List<CacheEntry> entries = new ArrayList<>();
            // The new entry goes first, followed by at most three older entries with other keys in
            // their stored order. A file thus keeps at most four entries, newest first, and an old
            // entry under the same key is replaced.
            entries.add(new CacheEntry(key, f.quality(), f.members(), f.calls(), f.comments()));
            if (old != null && f.path().equals(old.path())) {
                old.entries().stream().filter(e -> !e.key().equals(key))
                        .limit(CACHE_ENTRIES - 1).forEach(entries::add);
            }
            Path tmp = null;
            try {
                Files.createDirectories(cache);
                // The file is written to a temporary file in the same directory and then moved
                // over the target atomically, so other processes see either the old file or the
                // new one, never a partial one.
                tmp = Files.createTempFile(cache, "facts", ".tmp");
                JSON.writeValue(tmp.toFile(), new CacheFile(CACHE_VERSION, f.path(), entries));
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException | RuntimeException e) {
                // the cache is an optimisation: a file that cannot be written is analysed again
                delete(tmp);
            }
        }
    }

    private static CacheFile load(Path file) {
        try {
            if (!Files.isRegularFile(file)) return null;
            CacheFile c = JSON.readValue(file.toFile(), CacheFile.class);
            // A file from another cache version, a file without entries, or unreadable JSON is
            // treated as absent.
            return c.version() == CACHE_VERSION && c.entries() != null ? c : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
