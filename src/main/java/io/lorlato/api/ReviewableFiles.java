package io.lorlato.api;

/** Which files a review looks at, by name and (for XML) by content. */
public final class ReviewableFiles {

    private ReviewableFiles() {
    }

    /** True for {@code *.xml} paths or file names. */
    public static boolean isXml(String path) {
        // The match is case-sensitive, so "A.XML" is not XML here.
        return path != null && path.endsWith(".xml");
    }

    /** Java sources, XHTML pages and XML files (the latter classified later by {@link #mapperDialect}). */
    public static boolean isCandidate(String path) {
        return path != null && (path.endsWith(".java") || path.endsWith(".xhtml") || isXml(path));
    }

    /**
     * "mybatis3" when the root element is {@code mapper}, "ibatis2" when it is {@code sqlMap}, else null.
     * Only the prolog, DOCTYPE, comments and processing instructions before the root are skipped.
     */
    public static String mapperDialect(String xml) {
        if (xml == null) return null;
        int i = 0, n = xml.length();
        while (i < n) {
            // Branch order matters: "<!--" is tested before the generic "<!" branch, and both
            // before a bare "<".
            char c = xml.charAt(i);
            // A leading byte order mark is skipped like whitespace.
            if (c == '\uFEFF' || Character.isWhitespace(c)) {
                i++;
            } else if (xml.startsWith("<?", i)) {
                int e = xml.indexOf("?>", i + 2);
                // An unterminated prolog or processing instruction means no root element can be
                // found.
                if (e < 0) return null;
                i = e + 2;
            } else if (xml.startsWith("<!--", i)) {
                int e = xml.indexOf("-->", i + 4);
                if (e < 0) return null;
                i = e + 3;
            } else if (xml.startsWith("<!", i)) {
                // DOCTYPE, possibly with quoted ids and an internal subset in brackets
                int depth = 0;
                char quote = 0;
                i += 2;
                // '>' ends the DOCTYPE only outside quotes and outside the bracketed internal
                // subset, so a '>' inside an entity declaration or a quoted id does not end it
                // early.
                while (i < n && !(xml.charAt(i) == '>' && depth == 0 && quote == 0)) {
                    char d = xml.charAt(i);
                    if (quote != 0) {
                        if (d == quote) quote = 0;
                    } else if (d == '"' || d == '\'') quote = d;
                    else if (d == '[') depth++;
                    else if (d == ']') depth--;
                    i++;
                }
                // An unterminated DOCTYPE gives null.
                if (i >= n) return null;
                i++;
            } else if (c == '<') {
                // The name runs to whitespace, '>' or '/', so "<mapper/>" and "<mapper
                // namespace=...>" both give "mapper". A prefixed name such as "x:mapper" does not
                // match.
                int s = ++i;
                while (i < n && !Character.isWhitespace(xml.charAt(i)) && xml.charAt(i) != '>' && xml.charAt(i) != '/')
                    i++;
                String name = xml.substring(s, i);
                if (name.equals("mapper")) return "mybatis3";
                if (name.equals("sqlMap")) return "ibatis2";
                return null;
            } else {
                // Any text before the root element means the file is not a mapper.
                return null;
            }
        }
        return null;
    }
}
