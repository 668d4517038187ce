/*
 * Checks where test hints for findings come from, in this order: a test-map.yaml mapping, a test
 * named after the class, and a test that references it. A finding with no match gets one
 * NONE_FOUND hint with a null path. Mapping and naming rate HIGH confidence, while reference and
 * none-found rate LOW.
 */
package io.lorlato.engine.impact;

import static org.junit.jupiter.api.Assertions.*;

import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.Finding;
import io.lorlato.api.TestHint.Basis;
import io.lorlato.engine.project.ProjectConfigLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestImpactAnalyzerTest {
    @TempDir Path root;

    void write(String rel, String text) throws Exception {
        Files.createDirectories(root.resolve(rel).getParent());
        Files.writeString(root.resolve(rel), text);
    }

    static Finding at(String path, String member) {
        Finding f = new Finding();
        f.path = path;
        f.containerSignature = member;
        return f;
    }

    @Test
    void mappingNamingReferenceAndNoneFound() throws Exception {
        write("src/main/java/p/Cmd.java", "package p; class Cmd {}");
        write("src/test/java/p/CmdTest.java", "class CmdTest { void t() { new Cmd().stop(); } }");
        // Lone appears here only inside a comment and a string, yet Lone.java still ends with
        // NONE_FOUND, so such text is not taken as a reference.
        write("src/test/java/p/UsesCmd.java", "class UsesCmd { Cmd c; /* Lone */ String s = \"Lone\"; }");
        // The glob C*.java matches Cmd.java, which gives the it/Smoke.java mapping hint.
        write(".lorlato/test-map.yaml", "mappings:\n  - {component: \"src/main/java/p/C*.java\", tests: [it/Smoke.java]}\n");
        var project = new ProjectConfigLoader().resolve(root, null, null);
        var hints = new TestImpactAnalyzer().hints(project, List.of(
                at("src/main/java/p/Cmd.java", "p.Cmd#stop()"), at("src/main/java/p/Lone.java", "p.Lone#x()")));

        assertEquals(List.of("it/Smoke.java", "src/test/java/p/CmdTest.java", "src/test/java/p/UsesCmd.java", "null"),
                hints.stream().map(h -> String.valueOf(h.testPath)).toList());
        assertEquals(List.of(Basis.MAPPING, Basis.NAMING, Basis.REFERENCE, Basis.NONE_FOUND), hints.stream().map(h -> h.basis).toList());
        assertEquals(List.of(ConfidenceBand.HIGH, ConfidenceBand.HIGH, ConfidenceBand.LOW, ConfidenceBand.LOW),
                hints.stream().map(h -> h.confidence).toList());
    }
}
