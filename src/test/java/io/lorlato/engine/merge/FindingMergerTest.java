/*
 * Checks that merging findings on the same path and line marks each folded finding with the result
 * id of the one it joins, and lists every rule's evidence on that one. The returned list keeps
 * input order and the same instances. Also checks grouping by path and line, both as lists of
 * findings and as lists of positions.
 */
package io.lorlato.engine.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.Finding;
import io.lorlato.api.FindingMessage;
import io.lorlato.api.Location;
import io.lorlato.api.Severity;
import io.lorlato.api.SourceRange;
import java.util.List;
import org.junit.jupiter.api.Test;

class FindingMergerTest {

    /**
     * All findings share path A.java and one container; only line, rule, severity and confidence
     * vary, and the detector id and summary are derived from the rule.
     */
    private static Finding f(String id, String rule, int line, Severity sev, ConfidenceBand conf) {
        Finding f = new Finding();
        f.resultId = id;
        f.ruleId = rule;
        f.detectorId = "det." + rule;
        f.path = "A.java";
        f.containerSignature = "p.A#m()";
        f.severity = sev;
        f.confidenceBand = conf;
        f.message = new FindingMessage("sum " + rule, null, null);
        f.primaryLocation = new Location("A.java", new SourceRange(line, 1, line, 5, 0, 4), null, "PRIMARY", "CURRENT", null);
        return f;
    }

    @Test
    void mergesDifferentRulesOnOneSpot() {
        Finding a = f("f-1", "R1", 3, Severity.WARNING, ConfidenceBand.HIGH);
        Finding b = f("f-2", "R2", 3, Severity.ERROR, ConfidenceBand.LOW);
        Finding c = f("f-3", "R3", 3, Severity.ERROR, ConfidenceBand.MEDIUM);
        Finding sameRule = f("f-4", "R1", 3, Severity.ERROR, ConfidenceBand.HIGH);
        Finding otherLine = f("f-5", "R2", 4, Severity.ERROR, ConfidenceBand.HIGH);
        Finding suppressed = f("f-6", "R4", 3, Severity.ERROR, ConfidenceBand.HIGH);
        suppressed.effective = false;

        List<Finding> out = FindingMerger.merge(List.of(a, b, c, sameRule, otherLine, suppressed));

        assertEquals(List.of(a, b, c, sameRule, otherLine, suppressed), out);
        assertEquals("f-3", a.mergedInto);
        assertEquals("f-3", b.mergedInto);
        assertNull(c.mergedInto);
        assertNull(sameRule.mergedInto);
        assertNull(otherLine.mergedInto);
        assertNull(suppressed.mergedInto);
        // Evidence runs in input order and includes c itself; kind is the detector id and summary
        // is the message summary.
        assertEquals(List.of("R1", "R2", "R3"), c.evidenceSources.stream().map(s -> s.ruleId).toList());
        assertEquals("det.R2", c.evidenceSources.get(1).kind);
        assertEquals("sum R2", c.evidenceSources.get(1).summary);
        assertEquals("det.R1", FindingMerger.kind(a));
    }

    @Test
    void groupsByPathAndLineWithSameInstances() {
        Finding a = f("f-1", "R1", 3, Severity.ERROR, null);
        Finding b = f("f-2", "R1", 7, Severity.ERROR, null);
        Finding c = f("f-3", "R2", 3, Severity.ERROR, null);
        List<List<Finding>> groups = FindingMerger.groups(List.of(a, b, c));
        assertEquals(2, groups.size());
        assertSame(a, groups.get(0).get(0));
        assertSame(c, groups.get(0).get(1));
        assertSame(b, groups.get(1).get(0));
        assertEquals(List.of(List.of(0, 2), List.of(1)), FindingMerger.groupIndices(List.of(a, b, c)));
    }
}
