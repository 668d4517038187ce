package io.lorlato.analysis.java;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The Java settings of one project: source level, roots, classpath, JDK, encoding. */
public final class JavaProjectContext {

    private final Path root;
    private final String sourceLevel;
    private final List<Path> sourceRoots;
    private final List<Path> classpath;
    private final Path jdkHome;
    private final Charset defaultEncoding;
    private final boolean resolveBindings;

    private JavaProjectContext(Builder b) {
        this.root = b.root;
        // Normalized once, so comparisons and cache keys see a single spelling.
        this.sourceLevel = normalizeLevel(b.sourceLevel);
        // The copies cut the context loose from later builder calls. List.copyOf rejects null
        // entries, so a null root or entry fails at build.
        this.sourceRoots = List.copyOf(b.sourceRoots);
        this.classpath = List.copyOf(b.classpath);
        this.jdkHome = b.jdkHome;
        this.defaultEncoding = b.encoding;
        this.resolveBindings = b.resolveBindings;
    }

    public static Builder builder(Path root) {
        return new Builder(root);
    }

    /** The canonical spelling of a source level: {@code "1.8"} becomes {@code "8"}. */
    public static String normalizeLevel(String level) {
        // A null level throws here. "1.8" gives "8" and "1.10" gives "10", while "1.", "1.x" and
        // "11" stay as they are.
        String l = level.trim();
        if (l.startsWith("1.") && l.length() > 2 && l.substring(2).chars().allMatch(Character::isDigit)) {
            return l.substring(2);
        }
        return l;
    }

    /** Absolute project root. */
    public Path root() {
        return root;
    }

    /** Normalized source level, e.g. {@code "8"} or {@code "17"}. */
    public String sourceLevel() {
        return sourceLevel;
    }

    /** Absolute source roots, in order. */
    public List<Path> sourceRoots() {
        return sourceRoots;
    }

    /** Jar and class-directory entries, in order. */
    public List<Path> classpath() {
        return classpath;
    }

    /** The JDK to compile against, or {@code null} for the running JVM's. */
    public Path jdkHome() {
        return jdkHome;
    }

    public Charset defaultEncoding() {
        return defaultEncoding;
    }

    /** Whether names are resolved (otherwise the analysis is syntax only). */
    public boolean resolveBindings() {
        return resolveBindings;
    }

    /** Fluent builder; defaults: level 17, UTF-8, bindings resolved, no JDK home. */
    public static final class Builder {
        private final Path root;
        /**
         * These defaults apply when the setter is not called. A level set here is normalized only
         * in build().
         */
        private String sourceLevel = "17";
        private final List<Path> sourceRoots = new ArrayList<>();
        private final List<Path> classpath = new ArrayList<>();
        private Path jdkHome;
        private Charset encoding = StandardCharsets.UTF_8;
        private boolean resolveBindings = true;

        private Builder(Path root) {
            this.root = root;
        }

        public Builder sourceLevel(String level) {
            this.sourceLevel = level;
            return this;
        }

        public Builder encoding(Charset encoding) {
            this.encoding = encoding;
            return this;
        }

        public Builder jdkHome(Path jdkHome) {
            this.jdkHome = jdkHome;
            return this;
        }

        public Builder resolveBindings(boolean resolveBindings) {
            this.resolveBindings = resolveBindings;
            return this;
        }

        public Builder sourceRoot(Path root) {
            // Order is kept and duplicates are not removed.
            sourceRoots.add(root);
            return this;
        }

        public Builder classpathEntry(Path entry) {
            classpath.add(entry);
            return this;
        }

        public JavaProjectContext build() {
            return new JavaProjectContext(this);
        }
    }
}
