/*
 * Checks SafeDocumentLoader on YAML and JSON files in a temporary directory, with default limits
 * and with tight DocumentLimits. Every failure is a DocumentException whose message names the
 * file.
 */
package io.lorlato.rules.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SafeDocumentLoaderTest {

    @TempDir
    Path dir;

    private Path file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }

    @Test
    void readsYamlScalarsAsJacksonGivesThem() throws Exception {
        // The YAML date stays a string, as Jackson reads it, and count stays an int node.
        JsonNode n = new SafeDocumentLoader().load(file("s.yml", "createdAt: 2024-01-01\ncount: 3\nlist: [a, b]\n"));
        assertEquals("2024-01-01", n.get("createdAt").asText());
        assertTrue(n.get("count").isInt());
        assertEquals(2, n.get("list").size());
    }

    @Test
    void readsJson() throws Exception {
        JsonNode n = new SafeDocumentLoader().load(file("b.json", "{\"entries\": [{\"fingerprint\": \"x\"}]}"));
        assertEquals("x", n.path("entries").get(0).get("fingerprint").asText());
    }

    @Test
    void rejectsDocumentsPastLimitsNamingTheFile() throws Exception {
        // Each failing case below goes past one of these limits. big.json is over 200 characters,
        // deep.json nests four arrays, and alias.yaml uses its anchor twice.
        DocumentLimits small = new DocumentLimits(200, 3, 1);
        SafeDocumentLoader loader = new SafeDocumentLoader(small);
        // Besides the limits, a duplicate key, truncated JSON and a missing file also fail.
        Path[] bad = {
            file("big.json", "[" + "1,".repeat(200) + "1]"),
            file("deep.json", "[[[[1]]]]"),
            file("alias.yaml", "a: &x [1]\nb: *x\nc: *x\n"),
            file("dup.yaml", "a: 1\na: 2\n"),
            file("broken.json", "{\"a\": "),
            dir.resolve("missing.yaml"),
        };
        for (Path p : bad) {
            DocumentException e = assertThrows(DocumentException.class, () -> loader.load(p), p.toString());
            assertTrue(e.getMessage().contains(p.getFileName().toString()), e.getMessage());
        }
        // A single alias use loads under the same limits.
        assertEquals(1, loader.load(file("ok.yaml", "a: &x [1]\nb: *x\n")).get("a").size());
    }
}
