/*
 * Checks that VersionRange.parse builds ranges whose bounds compare versions part by part as
 * numbers. It also checks that malformed range text is rejected with IllegalArgumentException.
 */
package io.lorlato.rules.catalog;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionRangeTest {

    @Test
    void comparesNumerically() {
        // 1.10 sorts above 1.9.9 because parts compare as numbers. Missing parts count as zero, so
        // 1.2 meets >=1.2.0 and an exact 2.0.0 includes 2.0.
        VersionRange r = VersionRange.parse(">=1.2.0 <1.10");
        assertTrue(r.includes("1.2"));
        assertTrue(r.includes("1.9.9"));
        assertFalse(r.includes("1.10.0"));
        assertFalse(r.includes("1.1.9"));
        assertFalse(r.includes(null));
        assertTrue(VersionRange.parse("2.0.0").includes("2.0"));
        assertFalse(VersionRange.parse("2.0.0").includes("2.0.1"));
        assertTrue(VersionRange.parse("*").includes("0.0.1"));
    }

    @Test
    void rejectsBadText() {
        // The rejected forms are an empty string, a tilde range, a space after the operator, a
        // wildcard part, and * combined with a bound.
        for (String bad : new String[] {"", "~1.0", ">= 1.0", "1.x", "* <2"})
            assertThrows(IllegalArgumentException.class, () -> VersionRange.parse(bad), bad);
    }
}
