/*
 * Holds detectors keyed by id in registration order, built either from a given list or from the
 * four built-in detectors. Lookups and capability descriptions are both answered from that one
 * map.
 */
package io.lorlato.rules.catalog;

import io.lorlato.api.EngineCapabilities;
import io.lorlato.rules.detectors.DollarSubstitutionDetector;
import io.lorlato.rules.detectors.ElUnresolvedDetector;
import io.lorlato.rules.detectors.ForbiddenCallDetector;
import io.lorlato.rules.detectors.SignatureChangedDetector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The detectors rules may name, by id. */
public final class DetectorRegistry {

    private final Map<String, Detector> detectors = new LinkedHashMap<>();

    public DetectorRegistry(List<Detector> detectors) {
        for (Detector d : detectors) {
            // putIfAbsent keeps the first detector for an id and signals the repeat, so a
            // duplicate id fails construction.
            if (this.detectors.putIfAbsent(d.id(), d) != null) {
                throw new IllegalArgumentException("duplicate detector id " + d.id());
            }
        }
    }

    /** The detectors that ship with the engine. */
    public static DetectorRegistry builtin() {
        return new DetectorRegistry(List.of(
                new ForbiddenCallDetector(),
                new SignatureChangedDetector(),
                new ElUnresolvedDetector(),
                new DollarSubstitutionDetector()));
    }

    public Optional<Detector> find(String id) {
        // A null id gives an empty Optional without a map lookup, as does an unregistered one.
        return Optional.ofNullable(id == null ? null : detectors.get(id));
    }

    /** The engine's capabilities: its versions and every registered detector. */
    public EngineCapabilities describe(String engineVersion, String protocolVersion) {
        EngineCapabilities c = new EngineCapabilities();
        c.engineVersion = engineVersion;
        c.protocolVersion = protocolVersion;
        c.detectors = new ArrayList<>();
        // Detectors are listed in registration order, so for builtin the output order follows the
        // list above.
        for (Detector d : detectors.values()) {
            EngineCapabilities.DetectorInfo i = new EngineCapabilities.DetectorInfo();
            i.id = d.id();
            i.version = d.version();
            // copyOf takes a snapshot of each detector's languages list.
            i.languages = List.copyOf(d.languages());
            i.requiresComparison = d.requiresComparison();
            c.detectors.add(i);
        }
        return c;
    }
}
