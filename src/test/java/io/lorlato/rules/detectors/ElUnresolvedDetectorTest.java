/*
 * Builds a bean index from in-memory Java sources plus a jar compiled during the test, then runs
 * ElUnresolvedDetector over an XHTML page whose EL expressions refer to those beans. The steps run
 * in order. ExtendedTypes scans every source, BeanIndexer.mayDeclareBeans picks candidates, and
 * PageVariables reads the page. BeanIndexer.build then resolves types against the jar, and
 * XhtmlAnalyzer produces the facts the detector reads together with the index and page variables.
 * Only unknown beans and unknown properties on types the index treats as exact are reported;
 * properties of extended types, implicit names and functions stay quiet.
 */
package io.lorlato.rules.detectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.analysis.xhtml.BeanIndex;
import io.lorlato.analysis.xhtml.BeanIndexer;
import io.lorlato.analysis.xhtml.ClassPathTypes;
import io.lorlato.analysis.xhtml.ExtendedTypes;
import io.lorlato.analysis.xhtml.PageVariables;
import io.lorlato.analysis.xhtml.XhtmlAnalyzer;
import io.lorlato.analysis.xhtml.XhtmlFacts;
import io.lorlato.analysis.xhtml.XhtmlSupport;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.catalog.Detector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElUnresolvedDetectorTest {

    /**
     * UserBean inherits getInherited from lib.Base, which exists only in the jar. Extended is a
     * bean named ext and is subclassed by Sub, so its properties are not checked.
     */
    private static final Map<String, String> SOURCES = Map.of(
            "app.UserBean", "package app;\nimport javax.inject.Named;\nimport java.util.List;\n"
                    + "@Named\npublic class UserBean extends lib.Base {\n"
                    + "    public String getName() { return \"\"; }\n"
                    + "    public List<Order> getOrders() { return null; }\n"
                    + "    public Order getLast() { return null; }\n}\n",
            "app.Order", "package app;\npublic class Order {\n    public int getTotal() { return 0; }\n}\n",
            "app.Extended", "package app;\n@javax.inject.Named(\"ext\")\npublic class Extended {\n}\n",
            "app.Sub", "package app;\npublic class Sub extends Extended {\n}\n");

    private static final String PAGE = """
            <html xmlns:ui="http://xmlns.jcp.org/jsf/facelets" xmlns:c="http://xmlns.jcp.org/jsp/jstl/core">
            <h:outputText value="#{userBean.name} #{userBean.inherited}"/>
            <h:outputText value="#{nobody.name}"/>
            <h:outputText value="#{userBean.nmae}"/>
            <ui:repeat value="#{userBean.orders}" var="o">#{o.total} #{o.missing}</ui:repeat>
            <c:set var="last" value="#{userBean.last}"/> #{last.total}
            <h:outputText value="#{ext.anything} #{facesContext.x} #{fn:length(userBean.orders)}"/>
            <h:outputText value="#{not empty userBean.orders and userBean.name eq 'x'}"/>
            </html>
            """;

    @Test
    void reportsUnknownBeansAndPropertiesOfExactTypesOnly(@TempDir Path dir) throws Exception {
        // The jar supplies lib.Base, so the inherited property can only resolve from compiled
        // classes.
        Path jar = baseJar(dir);
        Map<String, SourceText> sources = new HashMap<>();
        SOURCES.forEach((name, text) -> sources.put(name,
                SourceText.buffer("src/main/java/" + name.replace('.', '/') + ".java", text)));
        Set<String> extended = new HashSet<>();
        sources.values().forEach(s -> extended.addAll(ExtendedTypes.of(s.text())));
        List<SourceText> candidates = sources.values().stream()
                .filter(s -> BeanIndexer.mayDeclareBeans(s.text())).toList();
        PageVariables pages = PageVariables.of(List.of(PageVariables.page("web/index.xhtml", PAGE)));
        BeanIndex index;
        // try-with-resources closes the class path once build returns, so only the built index is
        // used afterwards.
        try (ClassPathTypes cp = ClassPathTypes.of(List.of(jar), null, new ClassPathTypes.Cache(), CancelToken.none())) {
            index = BeanIndexer.build(candidates, sources::get, List.of(), "17", cp, new MemoryCache(),
                    extended, pages.memberNames(), CancelToken.none());
        }
        XhtmlFacts facts = XhtmlAnalyzer.analyze(SourceText.buffer("web/index.xhtml", PAGE));
        List<Detector.Hit> hits = new ElUnresolvedDetector().detect(new Detector.Input(
                XhtmlSupport.resourceFacts(facts), null, Map.of(),
                Map.of(XhtmlFacts.class, facts, BeanIndex.class, index, PageVariables.class, pages)));

        // Hits come in page order. Each carries the full dotted path and the single name segment
        // that did not resolve.
        assertEquals(List.of("nobody.name", "userBean.nmae", "o.missing"),
                hits.stream().map(h -> h.evidence().get("path")).toList());
        assertEquals(List.of("nobody", "nmae", "missing"), hits.stream().map(h -> h.evidence().get("name")).toList());
        // Column 24 is where nobody starts after <h:outputText value="#{, so the range covers the
        // name, not the #{ opener.
        assertEquals(3, hits.get(0).range().startLine);
        assertEquals(24, hits.get(0).range().startColumn);
        // The index lists the source files it depends on, and Sub.java is not among them.
        assertEquals(Set.of("src/main/java/app/UserBean.java", "src/main/java/app/Extended.java",
                "src/main/java/app/Order.java"), index.sources());
        // an edit that extends a type the index treats as exact makes the index stale
        assertEquals(true, index.mayExtendExactClass("class X extends Order {}"));
        // Extending Extended leaves the index valid, since Extended is already not treated as
        // exact.
        assertEquals(false, index.mayExtendExactClass("class X extends Extended {}"));
    }

    /** A jar holding lib.Base with a public getInherited(), compiled here. */
    private static Path baseJar(Path dir) throws Exception {
        Path src = Files.createDirectories(dir.resolve("src/lib")).resolve("Base.java");
        Files.writeString(src, "package lib; public class Base { public String getInherited() { return \"\"; } }");
        Path classes = Files.createDirectories(dir.resolve("classes"));
        // Base.java is compiled into a classes directory first. The compiler returns 0 on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", classes.toString(), src.toString()));
        Path jar = dir.resolve("base.jar");
        // Only lib/Base.class goes into the jar, at its package path. No manifest is written.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("lib/Base.class"));
            out.write(Files.readAllBytes(classes.resolve("lib/Base.class")));
            out.closeEntry();
        }
        return jar;
    }

    /**
     * File summaries are keyed by source path alone, so two SourceText objects with the same path
     * share one entry.
     */
    static final class MemoryCache implements BeanIndexer.SummaryCache {
        final Map<String, BeanIndexer.FileSummary> map = new HashMap<>();

        @Override
        public BeanIndexer.FileSummary get(SourceText source) {
            return map.get(source.path());
        }

        @Override
        public void put(SourceText source, BeanIndexer.FileSummary summary) {
            map.put(source.path(), summary);
        }
    }
}
