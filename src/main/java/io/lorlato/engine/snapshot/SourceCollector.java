package io.lorlato.engine.snapshot;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.CancelToken;
import io.lorlato.api.Coverage;
import io.lorlato.api.ErrorCode;
import io.lorlato.api.ReviewError;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewableFiles;
import io.lorlato.engine.project.ResolvedProject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

/**
 * Resolves deduplicated source paths from the project roots, keeps unsaved
 * buffer snapshots authoritative over disk, and records why files were not reviewed.
 */
public final class SourceCollector {

    /** Files above this size are reported as SKIPPED instead of read. */
    public static final long MAX_FILE_BYTES = 4 * 1024 * 1024;

    /**
     * Any other name starting with "." is skipped as well, so this set only matters for names
     * without a dot.
     */
    private static final Set<String> SKIPPED_DIRECTORIES = Set.of(
            ".svn", ".git", ".hg", ".lorlato",
            "node_modules", ".idea", ".gradle", ".settings");

    private static final List<String> RESOURCE_ROOTS = List.of(
            "src/main/resources", "src/test/resources");

    /** From this many files on, files are loaded in parallel. */
    private static final int PARALLEL_FROM = 64;

    public record Collected(List<SourceText> sources, List<Coverage.FileCoverage> notScanned,
                            List<ReviewError> errors) {}

    /**
     * Normalizes a request path to a project-relative forward-slash string.
     * Shape-only: the path is checked against the project root without
     * touching the file system.
     */
    public static String relativize(ResolvedProject project, String requested) throws PathException {
        // Null, empty and whitespace-only input all get the PATH_OUTSIDE_PROJECT code, not
        // INVALID_REQUEST.
        if (requested == null || requested.isBlank()) throw new PathException("empty path");
        String r = requested.replace('\\', '/');
        Path abs;
        try {
            Path p = Path.of(r);
            // Normalizing collapses "..", so "a/../../x" resolves above the root and fails the
            // containment check below.
            abs = p.isAbsolute() ? p.normalize()
                    : project.root().resolve(r).normalize();
        } catch (InvalidPathException e) {
            // Characters the host file system forbids are rejected here.
            throw new PathException(ErrorCode.INVALID_REQUEST,
                    "path is not valid on this system: " + e.getReason()
                    + (e.getIndex() < 0 ? "" : " at index " + e.getIndex()));
        }
        // This is a lexical Path prefix check by whole name elements, so "/proj-other" is not
        // under "/proj". Symlinks are not resolved.
        if (!abs.startsWith(project.root())) {
            // A path under an allowed external root gets a redirect message;
            // other paths get the plain containment message.
            boolean external = project.allowedRoots().stream().anyMatch(abs::startsWith);
            throw new PathException(external
                    ? "path is in an external root; review it through its own project"
                    : "path is outside the project: " + requested);
        }
        String rel = project.root().relativize(abs).toString().replace('\\', '/');
        // The root itself comes back as ".". NFC makes decomposed and composed spellings dedupe to
        // the same key in the selected set.
        return Normalizer.normalize(rel.isEmpty() ? "." : rel, Normalizer.Form.NFC);
    }

    public static final class PathException extends Exception {

        private static final long serialVersionUID = 1L;

        private final ErrorCode code;

        public PathException(String message) {
            this(ErrorCode.PATH_OUTSIDE_PROJECT, message);
        }

        /** A path problem with a specific code. */
        public PathException(ErrorCode code, String message) {
            super(message);
            this.code = code;
        }

        /** {@code PATH_OUTSIDE_PROJECT} unless a caller chose a more precise code. */
        public ErrorCode code() {
            return code;
        }
    }

    public Collected collect(ResolvedProject project, ReviewRequest request, CancelToken cancel) {
        return collect(project, request, cancel, UnaryOperator.identity());
    }

