package io.lorlato.rules.compile;

import io.lorlato.rules.model.RuleGroup;

import java.util.List;
import java.util.Map;

/**
 * Named rule profiles: {@code recommended} keeps the packages' own settings, {@code security}
 * turns on only SECURITY rules, {@code all} turns on every rule. A profile reaches the compiler as
 * a marker override under the {@code "profile:"} key.
 */
public final class RuleProfiles {

    /** The known profile names. */
    public static final List<String> NAMES = List.of("recommended", "security", "all");

    /** The layer name of the marker, also used in value sources. */
    public static final String LAYER = "profile";

    private RuleProfiles() {
    }

    /** The marker override for a profile; an unknown name throws IllegalArgumentException. */
    public static RuleOverride marker(String name) {
        if (!NAMES.contains(name)) {
            throw new IllegalArgumentException("unknown rule profile '" + name + "' (known: "
                    + String.join(", ", NAMES) + ")");
        }
        // The profile name travels in reason; the empty change fields leave everything else
        // untouched.
        return new RuleOverride(null, null, List.of(), List.of(), Map.of(), LAYER, name);
    }

    /** Whether the profile switches a rule of this group on or off; null when it leaves it. */
    static Boolean enabled(String profile, RuleGroup group) {
        return switch (profile) {
            // Security also switches every non-SECURITY rule off instead of leaving it alone.
            case "security" -> group == RuleGroup.SECURITY;
            case "all" -> Boolean.TRUE;
            // "recommended" and any other name return null, keeping the package setting.
            default -> null;
        };
    }
}
