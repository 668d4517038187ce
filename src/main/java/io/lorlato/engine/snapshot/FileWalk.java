package io.lorlato.engine.snapshot;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;
import java.util.function.Predicate;

/**
 * Parallel directory walk over {@code java.util.concurrent.RecursiveTask}.
 * Directories are processed as independent tasks; symbolic links are not followed.
 */
public final class FileWalk {

    private FileWalk() {}

    public record Entry(Path file, BasicFileAttributes attributes) {}

    /**
     * All regular non-symlink files under {@code start}, none below {@code maxDepth},
     * with every subdirectory admitted by {@code enterDirectory} walked concurrently
     * on the common pool. Unreadable subtrees are skipped; symbolic links neither
     * appear as files nor invite a traversal through them.
     */
    public static List<Entry> files(Path start, int maxDepth,
                                    Predicate<Path> enterDirectory,
                                    Predicate<Path> wantFile) {
        // A depth of 1 lists only start's direct children, and a depth below 1 yields nothing. A
        // start that is a symlink to a directory is also rejected.
        if (maxDepth < 1 || !Files.isDirectory(start, LinkOption.NOFOLLOW_LINKS)) return List.of();
        List<Entry> out = new ArrayList<>();
        // invoke returns the root listing. Its nested Listing items are still running forks, and
        // flatten joins each one in turn.
        flatten(ForkJoinPool.commonPool().invoke(
                new Listing(start, 1, maxDepth, enterDirectory, wantFile)), out);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void flatten(List<Object> items, List<Entry> out) {
        for (Object o : items) {
            // The output order follows directory-visit order, with each subtree's entries placed
            // where its task was recorded. This order is not sorted.
            if (o instanceof Entry e) out.add(e);
            else flatten(((Listing) o).join(), out);
        }
    }

    /** Lists one directory; subdirectories become independent forked subtasks. */
    private static final class Listing extends RecursiveTask<List<Object>> {

        private final Path dir;
        private final int depth;
        private final int maxDepth;
        private final Predicate<Path> enterDirectory;
        private final Predicate<Path> wantFile;

        Listing(Path dir, int depth, int maxDepth, Predicate<Path> enterDirectory,
                Predicate<Path> wantFile) {
            this.dir = dir;
            this.depth = depth;
            this.maxDepth = maxDepth;
            this.enterDirectory = enterDirectory;
            this.wantFile = wantFile;
        }

        @Override
        protected List<Object> compute() {
            List<Object> items = new ArrayList<>();
            try {
                // With maxDepth 1 every child is passed to visitFile, directories included.
                // Recursion happens only through the forked Listings.
                Files.walkFileTree(dir, EnumSet.noneOf(FileVisitOption.class), 1, new SimpleFileVisitor<>() {

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        if (attrs.isDirectory()) {
                            // A directory symlink has isDirectory() == false here and is
                            // deliberately not traversed.
                            if (depth < maxDepth && enterDirectory.test(file)) {
                                Listing sub = new Listing(file, depth + 1, maxDepth,
                                        enterDirectory, wantFile);
                                // The fork happens before the item is recorded. Siblings run while
                                // this directory keeps listing, and the parent's flatten joins
                                // them later.
                                sub.fork();
                                items.add(sub);
                            }
                        } else if (attrs.isRegularFile() && wantFile.test(file)) {
                            items.add(new Entry(file, attrs));
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException exc) {
                        // A child whose attributes cannot be read is dropped without an error.
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path d, IOException exc) {
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException | RuntimeException ignored) {
                // Unreadable subtree or concurrent mutation: skip, keep scanning.
            }
            return items;
        }
    }
}
