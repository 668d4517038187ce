package io.lorlato.rules.detectors;

import io.lorlato.analysis.java.facts.MemberFact;
import io.lorlato.api.Location;
import io.lorlato.rules.catalog.Detector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * {@code java.signature-changed}, comparison only: a current member whose declaring type and name
 * existed on the base side with another signature that is gone now. Adding an overload is not a
 * change; replacing one is.
 */
public final class SignatureChangedDetector implements Detector {

    public static final String ID = "java.signature-changed";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String version() {
        return "1.0.0";
    }

    @Override
    public List<String> languages() {
        return List.of("java");
    }

    @Override
    public boolean requiresComparison() {
        return true;
    }

    @Override
    public List<Hit> detect(Input in) {
        Set<String> current = in.facts().members().stream()
                .map(MemberFact::signature).collect(Collectors.toSet());
        // Base members by declaring type and name, in source order.
        Map<String, List<MemberFact>> base = new LinkedHashMap<>();
        for (MemberFact m : in.baseFacts().members()) {
            base.computeIfAbsent(key(m), k -> new ArrayList<>()).add(m);
        }
        List<Hit> hits = new ArrayList<>();
        for (MemberFact m : in.facts().members()) {
            List<MemberFact> before = base.getOrDefault(key(m), List.of());
            if (before.stream().anyMatch(b -> b.signature().equals(m.signature()))) {
                continue;
            }
            MemberFact gone = before.stream().filter(b -> !current.contains(b.signature()))
                    .findFirst().orElse(null);
            if (gone == null) {
                continue;
            }
            Map<String, Object> evidence = new LinkedHashMap<>();
            evidence.put("oldSignature", gone.signature());
            evidence.put("newSignature", m.signature());
            Location was = new Location(in.baseFacts().path(), gone.range(), "previous signature",
                    "RELATED", "BASE", null);
            hits.add(new Hit(m.range(), gone.signature() + " -> " + m.signature(), evidence,
                    List.of(was)));
        }
        return hits;
    }

    private static String key(MemberFact m) {
        return m.declaringType() + "#" + m.name();
    }
}
