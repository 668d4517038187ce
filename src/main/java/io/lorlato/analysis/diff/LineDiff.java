package io.lorlato.analysis.diff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Line diff of two texts (Myers), expressed as changed lines on either side. */
public final class LineDiff {

    /** Beyond this many edits the differing middle is taken as replaced whole. */
    private static final int MAX_EDITS = 2000;

    private LineDiff() {
    }

    /** The lines of a text without terminators ({@code \r\n}, {@code \n}, {@code \r}); index i is line i+1. */
    public static List<String> lines(String text) {
        List<String> out = new ArrayList<>();
        int start = 0;
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                out.add(text.substring(start, i));
                // A \r\n pair is one terminator, so CRLF text gives no empty lines between lines.
                if (c == '\r' && i + 1 < n && text.charAt(i + 1) == '\n') {
                    i++;
                }
                start = i + 1;
            }
        }
        // A final terminator adds no empty last line, so "a\n" and "a" give the same lines.
        // changedLines catches that case separately.
        if (start < n) {
            out.add(text.substring(start));
        }
        return out;
    }

    /**
     * Current-side lines inserted or replaced; a pure deletion marks the current line now at its
     * place (the last line at the end of the text), so differing texts never give an empty set.
     */
    public static ChangedLines changedLines(String baseText, String currentText) {
        List<String> base = lines(baseText);
        List<String> current = lines(currentText);
        boolean[][] kept = align(base, current);
        TreeSet<Integer> out = new TreeSet<>();
        int i = 0;
        int j = 0;
        while (i < base.size() || j < current.size()) {
            // Each mark in align sets one base and one current flag, so the kept lines on both
            // sides pair up in order and can be stepped through together.
            if (i < base.size() && j < current.size() && kept[0][i] && kept[1][j]) {
                i++;
                j++;
                continue;
            }
            // One hunk: the base lines deleted and the current lines inserted here.
            boolean deleted = false;
            boolean inserted = false;
            while (i < base.size() && !kept[0][i]) {
                i++;
                deleted = true;
            }
            while (j < current.size() && !kept[1][j]) {
                // The pre-increment records the 1-based number of the inserted current line.
                out.add(++j);
                inserted = true;
            }
            if (deleted && !inserted) {
                out.add(Math.max(1, Math.min(j + 1, current.size())));
            }
        }
        // For example "a" and "a\n" have equal lines but different texts.
        if (out.isEmpty() && !baseText.equals(currentText)) {
            // Only terminators differ (e.g. a final line break).
            out.add(Math.max(1, current.size()));
        }
        return ChangedLines.of(out);
    }

    /** Base-side lines deleted or replaced. */
    public static ChangedLines changedBaseLines(String baseText, String currentText) {
        List<String> base = lines(baseText);
        boolean[] kept = align(base, lines(currentText))[0];
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < kept.length; i++) {
            if (!kept[i]) {
                out.add(i + 1);
            }
        }
        return ChangedLines.of(out);
    }

    /** Which base lines ([0]) and current lines ([1]) belong to the common subsequence. */
    private static boolean[][] align(List<String> base, List<String> current) {
        Map<String, Integer> ids = new HashMap<>();
        // Both sides share one id map, so equal lines get equal ints and the diff compares ints
        // instead of strings.
        int[] a = base.stream().mapToInt(s -> ids.computeIfAbsent(s, k -> ids.size())).toArray();
        int[] b = current.stream().mapToInt(s -> ids.computeIfAbsent(s, k -> ids.size())).toArray();
        boolean[] keptA = new boolean[a.length];
        boolean[] keptB = new boolean[b.length];
        // Trimming the common prefix and suffix leaves Myers only the differing middle. That keeps
        // the edit count under MAX_EDITS for small changes in large files.
        int pre = 0;
        while (pre < a.length && pre < b.length && a[pre] == b[pre]) {
            keptA[pre] = keptB[pre] = true;
            pre++;
        }
        int suf = 0;
        // The suffix is bounded by what the prefix left, so the two never claim the same line.
        while (suf < a.length - pre && suf < b.length - pre
                && a[a.length - 1 - suf] == b[b.length - 1 - suf]) {
            keptA[a.length - 1 - suf] = keptB[b.length - 1 - suf] = true;
            suf++;
        }
        myers(a, pre, a.length - suf, b, pre, b.length - suf, keptA, keptB);
        return new boolean[][] {keptA, keptB};
    }

    /** Marks the common lines of {@code a[a0,a1)} and {@code b[b0,b1)}; too many edits keep none. */
    private static void myers(int[] a, int a0, int a1, int[] b, int b0, int b1,
                              boolean[] keptA, boolean[] keptB) {
        int n = a1 - a0;
        int m = b1 - b0;
        if (n == 0 || m == 0) {
            return;
        }
        // If no path is found within MAX_EDITS, found stays -1 and nothing in the middle is kept,
        // so all of it counts as changed.
        int max = Math.min(n + m, MAX_EDITS);
        int off = max + 1;
        // v is indexed by off + k for k in [-max-1, max+1], which needs 2 * max + 3 slots.
        int[] v = new int[2 * max + 3];
        List<int[]> trace = new ArrayList<>();
        int found = -1;
        for (int d = 0; d <= max && found < 0; d++) {
            // trace.get(d) is the frontier after d-1 edits, which the walk back needs for round d.
            // Memory grows with d times max.
            trace.add(v.clone());
            for (int k = -d; k <= d; k += 2) {
                // The move comes from diagonal k+1 (a step down, inserting from b) or from k-1 (a
                // step right, deleting from a). The larger x wins, and the borders have only one
                // choice.
                int x = k == -d || (k != d && v[off + k - 1] < v[off + k + 1])
                        ? v[off + k + 1] : v[off + k - 1] + 1;
                int y = x - k;
                while (x < n && y < m && a[a0 + x] == b[b0 + y]) {
                    x++;
                    y++;
                }
                v[off + k] = x;
                if (x >= n && y >= m) {
                    found = d;
                    break;
                }
            }
        }
        if (found < 0) {
            return;
        }
        // Walk back through the saved frontiers, marking each diagonal (common) run.
        int x = n;
        int y = m;
        for (int d = found; d > 0; d--) {
            int[] prev = trace.get(d);
            int k = x - y;
            // The same rule as the forward pass, so the walk back finds the predecessor diagonal
            // the forward pass used.
            int pk = k == -d || (k != d && prev[off + k - 1] < prev[off + k + 1]) ? k + 1 : k - 1;
            int px = prev[off + pk];
            int py = px - pk;
            // A step down keeps x, while a step right consumes a[px], so the snake starts at px +
            // 1.
            int sx = pk == k + 1 ? px : px + 1; // start of the snake after the edit
            // The snake starts at y = sx - k, because y = x - k along diagonal k.
            while (x > sx && y > sx - k) {
                x--;
                y--;
                keptA[a0 + x] = keptB[b0 + y] = true;
            }
            x = px;
            y = py;
        }
        // What remains is the snake of round 0, which starts at (0, 0).
        while (x > 0 && y > 0) {
            x--;
            y--;
            keptA[a0 + x] = keptB[b0 + y] = true;
        }
    }
}
