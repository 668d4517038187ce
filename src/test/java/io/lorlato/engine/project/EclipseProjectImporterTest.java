/*
 * Checks that, when no project YAML is present, Eclipse metadata is imported into source, test,
 * library and web roots, per-path encodings and gaps. It also checks that ProjectConfigLoader then
 * resolves the project from that metadata, reporting eclipse-metadata as its origin and the gaps
 * among its warnings.
 */
package io.lorlato.engine.project;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EclipseProjectImporterTest {
    @TempDir Path root;

    void write(String rel, String text) throws Exception {
        Files.createDirectories(root.resolve(rel).getParent());
        Files.writeString(root.resolve(rel), text);
    }

    @Test
    void importsEclipseMetadataWhenThereIsNoProjectYaml() throws Exception {
        write(".project", "<projectDescription><name>legacy</name></projectDescription>");
        // src and test (the latter marked by its test attribute) become source and test roots and
        // the lib entry becomes the classpath; the JRE container is not listed, and the variable
        // entry is the single gap.
        write(".classpath", """
                <classpath><classpathentry kind="src" path="src"/>
                  <classpathentry kind="src" path="test"><attributes><attribute name="test" value="true"/></attributes></classpathentry>
                  <classpathentry kind="lib" path="lib/a.jar"/>
                  <classpathentry kind="con" path="org.eclipse.jdt.launching.JRE_CONTAINER"/>
                  <classpathentry kind="var" path="M2_REPO/x.jar"/></classpath>""");
        // Source level 1.8 resolves to "8".
        write(".settings/org.eclipse.jdt.core.prefs", "org.eclipse.jdt.core.compiler.source=1.8\n");
        write(".settings/org.eclipse.core.resources.prefs",
                "encoding/<project>=MS932\nencoding//src/legacy=EUC-JP\nencoding//src/legacy/A.java=UTF-8\n");
        write(".settings/org.eclipse.wst.common.component", "<project-modules><wb-module>"
                + "<wb-resource deploy-path=\"/\" source-path=\"/WebContent\"/></wb-module></project-modules>");
        Files.createDirectories(root.resolve("src/legacy"));

        var imp = EclipseProjectImporter.read(root);
        assertEquals(List.of(List.of("src"), List.of("test"), List.of("lib/a.jar"), List.of("WebContent")),
                List.of(imp.sourceRoots(), imp.testSourceRoots(), imp.classpath(), imp.webRoots()));
        assertEquals(List.of("src/legacy/A.java", "src/legacy/**"), List.copyOf(imp.encodings().keySet()));
        assertEquals(1, imp.gaps().size(), imp.gaps().toString());  // the variable entry

        ResolvedProject p = new ProjectConfigLoader().resolve(root, null, null);
        assertEquals(List.of("eclipse-metadata", "8"), List.of(p.origin(), p.java().sourceLevel()));
        assertEquals(Charset.forName("MS932"), p.java().defaultEncoding());
        // B.java has no entry of its own and takes the folder's EUC-JP; A.java's file entry wins
        // with UTF-8.
        assertEquals(Charset.forName("EUC-JP"), p.encodingOf("src/legacy/B.java"));
        assertEquals(Charset.forName("UTF-8"), p.encodingOf("src/legacy/A.java"));
        assertTrue(p.warnings().containsAll(imp.gaps()));
    }
}
