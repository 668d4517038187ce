/*
 * Checks that GlobMatcher.compile patterns match relative, slash-separated paths, and that
 * malformed patterns throw IllegalArgumentException.
 */
package io.lorlato.rules.compile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GlobMatcherTest {

    @Test
    void matchesWholePaths() {
        GlobMatcher any = GlobMatcher.compile("src/**/*Test.java");
        assertTrue(any.matches("src/FooTest.java"));
        assertTrue(any.matches("src/a/b/FooTest.java"));
        assertFalse(any.matches("lib/src/FooTest.java"));
        assertFalse(any.matches("src/a/FooTest.java.bak"));

        // A single * stays within one path segment.
        GlobMatcher star = GlobMatcher.compile("*.java");
        assertTrue(star.matches("Foo.java"));
        assertFalse(star.matches("a/Foo.java"));

        assertTrue(GlobMatcher.compile("**/gen/**").matches("gen/X.java"));
        assertTrue(GlobMatcher.compile("a/?.xml").matches("a/b.xml"));
        assertFalse(GlobMatcher.compile("a/?.xml").matches("a/bc.xml"));

        // A + in the pattern is matched literally, so src/aab does not match.
        GlobMatcher exact = GlobMatcher.compile("src/a+b/Foo.java");
        assertTrue(exact.matches("src/a+b/Foo.java"));
        assertFalse(exact.matches("src/aab/Foo.java"));
    }

    @Test
    void rejectsBadPatterns() {
        // The rejected forms are an empty pattern, an absolute path, an empty segment, ** joined
        // to other characters in a segment, and a backslash.
        for (String bad : new String[] {"", "/abs/*.java", "a//b", "a**b/c", "a\\b"})
            assertThrows(IllegalArgumentException.class, () -> GlobMatcher.compile(bad), bad);
    }
}
