package io.lorlato.rules.runtime;

import io.lorlato.rules.io.CanonicalJson;

import java.nio.charset.StandardCharsets;

/** Content-based finding identities: never a line number, so moving code keeps them. */
public final class Fingerprints {

    private Fingerprints() {
    }

    /** sha256Hex of the parts joined by U+0000; a null part counts as "". */
    public static String of(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('\u0000');
            }
            sb.append(parts[i] == null ? "" : parts[i]);
        }
        return CanonicalJson.sha256Hex(sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
