/*
 * Checks that CanonicalJson writes a Jackson tree in one fixed text form, and that its digest is a
 * sha256:-prefixed hash of that text. Reading the text back and digesting it again gives the same
 * value.
 */
package io.lorlato.rules.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class CanonicalJsonTest {

    @Test
    void digestSurvivesWriteAndRead() throws Exception {
        ObjectMapper m = new ObjectMapper();
        ObjectNode tree = m.createObjectNode();
        tree.put("z", 2.50d).put("a", 7L).put("f", 1.0f).put("d", new BigDecimal("12.3400"));
        tree.putArray("list").add("q\"<\n").add(1e20).addNull();
        tree.putObject("obj").put("y", true).put("b", 0.1d);

        String text = CanonicalJson.write(tree);
        // Keys are sorted at every level. Numbers take their shortest plain form: 2.50 becomes
        // 2.5, 1.0f becomes 1, 12.3400 becomes 12.34 and 1e20 is spelled out. Quotes and newlines
        // are escaped, but < is not.
        assertEquals("{\"a\":7,\"d\":12.34,\"f\":1,\"list\":[\"q\\\"<\\n\",100000000000000000000,null],"
                + "\"obj\":{\"b\":0.1,\"y\":true},\"z\":2.5}", text);
        assertEquals(CanonicalJson.digest(tree), CanonicalJson.digest(m.readTree(text)));
        assertEquals("sha256:" + CanonicalJson.sha256Hex(text.getBytes(StandardCharsets.UTF_8)),
                CanonicalJson.digest(tree));
        // The standard SHA-256 digest of abc pins sha256Hex to lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                CanonicalJson.sha256Hex("abc".getBytes(StandardCharsets.US_ASCII)));
    }
}
