package io.lorlato.analysis.xhtml;

import io.lorlato.api.CancelToken;

import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The types of a project's classpath (jars and class directories) and of its JDK, read from class
 * files on demand: superclass, interfaces, public getters, fields and methods.
 */
public final class ClassPathTypes implements AutoCloseable {

    /**
     * One class as the bean index sees it; members map each public field, method and getter
     * property name to its type ("" for void, "?" unknown).
     */
    public record ClassType(String name, boolean isInterface, String superclass, List<String> interfaces,
                            Map<String, String> members) {
    }

    /**
     * Jar listings and the classes read from them, kept across reviews: a jar's entry is reused while
     * its path, size and modification time are unchanged. Thread-safe.
     */
    public static final class Cache {
        private record Listing(long size, long modified, Set<String> classes,
                               Map<String, Optional<ClassType>> types) {
        }

        /**
         * Keyed by jar path. A changed jar replaces its listing, and with it every type read from
         * that jar.
         */
        private final Map<Path, Listing> jars = new ConcurrentHashMap<>();
        /**
         * Keyed by JDK home; "" stands for the running JVM.
         */
        private final Map<String, Map<String, Optional<ClassType>>> jdks = new ConcurrentHashMap<>();

        public Cache() {
        }

        private Listing listing(Path jar) throws IOException {
            BasicFileAttributes a = Files.readAttributes(jar, BasicFileAttributes.class);
            long modified = a.lastModifiedTime().toMillis();
            Listing known = jars.get(jar);
            // Size and modification time must both match for reuse. Two callers may both re-list a
            // changed jar, and either result is complete.
            if (known != null && known.size() == a.size() && known.modified() == modified) {
                return known;
            }
            Set<String> classes = new HashSet<>();
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    String n = e.nextElement().getName();
                    if (n.endsWith(".class")) {
                        // Strips ".class" (6 chars): "a/b/C$D.class" is listed as "a/b/C$D".
                        classes.add(n.substring(0, n.length() - 6));
                    }
                }
            }
            // The types map is concurrent because sources of several instances fill it at once.
            Listing listing = new Listing(a.size(), modified, Set.copyOf(classes), new ConcurrentHashMap<>());
            jars.put(jar, listing);
            return listing;
        }
    }

    /** One place class files come from. */
    private interface Source {
        /** The class of this internal name, null when not here; Optional.empty() when here but unreadable. */
        Optional<ClassType> find(String internalName) throws IOException;
    }

    private final List<Source> sources;
    private final List<AutoCloseable> closeables;
    /**
     * Misses are cached too, as Optional.empty(), so each name is searched at most once per
     * instance.
     */
    private final Map<String, Optional<ClassType>> found = new ConcurrentHashMap<>();

    private ClassPathTypes(List<Source> sources, List<AutoCloseable> closeables) {
        this.sources = sources;
        this.closeables = closeables;
    }

    /**
     * The types of the classpath entries, in order, then of the JDK at jdkHome (its jrt image or
     * rt.jar) or, without one (or when it cannot be opened), of the running JVM. Entries that do not
     * exist are skipped.
     */
    public static ClassPathTypes of(List<Path> classpath, Path jdkHome, Cache cache, CancelToken cancel)
            throws IOException {
        List<Source> sources = new ArrayList<>();
        // Synchronized because jar sources add their zip files lazily, from whichever thread reads
        // first.
        List<AutoCloseable> closeables = Collections.synchronizedList(new ArrayList<>());
        for (Path entry : classpath) {
            // On cancel the rest of the classpath is left out, but the JDK is still added.
            if (cancel.shouldStop()) {
                break;
            }
            if (Files.isDirectory(entry)) {
                sources.add(internal -> {
                    Path file = entry.resolve(internal + ".class");
                    return Files.isRegularFile(file) ? parse(Files.readAllBytes(file)) : null;
                });
            } else if (Files.isRegularFile(entry)) {
                sources.add(jar(entry, cache.listing(entry), closeables));
            }
        }
        Path home = jdkHome;
        FileSystem image = null;
        // jrt-fs.jar marks a modular JDK. The running JVM's own home goes to the default jrt file
        // system instead.
        if (home != null && Files.isRegularFile(home.resolve("lib/jrt-fs.jar"))
                && !home.toRealPath().equals(Path.of(System.getProperty("java.home")).toRealPath())) {
            try {
                // Opening another JDK's image loads that JDK's file system code, which can fail
                // with a linkage error.
                image = FileSystems.newFileSystem(URI.create("jrt:/"), Map.of("java.home", home.toString()));
            } catch (IOException | RuntimeException | LinkageError e) {
                image = null; // an image this JVM cannot open: the running JVM's types stand in
            }
        }
        if (image != null) {
            // Only an image opened here is closed; the running JVM's jrt file system is never
            // added.
            closeables.add(image);
            sources.add(jrt(image, cache.jdks.computeIfAbsent(home.toString(), k -> new ConcurrentHashMap<>())));
        } else if (home != null && Files.isRegularFile(home.resolve("jre/lib/rt.jar"))) {
            sources.add(jar(home.resolve("jre/lib/rt.jar"), cache.listing(home.resolve("jre/lib/rt.jar")), closeables));
        } else if (home != null && Files.isRegularFile(home.resolve("lib/rt.jar"))) {
            sources.add(jar(home.resolve("lib/rt.jar"), cache.listing(home.resolve("lib/rt.jar")), closeables));
        } else {
            FileSystem fs = FileSystems.getFileSystem(URI.create("jrt:/"));
            sources.add(jrt(fs, cache.jdks.computeIfAbsent("", k -> new ConcurrentHashMap<>())));
        }
        return new ClassPathTypes(sources, closeables);
    }

    /**
     * The class of a qualified name ({@code a.b.Outer.Inner} finds {@code a/b/Outer$Inner}), or null
     * when no entry holds a readable one.
     */
    public ClassType find(String qualifiedName) {
        // The mapping function must not call find again, because ConcurrentHashMap does not allow
        // updating the map from within it.
        return found.computeIfAbsent(qualifiedName, q -> {
            String internal = q.replace('.', '/');
            // Each round tries all sources in order, so the first source holding the name wins.
            // When none does, the last slash becomes "$": "a/b/Outer/Inner", then
            // "a/b/Outer$Inner", then "a/b$Outer$Inner".
            while (true) {
                for (Source s : sources) {
                    try {
                        Optional<ClassType> t = s.find(internal);
                        // An empty Optional also ends the search, so a listed but unreadable class
                        // hides later copies.
                        if (t != null) {
                            return t;
                        }
                    } catch (IOException | RuntimeException e) {
                        // an unreadable entry is passed over
                    }
                }
                int slash = internal.lastIndexOf('/');
                if (slash < 0) {
                    return Optional.empty();
                }
                internal = internal.substring(0, slash) + '$' + internal.substring(slash + 1);
            }
        }).orElse(null);
    }

    @Override
    public void close() throws IOException {
        IOException failure = null;
        for (AutoCloseable c : closeables) {
            try {
                c.close();
            } catch (Exception e) {
                // Every closeable is closed. The first failure is kept, wrapped in an IOException
                // if needed, and thrown at the end.
                failure = failure != null ? failure : e instanceof IOException io ? io : new IOException(e);
            }
        }
        closeables.clear();
        if (failure != null) {
            throw failure;
        }
    }

    private static Optional<ClassType> parse(byte[] bytes) {
        try {
            return Optional.of(ClassFiles.read(bytes));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    private static Source jar(Path path, Cache.Listing listing, List<AutoCloseable> closeables) {
        ZipFile[] zip = new ZipFile[1];
        return internal -> {
            // The listing is checked first, so a jar's zip is never opened for classes it does not
            // hold.
            if (!listing.classes().contains(internal)) {
                return null;
            }
            Optional<ClassType> known = listing.types().get(internal);
            if (known != null) {
                return known;
            }
            byte[] bytes;
            // The zip is opened once per source and read under this lock; parsing runs outside it.
            synchronized (zip) {
                if (zip[0] == null) {
                    zip[0] = new ZipFile(path.toFile());
                    closeables.add(zip[0]);
                }
                ZipEntry e = zip[0].getEntry(internal + ".class");
                // A class that is listed but absent from the zip counts as here but unreadable.
                if (e == null) {
                    return Optional.empty();
                }
                try (var in = zip[0].getInputStream(e)) {
                    bytes = in.readAllBytes();
                }
            }
            Optional<ClassType> t = parse(bytes);
            // Two threads may parse the same class; either result is kept.
            listing.types().put(internal, t);
            return t;
        };
    }

    /** Classes of a jrt image: /packages/p.q names the modules holding package p.q. */
    private static Source jrt(FileSystem fs, Map<String, Optional<ClassType>> types) {
        Map<String, List<Path>> modules = new ConcurrentHashMap<>();
        return internal -> {
            Optional<ClassType> known = types.get(internal);
            if (known != null) {
                return known;
            }
            int slash = internal.lastIndexOf('/');
            // /packages uses dotted names: "java/util/Map$Entry" is looked up in "java.util".
            String pkg = slash < 0 ? "" : internal.substring(0, slash).replace('/', '.');
            List<Path> mods = modules.computeIfAbsent(pkg, p -> {
                List<Path> out = new ArrayList<>();
                Path dir = fs.getPath("/packages", p);
                // The unnamed package has no entry, so its classes are never found here.
                if (!p.isEmpty() && Files.isDirectory(dir)) {
                    try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
                        for (Path m : ds) {
                            // Each entry under /packages/p is named after a module; its classes
                            // live under /modules/<module>.
                            out.add(fs.getPath("/modules", m.getFileName().toString()));
                        }
                    } catch (IOException e) {
                        // no modules for this package
                    }
                }
                return out;
            });
            for (Path m : mods) {
                Path file = m.resolve(internal + ".class");
                if (Files.isRegularFile(file)) {
                    Optional<ClassType> t = parse(Files.readAllBytes(file));
                    types.put(internal, t);
                    return t;
                }
            }
            // Misses are not stored here, so the lookup runs again next time.
            return null;
        };
    }
}
