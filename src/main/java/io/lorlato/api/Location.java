/*
 * A plain mutable holder of a file path, source range, label, role, side and optional element
 * index.
 */
package io.lorlato.api;

/** A place in a file: role PRIMARY/RELATED, side CURRENT/BASE. */
public class Location {
    public String path;
    public SourceRange range;
    public String label;
    public String role;
    public String side;
    /**
     * A boxed Integer, so it can be null when no index applies.
     */
    public Integer elementIndex;

    public Location() {
    }

    public Location(String path, SourceRange range, String label, String role, String side, Integer elementIndex) {
        this.path = path;
        this.range = range;
        this.label = label;
        this.role = role;
        this.side = side;
        this.elementIndex = elementIndex;
    }
}
