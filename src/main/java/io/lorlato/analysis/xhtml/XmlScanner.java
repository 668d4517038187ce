/*
 * Splits markup text into START, END, TEXT, COMMENT and CDATA tokens in one left-to-right pass,
 * keeping offsets into the original string so callers can turn them into line and column ranges
 * with range. The constructor builds a table of line start offsets once, and range and line
 * binary-search it, so offsets must lie within the text. tokens looks for each '<', decides from
 * the following characters what kind of markup it is, and emits any pending text run before the
 * markup token. After a script or style start tag it jumps to the closing tag. startTag reads the
 * name and attributes leniently and stops at '>', '/>', the next '<' or the end of input.
 */
package io.lorlato.analysis.xhtml;

import io.lorlato.api.SourceRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A tolerant XML tokenizer for pages and mappers: it keeps raw offsets and never fails, ill-formed
 * markup degrades to text. Processing instructions and DOCTYPE are skipped; the content of
 * {@code script} and {@code style} elements is one text token.
 */
public final class XmlScanner {

    /** Token kinds. */
    public enum Kind { START, END, TEXT, COMMENT, CDATA }

    /** One attribute; the value is raw (entities not decoded) and spans valueStart..valueEnd. */
    public record Attribute(String name, String value, int valueStart, int valueEnd) {
    }

    /**
     * One token spanning start..end; contentStart..contentEnd is the text of TEXT, the body of
     * COMMENT and CDATA, and the tag itself for START and END.
     */
    public record Token(Kind kind, String name, List<Attribute> attributes, boolean selfClosing,
                        int start, int end, int contentStart, int contentEnd) {
        /** The raw value of the named attribute, or null. */
        public String attribute(String attributeName) {
            // A linear scan with an exact, case-sensitive name match that includes any prefix; if
            // an attribute name repeats, the first one wins.
            for (Attribute a : attributes) {
                if (a.name().equals(attributeName)) {
                    return a.value();
                }
            }
            return null;
        }

        /** The element name without its prefix. */
        public String localName() {
            // indexOf returns -1 when there is no colon, so the whole name is kept; "h:form" gives
            // "form" and "div" stays "div".
            return name.substring(name.indexOf(':') + 1);
        }
    }

    private final String text;
    /**
     * Sorted offsets at which each line begins; entry 0 is always 0, for the first line.
     */
    private final int[] lineStarts;

