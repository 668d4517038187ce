package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/**
 * One declared method or constructor.
 *
 * @param declaringType qualified type name, nested types as {@code pkg.Outer.Inner}
 * @param name          simple name; a constructor has its type's simple name
 * @param signature     {@code pkg.Type#name(ParamType,...)} with erased simple parameter type names
 * @param range         the declaration, Javadoc included
 */
public record MemberFact(String declaringType, String name, String signature, SourceRange range) {
}
