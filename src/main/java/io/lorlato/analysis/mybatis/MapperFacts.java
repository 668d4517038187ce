package io.lorlato.analysis.mybatis;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.SourceRange;

import java.util.List;

/**
 * What one mapper holds for the rules: its dialect ({@code mybatis3}, {@code ibatis2}, or null for
 * other XML), namespace, statements with their parameters, and its XML comments.
 */
public record MapperFacts(String path, SourceText source, String dialect, String namespace,
                          List<Statement> statements, List<Comment> comments) {

    /** One statement (select, insert, update, delete, sql, ...): the SQL is its text with the markup removed. */
    public record Statement(String id, String kind, SourceRange range, String sql, List<Parameter> parameters) {
    }

    /**
     * A parameter in the SQL: {@code #{x}} or iBATIS {@code #x#} binds a value, {@code ${x}} or
     * {@code $x$} (dollar) substitutes text; text is the whole token.
     */
    public record Parameter(String name, boolean dollar, String text, SourceRange range) {
    }

    /** An XML comment: its text between the delimiters. */
    public record Comment(String text, SourceRange range) {
    }
}
