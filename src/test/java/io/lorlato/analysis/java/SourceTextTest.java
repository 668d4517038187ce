/*
 * Checks how SourceText decodes bytes, hashes its content, and is frozen into and read back from
 * SourceSnapshots.
 */
package io.lorlato.analysis.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class SourceTextTest {

    /**
     * Returns the lowercase hex SHA-256 of the raw bytes, the form that contentHash is compared
     * against.
     */
    private static String sha(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    @Test
    void invalidBytesAreReplacedAndFlagged() {
        // 0xFF is never valid in UTF-8, so it becomes U+FFFD and the text is flagged lossy.
        SourceText t = SourceText.decode("A.java", new byte[] {'a', (byte) 0xFF, 'b'},
                StandardCharsets.UTF_8, SourceText.Origin.DISK, null);
        assertTrue(t.lossy());
        assertEquals("a\uFFFDb", t.text());
        // Every byte maps to a character in ISO-8859-1, so this decode is not lossy.
        assertFalse(SourceText.decode("A.java", "ä".getBytes(StandardCharsets.ISO_8859_1),
                StandardCharsets.ISO_8859_1, SourceText.Origin.DISK, null).lossy());
    }

    @Test
    void bomIsDroppedFromTextButHashed() throws Exception {
        byte[] bytes = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'x', '\n'};
        SourceText t = SourceText.decode("A.java", bytes, StandardCharsets.UTF_8,
                SourceText.Origin.SVN_BASE, "BASE");
        assertEquals("x\n", t.text());
        // The hash covers all five bytes, BOM included, while the text starts after the BOM.
        assertEquals(sha(bytes), t.contentHash());
        assertEquals("UTF-8", t.encoding());
        assertEquals("BASE", t.revision());
    }

    @Test
    void bufferHashesItsUtf8Bytes() throws Exception {
        SourceText t = SourceText.buffer("A.java", "class Ä {}");
        // A buffer has no bytes of its own, so its hash is taken over the text encoded as UTF-8.
        assertEquals(sha("class Ä {}".getBytes(StandardCharsets.UTF_8)), t.contentHash());
        assertEquals("UTF-8", t.encoding());
        assertEquals(SourceText.Origin.BUFFER, t.origin());
    }

    @Test
    void frozenTextReadsBackUntilClosed() {
        SourceText t = SourceText.buffer("A.java", "class A {}\n".repeat(100));
        SourceSnapshots storage = new SourceSnapshots();
        SourceText frozen = storage.freeze(t);
        // Freezing an already frozen text returns the same instance.
        assertSame(frozen, storage.freeze(frozen));
        assertEquals(t.text(), frozen.text());
        // materialized gives a copy that holds its own text. Calling it again on that copy returns
        // the same object.
        SourceText held = frozen.materialized();
        assertSame(held, held.materialized());
        assertEquals(t.contentHash(), held.contentHash());
        // Closing twice is accepted. After close, the held copy still reads, while the frozen text
        // throws IllegalStateException.
        storage.close();
        storage.close();
        assertEquals(t.text(), held.text());
        assertThrows(IllegalStateException.class, frozen::text);
    }
}
