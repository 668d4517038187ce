/*
 * Checks FileSuppressions.load on a YAML file with one valid entry and five broken ones, then on a
 * file whose suppressions key holds a map. Loading keeps the good entries and collects one text
 * problem per bad entry, instead of failing the whole file.
 */
package io.lorlato.engine.suppress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSuppressionsTest {

    @Test
    void rejectsBadEntriesOneByOne(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("suppressions.yaml");
        // Entries a to e each break one rule: the unknown key expiresOn, a blank reason, an
        // unsupported tilde range, an impossible month 13, and a path with an empty segment.
        Files.writeString(file, """
                suppressionsFormatVersion: 1.0
                suppressions:
                  - {id: ok, ruleId: SR-GEN-EXIT-001, path: "src/**/Main.java", reason: legacy,
                     ruleVersions: ">=1.0.0 <2.0.0", createdAt: 2024-01-01}
                  - {id: a, ruleId: R, path: x, reason: r, expiresOn: 2024-01-01}
                  - {id: b, ruleId: R, path: x, reason: "  "}
                  - {id: c, ruleId: R, path: x, reason: r, ruleVersions: "~1"}
                  - {id: d, ruleId: R, path: x, reason: r, expiresAt: 2024-13-01}
                  - {id: e, ruleId: R, path: "a//b", reason: r}
                """);
        FileSuppressions.Loaded loaded = FileSuppressions.load(file);
        assertEquals(1, loaded.entries().size());
        FileSuppressions.Entry ok = loaded.entries().get(0);
        assertEquals(LocalDate.of(2024, 1, 1), ok.createdAt());
        assertTrue(ok.path().matches("src/app/Main.java"));
        assertTrue(ok.ruleVersions().includes("1.2.0"));
        assertEquals(5, loaded.problems().size());
        // Each problem starts with the zero-based list index. The broken entries sit at positions
        // 1 to 5, so they map to problems 0 to 4 in file order.
        for (int i = 0; i < 5; i++)
            assertTrue(loaded.problems().get(i).startsWith("suppressions[" + (i + 1) + "]: "),
                    loaded.problems().get(i));
        assertTrue(loaded.problems().get(0).contains("expiresOn"));

        // A map under suppressions produces one problem for the whole key, with no per-entry
        // problems.
        Files.writeString(file,
                "suppressionsFormatVersion: 1.0\nsuppressions:\n  gc: {id: gc, ruleId: R, path: x, reason: r}\n");
        assertEquals(List.of("suppressions must be a list of entries"), FileSuppressions.load(file).problems());
    }
}
