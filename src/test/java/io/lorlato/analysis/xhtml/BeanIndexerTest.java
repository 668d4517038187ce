/*
 * Builds a BeanIndex from five Java sources and two faces-config files and checks which EL names
 * resolve to which bean types. Bean names come from @Named with and without a value,
 * @ManagedBean(name), @Model, and managed-bean entries. A resource-bundle var counts as a bean,
 * with no type asserted. The summary cache is a plain map keyed by path. ClassPathTypes gets an
 * empty classpath, yet members of a JDK type are still looked up from class files.
 */
package io.lorlato.analysis.xhtml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.CancelToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BeanIndexerTest {

    @Test
    void namesAnnotatedAndConfiguredBeans(@TempDir Path root) throws Exception {
        write(root.resolve("web/WEB-INF/faces-config.xml"), """
                <faces-config><managed-bean><managed-bean-name>legacyCart</managed-bean-name>
                <managed-bean-class>shop.Cart</managed-bean-class></managed-bean>
                <application><resource-bundle><base-name>msg</base-name><var>msg</var></resource-bundle></application>
                </faces-config>""");
        // This file lies under src/main/resources, not under the given source root src/main/java,
        // and is still found.
        write(root.resolve("src/main/resources/META-INF/faces-config.xml"), """
                <faces-config><managed-bean><managed-bean-name>jarBean</managed-bean-name>
                <managed-bean-class>java.util.ArrayList</managed-bean-class></managed-bean></faces-config>""");
        List<SourceText> configs = XhtmlSupport.facesConfigs(root, List.of(root.resolve("web")),
                List.of(root.resolve("src/main/java")));
        // Paths come back relative to root, with the web root's file first.
        assertEquals(List.of("web/WEB-INF/faces-config.xml", "src/main/resources/META-INF/faces-config.xml"),
                configs.stream().map(SourceText::path).toList());

        List<SourceText> sources = List.of(
                source("shop.ShoppingCart", "import javax.inject.Named; @Named public class ShoppingCart {}"),
                source("shop.Checkout", "@jakarta.inject.Named(\"pay\") public class Checkout {}"),
                source("shop.Old", "import javax.faces.bean.*; @ManagedBean(name = \"oldOne\") public class Old {}"),
                source("shop.Model2", "import jakarta.enterprise.inject.Model; @Model public class Model2 {}"),
                source("shop.NotBean", "@Named public class NotBean {}")); // no javax/jakarta import
        // mayDeclareBeans is only a coarse text filter. It accepts all five sources, NotBean
        // included, and build makes the real decision.
        assertTrue(sources.stream().allMatch(s -> BeanIndexer.mayDeclareBeans(s.text())));
        // A class named DataModel that carries only @Override is rejected.
        assertFalse(BeanIndexer.mayDeclareBeans("public class DataModel { @Override public String toString() { return \"\"; } }"));

        Map<String, BeanIndexer.FileSummary> cache = new HashMap<>();
        BeanIndex index;
        try (ClassPathTypes cp = ClassPathTypes.of(List.of(), null, new ClassPathTypes.Cache(), CancelToken.none())) {
            // build reads and stores per-file summaries through this anonymous SummaryCache. The
            // lookup function answers null for every query.
            index = BeanIndexer.build(sources, q -> null, configs, "17", cp, new BeanIndexer.SummaryCache() {
                public BeanIndexer.FileSummary get(SourceText s) { return cache.get(s.path()); }
                public void put(SourceText s, BeanIndexer.FileSummary f) { cache.put(s.path(), f); }
            }, Set.of(), Set.of(), CancelToken.none());
        }
        // The index is queried after ClassPathTypes has been closed, so it must answer without it.
        assertEquals("shop.ShoppingCart", index.beanType("shoppingCart"));
        assertEquals("shop.Checkout", index.beanType("pay"));
        assertEquals("shop.Old", index.beanType("oldOne"));
        // @Model without a name gives the decapitalized class name, as plain @Named does for
        // ShoppingCart.
        assertEquals("shop.Model2", index.beanType("model2"));
        assertEquals("shop.Cart", index.beanType("legacyCart"));
        assertEquals("java.util.ArrayList", index.beanType("jarBean"));
        assertTrue(index.isBean("msg"));
        assertFalse(index.isBean("notBean"));
        // One summary is stored per Java source, NotBean included; the config files add no
        // entries.
        assertEquals(5, cache.size());
        // a JDK type read from class files: its public methods count, an absent name is missing
        assertFalse(index.lacksMember("java.util.ArrayList", "size"));
        // ArrayList has isEmpty() but no method named empty, yet the name still counts as present.
        assertFalse(index.lacksMember("java.util.ArrayList", "empty"));
        assertTrue(index.lacksMember("java.util.ArrayList", "nothingLikeThis"));
    }

    private static SourceText source(String name, String body) {
        return SourceText.buffer("src/main/java/" + name.replace('.', '/') + ".java", "package shop;\n" + body);
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
