/*
 * Reports each parameter marked as dollar substitution across a mapper's statements, reading the
 * MapperFacts the caller puts in the input's extras under its class key. Statements and parameters
 * are visited in list order, giving one hit per such parameter, located at its range and carrying
 * its text.
 */
package io.lorlato.rules.detectors;

import io.lorlato.analysis.mybatis.MapperFacts;
import io.lorlato.rules.catalog.Detector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code mybatis.dollar-substitution}: {@code ${...}} (iBATIS {@code $...$}) text substitution in
 * a mapper statement's SQL; {@code #{...}} bind parameters are fine.
 */
public final class DollarSubstitutionDetector implements Detector {

    public static final String ID = "mybatis.dollar-substitution";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String version() {
        // RuleCompiler checks this against the rule's detector.versions range.
        return "1.0.0";
    }

    @Override
    public List<String> languages() {
        // The same name CompiledRule.language gives to .xml paths.
        return List.of("mybatis");
    }

    @Override
    public List<Hit> detect(Input in) {
        MapperFacts mapper = (MapperFacts) in.extras().get(MapperFacts.class);
        // Without mapper facts the file yields no hits instead of failing.
        if (mapper == null) {
            return List.of();
        }
        List<Hit> hits = new ArrayList<>();
        for (MapperFacts.Statement s : mapper.statements()) {
            for (MapperFacts.Parameter p : s.parameters()) {
                if (!p.dollar()) {
                    continue;
                }
                Map<String, Object> evidence = new LinkedHashMap<>();
                evidence.put("parameter", p.text());
                evidence.put("name", p.name());
                evidence.put("statement", s.id());
                // A null namespace is stored as an empty string so this evidence value is never
                // null.
                evidence.put("namespace", mapper.namespace() == null ? "" : mapper.namespace());
                hits.add(new Hit(p.range(), p.text(), evidence, List.of()));
            }
        }
        return hits;
    }
}
