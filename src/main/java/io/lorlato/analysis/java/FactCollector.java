/*
 * Walks one JDT compilation unit and records three kinds of fact: each method or constructor
 * declared in a named type as a member fact, each method call, constructor call and instance
 * creation as a call fact tied to the code that makes it, and every comment with its text and
 * range. A stack of scopes tracks where the walk is. Each visit method pushes a scope and the
 * matching endVisit pops it, so every push must have exactly one pop. Named-type scopes carry
 * qualified names and type-variable bounds, which erase uses to build parameter signatures that
 * need no bindings. Code scopes carry the caller signature and the counters that name lambdas and
 * local or anonymous classes. collect runs the walk and then derives the file's analysis quality
 * from how many calls resolved.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.CallFact;
import io.lorlato.analysis.java.facts.CommentFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.MemberFact;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.SourceRange;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.BlockComment;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.LineComment;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NameQualifiedType;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.QualifiedType;
import org.eclipse.jdt.core.dom.RecordDeclaration;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeParameter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the members, calls and comments of one parsed compilation unit. Signatures are derived
 * from the syntax, so they read the same with and without bindings.
 */
final class FactCollector extends ASTVisitor {

    /** A named type, or code (a member, an initializer, a lambda, a local or anonymous class). */
    private static final class Scope {
        /**
         * Dotted qualified name such as pkg.Outer.Inner. A null here marks a code scope, and that
         * is how the visit methods tell the two kinds of scope apart.
         */
        final String typeName;  // named type scopes only
        /**
         * Caller signature given to every call recorded while this scope is innermost, e.g.
         * pkg.A#m(int), pkg.A#<clinit> or pkg.A#m(int)$lambda1.
         */
        final String signature; // code scopes only
        /**
         * Maps a type parameter name to its first declared bound, or to null when it has no bound;
         * bound() turns that null into Object.
         */
        final Map<String, Type> typeVars = new HashMap<>();
        /**
         * Counters behind the $lambdaN and $N suffixes of scopes nested in this one; they only
         * grow, so a second lambda in the same method becomes $lambda2.
         */
        int lambdas;
        int classes;
        /**
         * Shared scopes for the instance and static initializer code of a named type. They are
         * created on first use, so all field initializers and initializer blocks of one kind get
         * one signature and one set of counters.
         */
        Scope init;
        Scope clinit;

        Scope(String typeName, String signature) {
            this.typeName = typeName;
            this.signature = signature;
        }
    }

    private final CompilationUnit unit;
    /**
     * Source text the unit was parsed from; JDT offsets index into it for comment text and for
     * trimming whitespace.
     */
    private final String text;
    /**
     * When false no binding is ever resolved, so every call fact is unresolved.
     */
    private final boolean bindings;
    /**
     * Either pkg. or empty for the default package; only top-level type names get it.
     */
    private final String packagePrefix;
    /**
     * The innermost scope sits at the head; push and peek work on the head, and iteration runs
     * from the innermost scope outward.
     */
    private final Deque<Scope> scopes = new ArrayDeque<>();
    private final List<MemberFact> members = new ArrayList<>();
    private final List<CallFact> calls = new ArrayList<>();

    private FactCollector(CompilationUnit unit, String text, boolean bindings) {
        this.unit = unit;
        this.text = text;
        this.bindings = bindings;
        this.packagePrefix = unit.getPackage() == null ? ""
                : unit.getPackage().getName().getFullyQualifiedName() + ".";
    }

    /** The facts of a unit parsed from {@code source}'s text. */
    static JavaFileFacts collect(CompilationUnit unit, SourceText source, boolean bindings) {
        String text = source.text();
        FactCollector c = new FactCollector(unit, text, bindings);
        // The walk fills members and calls; comments are not visited as nodes, so they are read
        // afterwards from the unit's comment list.
        unit.accept(c);
        List<CommentFact> comments = new ArrayList<>();
        for (Object o : unit.getCommentList()) {
            Comment cm = (Comment) o;
            // JDT has three comment classes, so anything that is neither a line comment nor a
            // block comment is Javadoc.
            CommentFact.Kind kind = cm instanceof LineComment ? CommentFact.Kind.LINE
                    : cm instanceof BlockComment ? CommentFact.Kind.BLOCK : CommentFact.Kind.JAVADOC;
            int start = cm.getStartPosition();
            int end = start + cm.getLength();
            comments.add(new CommentFact(kind, text.substring(start, end), c.range(start, end)));
        }
        // Without bindings the facts are syntax only. With bindings, one unresolved call makes
        // them partial. A file with no calls counts as resolved, because allMatch on an empty
        // stream is true.
        AnalysisQuality quality = !bindings ? AnalysisQuality.SYNTAX_ONLY
                : c.calls.stream().allMatch(CallFact::resolved) ? AnalysisQuality.RESOLVED
                : AnalysisQuality.PARTIAL;
        return new JavaFileFacts(source.path(), source, quality, c.members, c.calls, comments);
    }

