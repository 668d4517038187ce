package io.lorlato.api;

/** A text range: lines and columns 1-based, offsets 0-based with an exclusive end. */
public class SourceRange {
    public int startLine;
    public int startColumn;
    public int endLine;
    public int endColumn;
    public int startOffset;
    public int endOffset;

    /**
     * All fields start at 0, which is outside the 1-based line and column range.
     */
    public SourceRange() {
    }

    public SourceRange(int startLine, int startColumn, int endLine, int endColumn, int startOffset, int endOffset) {
        this.startLine = startLine;
        this.startColumn = startColumn;
        this.endLine = endLine;
        this.endColumn = endColumn;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }
}
