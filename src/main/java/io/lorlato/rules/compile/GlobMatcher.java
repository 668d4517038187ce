package io.lorlato.rules.compile;

import java.util.regex.Pattern;

/**
 * A glob over whole project-relative paths with {@code /}: {@code **} is any number of segments
 * (also none), {@code *} any text within a segment, {@code ?} one character; other characters match
 * themselves, so a pattern without wildcards matches that one path.
 */
public final class GlobMatcher {

    private final String pattern;
    private final Pattern regex;

    private GlobMatcher(String pattern, Pattern regex) {
        this.pattern = pattern;
        this.regex = regex;
    }

    /** @throws IllegalArgumentException for an empty or absolute pattern, an empty segment, a backslash,
     *  or {@code **} mixed with other text in a segment */
    public static GlobMatcher compile(String pattern) {
        if (pattern == null || pattern.isBlank()) throw new IllegalArgumentException("empty glob pattern");
        if (pattern.startsWith("/")) throw bad(pattern, "it must be relative to the project");
        if (pattern.indexOf('\\') >= 0) throw bad(pattern, "use '/' to separate folders");
        // The limit -1 keeps trailing empty strings, so "src/" and "a//b" reach the empty-segment
        // check instead of being silently shortened.
        String[] segments = pattern.split("/", -1);
        StringBuilder re = new StringBuilder();
        boolean afterAny = false; // the previous segment was ** (which already ends with '/')
        for (int i = 0; i < segments.length; i++) {
            String seg = segments[i];
            if (seg.isEmpty()) throw bad(pattern, "it has an empty segment");
            boolean last = i == segments.length - 1;
            if (seg.equals("**")) {
                // Consecutive ** segments act as one.
                if (afterAny) continue;
                if (last) re.append(i == 0 ? ".*" : "(?:/.*)?");
                else re.append(i == 0 ? "" : "/").append("(?:[^/]+/)*");
                afterAny = true;
                continue;
            }
            if (seg.contains("**")) throw bad(pattern, "'**' must be a whole segment");
            // After ** the slash is already part of the regex.
            if (i > 0 && !afterAny) re.append('/');
            afterAny = false;
            for (char c : seg.toCharArray()) {
                if (c == '*') re.append("[^/]*");
                else if (c == '?') re.append("[^/]");
                else re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return new GlobMatcher(pattern, Pattern.compile(re.toString()));
    }

    private static IllegalArgumentException bad(String pattern, String why) {
        return new IllegalArgumentException("invalid glob '" + pattern + "': " + why);
    }

    public boolean matches(String relativePath) {
        // The whole path must match; a null path never does.
        return relativePath != null && regex.matcher(relativePath).matches();
    }

    @Override
    public String toString() {
        return pattern;
    }
}
