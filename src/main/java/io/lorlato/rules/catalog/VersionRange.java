/*
 * Parses a range once into operator and number-array pairs and tests versions against all of them;
 * '*' parses to an empty list, which accepts every well-formed version. Parsing and comparison
 * both split versions on dots into longs, and comparison pads the shorter array with zeros.
 */
package io.lorlato.rules.catalog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A range of dotted numeric versions: space-separated comparators ({@code >=1.0.0 <2.0.0}), all of
 * which must hold; a bare version means exactly that one; {@code *} means any. Missing trailing
 * parts count as zero.
 */
public final class VersionRange {

    /**
     * Each whitespace-separated part must match whole, so '>= 1.0' splits into '>=' and '1.0' and
     * is refused; a part without an operator gets '='.
     */
    private static final Pattern COMPARATOR = Pattern.compile("(>=|<=|>|<|=)?(\\d+(?:\\.\\d+)*)");
    private static final Pattern VERSION = Pattern.compile("\\d+(?:\\.\\d+)*");

    private record Comparator(String op, long[] version) {
    }

    private final String text;
    private final List<Comparator> comparators;

    private VersionRange(String text, List<Comparator> comparators) {
        this.text = text;
        this.comparators = comparators;
    }

    /** @throws IllegalArgumentException for empty or malformed text */
    public static VersionRange parse(String text) {
        if (text == null || text.isBlank()) throw new IllegalArgumentException("empty version range");
        String t = text.trim();
        if (t.equals("*")) return new VersionRange(t, List.of());
        List<Comparator> list = new ArrayList<>();
        for (String part : t.split("\\s+")) {
            Matcher m = COMPARATOR.matcher(part);
            if (!m.matches())
                throw new IllegalArgumentException("invalid version range '" + text + "': bad comparator '" + part + "'");
            list.add(new Comparator(m.group(1) == null ? "=" : m.group(1), numbers(m.group(2))));
        }
        return new VersionRange(t, List.copyOf(list));
    }

    /** True when {@code version} is a dotted numeric version that every comparator accepts. */
    public boolean includes(String version) {
        // A version that is not digits and dots, such as 1.0-beta, is simply not included rather
        // than an error.
        if (version == null || !VERSION.matcher(version.trim()).matches()) return false;
        long[] v = numbers(version.trim());
        for (Comparator c : comparators) {
            // For >=1.0.0 <2.0.0 and 1.5: [1,5] against [1,0,0] gives 1, so >= holds; against
            // [2,0,0] it gives -1, so < holds, and 1.5 is included.
            int cmp = compare(v, c.version());
            boolean ok = switch (c.op()) {
                case ">=" -> cmp >= 0;
                case "<=" -> cmp <= 0;
                case ">" -> cmp > 0;
                case "<" -> cmp < 0;
                default -> cmp == 0;
            };
            if (!ok) return false;
        }
        return true;
    }

    private static long[] numbers(String version) {
        String[] parts = version.split("\\.");
        long[] n = new long[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) n[i] = Long.parseLong(parts[i]);
        } catch (NumberFormatException e) {
            // A part beyond the long range, in a range or in a checked version, raises
            // IllegalArgumentException here.
            throw new IllegalArgumentException("version part too large in '" + version + "'");
        }
        return n;
    }

    private static int compare(long[] a, long[] b) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // So 1.0 equals 1.0.0, and 1.2 is below 1.10 since parts compare as numbers, not text.
            long x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
            if (x != y) return Long.compare(x, y);
        }
        return 0;
    }

    @Override
    public String toString() {
        // The trimmed text as given to parse.
        return text;
    }
}