    /**
     * Each loaded {@link SourceText} is passed through {@code freeze} before it
     * is collected.
     */
    public Collected collect(ResolvedProject project, ReviewRequest request, CancelToken cancel,
            UnaryOperator<SourceText> freeze) {
        List<ReviewError> errors = new ArrayList<>();
        List<Coverage.FileCoverage> notScanned = new ArrayList<>();

        Set<String> selected = new LinkedHashSet<>();
        if (request.paths != null && !request.paths.isEmpty()) {
            for (String requested : request.paths) {
                try {
                    String rel = relativize(project, requested);
                    Path abs = project.root().resolve(rel);
                    // The NOFOLLOW checks mean a symlinked file or directory falls through to the
                    // buffer or NOT_FOUND branch.
                    if (Files.isDirectory(abs, LinkOption.NOFOLLOW_LINKS)) {
                        walk(project, abs, selected, SourceCollector::isReviewable);
                    } else if (Files.isRegularFile(abs, LinkOption.NOFOLLOW_LINKS)) {
                        if (isReviewable(rel)) selected.add(rel);
                    } else if (!hasBuffer(project, request, rel)) {
                        errors.add(new ReviewError(ErrorCode.NOT_FOUND, "file not found", rel, null));
                    }
                } catch (PathException e) {
                    errors.add(new ReviewError(e.code(), e.getMessage(), requested, null));
                }
            }
        } else {
            for (Path root : project.java().sourceRoots()) {
                walk(project, root, selected, SourceCollector::isReviewable);
            }
            for (String web : project.webRoots()) {
                walk(project, project.root().resolve(web).normalize(), selected,
                        SourceCollector::isReviewable);
            }
            for (String resources : RESOURCE_ROOTS) {
                Path dir = project.root().resolve(resources);
                if (Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
                    // XML is selected by name here; its dialect is classified when loaded.
                    walk(project, dir, selected, ReviewableFiles::isXml);
                }
            }
        }

        Map<String, String> buffers = new LinkedHashMap<>();
        if (request.includeUnsavedBuffers && request.buffers != null) {
            for (ReviewRequest.BufferSnapshot b : request.buffers) {
                try {
                    String rel = relativize(project, b.path);
                    if (b.content == null) {
                        errors.add(new ReviewError(ErrorCode.INVALID_REQUEST,
                                "buffer without content", rel, null));
                        continue;
                    }
                    buffers.put(rel, b.content);
                    // A buffer can add a file that exists nowhere on disk. Adding one already
                    // selected is a no-op because the set dedupes.
                    if (isReviewable(rel)) selected.add(rel);
                } catch (PathException e) {
                    errors.add(new ReviewError(e.code(), e.getMessage(), b.path, null));
                }
            }
        }

        // Reading, decoding and line-indexing a file is pure and independent; run
        // it on the common pool and combine in deterministic path order.
        List<String> ordered = new ArrayList<>(selected);
        // Each index is written by exactly one task, so no lock is needed. Reading the array after
        // the terminal forEach sees all writes.
        Object[] loaded = new Object[ordered.size()]; // SourceText, Coverage.FileCoverage, or null
        IntStream indices = IntStream.range(0, ordered.size());
        (ordered.size() >= PARALLEL_FROM ? indices.parallel() : indices).forEach(i -> {
            Object value = load(project, ordered.get(i), buffers, cancel);
            loaded[i] = value instanceof SourceText source ? freeze.apply(source) : value;
        });
        List<SourceText> sources = new ArrayList<>();
        for (Object result : loaded) {
            if (result instanceof SourceText s) sources.add(s);
            else if (result != null) notScanned.add((Coverage.FileCoverage) result);
        }
        return new Collected(sources, notScanned, errors);
    }