    // ---- scopes ----

    private boolean enterType(AbstractTypeDeclaration node, List<?> typeParameters) {
        Scope top = scopes.peek();
        Scope s;
        // A type at file level or inside another named type gets a qualified name, e.g. pkg.Outer
        // and then pkg.Outer.Inner. A type declared inside code is a local class named after the
        // enclosing caller, e.g. pkg.A#m()$1.
        if (top == null || top.typeName != null) {
            String name = node.getName().getIdentifier();
            s = new Scope(top == null ? packagePrefix + name : top.typeName + "." + name, null);
            for (Object o : typeParameters) {
                TypeParameter tp = (TypeParameter) o;
                // Only the first bound is kept, since that is the bound the erasure of a type
                // variable uses.
                s.typeVars.put(tp.getName().getIdentifier(),
                        tp.typeBounds().isEmpty() ? null : (Type) tp.typeBounds().get(0));
            }
        } else {
            s = new Scope(null, top.signature + "$" + (++top.classes)); // a local class
        }
        // Returning true lets the walk enter the body; the matching endVisit pops this scope
        // again.
        scopes.push(s);
        return true;
    }

    @Override public boolean visit(TypeDeclaration node) {
        return enterType(node, node.typeParameters());
    }

    @Override public boolean visit(EnumDeclaration node) {
        return enterType(node, List.of());
    }

    @Override public boolean visit(RecordDeclaration node) {
        return enterType(node, node.typeParameters());
    }

    @Override public boolean visit(AnnotationTypeDeclaration node) {
        return enterType(node, List.of());
    }

    @Override public void endVisit(TypeDeclaration node) {
        scopes.pop();
    }

    @Override public void endVisit(EnumDeclaration node) {
        scopes.pop();
    }

    @Override public void endVisit(RecordDeclaration node) {
        scopes.pop();
    }

    @Override public void endVisit(AnnotationTypeDeclaration node) {
        scopes.pop();
    }

    /**
     * An anonymous class takes the next class number of the enclosing code, so two of them in one
     * method become ...$1 and ...$2.
     */
    @Override public boolean visit(AnonymousClassDeclaration node) {
        Scope top = code();
        scopes.push(new Scope(null, top.signature + "$" + (++top.classes)));
        return true;
    }

    @Override public void endVisit(AnonymousClassDeclaration node) {
        scopes.pop();
    }

    /**
     * A lambda body gets its own caller signature, so calls inside it are not attributed to the
     * method that creates it.
     */
    @Override public boolean visit(LambdaExpression node) {
        Scope top = code();
        scopes.push(new Scope(null, top.signature + "$lambda" + (++top.lambdas)));
        return true;
    }

    @Override public void endVisit(LambdaExpression node) {
        scopes.pop();
    }

    @Override public boolean visit(MethodDeclaration node) {
        Scope top = scopes.peek();
        // Methods of local and anonymous classes get no member fact. Pushing the enclosing code
        // scope again keeps endVisit's pop balanced, and calls in those methods stay attributed to
        // that class's scope.
        if (top == null || top.typeName == null) {
            // A method of a local or anonymous class: its code belongs to that class's scope.
            scopes.push(top == null ? new Scope(null, "#") : top);
            return true;
        }
        StringBuilder sig = new StringBuilder(top.typeName).append('#')
                .append(node.getName().getIdentifier()).append('(');
        Map<String, Type> methodVars = new HashMap<>();
        for (Object o : node.typeParameters()) {
            TypeParameter tp = (TypeParameter) o;
            methodVars.put(tp.getName().getIdentifier(),
                    tp.typeBounds().isEmpty() ? null : (Type) tp.typeBounds().get(0));
        }
        // A compact constructor writes no parameters, so its signature is built from the record
        // components, the same as the canonical constructor's.
        List<?> params = node.isCompactConstructor() && node.getParent() instanceof RecordDeclaration r
                ? r.recordComponents() : node.parameters();
        for (int i = 0; i < params.size(); i++) {
            SingleVariableDeclaration p = (SingleVariableDeclaration) params.get(i);
            // Example: <T extends Number> void f(List<T> xs, T... ys, int a[]) in pkg.A gives
            // pkg.A#f(List,Number[],int[]). Type arguments are dropped, T becomes its bound, and
            // varargs and dimensions written after the name each add a pair of brackets.
            sig.append(i == 0 ? "" : ",").append(erase(p.getType(), methodVars, 0))
                    .append("[]".repeat(p.getExtraDimensions() + (p.isVarargs() ? 1 : 0)));
        }
        String signature = sig.append(')').toString();
        // The range covers the whole declaration node, which in JDT includes its Javadoc and
        // modifiers.
        members.add(new MemberFact(top.typeName, node.getName().getIdentifier(), signature,
                range(node.getStartPosition(), node.getStartPosition() + node.getLength())));
        scopes.push(new Scope(null, signature));
        return true;
    }

