/*
 * Writes one file summary into a bean summary cache through a build and completes it. It then
 * reloads the cache file and checks that the summary comes back equal for the same source, and
 * that reloading with "11" instead of "17" gives an empty cache.
 */
package io.lorlato.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.analysis.xhtml.BeanIndexer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BeanSummaryCacheTest {

    @Test
    void fileSummarySurvivesWriteAndLoad(@TempDir Path dir) {
        Path file = dir.resolve("cache/bean-types.json");
        SourceText source = SourceText.buffer("src/main/java/app/UserBean.java", "package app; class UserBean {}");
        BeanIndexer.FileSummary summary = new BeanIndexer.FileSummary("app", List.of("java.util.List", "javax.inject.*"),
                List.of(new BeanIndexer.TypeSummary("app.UserBean", "class", "lib.Base", List.of("java.io.Serializable"),
                        Map.of("name", "String", "orders", "List<Order>"), List.of(new BeanIndexer.Bean("userBean", "app.UserBean")))));

        // The cache file does not exist yet; the reload below sees the entry once complete(true)
        // has run.
        BeanSummaryCache.Build build = BeanSummaryCache.load(file, "17").startBuild();
        build.put(source, summary);
        build.complete(true);

        BeanSummaryCache loaded = BeanSummaryCache.load(file, "17");
        assertEquals(1, loaded.size());
        assertEquals(summary, loaded.startBuild().get(source));
        assertEquals(0, BeanSummaryCache.load(file, "11").size());
    }
}