    /**
     * One selected file as a SourceText, a coverage entry explaining why it was
     * not scanned, or {@code null} for XML that is not scanned and not reported.
     */
    private static Object load(ResolvedProject project, String rel,
                               Map<String, String> buffers, CancelToken cancel) {
        // XML is classified by content: ordinary XML stays invisible, a recognised
        // dialect is either scanned or reported as a project exclusion.
        if (ReviewableFiles.isXml(rel)) {
            // Cancelled XML vanishes silently instead of appearing as SKIPPED.
            return cancel.shouldStop() ? null : loadXml(project, rel, buffers.get(rel));
        }
        if (cancel.shouldStop()) {
            return coverage(rel, Coverage.FileCoverage.Status.SKIPPED, "review budget or cancellation");
        }
        if (project.isExcluded(rel)) {
            return coverage(rel, Coverage.FileCoverage.Status.EXCLUDED, "excluded by project configuration");
        }
        String buffer = buffers.get(rel);
        // A buffer overrides the file on disk and is not size-limited. The exclusion check above
        // still applies to it.
        if (buffer != null) return SourceText.buffer(rel, buffer);

        Path abs = project.root().resolve(rel);
        try {
            long size = Files.size(abs);
            // Size is checked before reading, so oversized files are never loaded into memory. A
            // file that grows between the two calls is still read whole.
            if (size > MAX_FILE_BYTES) {
                return coverage(rel, Coverage.FileCoverage.Status.SKIPPED,
                        "file larger than " + MAX_FILE_BYTES + " bytes");
            }
            return SourceText.decode(rel, Files.readAllBytes(abs),
                    project.encodingOf(rel), SourceText.Origin.DISK, null);
        } catch (IOException e) {
            return coverage(rel, Coverage.FileCoverage.Status.FAILED,
                    "cannot read: " + e.getClass().getSimpleName());
        }
    }

    /**
     * @return a scan segment for a recognised mapper document, an EXCLUDED entry
     *     for a recognised dialect kept out by project configuration, or null
     *     for ordinary, oversized or unreadable XML.
     */
    private static Object loadXml(ResolvedProject project, String rel, String buffer) {
        SourceText s;
        if (buffer == null) {
            try {
                Path abs = project.root().resolve(rel);
                // Oversized or unreadable XML is dropped without a coverage entry, unlike other
                // files.
                if (Files.size(abs) > MAX_FILE_BYTES) return null;
                s = SourceText.decode(rel, Files.readAllBytes(abs),
                        project.encodingOf(rel), SourceText.Origin.DISK, null);
            } catch (IOException e) {
                return null;
            }
        } else {
            s = SourceText.buffer(rel, buffer);
        }
        // The file is decoded before the dialect and exclusion checks, because the dialect can
        // only be known from its content.
        if (ReviewableFiles.mapperDialect(s.text()) == null) return null;
        return project.isExcluded(rel)
                ? coverage(rel, Coverage.FileCoverage.Status.EXCLUDED,
                        "excluded by project configuration")
                : s;
    }

    private static boolean hasBuffer(ResolvedProject project, ReviewRequest request, String rel) {
        if (!request.includeUnsavedBuffers || request.buffers == null) return false;
        // Buffer paths are relativized as the buffers themselves are, so absolute and non-NFC
        // spellings match too.
        return request.buffers.stream().anyMatch(b -> {
            try {
                return relativize(project, b.path).equals(rel);
            } catch (PathException e) {
                return false;
            }
        });
    }

    /** Whether the engine would read a file of this name. */
    public static boolean isReviewable(String path) {
        return ReviewableFiles.isCandidate(path);
    }

    private static void walk(ResolvedProject project, Path start, Set<String> out,
            Predicate<String> fileName) {
        // The tree is walked at most 64 directory levels deep, counting start as level 1.
        List<FileWalk.Entry> files = FileWalk.files(start, 64,
                dir -> {
                    // The file name is null only for a file-system root. The empty name then
                    // passes both checks.
                    String name = dir.getFileName() == null ? "" : dir.getFileName().toString();
                    return !SKIPPED_DIRECTORIES.contains(name) && !name.startsWith(".");
                },
                file -> fileName.test(file.getFileName().toString()));
        for (FileWalk.Entry f : files) {
            String rel = project.root().relativize(f.file()).toString().replace('\\', '/');
            out.add(Normalizer.normalize(rel, Normalizer.Form.NFC));
        }
    }

    static Coverage.FileCoverage coverage(String path, Coverage.FileCoverage.Status status,
            String reason) {
        Coverage.FileCoverage fc = new Coverage.FileCoverage();
        fc.path = path;
        fc.status = status;
        fc.reason = reason;
        return fc;
    }

}
