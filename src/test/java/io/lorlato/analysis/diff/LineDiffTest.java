package io.lorlato.analysis.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.api.SourceRange;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LineDiffTest {

    /**
     * Collects each line from 1 to 20 that a one-point range at column 1 of that line intersects,
     * so the test texts must stay within 20 lines.
     */
    private static List<Integer> lines(ChangedLines c) {
        List<Integer> out = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            if (c.intersects(new SourceRange(i, 1, i, 1, 0, 0))) out.add(i);
        }
        return out;
    }

    @Test
    void editsAndInsertsMarkTheirLinesOnEachSide() {
        String base = "1\n2\n3\n4\n5\n6\n7\n8\n9\n";
        String current = "1\n2\nthree\n4\nnew\n5\n6\n7\n9\n";
        // line 8 was deleted: "9", now at its place, counts as changed
        assertEquals(List.of(3, 5, 9), lines(LineDiff.changedLines(base, current)));
        assertEquals(List.of(3, 8), lines(LineDiff.changedBaseLines(base, current)));
        assertTrue(LineDiff.changedLines(base, base).isEmpty());
    }

    @Test
    void pureDeletionMarksTheCurrentLineWhereItHappened() {
        assertEquals(List.of(2), lines(LineDiff.changedLines("a\nb\nc\n", "a\nc\n")));
        assertEquals(List.of(2), lines(LineDiff.changedLines("a\nb\nc", "a\nb")));
        assertEquals(List.of(1), lines(LineDiff.changedLines("a\n", "")));
        assertEquals(List.of(2), lines(LineDiff.changedBaseLines("a\nb\nc\n", "a\nc\n")));
        // Both texts split into "a" and "b", yet a change of terminators alone must still show as
        // a change.
        assertFalse(LineDiff.changedLines("a\nb", "a\r\nb\r\n").isEmpty());
    }

    @Test
    void linesSplitOnEveryTerminator() {
        // "\r\n" is one break and a lone "\r" is another, so "\r\r" yields an empty line. The
        // final "\n" adds no empty entry.
        assertEquals(List.of("a", "b", "", "c"), LineDiff.lines("a\r\nb\r\rc\n"));
    }

    @Test
    void changedLinesMeetRanges() {
        ChangedLines c = ChangedLines.of(List.of(5, 5));
        assertTrue(c.intersects(new SourceRange(3, 1, 6, 1, 0, 0)));
        assertFalse(c.intersects(new SourceRange(6, 1, 9, 1, 0, 0)));
        assertTrue(ChangedLines.ALL.intersects(new SourceRange(1, 1, 1, 1, 0, 0)));
        assertFalse(ChangedLines.ALL.isEmpty());
        assertTrue(ChangedLines.of(List.of()).isEmpty());
    }
}