    @Override public void endVisit(MethodDeclaration node) {
        scopes.pop();
    }

    @Override public boolean visit(FieldDeclaration node) {
        // Interface and annotation fields are implicitly static, so their initializers join the
        // static initializer scope even without the modifier.
        boolean isStatic = Modifier.isStatic(node.getModifiers())
                || node.getParent() instanceof AnnotationTypeDeclaration
                || node.getParent() instanceof TypeDeclaration t && t.isInterface();
        enterInit(isStatic);
        return true;
    }

    @Override public void endVisit(FieldDeclaration node) {
        scopes.pop();
    }

    @Override public boolean visit(Initializer node) {
        enterInit(Modifier.isStatic(node.getModifiers()));
        return true;
    }

    @Override public void endVisit(Initializer node) {
        scopes.pop();
    }

    @Override public boolean visit(EnumConstantDeclaration node) {
        // Enum constant arguments and bodies run during class initialization, so they share the
        // <clinit> scope.
        enterInit(true);
        return true;
    }

    @Override public void endVisit(EnumConstantDeclaration node) {
        scopes.pop();
    }

    /** Field initializers and initializer blocks share one scope per type and kind. */
    private void enterInit(boolean isStatic) {
        Scope top = scopes.peek();
        // Inside a local or anonymous class the enclosing code scope is pushed again, as for that
        // class's methods.
        if (top == null || top.typeName == null) {
            scopes.push(top == null ? new Scope(null, "#") : top);
        } else if (isStatic) {
            if (top.clinit == null) top.clinit = new Scope(null, top.typeName + "#<clinit>");
            scopes.push(top.clinit);
        } else {
            if (top.init == null) top.init = new Scope(null, top.typeName + "#<init>");
            scopes.push(top.init);
        }
    }

    /** The innermost code scope (a type scope counts as its instance initializer). */
    private Scope code() {
        Scope top = scopes.peek();
        // With no scope at all, a throwaway # scope is returned without being pushed, so its
        // counters are not kept.
        if (top == null) {
            return new Scope(null, "#");
        }
        if (top.signature != null) {
            return top;
        }
        // Code directly inside a named type, outside any member, field or initializer, is
        // attributed to the type's <init> scope.
        if (top.init == null) top.init = new Scope(null, top.typeName + "#<init>");
        return top.init;
    }

    // ---- calls ----

    @Override public boolean visit(MethodInvocation node) {
        IMethodBinding b = bindings ? node.resolveMethodBinding() : null;
        // The range starts at the method name, not at the receiver, and ends at the closing
        // parenthesis; for a.b().c(x), the fact for c starts at c.
        addCall(b, node.getName().getIdentifier(), node.getName().getStartPosition(), end(node));
        return true;
    }

    @Override public boolean visit(SuperMethodInvocation node) {
        IMethodBinding b = bindings ? node.resolveMethodBinding() : null;
        addCall(b, node.getName().getIdentifier(), node.getName().getStartPosition(), end(node));
        return true;
    }

    @Override public boolean visit(ClassInstanceCreation node) {
        IMethodBinding b = bindings ? node.resolveConstructorBinding() : null;
        String type = null;
        // A binding to an anonymous class's constructor names that unnamed class, so the callee
        // type comes from the written type instead. If the written type cannot be resolved, the
        // binding is dropped and the call counts as unresolved.
        if (b != null && b.getDeclaringClass() != null && b.getDeclaringClass().isAnonymous()) {
            // The anonymous class's own constructor stands for the one of the type it extends.
            ITypeBinding t = node.getType().resolveBinding();
            type = t == null || t.isRecovered() ? null : qualified(t);
            b = type == null ? null : b;
        }
        int end = end(node);
        // For an anonymous class the range stops before the body and is trimmed back over
        // whitespace, so it covers only new Foo(args).
        if (node.getAnonymousClassDeclaration() != null) {
            end = node.getAnonymousClassDeclaration().getStartPosition();
            while (end > node.getStartPosition() && Character.isWhitespace(text.charAt(end - 1))) end--;
        }
        // The name is the erased simple written type; for example, new
        // java.util.ArrayList<String>() gives ArrayList.
        addCall(b, type, erase(node.getType(), Map.of(), 0), node.getStartPosition(), end);
        return true;
    }

    @Override public boolean visit(ConstructorInvocation node) {
        IMethodBinding b = bindings ? node.resolveConstructorBinding() : null;
        AbstractTypeDeclaration t = enclosingType(node);
        // A this(...) call is named after the enclosing type's simple name, or gets an empty name
        // when no type encloses it.
        addCall(b, t == null ? "" : t.getName().getIdentifier(), node.getStartPosition(), end(node));
        return true;
    }

