package io.lorlato.rules.model;

import java.util.List;

/**
 * The {@code manifest.json} of a rule package.
 *
 * @param packageId      stable package identifier
 * @param packageVersion the package's own version
 * @param rules          rule files, relative to the package directory
 * @param teamPolicy     the team policy, or {@code null} when the manifest has none
 */
public record PackageManifest(String packageId, String packageVersion, List<String> rules,
                              TeamPolicy teamPolicy) {

    public PackageManifest {
        rules = List.copyOf(rules);
    }

    /** Team-wide limits; {@code maxSuppressionDays} null means no cap. */
    public record TeamPolicy(Integer maxSuppressionDays) {
    }
}
