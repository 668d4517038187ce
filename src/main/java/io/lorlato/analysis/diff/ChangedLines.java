package io.lorlato.analysis.diff;

import io.lorlato.api.SourceRange;

import java.util.Arrays;
import java.util.Collection;

/** An immutable set of changed 1-based lines, or {@link #ALL} lines. */
public final class ChangedLines {

    /** Every line counts as changed. */
    public static final ChangedLines ALL = new ChangedLines(true, new int[0]);

    private final boolean all;
    private final int[] lines; // sorted, distinct

    private ChangedLines(boolean all, int[] lines) {
        this.all = all;
        this.lines = lines;
    }

    /** The given lines (duplicates ignored). */
    public static ChangedLines of(Collection<Integer> lines) {
        // Sorted and distinct so that intersects can binary search: [5, 3, 5] is stored as [3, 5].
        return new ChangedLines(false, lines.stream().mapToInt(Integer::intValue).sorted().distinct().toArray());
    }

    public boolean isAll() {
        return all;
    }

    /** No line changed; never true for {@link #ALL}. */
    public boolean isEmpty() {
        return !all && lines.length == 0;
    }

    /** Whether a changed line lies in {@code range.startLine..range.endLine}. */
    public boolean intersects(SourceRange range) {
        if (all) {
            return true;
        }
        if (range == null) {
            return false;
        }
        int i = Arrays.binarySearch(lines, range.startLine);
        int next = i >= 0 ? i : -i - 1; // first changed line at or after startLine
        return next < lines.length && lines[next] <= range.endLine;
    }

    @Override
    public String toString() {
        return all ? "ALL" : Arrays.toString(lines);
    }
}