    @Override public boolean visit(SuperConstructorInvocation node) {
        IMethodBinding b = bindings ? node.resolveConstructorBinding() : null;
        // Without a usable binding the name is the erased written superclass. When there is no
        // extends clause either, as for enums and records, it stays Object.
        String name = "Object";
        if (b != null && b.getDeclaringClass() != null) {
            name = b.getDeclaringClass().getErasure().getName();
        } else if (enclosingType(node) instanceof TypeDeclaration t && t.getSuperclassType() != null) {
            name = erase(t.getSuperclassType(), Map.of(), 0);
        }
        addCall(b, name, node.getStartPosition(), end(node));
        return true;
    }

    private void addCall(IMethodBinding b, String name, int start, int end) {
        addCall(b, null, name, start, end);
    }

    private void addCall(IMethodBinding b, String type, String name, int start, int end) {
        // A recovered binding or declaring class means JDT only approximated the target, so such
        // calls count as unresolved and get no callee type.
        boolean resolved = b != null && !b.isRecovered() && b.getDeclaringClass() != null
                && !b.getDeclaringClass().isRecovered();
        String calleeType = !resolved ? null : type != null ? type : qualified(b.getDeclaringClass());
        // The caller is whatever code scope is innermost at the moment the call is visited.
        calls.add(new CallFact(code().signature, calleeType, name, resolved, range(start, end)));
    }

    private static AbstractTypeDeclaration enclosingType(ASTNode node) {
        ASTNode n = node.getParent();
        while (n != null && !(n instanceof AbstractTypeDeclaration)) n = n.getParent();
        return (AbstractTypeDeclaration) n;
    }

    /** {@code pkg.Outer.Inner}; the binary name for a local or anonymous type; null when unknown. */
    private static String qualified(ITypeBinding t) {
        ITypeBinding e = t.getErasure();
        String q = e.getQualifiedName();
        // JDT gives local and anonymous types an empty qualified name, so their binary name is
        // used instead.
        return q != null && !q.isEmpty() ? q : e.getBinaryName();
    }

    // ---- names and ranges ----

    /** The erased simple name of a declared type; type variables become their first bound. */
    private String erase(Type t, Map<String, Type> methodVars, int depth) {
        if (t instanceof ArrayType a) {
            return erase(a.getElementType(), methodVars, depth) + "[]".repeat(a.getDimensions());
        }
        if (t instanceof ParameterizedType p) {
            return erase(p.getType(), methodVars, depth);
        }
        if (t instanceof QualifiedType q) {
            return q.getName().getIdentifier();
        }
        if (t instanceof NameQualifiedType q) {
            return q.getName().getIdentifier();
        }
        if (t instanceof PrimitiveType p) {
            return p.getPrimitiveTypeCode().toString();
        }
        if (t instanceof SimpleType s) {
            Name n = s.getName();
            String simple = n.isSimpleName() ? n.getFullyQualifiedName()
                    : n.getFullyQualifiedName().substring(n.getFullyQualifiedName().lastIndexOf('.') + 1);
            // Only a single-segment name can be a type variable. Method variables shadow type
            // variables, and named scopes are searched from the innermost type outward. The depth
            // limit of 8 ends bound chains that refer back to each other.
            if (n.isSimpleName() && depth < 8) {
                if (methodVars.containsKey(simple)) {
                    return bound(methodVars.get(simple), methodVars, depth);
                }
                for (Scope sc : scopes) {
                    if (sc.typeName != null && sc.typeVars.containsKey(simple)) {
                        return bound(sc.typeVars.get(simple), methodVars, depth);
                    }
                }
            }
            return simple;
        }
        // Any other kind of type falls back to JDT's string form of the node.
        return t.toString();
    }

    private String bound(Type first, Map<String, Type> methodVars, int depth) {
        // A variable without a bound erases to Object. A bound is erased one level deeper, so T
        // extends Comparable<T> gives Comparable.
        return first == null ? "Object" : erase(first, methodVars, depth + 1);
    }

    private static int end(ASTNode node) {
        return node.getStartPosition() + node.getLength();
    }

    /** Lines and columns 1-based; the end column is the one after the last character. */
    private SourceRange range(int start, int end) {
        // JDT columns are 0-based. Example: a 3-character token at column 4 gives columns 5 to 8.
        // An empty range, with end equal to start, gets an end column equal to its start column.
        int last = Math.max(start, end - 1);
        return new SourceRange(unit.getLineNumber(start), unit.getColumnNumber(start) + 1,
                unit.getLineNumber(last), unit.getColumnNumber(last) + (end > start ? 2 : 1), start, end);
    }
}
