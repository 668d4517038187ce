package io.lorlato.engine.report;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.function.Function;

/**
 * A file reader confined to the analyzed project root, guarding against
 * absolute paths, traversal and symbolic links; unreadable files yield null.
 */
public final class ProjectFiles {
    private ProjectFiles() {
    }

    /**
     * Paths are resolved against the absolute, normalized root, so a relative root still confines
     * reads to the same tree.
     */
    public static Function<String, byte[]> of(Path root) {
        Path base = root.toAbsolutePath().normalize();
        return path -> {
            // Normalizing after resolve folds "..", so "../x" leaves the base and fails the
            // startsWith check; an absolute input replaces the base entirely and fails the same
            // way.
            Path file = base.resolve(path).normalize();
            // NOFOLLOW_LINKS rejects a symbolic link even when its target is a regular file inside
            // the root; the real path rejects a linked directory that leads out of the root.
            if (!file.startsWith(base) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                return null;
            }
            try {
                return file.toRealPath().startsWith(base.toRealPath()) ? Files.readAllBytes(file) : null;
            } catch (IOException ignored) {
                // Read failures yield null just like a rejected path, so callers cannot tell the
                // two apart.
                return null;
            }
        };
    }
}
