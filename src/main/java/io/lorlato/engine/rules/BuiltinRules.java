/*
 * Finds the built-in rule package directory by trying four places in a fixed order: an explicit
 * system property, a home property, a repository-root property, and then each parent folder of the
 * location this class was loaded from. The first directory that holds a regular manifest.json file
 * wins. That directory is returned as an absolute, normalized path, and the result is empty if
 * none is found.
 */
package io.lorlato.engine.rules;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/** Finds the bundled built-in rule package without depending on the cwd. */
public final class BuiltinRules {
    private BuiltinRules() {}

    public static Optional<Path> locate() {
        String explicit = System.getProperty("lorlato.builtinRules");
        // The explicit property names the package directory itself, while the home and repository
        // properties name roots under which rules/builtin is expected.
        if (explicit != null && Files.isRegularFile(Path.of(explicit, "manifest.json"))) {
            return Optional.of(Path.of(explicit).toAbsolutePath().normalize());
        }
        String home = System.getProperty("lorlato.home");
        if (home != null) {
            Path p = Path.of(home, "rules", "builtin");
            if (Files.isRegularFile(p.resolve("manifest.json"))) return Optional.of(p.toAbsolutePath().normalize());
        }
        String repo = System.getProperty("lorlato.repoRoot");
        if (repo != null && Files.isRegularFile(Path.of(repo, "rules", "builtin", "manifest.json"))) {
            return Optional.of(Path.of(repo, "rules", "builtin").toAbsolutePath().normalize());
        }
        // Walk up from the jar/classes location.
        try {
            Path code = Path.of(BuiltinRules.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // The loop climbs from the jar or classes folder up to the file-system root, so the
            // nearest folder containing rules/builtin/manifest.json is chosen.
            for (Path p = code; p != null; p = p.getParent()) {
                Path candidate = p.resolve("rules").resolve("builtin");
                if (Files.isRegularFile(candidate.resolve("manifest.json"))) {
                    return Optional.of(candidate.toAbsolutePath().normalize());
                }
            }
        } catch (URISyntaxException | SecurityException | NullPointerException ignored) {
            // no code source available
        }
        return Optional.empty();
    }
}
