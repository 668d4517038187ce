package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/**
 * One comment.
 *
 * @param kind  line, block or Javadoc
 * @param text  the raw text, delimiters included
 * @param range where it stands
 */
public record CommentFact(Kind kind, String text, SourceRange range) {

    /** Comment kinds; Javadoc is never a suppression directive. */
    public enum Kind { LINE, BLOCK, JAVADOC }
}
