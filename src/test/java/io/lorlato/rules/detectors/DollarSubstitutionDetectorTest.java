/*
 * Runs DollarSubstitutionDetector over facts that MapperAnalyzer extracts from mapper XML, in both
 * the mapper form and the older sqlMap form. The detector reads MapperFacts from the Input's map
 * of extra facts and reports dollar substitutions but not hash parameters. The first test also
 * turns the mapper into resource facts, so InlineSuppressions can parse an XML comment directive
 * aimed at the hit's line.
 */
package io.lorlato.rules.detectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.mybatis.MapperAnalyzer;
import io.lorlato.analysis.mybatis.MapperFacts;
import io.lorlato.engine.suppress.InlineSuppressions;
import io.lorlato.rules.catalog.Detector;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DollarSubstitutionDetectorTest {

    private static final String MAPPER = """
            <?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE mapper PUBLIC "-//mybatis.org//DTD Mapper 3.0//EN" "http://mybatis.org/dtd/mybatis-3-mapper.dtd">
            <mapper namespace="app.OrderMapper">
              <select id="find" resultType="Order">
                SELECT * FROM orders WHERE id = #{id,jdbcType=INTEGER}
                <!-- lorlato:disable-next-line SR-SEC-SQL-001 reason="sort column from a fixed list" -->
                ORDER BY ${orderBy}
              </select>
            </mapper>
            """;

    @Test
    void reportsDollarButNotHashParameters() {
        MapperFacts facts = MapperAnalyzer.analyze(SourceText.buffer("res/OrderMapper.xml", MAPPER));
        List<Detector.Hit> hits = detect(facts);
        assertEquals(1, hits.size());
        Detector.Hit hit = hits.get(0);
        assertEquals("${orderBy}", hit.evidenceText());
        assertEquals(Map.of("parameter", "${orderBy}", "name", "orderBy", "statement", "find",
                "namespace", "app.OrderMapper"), hit.evidence());
        assertEquals(7, hit.range().startLine);
        assertEquals(14, hit.range().startColumn);
        // The offsets index into the original text, so substring recovers the placeholder exactly.
        assertEquals("${orderBy}", MAPPER.substring(hit.range().startOffset, hit.range().endOffset));

        // Each mapper statement becomes a member whose signature is namespace#id.
        JavaFileFacts resource = MapperAnalyzer.resourceFacts(facts);
        assertEquals("app.OrderMapper#find", resource.members().get(0).signature());
        // the XML comment is a one-line block comment directive aimed at the hit's line
        InlineSuppressions.Parsed parsed = InlineSuppressions.parse(resource);
        assertEquals(List.of(), parsed.invalid());
        assertEquals(Set.of("SR-SEC-SQL-001"), parsed.directives().get(0).ruleIds());
        assertEquals(hit.range().startLine, parsed.directives().get(0).targetLine());
    }

    @Test
    void readsIbatisParameters() {
        // Here #a:VARCHAR# is a hash parameter and $sort$ a dollar one. The $$ inside the SQL
        // comment is neither a hit nor a parameter.
        MapperFacts facts = MapperAnalyzer.analyze(SourceText.buffer("res/Old.xml", """
                <sqlMap namespace="Old">
                  <select id="list">SELECT * FROM t WHERE a = #a:VARCHAR# ORDER BY $sort$ -- 100$$</select>
                </sqlMap>
                """));
        assertEquals("ibatis2", facts.dialect());
        assertEquals(List.of("$sort$"), detect(facts).stream().map(Detector.Hit::evidenceText).toList());
        assertEquals(List.of("a", "sort"), facts.statements().get(0).parameters().stream()
                .map(MapperFacts.Parameter::name).toList());
    }

    private static List<Detector.Hit> detect(MapperFacts facts) {
        // The Input carries the resource facts, a null second argument, an empty map, and the
        // MapperFacts keyed by their class, which is where the detector finds them.
        return new DollarSubstitutionDetector().detect(new Detector.Input(MapperAnalyzer.resourceFacts(facts), null,
                Map.of(), Map.of(MapperFacts.class, facts)));
    }
}
