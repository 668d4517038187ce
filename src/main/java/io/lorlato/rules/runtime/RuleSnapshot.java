/*
 * Holds a project's compiled rules in their given order, an index of them by id, package
 * references, two digests and a team policy, all fixed at construction. Lookups by id go through
 * the index built from the copied rule list. Each call to info() builds a new description from
 * this state, so callers can change the result without affecting the snapshot.
 */
package io.lorlato.rules.runtime;

import io.lorlato.api.ReviewResult;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.model.PackageManifest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The effective rule set of a project: every configured rule, disabled ones included. */
public final class RuleSnapshot {

    private final List<CompiledRule> rules;
    /**
     * Filled from the copied list in list order. If two rules share an id, the later one replaces
     * the earlier in this map, while the list keeps both.
     */
    private final Map<String, CompiledRule> byId = new LinkedHashMap<>();
    private final List<ReviewResult.PackageRef> packages;
    private final String snapshotDigest;
    private final String configDigest;
    private final PackageManifest.TeamPolicy teamPolicy;

    public RuleSnapshot(List<CompiledRule> rules, List<ReviewResult.PackageRef> packages,
                        String snapshotDigest, String configDigest,
                        PackageManifest.TeamPolicy teamPolicy) {
        // List.copyOf rejects a null list or null elements, and it detaches the snapshot from
        // later changes to the caller's list.
        this.rules = List.copyOf(rules);
        for (CompiledRule r : this.rules) {
            byId.put(r.id(), r);
        }
        this.packages = List.copyOf(packages);
        this.snapshotDigest = snapshotDigest;
        this.configDigest = configDigest;
        this.teamPolicy = teamPolicy;
    }

    public List<CompiledRule> rules() {
        return rules;
    }

    /**
     * Returns empty for an id with no rule.
     */
    public Optional<CompiledRule> rule(String id) {
        return Optional.ofNullable(byId.get(id));
    }

    /** The team policy of the first package, in load order, whose manifest has one; or null. */
    public PackageManifest.TeamPolicy teamPolicy() {
        return teamPolicy;
    }

    /** A fresh description for the review result. */
    public ReviewResult.RuleSetInfo info() {
        ReviewResult.RuleSetInfo info = new ReviewResult.RuleSetInfo();
        info.packages = new ArrayList<>();
        for (ReviewResult.PackageRef p : packages) {
            // Each call copies the package fields into new objects, so edits to one result never
            // reach the snapshot or other results.
            ReviewResult.PackageRef c = new ReviewResult.PackageRef();
            c.packageId = p.packageId;
            c.packageVersion = p.packageVersion;
            c.trust = p.trust;
            c.manifestDigest = p.manifestDigest;
            info.packages.add(c);
        }
        info.rules = new ArrayList<>();
        for (CompiledRule r : rules) {
            ReviewResult.RuleRef ref = new ReviewResult.RuleRef();
            ref.id = r.id();
            ref.enabled = r.enabled();
            ref.severity = r.severity();
            // changedBy is the value sources without the settings the package itself made.
            Map<String, String> changed = new LinkedHashMap<>(r.valueSources());
            // Works on a copy, so the rule's own map is untouched. For example, sources {severity:
            // "package", limit: "project"} give changedBy {limit: "project"}.
            changed.values().removeIf("package"::equals);
            ref.changedBy = changed;
            info.rules.add(ref);
        }
        info.snapshotDigest = snapshotDigest;
        info.configDigest = configDigest;
        return info;
    }
}
