/*
 * Scans a Facelets page once into XML tokens, then walks them. Attribute values, text and CDATA
 * are searched for #{...} and ${...} expressions. Each expression is recorded with its enclosing
 * element, its attribute and the root.property paths it reads, and comments are kept with their
 * ranges. A stack of open element names gives text its innermost element. A second walk over the
 * same tokens collects variables declared by var, varStatus and Facelets param. Each is bound to a
 * bean member when its value is a single #{root.property} expression.
 */
package io.lorlato.analysis.xhtml;

import io.lorlato.analysis.java.SourceText;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads a JSF page (Facelets XHTML): its EL expressions, declared variables and comments. */
public final class XhtmlAnalyzer {

    /**
     * EL reserved words; an identifier among them is an operator or literal, never a path root.
     */
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "eq", "ne", "lt", "gt", "le", "ge",
            "true", "false", "null", "empty", "div", "mod", "instanceof");
    /**
     * Matches a whole value holding exactly one "#{root.property}" or "${root.property}", with
     * whitespace allowed; group 1 is the root, group 2 the property.
     */
    private static final Pattern BINDING = Pattern.compile(
            "\\s*[#$]\\{\\s*([A-Za-z_$][\\w$]*)\\s*\\.\\s*([A-Za-z_$][\\w$]*)\\s*}\\s*");
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_$][\\w$]*");

    private XhtmlAnalyzer() {
    }

    /** A page is a file named {@code *.xhtml}; works on paths and bare names. */
    public static boolean isXhtml(String path) {
        // Compared in lower case under the root locale, so "Page.XHTML" counts too.
        return path.toLowerCase(Locale.ROOT).endsWith(".xhtml");
    }

    public static XhtmlFacts analyze(SourceText source) {
        XmlScanner sc = new XmlScanner(source.text());
        List<XmlScanner.Token> tokens = sc.tokens();
        List<XhtmlFacts.Expression> expressions = new ArrayList<>();
        List<XhtmlFacts.Comment> comments = new ArrayList<>();
        Deque<String> open = new ArrayDeque<>();
        for (XmlScanner.Token t : tokens) {
            switch (t.kind()) {
                case START -> {
                    for (XmlScanner.Attribute a : t.attributes()) {
                        expressions(sc, a.valueStart(), a.valueEnd(), t.name(), a.name(), expressions);
                    }
                    if (!t.selfClosing()) {
                        open.push(t.name());
                    }
                }
                case END -> {
                    // an unmatched end tag is ignored; a matched one closes what it encloses
                    if (open.contains(t.name())) {
                        // With td, tr, table open from the top of the stack, an end tag "table"
                        // pops td, tr and table together.
                        while (!open.pop().equals(t.name())) {
                            // pop elements left open inside it
                        }
                    }
                }
                // peek gives null outside any element, so top-level text is recorded with a null
                // element.
                case TEXT, CDATA -> expressions(sc, t.contentStart(), t.contentEnd(), open.peek(), null, expressions);
                case COMMENT -> comments.add(new XhtmlFacts.Comment(
                        sc.text().substring(t.contentStart(), t.contentEnd()), sc.range(t.start(), t.end())));
                default -> { }
            }
        }
        return new XhtmlFacts(source.path(), source, List.copyOf(expressions), variables(sc, tokens),
                List.copyOf(comments));
    }

    static List<XhtmlFacts.Variable> variables(XmlScanner sc) {
        return variables(sc, sc.tokens());
    }

    /** {@code var}, {@code varStatus}, Facelets {@code param name} and their bindings. */
    private static List<XhtmlFacts.Variable> variables(XmlScanner sc, List<XmlScanner.Token> tokens) {
        // Prefixes are collected over the whole page before the second walk, so a declaration
        // after its use still counts; the first URI seen for a prefix wins.
        Map<String, String> namespaces = new HashMap<>();
        for (XmlScanner.Token t : tokens) {
            if (t.kind() == XmlScanner.Kind.START) {
                for (XmlScanner.Attribute a : t.attributes()) {
                    if (a.name().startsWith("xmlns:")) {
                        namespaces.putIfAbsent(a.name().substring(6), a.value());
                    }
                }
            }
        }
        List<XhtmlFacts.Variable> out = new ArrayList<>();
        for (XmlScanner.Token t : tokens) {
            if (t.kind() != XmlScanner.Kind.START) {
                continue;
            }
            String local = t.localName();
            String prefix = t.name().contains(":") ? t.name().substring(0, t.name().indexOf(':')) : "";
            for (XmlScanner.Attribute a : t.attributes()) {
                String name = a.value().trim();
                // Only var and varStatus attributes whose trimmed value is a plain identifier
                // declare a variable.
                if (!(a.name().equals("var") || a.name().equals("varStatus")) || !IDENTIFIER.matcher(name).matches()) {
                    continue;
                }
                String value = null;
                boolean iteration = false;
                // A set tag binds its var to value. Any other var, except loadBundle's, is an
                // iteration over items, or over value when items is absent. varStatus and
                // loadBundle's var get no value.
                if (a.name().equals("var") && local.equals("set")) {
                    value = t.attribute("value");
                } else if (a.name().equals("var") && !local.equals("loadBundle")) {
                    value = t.attribute("items") != null ? t.attribute("items") : t.attribute("value");
                    iteration = true;
                }
                out.add(variable(name, value, iteration, sc.range(a.valueStart(), a.valueEnd())));
            }
            String name = t.attribute("name");
            // A param counts when its prefix is "ui" or is mapped to a namespace URI containing
            // "facelets". Its range is the whole tag, unlike var, whose range is the attribute
            // value.
            if (local.equals("param") && name != null && IDENTIFIER.matcher(name.trim()).matches()
                    && (prefix.equals("ui") || namespaces.getOrDefault(prefix, "").contains("facelets"))) {
                out.add(variable(name.trim(), t.attribute("value"), false, sc.range(t.start(), t.end())));
            }
        }
        return List.copyOf(out);
    }

    private static XhtmlFacts.Variable variable(String name, String value, boolean iteration,
                                                io.lorlato.api.SourceRange range) {
        // A null value, or anything other than one root.property such as "#{a.b.c}" or "#{a}",
        // yields a variable with no binding.
        Matcher m = value == null ? null : BINDING.matcher(value);
        return m != null && m.matches()
                ? new XhtmlFacts.Variable(name, m.group(1), m.group(2), iteration, range)
                : new XhtmlFacts.Variable(name, null, null, iteration, range);
    }

    /** Adds the expressions found in text[from, to). */
    private static void expressions(XmlScanner sc, int from, int to, String element, String attribute,
                                    List<XhtmlFacts.Expression> out) {
        String t = sc.text();
        for (int i = from; i + 1 < to; i++) {
            char c = t.charAt(i);
            // A "#{" or "${" preceded by a backslash inside the range is escaped text and is
            // skipped; at the range start no backslash is checked.
            if ((c == '#' || c == '$') && t.charAt(i + 1) == '{' && (i == from || t.charAt(i - 1) != '\\')) {
                int close = closingBrace(t, i + 2, to);
                // With no closing brace, scanning of the rest of the range stops.
                if (close < 0) {
                    return;
                }
                out.add(new XhtmlFacts.Expression(t.substring(i, close + 1), element, attribute,
                        sc.range(i, close + 1), paths(sc, i + 2, close)));
                i = close;
            }
        }
    }

    private static int closingBrace(String t, int i, int to) {
        int depth = 0;
        while (i < to) {
            char c = t.charAt(i);
            // Quoted strings are skipped, so a brace inside them neither opens nor closes.
            if (c == '\'' || c == '"') {
                i = skipString(t, i, to);
                continue;
            }
            if (c == '{') {
                depth++;
            } else if (c == '}' && depth-- == 0) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * The paths an expression body reads: each root identifier with the property after it.
     * Function names, keywords, lambda parameters and names after a dot are not roots.
     */
    static List<XhtmlFacts.ElPath> paths(XmlScanner sc, int from, int to) {
        String t = sc.text();
        Set<String> locals = lambdaParameters(t, from, to);
        List<XhtmlFacts.ElPath> out = new ArrayList<>();
        // prev holds the last significant character class: '.', '0' for numbers, 'a' for
        // identifiers, or the operator itself. An identifier right after '.' is therefore a
        // property, not a root. For "user.name + fn:length(items) ge 3" this yields (user, name)
        // and (items, no property), because fn:length is a function, ge a keyword and 3 a number.
        char prev = 0;
        int i = from;
        while (i < to) {
            char c = t.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                i = skipString(t, i, to);
                prev = c;
            } else if (c == '&' && entityEnd(t, i, to) > 0) {
                i = entityEnd(t, i, to); // &amp;&amp; and the like are operators
                prev = '&';
            } else if (Character.isDigit(c)) {
                // A number, including forms such as "1e5" or "10L", is consumed whole so its
                // letters are not read as identifiers.
                while (i < to && Character.isJavaIdentifierPart(t.charAt(i))) {
                    i++;
                }
                prev = '0';
            } else if (Character.isJavaIdentifierStart(c)) {
                int s = i;
                i = identifierEnd(t, i, to);
                String id = t.substring(s, i);
                boolean property = prev == '.';
                prev = 'a';
                if (property) {
                    continue;
                }
                if (KEYWORDS.contains(id)) {
                    if (id.equals("instanceof")) {
                        // the type name after it is not a path
                        int k = skip(t, i, to);
                        while (k < to && (Character.isJavaIdentifierPart(t.charAt(k)) || t.charAt(k) == '.')) {
                            k++;
                        }
                        i = k;
                    }
                    continue;
                }
                int j = skip(t, i, to);
                // Only when no space follows the name is "fn:length(" read as a prefixed function
                // call, and it is skipped through its local name.
                if (j == i && j + 1 < to && t.charAt(j) == ':' && Character.isJavaIdentifierStart(t.charAt(j + 1))) {
                    int k = identifierEnd(t, j + 1, to);
                    int k2 = skip(t, k, to);
                    if (k2 < to && t.charAt(k2) == '(') {
                        i = k; // prefix:function(
                        continue;
                    }
                }
                // A name followed by '(' is a function, and one followed by "->" is a lambda
                // parameter being declared. A name in locals is a lambda parameter being used.
                // None of these is a root.
                if (j < to && t.charAt(j) == '(' || t.startsWith("->", j) || locals.contains(id)) {
                    continue;
                }
                String prop = null;
                int end = i;
                // "a.b" gives root a with property b, and i moves past b so b is not read again.
                if (j < to && t.charAt(j) == '.') {
                    int k = skip(t, j + 1, to);
                    if (k < to && Character.isJavaIdentifierStart(t.charAt(k))) {
                        end = identifierEnd(t, k, to);
                        prop = t.substring(k, end);
                        i = end;
                    }
                } else if (j < to && t.charAt(j) == '[') {
                    // "a['b']" gives property b only when the quoted text is an identifier and ']'
                    // follows; "a[0]" or "a['x y']" still yields a with no property.
                    int k = skip(t, j + 1, to);
                    if (k < to && (t.charAt(k) == '\'' || t.charAt(k) == '"')) {
                        int se = skipString(t, k, to);
                        int k2 = skip(t, se, to);
                        String literal = t.substring(k + 1, Math.max(k + 1, se - 1));
                        if (k2 < to && t.charAt(k2) == ']' && IDENTIFIER.matcher(literal).matches()) {
                            prop = literal;
                            end = k2 + 1;
                            i = end;
                        }
                    }
                }
                // The range spans from the root's first character to the end of its property or
                // closing bracket.
                out.add(new XhtmlFacts.ElPath(id, prop, sc.range(s, end)));
            } else {
                prev = c;
                i++;
            }
        }
        return List.copyOf(out);
    }

    /** Names declared as lambda parameters: {@code x -> ...} and {@code (x, y) -> ...}. */
    private static Set<String> lambdaParameters(String t, int from, int to) {
        Set<String> out = new HashSet<>();
        // Every "->" in the range is scanned, so a parameter name is excluded from roots anywhere
        // in the expression, not only inside its lambda body.
        for (int a = t.indexOf("->", from); a >= 0 && a < to; a = t.indexOf("->", a + 2)) {
            int k = a - 1;
            while (k >= from && Character.isWhitespace(t.charAt(k))) {
                k--;
            }
            if (k >= from && t.charAt(k) == ')') {
                // For "(x, y) ->" the nearest '(' before ')' gives "x" and "y"; "() ->" yields "",
                // which is removed below.
                int open = t.lastIndexOf('(', k);
                if (open >= from) {
                    for (String p : t.substring(open + 1, k).split(",")) {
                        out.add(p.trim());
                    }
                }
            } else {
                int e = k + 1;
                while (k >= from && Character.isJavaIdentifierPart(t.charAt(k))) {
                    k--;
                }
                out.add(t.substring(k + 1, e));
            }
        }
        out.remove("");
        return out;
    }

    private static int entityEnd(String t, int i, int to) {
        int k = i + 1;
        // Accepts forms such as "&amp;" or "&#38;": one to eleven letters, digits or '#' followed
        // by ';'. It returns the index after ';', or -1 otherwise.
        while (k < to && k - i < 12 && (Character.isLetterOrDigit(t.charAt(k)) || t.charAt(k) == '#')) {
            k++;
        }
        return k > i + 1 && k < to && t.charAt(k) == ';' ? k + 1 : -1;
    }

    private static int skipString(String t, int i, int to) {
        char q = t.charAt(i);
        for (int k = i + 1; k < to; k++) {
            char c = t.charAt(k);
            // A backslash escapes the next character; an unterminated string runs to the end of
            // the range.
            if (c == '\\') {
                k++;
            } else if (c == q) {
                return k + 1;
            }
        }
        return to;
    }

    private static int identifierEnd(String t, int i, int to) {
        while (i < to && Character.isJavaIdentifierPart(t.charAt(i))) {
            i++;
        }
        return i;
    }

    private static int skip(String t, int i, int to) {
        while (i < to && Character.isWhitespace(t.charAt(i))) {
            i++;
        }
        return i;
    }
}
