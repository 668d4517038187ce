package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/**
 * One method or constructor call.
 *
 * @param callerSignature signature of the enclosing member, with a {@code $} suffix inside a
 *                        lambda or a local or anonymous class
 * @param calleeType      qualified declaring type of the callee; {@code null} when not resolved
 * @param calleeName      the callee's simple name; a constructor has its type's simple name
 * @param resolved        whether the callee's binding was resolved
 * @param range           from the called name to the end of the call
 */
public record CallFact(String callerSignature, String calleeType, String calleeName,
                       boolean resolved, SourceRange range) {
}