    public XmlScanner(String text) {
        this.text = text;
        int[] starts = new int[16];
        // count starts at 1 because slot 0 already holds offset 0 for the first line.
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // \r\n, \n and a lone \r each end a line
            if (c == '\n' || c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n')) {
                // When the array is full, its capacity doubles before the next start is stored.
                if (count == starts.length) {
                    starts = Arrays.copyOf(starts, count * 2);
                }
                // The next line begins after the terminator; for \r\n only the \n counts, so
                // "a\r\nb" gives starts {0, 3}.
                starts[count++] = i + 1;
            }
        }
        // Trimmed so that binarySearch only sees real line starts.
        this.lineStarts = Arrays.copyOf(starts, count);
    }

    public String text() {
        return text;
    }

    /**
     * The range of offsets start..end (end exclusive); the end line is that of the last character
     * and the end column the one after it.
     */
    public SourceRange range(int start, int end) {
        // last is the final character in the range; when the range is empty it falls back to
        // start, so both ends fall on the same line.
        int last = Math.max(start, end - 1);
        int sl = line(start);
        int el = line(last);
        // Lines and columns are 1-based; for start=2 and end=5 on a line starting at 0, the start
        // column is 3 and the end column is 4-0+2=6; an empty range gets an end column equal to
        // its start column.
        return new SourceRange(sl + 1, start - lineStarts[sl] + 1, el + 1,
                last - lineStarts[el] + (end > start ? 2 : 1), start, end);
    }

    private int line(int offset) {
        int i = Arrays.binarySearch(lineStarts, offset);
        return i >= 0 ? i : -i - 2;
    }

    /** All tokens in document order. */
    public List<Token> tokens() {
        List<Token> out = new ArrayList<>();
        int n = text.length();
        // Start of the text run that has not been emitted yet; each markup token closes it.
        int textStart = 0;
        int i = 0;
        while (i < n) {
            // Only '<' can begin markup, so every other character just extends the current text
            // run.
            if (text.charAt(i) != '<') {
                i++;
                continue;
            }
            int end;
            Token token = null;
            if (text.startsWith("<!--", i)) {
                int close = text.indexOf("-->", i + 4);
                // An unterminated comment runs to the end of the text, and so does its content.
                end = close < 0 ? n : close + 3;
                token = new Token(Kind.COMMENT, null, List.of(), false, i, end, i + 4, close < 0 ? n : close);
            } else if (text.startsWith("<![CDATA[", i)) {
                int close = text.indexOf("]]>", i + 9);
                end = close < 0 ? n : close + 3;
                token = new Token(Kind.CDATA, null, List.of(), false, i, end, i + 9, close < 0 ? n : close);
            } else if (text.startsWith("<?", i)) {
                int close = text.indexOf("?>", i + 2);
                // Processing instructions leave token null, so no token is emitted, but their span
                // still ends the text run before them and is skipped.
                end = close < 0 ? n : close + 2;
            } else if (text.startsWith("<!", i)) {
                // Scanning starts after "<!", so DOCTYPE and other declarations are dropped the
                // same way.
                end = skipDeclaration(i + 2);
            } else if (i + 1 < n && text.charAt(i + 1) == '/' && i + 2 < n && isNameStart(text.charAt(i + 2))) {
                int nameEnd = nameEnd(i + 2);
                int close = text.indexOf('>', nameEnd);
                end = close < 0 ? n : close + 1;
                // The end tag ends at the first '>' after its name, and its content range is the
                // whole tag.
                token = new Token(Kind.END, text.substring(i + 2, nameEnd), List.of(), false, i, end, i, end);
            } else if (i + 1 < n && isNameStart(text.charAt(i + 1))) {
                token = startTag(i);
                end = token.end();
            } else {
                // A '<' not followed by a name, as in "a < b", stays part of the current text run.
                i++;
                continue;
            }
            // The text before the markup is emitted first, so tokens stay in document order.
            if (textStart < i) {
                out.add(textToken(textStart, i));
            }
            if (token != null) {
                out.add(token);
            }
            // Scanning resumes after the token, and the next text run starts there.
            i = end;
            textStart = end;
            // Self-closing script or style tags have no content, so they are excluded; otherwise a
            // '<' inside code would be read as markup.
            if (token != null && token.kind() == Kind.START && !token.selfClosing()
                    && (token.localName().equalsIgnoreCase("script") || token.localName().equalsIgnoreCase("style"))) {
                // raw content up to the closing tag
                int close = indexOfIgnoreCase("</" + token.name(), end);
                // Without a closing tag, the rest of the text becomes one text token; otherwise i
                // stops at "</" and the next iteration reads it as an END token.
                i = close < 0 ? n : close;
                if (textStart < i) {
                    out.add(textToken(textStart, i));
                }
                // Moving textStart up to the closing tag keeps the raw content from being emitted
                // a second time.
                textStart = i;
            }
        }
        // Trailing text after the last markup token.
        if (textStart < n) {
            out.add(textToken(textStart, n));
        }
        return out;
    }

    private Token textToken(int start, int end) {
        return new Token(Kind.TEXT, null, List.of(), false, start, end, start, end);
    }

    private Token startTag(int start) {
        int n = text.length();
        int nameEnd = nameEnd(start + 1);
        String name = text.substring(start + 1, nameEnd);
        List<Attribute> attributes = new ArrayList<>();
        int i = nameEnd;
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '>') {
                // end is exclusive, just past the '>'.
                return new Token(Kind.START, name, attributes, false, start, i + 1, start, i + 1);
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '>') {
                return new Token(Kind.START, name, attributes, true, start, i + 2, start, i + 2);
            } else if (c == '<') {
                // an unterminated tag ends where the next one starts
                return new Token(Kind.START, name, attributes, false, start, i, start, i);
            } else {
                int an = i;
                // An attribute name runs until whitespace or one of = > / <.
                while (i < n && !Character.isWhitespace(text.charAt(i)) && "=>/<".indexOf(text.charAt(i)) < 0) {
                    i++;
                }
                // Nothing was consumed, so the current character is a '/' not followed by '>', or
                // an '='; skipping it prevents an endless loop.
                if (i == an) {
                    i++; // a stray '/' or '='
                    continue;
                }
                String attr = text.substring(an, i);
                // Whitespace is allowed on both sides of '='.
                int j = skipSpace(i);
                if (j < n && text.charAt(j) == '=') {
                    j = skipSpace(j + 1);
                    int vs;
                    int ve;
                    if (j < n && (text.charAt(j) == '"' || text.charAt(j) == '\'')) {
                        vs = j + 1;
                        // Offsets exclude the quotes; an unterminated quote runs to the end of the
                        // text, and the tag then ends there too.
                        int close = text.indexOf(text.charAt(j), vs);
                        ve = close < 0 ? n : close;
                        i = close < 0 ? n : close + 1;
                    } else {
                        vs = j;
                        // An unquoted value stops only at whitespace or '>'.
                        while (j < n && !Character.isWhitespace(text.charAt(j)) && text.charAt(j) != '>') {
                            j++;
                        }
                        ve = j;
                        i = j;
                    }
                    attributes.add(new Attribute(attr, text.substring(vs, ve), vs, ve));
                } else {
                    // An attribute without '=' gets an empty value with a zero-length range at the
                    // end of its name.
                    attributes.add(new Attribute(attr, "", i, i));
                }
            }
        }
        // The input ended before any '>', so the tag runs to the end.
        return new Token(Kind.START, name, attributes, false, start, n, start, n);
    }

    /** Skips a {@code <!...>} declaration, including an internal subset in brackets. */
    private int skipDeclaration(int i) {
        // depth counts internal-subset brackets, so a '>' inside [...] does not end the
        // declaration.
        int depth = 0;
        char quote = 0;
        for (; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                // Inside a quoted literal, only the matching quote ends it; brackets and '>' in it
                // are ignored.
                quote = c == quote ? 0 : quote;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '>' && depth <= 0) {
                return i + 1;
            }
        }
        return text.length();
    }

    private int indexOfIgnoreCase(String s, int from) {
        // A brute-force, case-insensitive scan, so "</SCRIPT" closes a lower-case script tag.
        for (int i = from; i + s.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, s, 0, s.length())) {
                return i;
            }
        }
        return -1;
    }

    private int skipSpace(int i) {
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }

    private int nameEnd(int i) {
        while (i < text.length() && isNameChar(text.charAt(i))) {
            i++;
        }
        return i;
    }

    private static boolean isNameStart(char c) {
        // ':' is allowed as a first character, while '-', '.' and digits only count after it.
        return Character.isLetter(c) || c == '_' || c == ':';
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '-' || c == '.';
    }
}
