/*
 * Finds the simple names written after each standalone "extends" keyword in Java source. code()
 * first blanks comments and literals, so a word inside them is not matched. For each keyword it
 * reads one or more comma-separated names, which may be qualified and split by whitespace, and
 * skips any type arguments. It collects the last segment of each name into an insertion-ordered
 * set.
 */
package io.lorlato.analysis.xhtml;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The simple names a Java source writes after {@code extends}; comments and literals are ignored. */
public final class ExtendedTypes {

    private ExtendedTypes() {
    }

    /**
     * Simple names of the types after each {@code extends}, in order and without repeats; type
     * parameter bounds are included, which only makes fewer types count as exact.
     */
    public static List<String> of(String javaText) {
        String t = code(javaText);
        Set<String> out = new LinkedHashSet<>();
        for (int i = t.indexOf("extends"); i >= 0; i = t.indexOf("extends", i + 7)) {
            // Skips "extends" when it is part of a longer identifier, such as "extendsX" or
            // "myextends".
            if (i > 0 && Character.isJavaIdentifierPart(t.charAt(i - 1))
                    || i + 7 < t.length() && Character.isJavaIdentifierPart(t.charAt(i + 7))) {
                continue;
            }
            int k = i + 7;
            while (true) {
                k = skip(t, k);
                int s = k;
                char last = 0;
                // Whitespace is accepted only beside a dot, so "java . util . List" is read whole,
                // while "A implements" stops after A.
                while (k < t.length() && (Character.isJavaIdentifierPart(t.charAt(k)) || t.charAt(k) == '.'
                        || Character.isWhitespace(t.charAt(k)) && (last == '.' || nextIsDot(t, k)))) {
                    last = Character.isWhitespace(t.charAt(k)) ? last : t.charAt(k);
                    k++;
                }
                String name = t.substring(s, k).replaceAll("\\s", "");
                if (name.isEmpty()) {
                    break;
                }
                // The simple name is the part after the last dot: "java.util.List" gives "List".
                out.add(name.substring(name.lastIndexOf('.') + 1));
                k = skip(t, k);
                // Type arguments such as <K, V<X>> are skipped by bracket depth, so their commas
                // do not start a new name.
                if (k < t.length() && t.charAt(k) == '<') {
                    k = skipAngles(t, k);
                    k = skip(t, k);
                }
                // A comma continues the list, as in an interface's "extends A, B".
                if (k < t.length() && t.charAt(k) == ',') {
                    k++;
                } else {
                    break;
                }
            }
        }
        // A name ending in a dot leaves an empty simple name, which is removed here.
        out.remove("");
        return new ArrayList<>(out);
    }

    private static boolean nextIsDot(String t, int k) {
        int j = skip(t, k);
        return j < t.length() && t.charAt(j) == '.';
    }

    private static int skipAngles(String t, int k) {
        int depth = 0;
        for (; k < t.length(); k++) {
            if (t.charAt(k) == '<') {
                depth++;
            } else if (t.charAt(k) == '>' && --depth == 0) {
                return k + 1;
            }
        }
        return k;
    }

    private static int skip(String t, int k) {
        while (k < t.length() && Character.isWhitespace(t.charAt(k))) {
            k++;
        }
        return k;
    }

    /** The text with comments, string and char literals blanked out (text blocks included). */
    static String code(String s) {
        // Blanking works on a copy of equal length that keeps its newlines, so offsets and line
        // breaks in the result match the input.
        StringBuilder b = new StringBuilder(s);
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            int end;
            if (c == '/' && i + 1 < n && s.charAt(i + 1) == '/') {
                end = s.indexOf('\n', i);
                end = end < 0 ? n : end;
            } else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
                end = s.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
            } else if (s.startsWith("\"\"\"", i)) {
                end = s.indexOf("\"\"\"", i + 3);
                // A closing triple quote preceded by a backslash is escaped, so the search
                // continues past it.
                while (end > 0 && s.charAt(end - 1) == '\\') {
                    end = s.indexOf("\"\"\"", end + 1);
                }
                end = end < 0 ? n : end + 3;
            } else if (c == '"' || c == '\'') {
                end = i + 1;
                // A quote stops at a newline, so an unterminated literal blanks only its own line;
                // a backslash skips the character it escapes.
                while (end < n && s.charAt(end) != c && s.charAt(end) != '\n') {
                    end += s.charAt(end) == '\\' ? 2 : 1;
                }
                end = Math.min(n, end + 1);
            } else {
                i++;
                continue;
            }
            for (int k = i; k < end; k++) {
                if (b.charAt(k) != '\n') {
                    b.setCharAt(k, ' ');
                }
            }
            i = end;
        }
        return b.toString();
    }
}
