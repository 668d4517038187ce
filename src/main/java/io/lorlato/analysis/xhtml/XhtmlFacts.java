package io.lorlato.analysis.xhtml;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.SourceRange;

import java.util.List;

/**
 * What one page holds for the rules: its EL expressions with the paths they read, the variables
 * it declares and its XML comments.
 */
public record XhtmlFacts(String path, SourceText source, List<Expression> expressions,
                         List<Variable> variables, List<Comment> comments) {

    /**
     * One {@code #{...}} or {@code ${...}} expression, delimiters included; element is the
     * enclosing element's name, attribute null for an expression in text.
     */
    public record Expression(String text, String element, String attribute, SourceRange range, List<ElPath> paths) {
    }

    /** A path read by an expression: its root name and the property after it (null when none or computed). */
    public record ElPath(String root, String property, SourceRange range) {
    }

    /**
     * A variable the page declares ({@code var}, {@code varStatus}, {@code ui:param name},
     * {@code c:set var}); root and member are set when it is bound to {@code #{root.member}},
     * iteration when it takes the elements of that value.
     */
    public record Variable(String name, String root, String member, boolean iteration, SourceRange range) {
    }

    /** An XML comment: its text between the delimiters. */
    public record Comment(String text, SourceRange range) {
    }
}
