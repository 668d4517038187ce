package io.lorlato.analysis.java.facts;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.AnalysisQuality;

import java.util.List;

/**
 * What the analysis saw in one file: its members, calls and comments.
 *
 * @param path     project-relative path, as in {@link SourceText#path()}
 * @param source   the text that was analysed
 * @param quality  how far names could be resolved
 * @param members  methods and constructors, in source order
 * @param calls    method and constructor calls, in source order
 * @param comments every comment, in source order
 */
public record JavaFileFacts(String path, SourceText source, AnalysisQuality quality,
                            List<MemberFact> members, List<CallFact> calls,
                            List<CommentFact> comments) {

    public JavaFileFacts {
        members = List.copyOf(members);
        calls = List.copyOf(calls);
        comments = List.copyOf(comments);
    }
}
