package io.lorlato.analysis.mybatis;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.analysis.java.facts.CommentFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.MemberFact;
import io.lorlato.analysis.xhtml.XmlScanner;
import io.lorlato.api.AnalysisQuality;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads MyBatis 3 ({@code <mapper>}) and iBATIS 2 ({@code <sqlMap>}) mapper files. */
public final class MapperAnalyzer {

    private static final Set<String> STATEMENTS = Set.of("select", "insert", "update", "delete", "sql",
            "statement", "procedure");
    /** MyBatis 3: #{x} and ${x}. */
    private static final Pattern MYBATIS3 = Pattern.compile("([#$])\\{([^}]*)}");
    /** iBATIS 2: #x# and $x$; a doubled ## or $$ is a literal character. */
    private static final Pattern IBATIS2 = Pattern.compile("##|\\$\\$|([#$])([A-Za-z_][^#$\\s]*)\\1");

    private MapperAnalyzer() {
    }

    /** Any file named {@code *.xml}; works on paths and bare names. */
    public static boolean isXml(String path) {
        return path.toLowerCase(Locale.ROOT).endsWith(".xml");
    }

    public static MapperFacts analyze(SourceText source) {
        XmlScanner sc = new XmlScanner(source.text());
        String dialect = null;
        String namespace = null;
        List<MapperFacts.Statement> statements = new ArrayList<>();
        List<MapperFacts.Comment> comments = new ArrayList<>();
        int depth = 0;
        XmlScanner.Token open = null;
        StringBuilder sql = new StringBuilder();
        List<MapperFacts.Parameter> parameters = new ArrayList<>();
        boolean rootSeen = false;
        for (XmlScanner.Token t : sc.tokens()) {
            switch (t.kind()) {
                case START -> {
                    if (!rootSeen) {
                        rootSeen = true;
                        dialect = t.localName().equals("mapper") ? "mybatis3"
                                : t.localName().equals("sqlMap") ? "ibatis2" : null;
                        namespace = t.attribute("namespace");
                    } else if (depth == 1 && dialect != null && STATEMENTS.contains(t.localName())
                            && t.attribute("id") != null) {
                        if (t.selfClosing()) {
                            statements.add(new MapperFacts.Statement(t.attribute("id"), t.localName(),
                                    sc.range(t.start(), t.end()), "", List.of()));
                        } else {
                            open = t;
                            sql.setLength(0);
                            parameters.clear();
                        }
                    }
                    if (!t.selfClosing()) {
                        depth++;
                    }
                }
                case END -> {
                    depth = Math.max(0, depth - 1);
                    if (open != null && depth == 1) {
                        statements.add(new MapperFacts.Statement(open.attribute("id"), open.localName(),
                                sc.range(open.start(), t.end()), sql.toString(), List.copyOf(parameters)));
                        open = null;
                    }
                }
                case TEXT, CDATA -> {
                    if (open != null) {
                        sql.append(sc.text(), t.contentStart(), t.contentEnd());
                        parameters(sc, t.contentStart(), t.contentEnd(), dialect, parameters);
                    }
                }
                case COMMENT -> comments.add(new MapperFacts.Comment(
                        sc.text().substring(t.contentStart(), t.contentEnd()), sc.range(t.start(), t.end())));
                default -> { }
            }
        }
        if (open != null) { // unterminated statement: it runs to the end of the file
            statements.add(new MapperFacts.Statement(open.attribute("id"), open.localName(),
                    sc.range(open.start(), sc.text().length()), sql.toString(), List.copyOf(parameters)));
        }
        return new MapperFacts(source.path(), source, dialect, namespace, List.copyOf(statements),
                List.copyOf(comments));
    }

    private static void parameters(XmlScanner sc, int from, int to, String dialect,
                                   List<MapperFacts.Parameter> out) {
        Matcher m = (dialect.equals("ibatis2") ? IBATIS2 : MYBATIS3).matcher(sc.text()).region(from, to);
        while (m.find()) {
            if (m.group(1) == null) {
                continue; // ## or $$
            }
            String body = m.group(2);
            int cut = dialect.equals("ibatis2") ? body.indexOf(':') : body.indexOf(',');
            String name = (cut < 0 ? body : body.substring(0, cut)).trim();
            out.add(new MapperFacts.Parameter(name, m.group(1).equals("$"), m.group(), sc.range(m.start(), m.end())));
        }
    }

    /**
     * The mapper as file facts: statements as members signed {@code namespace#id}, no calls, XML
     * comments as BLOCK comments written {@code /* ... *\/} so inline suppressions work.
     */
    public static JavaFileFacts resourceFacts(MapperFacts facts) {
        String ns = facts.namespace() == null ? "" : facts.namespace();
        List<MemberFact> members = new ArrayList<>();
        for (MapperFacts.Statement s : facts.statements()) {
            members.add(new MemberFact(ns, s.id(), ns + "#" + s.id(), s.range()));
        }
        List<CommentFact> comments = new ArrayList<>();
        for (MapperFacts.Comment c : facts.comments()) {
            comments.add(new CommentFact(CommentFact.Kind.BLOCK, "/*" + c.text() + "*/", c.range()));
        }
        return new JavaFileFacts(facts.path(), facts.source(), AnalysisQuality.RESOLVED, List.copyOf(members),
                List.of(), List.copyOf(comments));
    }
}
