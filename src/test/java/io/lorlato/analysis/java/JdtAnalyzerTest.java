/*
 * Runs JdtAnalyzer over a two-class project written into a class-wide temporary directory and
 * checks the facts it extracts: member signatures, calls, comments, quality level and environment
 * notes. A library class is compiled with the system Java compiler so that one classpath entry can
 * resolve the call into it. The resolved result built in @BeforeAll is shared by several tests.
 * The other tests run fresh analyses with a missing classpath entry, with bindings off, or with a
 * cache directory. The last two tests feed the shared facts into InlineSuppressions and
 * CallImpactAnalyzer.
 */
package io.lorlato.analysis.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.analysis.java.facts.CallFact;
import io.lorlato.analysis.java.facts.CommentFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ImpactHint;
import io.lorlato.engine.impact.CallImpactAnalyzer;
import io.lorlato.engine.suppress.InlineSuppressions;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JdtAnalyzerTest {

    static final String A = "src/p/A.java";
    static final String B = "src/p/B.java";
    static final String A_TEXT = """
            package p;

            import java.util.List;

            /** Uses B. */
            public class A {
                // lorlato:disable-next-line SR-GEN-EXIT-001 reason="test only"
                public int run(List<String> names, int[] xs) {
                    /* block */
                    names.forEach(n -> new B().take(n));
                    org.lib.Lib.call();
                    return 0;
                }
            }
            """;
    /**
     * Inner's bounded type variable and varargs parameter test how signatures erase generics: use
     * is expected as use(Number,String[]).
     */
    static final String B_TEXT = """
            package p;

            public class B {
                public int take(String s) {
                    return s.length();
                }

                static class Inner<T extends Number> {
                    void use(T t, String... rest) {
                    }
                }
            }
            """;

    @TempDir
    static Path root;
    static Path classes;
    static JdtAnalyzer.Result withClasspath;

    @BeforeAll
    static void writeProject() throws Exception {
        Files.createDirectories(root.resolve("src/p"));
        Files.writeString(root.resolve(A), A_TEXT);
        Files.writeString(root.resolve(B), B_TEXT);
        Path lib = Files.createDirectories(root.resolve("lib/org/lib")).resolve("Lib.java");
        Files.writeString(lib, "package org.lib; public class Lib { public static void call() {} }");
        classes = Files.createDirectories(root.resolve("classes"));
        // This needs a full JDK, because getSystemJavaCompiler returns null where no compiler is
        // present. Passing null streams makes the compiler use the standard input, output and
        // error.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), lib.toString());
        // Bindings are on and the compiled classes are on the classpath, so this is the fully
        // resolved run that the shared tests read.
        withClasspath = new JdtAnalyzer().analyze(context(classes, true), sources(), CancelToken.none());
    }

    static JavaProjectContext context(Path classpath, boolean bindings) {
        // Sets source level 1.8, the src directory as the only source root, and a single classpath
        // entry that may not exist.
        return JavaProjectContext.builder(root).sourceLevel("1.8").sourceRoot(root.resolve("src"))
                .classpathEntry(classpath).resolveBindings(bindings).build();
    }

    static List<SourceText> sources() throws Exception {
        return List.of(read(A), read(B));
    }

    static SourceText read(String path) throws Exception {
        // Decodes the file on disk as UTF-8, with origin DISK and no revision.
        return SourceText.decode(path, Files.readAllBytes(root.resolve(path)), StandardCharsets.UTF_8,
                SourceText.Origin.DISK, null);
    }

    @Test
    void membersCallsAndCommentsOfATwoClassProject() {
        JavaFileFacts a = withClasspath.files().get(A);
        JavaFileFacts b = withClasspath.files().get(B);
        assertEquals(AnalysisQuality.RESOLVED, a.quality());
        // Signatures use simple parameter type names and drop type arguments, so List<String>
        // appears as List.
        assertEquals(List.of("p.A#run(List,int[])"), a.members().stream().map(m -> m.signature()).toList());
        assertEquals(List.of("p.B#take(String)", "p.B.Inner#use(Number,String[])"),
                b.members().stream().map(m -> m.signature()).toList());
        assertEquals("p.B.Inner", b.members().get(1).declaringType());
        CallFact take = a.calls().stream().filter(c -> c.calleeName().equals("take")).findFirst().orElseThrow();
        // A call inside a lambda is attributed to a member named after the enclosing method with a
        // $lambda1 suffix, not to run itself.
        assertEquals("p.A#run(List,int[])$lambda1", take.callerSignature());
        assertEquals("p.B", take.calleeType());
        assertEquals(10, take.range().startLine);
        // The constructor call new B() is recorded with the class's simple name as the callee
        // name.
        CallFact ctor = a.calls().stream().filter(c -> c.calleeName().equals("B")).findFirst().orElseThrow();
        assertEquals("p.B", ctor.calleeType());
        // Comments come in source order: the Javadoc, then the suppression line comment, then the
        // block comment.
        assertEquals(List.of(CommentFact.Kind.JAVADOC, CommentFact.Kind.LINE, CommentFact.Kind.BLOCK),
                a.comments().stream().map(CommentFact::kind).toList());
        assertEquals("/* block */", a.comments().get(2).text());
        assertEquals(9, a.comments().get(2).range().startLine);
        assertEquals(9, a.comments().get(2).range().startColumn);
        // The context sets no JDK home, and the first environment note says so.
        assertTrue(withClasspath.environment().notes().get(0).startsWith("no JDK home"));
    }

    @Test
    void withoutTheClasspathCallsIntoItStayUnresolved() throws Exception {
        // The classpath entry points at a file that does not exist.
        JdtAnalyzer.Result r = new JdtAnalyzer().analyze(context(root.resolve("missing.jar"), true),
                List.of(read(A)), CancelToken.none());
        JavaFileFacts a = r.files().get(A);
        // An unresolvable call lowers the file to PARTIAL instead of failing the analysis.
        assertEquals(AnalysisQuality.PARTIAL, a.quality());
        CallFact call = a.calls().stream().filter(c -> c.calleeName().equals("call")).findFirst().orElseThrow();
        assertFalse(call.resolved());
        assertNull(call.calleeType());
        // B is not in the batch: it is read from the source root
        assertTrue(a.calls().stream().anyMatch(c -> c.calleeName().equals("take") && c.resolved()));
        assertTrue(r.environment().notes().contains("classpath entry not found: " + root.resolve("missing.jar")));

        // With bindings off the file is SYNTAX_ONLY. Inner#use still gets Number for T, so bound
        // erasure works from syntax alone.
        JdtAnalyzer.Result syntax = new JdtAnalyzer().analyze(context(classes, false), sources(),
                CancelToken.none());
        assertEquals(AnalysisQuality.SYNTAX_ONLY, syntax.files().get(A).quality());
        assertEquals("p.B.Inner#use(Number,String[])", syntax.files().get(B).members().get(1).signature());
        assertTrue(syntax.environment().notes().stream().anyMatch(n -> n.contains("syntax only")));
    }

    @Test
    void cacheIsReusedUntilTheTextChanges(@TempDir Path cache) throws Exception {
        JdtAnalyzer analyzer = new JdtAnalyzer();
        analyzer.useCacheDirectory(cache);
        analyzer.analyze(context(classes, true), sources(), CancelToken.none());
        // Rewrites every cache file so that a cache hit is visible as the altered signature
        // p.B#cached(String).
        try (var files = Files.walk(cache)) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                Files.writeString(f, Files.readString(f).replace("p.B#take(String)", "p.B#cached(String)"));
            }
        }
        // The context is the same and the texts are identical, so the altered entry is served.
        JdtAnalyzer.Result again = analyzer.analyze(context(classes, true), sources(), CancelToken.none());
        assertEquals("p.B#cached(String)", again.files().get(B).members().get(0).signature());
        // another file on the source path, outside the batch, changes
        Files.writeString(root.resolve("src/p/C.java"), "package p;\nclass C {\n}\n");
        // Adding C.java to the source root invalidates the entry even though the batch is
        // unchanged, so the real signature comes back.
        JdtAnalyzer.Result recomputed = analyzer.analyze(context(classes, true), sources(), CancelToken.none());
        assertEquals("p.B#take(String)", recomputed.files().get(B).members().get(0).signature());

        // A buffer whose text differs from the file on disk gets a fresh analysis, and the result
        // carries that exact SourceText.
        SourceText edited = SourceText.buffer(B, B_TEXT.replace("s.length()", "s.length() + 1"));
        JdtAnalyzer.Result after = analyzer.analyze(context(classes, true), List.of(read(A), edited),
                CancelToken.none());
        assertEquals("p.B#take(String)", after.files().get(B).members().get(0).signature());
        assertEquals(edited, after.files().get(B).source());
    }

    @Test
    void inlineSuppressionsReadTheComments() {
        InlineSuppressions.Parsed parsed = InlineSuppressions.parse(withClasspath.files().get(A));
        assertEquals(1, parsed.directives().size());
        assertEquals(8, parsed.directives().get(0).targetLine());
        assertEquals(Set.of("SR-GEN-EXIT-001"), parsed.directives().get(0).ruleIds());
    }

    @Test
    void callImpactFindsTheResolvedCaller() {
        // Changed members are given per path; here only B's take signature changed.
        List<ImpactHint> hints = new CallImpactAnalyzer().hints(withClasspath.files().values(),
                Map.of(B, Set.of("p.B#take(String)")));
        assertEquals(1, hints.size());
        assertEquals(1, hints.get(0).callers.size());
        ImpactHint.Caller caller = hints.get(0).callers.get(0);
        assertEquals("p.A#run(List,int[])$lambda1", caller.member);
        // The caller was found through resolved bindings, which the shared run provides.
        assertEquals("RESOLVED", caller.basis);
        assertEquals(A, caller.path);
    }
}
