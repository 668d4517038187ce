/*
 * Round-trips a ReviewResult holding one of each nested part through the protocol JSON mapper.
 * Also checks how ReviewableFiles picks a mapper dialect from the root element of an XML text.
 */
package io.lorlato.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.lorlato.api.protocol.ProtocolJson;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ReviewResultJsonTest {

    @Test
    void roundTripsThroughProtocolJson() throws Exception {
        ReviewResult r = new ReviewResult();
        r.status = ReviewStatus.COMPLETED;
        r.mode = ReviewMode.SVN_REVISIONS;
        r.documentVersion = 5L;
        r.timingsMs.put("total", 12L);
        r.resolvedGroups = List.of(List.of(0, 1));
        r.errors.add(new ReviewError(ErrorCode.NOT_FOUND, "gone", "a/B.java", null));
        r.coverage.issues.add(new Coverage.CoverageIssue("SCM_NOTE", null, null, "note", 2));
        Coverage.FileCoverage fc = new Coverage.FileCoverage();
        fc.status = Coverage.FileCoverage.Status.SCANNED;
        fc.rules = List.of(new Coverage.RuleCoverage("R1", "EXECUTED", null, 42L));
        r.coverage.files.add(fc);
        r.rules = new ReviewResult.RuleSetInfo();
        ReviewResult.RuleRef ref = new ReviewResult.RuleRef();
        ref.id = "R1";
        ref.changedBy = Map.of("enabled", "user");
        r.rules.rules.add(ref);
        Finding f = new Finding();
        f.severity = Severity.ERROR;
        f.primaryLocation = new Location("a/B.java", new SourceRange(1, 2, 3, 4, 5, 6), null, "PRIMARY", "CURRENT", 0);
        f.evidence.put("calls", List.of("x"));
        f.suppression = new SuppressionInfo();
        f.suppression.status = SuppressionInfo.Status.ACTIVE;
        r.findings.add(f);

        ObjectMapper m = ProtocolJson.mapper();
        JsonNode tree = m.valueToTree(r);
        // isActive is readable on SuppressionInfo but must not appear as an "active" property in
        // JSON. After reading back, it comes from the status alone.
        assertFalse(tree.at("/findings/0/suppression").has("active"));
        ReviewResult back = m.treeToValue(tree, ReviewResult.class);
        // Serializing the read-back object gives an equal tree, so no field is lost or renamed on
        // the way.
        assertEquals(tree, m.valueToTree(back));
        // The map value must deserialize as a Long, since an Integer 12 would not be equal.
        assertEquals(Long.valueOf(12L), back.timingsMs.get("total"));
        assertTrue(back.findings.get(0).suppression.isActive());
        // ReviewError renders as the code, the message and the path in brackets.
        assertEquals("NOT_FOUND: gone [a/B.java]", back.errors.get(0).toString());
        // The written output is compact, on a single line.
        assertFalse(m.writeValueAsString(r).contains("\n"));
        assertFalse(back.noRiskStatementAllowed());
    }

    @Test
    void detectsMapperDialectByRootElement() {
        // The prolog holds an XML declaration, a comment and a DOCTYPE with an internal subset,
        // and all of them are skipped before the root element.
        String prolog = "<?xml version=\"1.0\"?>\n<!-- c -->\n<!DOCTYPE mapper PUBLIC \"-//x\" \"y.dtd\" [<!ENTITY e \"v\">]>\n";
        assertEquals("mybatis3", ReviewableFiles.mapperDialect(prolog + "<mapper namespace=\"a\"/>"));
        // A leading BOM is ignored.
        assertEquals("ibatis2", ReviewableFiles.mapperDialect("\uFEFF<sqlMap>"));
        // Only the root element decides, so a mapper nested inside beans gives no dialect.
        assertEquals(null, ReviewableFiles.mapperDialect(prolog + "<beans><mapper/></beans>"));
    }
}
