/*
 * Builds a bean index for page expressions by finding bean declarations in Java sources and
 * faces-config files and then walking the types those beans reach. Each Java source is parsed once
 * into a FileSummary of names as written, and the summary is cached through SummaryCache. Universe
 * resolves written names to qualified ones lazily, reading more project files through
 * SourceResolver and falling back to ClassPathTypes. build first collects bean names and types,
 * marking names declared with conflicting types as ambiguous. It then runs a breadth-first walk
 * over supertypes and the types of the requested members, bounded by MAX_TYPES and checked against
 * the CancelToken.
 */
package io.lorlato.analysis.xhtml;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.CancelToken;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.NameQualifiedType;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.QualifiedType;
import org.eclipse.jdt.core.dom.RecordDeclaration;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WildcardType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Builds the {@link BeanIndex}: beans declared with {@code @Named} (javax or jakarta, also through
 * {@code @Model} and on producer fields and methods), JSF {@code @ManagedBean} and faces-config
 * {@code managed-bean}, and the types they reach, read from project sources (summarised per file,
 * without bindings) and from class files.
 */
public final class BeanIndexer {

    /** Loads a project source by qualified type name, or null when there is none. */
    @FunctionalInterface
    public interface SourceResolver {
        /**
         * Universe.project calls this with a type name and then with each shorter dotted prefix,
         * so a nested type can be found through its outer type's file.
         */
        SourceText resolve(String qualifiedName);
    }

    /** Per-file summaries kept between builds; a hit needs the same path, content hash and encoding. */
    public interface SummaryCache {
        /**
         * Universe.add calls get first and summarises the source only when this returns null.
         */
        FileSummary get(SourceText source);

        /**
         * Called only after a miss, with the summary just built for this source.
         */
        void put(SourceText source, FileSummary summary);
    }

    /** What one Java source declares, as written (names resolved at build time). Plain JSON values. */
    public record FileSummary(String packageName, List<String> imports, List<TypeSummary> types) {
    }

    /**
     * One declared type: qualified name ({@code pkg.Outer.Inner}), kind (class, interface, enum,
     * record), superclass and interfaces as written, public member names with their written types,
     * and the beans it declares.
     */
    public record TypeSummary(String name, String kind, String superclass, List<String> interfaces,
                              Map<String, String> members, List<Bean> beans) {
    }

    /** A bean name and its type as written in the declaring file. */
    public record Bean(String name, String type) {
    }

    private static final Pattern BEAN_ANNOTATION = Pattern.compile(
            "@\\s*(?:[\\w$]+\\s*\\.\\s*)*(?:Named|ManagedBean|Model)\\b");
    /**
     * is() compares annotation names against these qualified sets, so an annotation with the same
     * simple name from another package is not treated as a bean marker.
     */
    private static final Set<String> NAMED = Set.of("javax.inject.Named", "jakarta.inject.Named");
    private static final Set<String> MODEL = Set.of("javax.enterprise.inject.Model", "jakarta.enterprise.inject.Model");
    private static final Set<String> MANAGED_BEAN = Set.of("javax.faces.bean.ManagedBean");
    /**
     * Includes void so that type resolution and the type walk skip it along with the real
     * primitive types.
     */
    private static final Set<String> PRIMITIVES = Set.of("boolean", "byte", "char", "short", "int", "long",
            "float", "double", "void");
    /**
     * Upper bound on the number of loaded types kept by the walk in build.
     */
    private static final int MAX_TYPES = 20_000;

    private BeanIndexer() {
    }

    /** Cheap textual pre-filter: may this Java source declare a bean? */
    public static boolean mayDeclareBeans(String javaText) {
        // The substring checks are cheap and reject most files before the regex runs, and the
        // regex then requires an actual annotation use rather than any word containing one of the
        // names.
        return (javaText.contains("Named") || javaText.contains("ManagedBean") || javaText.contains("Model"))
                && BEAN_ANNOTATION.matcher(javaText).find();
    }

    /**
     * Builds the index from the candidate sources and faces configurations; member types are kept
     * for the page-bound memberNames. extendedNames null means not every type's subclasses are
     * known, so no type counts as exact. Returns null when cancelled.
     */
    public static BeanIndex build(List<SourceText> candidates, SourceResolver resolver, List<SourceText> facesConfigs,
                                  String sourceLevel, ClassPathTypes classPath, SummaryCache summaries,
                                  Set<String> extendedNames, Set<String> memberNames, CancelToken cancel) {
        // One Universe is shared by both phases, so summaries and name lookups done while
        // collecting beans are reused by the type walk.
        Universe u = new Universe(resolver, classPath, summaries, sourceLevel, memberNames);
        Map<String, String> beans = new LinkedHashMap<>();
        Set<String> ambiguous = new HashSet<>();
        for (SourceText s : candidates) {
            if (cancel.shouldStop()) {
                return null;
            }
            Unit unit = u.add(s);
            for (TypeSummary t : unit.summary().types()) {
                for (Bean b : t.beans()) {
                    // A bean type is resolved in the context of its declaring type and then
                    // erased; a type that cannot be resolved comes back as "?" and is stored as ""
                    // so that it is never queued.
                    String type = BeanIndex.erasure(u.resolveType(b.type(), unit, t.name()));
                    bean(beans, ambiguous, b.name(), type.equals("?") ? "" : type);
                }
            }
        }
        for (SourceText config : facesConfigs) {
            // Faces-config beans go through the same conflict check, so a name declared in both a
            // source and a config with different types becomes ambiguous.
            facesBeans(config.text(), (name, type) -> bean(beans, ambiguous, name, type));
        }
        // Done after every declaration has been seen; put on an existing key keeps its first-seen
        // position in the LinkedHashMap and only blanks the type.
        ambiguous.forEach(name -> beans.put(name, ""));

        Map<String, BeanIndex.Type> types = new LinkedHashMap<>();
        Deque<String> queue = new ArrayDeque<>();
        // Only beans with a known type start the walk; ambiguous names and resource bundle
        // variables are blank at this point.
        beans.values().stream().filter(t -> !t.isEmpty()).forEach(queue::add);
        Set<String> seen = new HashSet<>();
        // The walk stops once MAX_TYPES types have been loaded, even if names are still queued.
        while (!queue.isEmpty() && types.size() < MAX_TYPES) {
            if (cancel.shouldStop()) {
                return null;
            }
            String name = queue.poll();
            // A name can be queued many times, for example as the superclass of several beans, and
            // is loaded at most once.
            if (!seen.add(name)) {
                continue;
            }
            BeanIndex.Type t = u.load(name);
            // An unknown name stays in seen, so it is not looked up again, but it gets no entry in
            // types.
            if (t == null) {
                continue;
            }
            types.put(name, t);
            if (t.superclass() != null) {
                queue.add(t.superclass());
            }
            queue.addAll(t.interfaces());
            // Only members the pages ask about lead to more types; load has already blanked the
            // types of all other members.
            for (String m : memberNames) {
                String mt = t.members().get(m);
                if (mt != null && !mt.isEmpty()) {
                    typeNames(mt, queue);
                }
            }
        }
        // u.sources holds the paths of every file summarised, including files read through the
        // resolver during the walk.
        return new BeanIndex(beans, types, extendedNames, u.sources, memberNames);
    }

    private static void bean(Map<String, String> beans, Set<String> ambiguous, String name, String type) {
        // The first type recorded for a name is kept. Seeing "cart" first as "a.Cart" and then as
        // "b.Cart" marks it ambiguous, while seeing the same type twice does not.
        String known = beans.putIfAbsent(name, type);
        if (known != null && !known.equals(type)) {
            ambiguous.add(name);
        }
    }

    /** Adds the qualified names in a resolved type string (base and arguments) to the queue. */
    private static void typeNames(String type, Deque<String> queue) {
        // Drops array dimensions from the first bracket on, so "a.Item[][]" queues "a.Item".
        String t = type.endsWith("[]") ? type.substring(0, type.indexOf('[')) : type;
        String base = BeanIndex.erasure(t);
        // Wildcards and primitive types are not loadable types, so they are not queued.
        if (!base.equals("?") && !PRIMITIVES.contains(base)) {
            queue.add(base);
        }
        // Arguments are queued recursively, so "java.util.Map<java.lang.String,a.Item>" queues the
        // base from BeanIndex.erasure, then java.lang.String and a.Item.
        if (t.indexOf('<') > 0 && t.endsWith(">")) {
            for (String a : BeanIndex.arguments(t.substring(t.indexOf('<') + 1, t.length() - 1))) {
                typeNames(a, queue);
            }
        }
    }

    /** Managed beans (name, class) and resource bundle variables (name, "") of a faces-config.xml. */
    static void facesBeans(String text, java.util.function.BiConsumer<String, String> out) {
        XmlScanner sc = new XmlScanner(text);
        // Holds the captured child values of the current managed-bean or resource-bundle element
        // and is cleared when each of these starts.
        Map<String, String> values = new HashMap<>();
        // The name of the child element whose text is being collected, or null outside the three
        // captured children.
        String capture = null;
        StringBuilder b = new StringBuilder();
        for (XmlScanner.Token t : sc.tokens()) {
            switch (t.kind()) {
                case START -> {
                    String local = t.localName();
                    if (local.equals("managed-bean") || local.equals("resource-bundle")) {
                        values.clear();
                    } else if (Set.of("managed-bean-name", "managed-bean-class", "var").contains(local)) {
                        capture = local;
                        b.setLength(0);
                    }
                }
                case TEXT, CDATA -> {
                    if (capture != null) {
                        // Text and CDATA pieces are appended, so content split across several
                        // tokens is joined before the closing tag.
                        b.append(text, t.contentStart(), t.contentEnd());
                    }
                }
                case END -> {
                    String local = t.localName();
                    if (local.equals(capture)) {
                        // Trimmed, so whitespace and line breaks around a name or class in the XML
                        // are dropped.
                        values.put(capture, b.toString().trim());
                        capture = null;
                    } else if (local.equals("managed-bean") && values.containsKey("managed-bean-name")) {
                        // A missing class yields "", and binary nested names such as
                        // "a.Outer$Inner" become "a.Outer.Inner", the form used for source types.
                        out.accept(values.get("managed-bean-name"),
                                values.getOrDefault("managed-bean-class", "").replace('$', '.'));
                    } else if (local.equals("resource-bundle") && values.containsKey("var")) {
                        // A bundle variable is recorded with an empty type, so build never walks
                        // any type for it.
                        out.accept(values.get("var"), "");
                    }
                }
                default -> { }
            }
        }
    }

    /** The JavaBeans property a no-argument method reads ({@code getX}, boolean {@code isX}), or null. */
    static String propertyName(String method, String returnType) {
        // Only methods that return something can read a property.
        if (returnType == null || returnType.isEmpty() || returnType.equals("void")) {
            return null;
        }
        String rest;
        // Requires at least one character after the prefix, so "get" and "is" themselves are not
        // properties, and the "is" form is accepted only for a boolean or Boolean return type.
        if (method.startsWith("get") && method.length() > 3) {
            rest = method.substring(3);
        } else if (method.startsWith("is") && method.length() > 2
                && (returnType.equals("boolean") || returnType.equals("java.lang.Boolean") || returnType.equals("Boolean"))) {
            rest = method.substring(2);
        } else {
            return null;
        }
        // java.beans.Introspector.decapitalize: "URL" stays, "Name" becomes "name"
        if (rest.length() > 1 && Character.isUpperCase(rest.charAt(0)) && Character.isUpperCase(rest.charAt(1))) {
            return rest;
        }
        // "getName" gives "Name" and then "name", and "isActive" with a boolean return type gives
        // "active".
        return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
    }

    // ------------------------------------------------------------------ source summaries

    /** Summarises one Java source with a JDT parse without bindings. */
    static FileSummary summarize(String javaText, String sourceLevel) {
        // Uses the newest AST level with compliance options from the project's source level, and
        // skips method bodies because only declarations are summarised.
        ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        Map<String, String> options = new HashMap<>();
        JavaCore.setComplianceOptions(jdtLevel(sourceLevel), options);
        parser.setCompilerOptions(options);
        parser.setIgnoreMethodBodies(true);
        parser.setSource(javaText.toCharArray());
        CompilationUnit cu = (CompilationUnit) parser.createAST(null);
        // The default package gives "", and the prefix for top-level names is then empty as well.
        String pkg = cu.getPackage() == null ? "" : cu.getPackage().getName().getFullyQualifiedName();
        List<String> imports = new ArrayList<>();
        for (Object o : cu.imports()) {
            ImportDeclaration i = (ImportDeclaration) o;
            if (!i.isStatic()) {
                // Static imports are left out because they cannot name types here; on-demand
                // imports keep a ".*" suffix, for example "jakarta.inject.*", which is what is()
                // and resolveSimple look for.
                imports.add(i.getName().getFullyQualifiedName() + (i.isOnDemand() ? ".*" : ""));
            }
        }
        List<TypeSummary> types = new ArrayList<>();
        for (Object o : cu.types()) {
            summarize((AbstractTypeDeclaration) o, pkg.isEmpty() ? "" : pkg + ".", imports, types);
        }
        // The summary holds immutable lists so cached summaries are not changed after they are
        // stored.
        return new FileSummary(pkg, List.copyOf(imports), List.copyOf(types));
    }

    /**
     * Appends a summary for this type after the summaries of any nested types, because nested
     * types are summarised while the body is scanned and this type is added last.
     */
    private static void summarize(AbstractTypeDeclaration d, String prefix, List<String> imports,
                                  List<TypeSummary> out) {
        String simple = d.getName().getIdentifier();
        String name = prefix + simple;
        String kind;
        String superclass;
        List<String> interfaces = new ArrayList<>();
        boolean isInterface = false;
        if (d instanceof TypeDeclaration td) {
            isInterface = td.isInterface();
            kind = isInterface ? "interface" : "class";
            // Interfaces have no superclass; a class without an extends clause gets
            // java.lang.Object; a written superclass is kept unresolved and erased.
            superclass = isInterface ? null
                    : td.getSuperclassType() == null ? "java.lang.Object" : erased(td.getSuperclassType());
            td.superInterfaceTypes().forEach(t -> interfaces.add(erased((Type) t)));
        } else if (d instanceof EnumDeclaration ed) {
            kind = "enum";
            superclass = "java.lang.Enum";
            ed.superInterfaceTypes().forEach(t -> interfaces.add(erased((Type) t)));
        } else if (d instanceof RecordDeclaration rd) {
            kind = "record";
            superclass = "java.lang.Record";
            rd.superInterfaceTypes().forEach(t -> interfaces.add(erased((Type) t)));
        } else {
            return; // annotation types declare no beans or properties
        }
        Map<String, String> members = new LinkedHashMap<>();
        List<Bean> beans = new ArrayList<>();
        // The default bean name only lowercases the first character, so "ShoppingCart" becomes
        // "shoppingCart".
        String decapitalized = Character.toLowerCase(simple.charAt(0)) + simple.substring(1);
        for (Object m : d.modifiers()) {
            if (m instanceof Annotation a) {
                // @Named takes its name from value, @Model always uses the default name, and
                // @ManagedBean takes it from name. A non-literal value gives null, and no bean is
                // added for it.
                String value = is(a, NAMED, imports) ? value(a, "value")
                        : is(a, MODEL, imports) ? ""
                        : is(a, MANAGED_BEAN, imports) ? value(a, "name") : null;
                if (value != null) {
                    // Whatever its name, a class-level bean always has the declaring type itself
                    // as its type.
                    beans.add(new Bean(value.isEmpty() ? decapitalized : value, name));
                }
            }
        }
        if (d instanceof RecordDeclaration rd) {
            // Record components are entered before the body, so a later accessor or field with the
            // same name does not replace them through putIfAbsent.
            for (Object c : rd.recordComponents()) {
                SingleVariableDeclaration v = (SingleVariableDeclaration) c;
                members.putIfAbsent(v.getName().getIdentifier(), text(v.getType()));
            }
        }
        for (Object o : d.bodyDeclarations()) {
            BodyDeclaration b = (BodyDeclaration) o;
            // Interface members without private are implicitly public, so they count as visible.
            boolean visible = Modifier.isPublic(b.getModifiers()) || isInterface && !Modifier.isPrivate(b.getModifiers());
            if (b instanceof FieldDeclaration f) {
                for (Object fo : f.fragments()) {
                    VariableDeclarationFragment v = (VariableDeclarationFragment) fo;
                    // Covers dimensions written after the variable name, so "int a[]" is stored as
                    // "int[]".
                    String type = text(f.getType()) + "[]".repeat(v.getExtraDimensions());
                    String field = v.getName().getIdentifier();
                    if (visible) {
                        members.putIfAbsent(field, type);
                    }
                    // A producer field counts whatever its visibility, and it is named after the
                    // field when @Named has no value.
                    String producer = named(f.modifiers(), imports);
                    if (producer != null) {
                        beans.add(new Bean(producer.isEmpty() ? field : producer, type));
                    }
                }
            } else if (b instanceof MethodDeclaration md && !md.isConstructor()) {
                String method = md.getName().getIdentifier();
                // The return type also takes dimensions written after the parameter list.
                String type = md.getReturnType2() == null ? "" : text(md.getReturnType2())
                        + "[]".repeat(md.getExtraDimensions());
                // Only no-argument methods can be property readers.
                String property = md.parameters().isEmpty() ? propertyName(method, type) : null;
                if (visible) {
                    // A property entry replaces any earlier member of that name, while the method
                    // name is also kept, so "getName" records both "name" and "getName" with the
                    // same type.
                    if (property != null && !Modifier.isStatic(md.getModifiers())) {
                        members.put(property, type);
                    }
                    members.putIfAbsent(method, type);
                }
                String producer = named(md.modifiers(), imports);
                if (producer != null) {
                    // A producer method is named by @Named's value, then by its property, then by
                    // the method name, so a plain @Named on getCart() declares "cart".
                    beans.add(new Bean(!producer.isEmpty() ? producer : property != null ? property : method, type));
                }
            } else if (b instanceof AbstractTypeDeclaration nested) {
                // Nested types share the file's imports and get the outer name as their prefix,
                // for example "a.Outer.Inner".
                summarize(nested, name + ".", imports, out);
            }
        }
        // The members map is stored as built and stays mutable, unlike the lists.
        out.add(new TypeSummary(name, kind, superclass, List.copyOf(interfaces), members, List.copyOf(beans)));
    }

    /** The name a @Named member declares ("" for the default), or null without @Named. */
    private static String named(List<?> modifiers, List<String> imports) {
        for (Object m : modifiers) {
            // The first @Named found among the modifiers decides the name.
            if (m instanceof Annotation a && is(a, NAMED, imports)) {
                return value(a, "value");
            }
        }
        return null;
    }

    /** Whether the annotation is one of these qualified names, written qualified or imported. */
    private static boolean is(Annotation a, Set<String> qualified, List<String> imports) {
        // A written dotted name must equal one of the qualified names exactly. A simple name
        // matches only through a single-type import or an on-demand import of its package, so
        // "Named" with "import jakarta.inject.*;" matches, and with no import it does not.
        String n = a.getTypeName().getFullyQualifiedName();
        if (n.contains(".")) {
            return qualified.contains(n);
        }
        for (String q : qualified) {
            if (q.endsWith("." + n) && (imports.contains(q) || imports.contains(q.substring(0, q.lastIndexOf('.')) + ".*"))) {
                return true;
            }
        }
        return false;
    }

    /** The string value of an annotation member: "" when absent, null when not a literal. */
    private static String value(Annotation a, String member) {
        Expression e = null;
        // The single-member form sets only value, so for @ManagedBean("x") a lookup of name finds
        // nothing and the default name is used.
        if (a instanceof SingleMemberAnnotation s && member.equals("value")) {
            e = s.getValue();
        } else if (a instanceof NormalAnnotation n) {
            for (Object o : n.values()) {
                MemberValuePair p = (MemberValuePair) o;
                if (p.getName().getIdentifier().equals(member)) {
                    e = p.getValue();
                }
            }
        }
        // A marker annotation or a missing member ends here, and callers read "" as "use the
        // default name".
        if (e == null) {
            return "";
        }
        // Any other expression, for example a constant reference, gives null, and callers then
        // declare no bean.
        return e instanceof StringLiteral s ? s.getLiteralValue() : null;
    }

    private static String erased(Type t) {
        return BeanIndex.erasure(text(t));
    }

    /** A type as written, without annotations. */
    private static String text(Type t) {
        if (t instanceof PrimitiveType p) {
            // Gives the keyword, such as "int" or "void".
            return p.getPrimitiveTypeCode().toString();
        } else if (t instanceof SimpleType s) {
            return s.getName().getFullyQualifiedName();
        } else if (t instanceof QualifiedType q) {
            return text(q.getQualifier()) + "." + q.getName().getIdentifier();
        } else if (t instanceof NameQualifiedType q) {
            return q.getQualifier().getFullyQualifiedName() + "." + q.getName().getIdentifier();
        } else if (t instanceof ParameterizedType p) {
            List<String> args = new ArrayList<>();
            p.typeArguments().forEach(a -> args.add(text((Type) a)));
            // Arguments are joined with commas and no spaces, the shape that BeanIndex.arguments
            // and resolveType split again.
            return text(p.getType()) + "<" + String.join(",", args) + ">";
        } else if (t instanceof ArrayType a) {
            return text(a.getElementType()) + "[]".repeat(a.getDimensions());
        } else if (t instanceof WildcardType w) {
            // Unbounded and super wildcards both become "?", and only an extends bound is kept.
            return w.getBound() == null || !w.isUpperBound() ? "?" : "? extends " + text(w.getBound());
        }
        // Any other kind of type node becomes "?", which resolution treats as unknown.
        return "?";
    }

    /**
     * Maps a project source level to a JDT compliance level; a null, non-numeric or out-of-range
     * level falls back to the newest supported one.
     */
    private static String jdtLevel(String level) {
        String latest = JavaCore.latestSupportedJavaVersion();
        if (level == null) {
            return latest;
        }
        // Short forms up to 8 gain the "1." prefix, so "8" becomes "1.8", while "17" and "1.8"
        // stay as given.
        String l = level.startsWith("1.") ? level : switch (level) {
            case "5", "6", "7", "8" -> "1." + level;
            default -> level;
        };
        try {
            int n = Integer.parseInt(l.startsWith("1.") ? l.substring(2) : l);
            int max = Integer.parseInt(latest.startsWith("1.") ? latest.substring(2) : latest);
            // The number after any "1." prefix is checked, so "1.4" and "11" are kept, while "2"
            // or a level above the newest supported one gives the newest.
            return n > max || n < 3 ? latest : l;
        } catch (NumberFormatException e) {
            return latest;
        }
    }

    // ------------------------------------------------------------------ the type universe

    /** One summarised project file. */
    private record Unit(String path, FileSummary summary, Set<String> typeNames) {
    }

    /** Project types (summaries of files read through the resolver) and classpath types. */
    private static final class Universe {
        private final SourceResolver resolver;
        private final ClassPathTypes classPath;
        private final SummaryCache summaries;
        private final String sourceLevel;
        private final Set<String> memberNames;
        /**
         * Paths of every file added, in the order they were first added.
         */
        private final Set<String> sources = new LinkedHashSet<>();
        /**
         * Along with summaryOfType, keeps the first file and summary seen for each qualified type
         * name.
         */
        private final Map<String, Unit> unitOfType = new HashMap<>();
        private final Map<String, TypeSummary> summaryOfType = new HashMap<>();
        /**
         * Dotted names already passed to the resolver, whether or not it found a file, so each
         * prefix is asked at most once per build.
         */
        private final Set<String> resolverTried = new HashSet<>();
        /**
         * Memoised results of exists, so each name is checked against project sources and the
         * classpath at most once.
         */
        private final Map<String, Boolean> exists = new HashMap<>();

        Universe(SourceResolver resolver, ClassPathTypes classPath, SummaryCache summaries, String sourceLevel,
                 Set<String> memberNames) {
            this.resolver = resolver;
            this.classPath = classPath;
            this.summaries = summaries;
            this.sourceLevel = sourceLevel;
            this.memberNames = memberNames;
        }

        Unit add(SourceText s) {
            FileSummary summary = summaries.get(s);
            if (summary == null) {
                summary = summarize(s.text(), sourceLevel);
                summaries.put(s, summary);
            }
            sources.add(s.path());
            Set<String> names = new HashSet<>();
            summary.types().forEach(t -> names.add(t.name()));
            Unit unit = new Unit(s.path(), summary, names);
            for (TypeSummary t : summary.types()) {
                // When two files declare the same qualified name, the one added first wins.
                unitOfType.putIfAbsent(t.name(), unit);
                summaryOfType.putIfAbsent(t.name(), t);
            }
            return unit;
        }

        /** The project type of this qualified name, reading its file (or its outer type's) on first use. */
        private TypeSummary project(String name) {
            TypeSummary t = summaryOfType.get(name);
            if (t != null) {
                return t;
            }
            // a.b.Outer.Inner lives in a/b/Outer.java
            for (String file = name; file.contains("."); file = file.substring(0, file.lastIndexOf('.'))) {
                if (resolverTried.add(file)) {
                    SourceText s = resolver.resolve(file);
                    if (s != null) {
                        // Adding the file registers all of its types, so later lookups of its
                        // other nested types hit the map directly.
                        add(s);
                        t = summaryOfType.get(name);
                        if (t != null) {
                            return t;
                        }
                    }
                }
            }
            return summaryOfType.get(name);
        }

        boolean exists(String name) {
            // Project sources are checked before the classpath, and the answer is cached under the
            // name as given.
            return exists.computeIfAbsent(name, n -> project(n) != null || classPath.find(n) != null);
        }

        /** The index view of a type, project sources first, then the classpath; null when unknown. */
        BeanIndex.Type load(String name) {
            TypeSummary t = project(name);
            if (t != null) {
                Unit unit = unitOfType.get(name);
                Map<String, String> members = new LinkedHashMap<>();
                t.members().forEach((m, type) -> members.put(m,
                        memberNames.contains(m) ? resolveType(type, unit, name) : ""));
                List<String> interfaces = new ArrayList<>();
                for (String i : t.interfaces()) {
                    String r = resolveName(i, unit, name);
                    // A supertype that cannot be resolved is kept as written rather than dropped.
                    interfaces.add(r != null ? r : i);
                }
                String superclass = t.superclass() == null ? null : resolveName(t.superclass(), unit, name);
                return new BeanIndex.Type(name, t.kind().equals("interface"),
                        superclass != null ? superclass : t.superclass(), List.copyOf(interfaces), members);
            }
            ClassPathTypes.ClassType c = classPath.find(name);
            if (c == null) {
                return null;
            }
            Map<String, String> members = new LinkedHashMap<>();
            // Classpath member types are passed on as given, with the same blanking of unused
            // member names.
            c.members().forEach((m, type) -> members.put(m, memberNames.contains(m) ? type : ""));
            return new BeanIndex.Type(name, c.isInterface(), c.superclass(), c.interfaces(), members);
        }

        /** A written type (with arguments and dimensions) in qualified form; unknown parts become "?". */
        String resolveType(String written, Unit unit, String context) {
            String t = written.trim();
            if (t.isEmpty() || t.equals("?")) {
                return t;
            }
            if (t.endsWith("[]")) {
                // Resolves the element and adds the brackets back, so an unknown element makes the
                // whole type "?".
                String element = resolveType(t.substring(0, t.length() - 2), unit, context);
                return element.equals("?") ? "?" : element + "[]";
            }
            if (t.startsWith("? extends ")) {
                // An extends wildcard is replaced by its bound; other wildcards already read "?"
                // and returned earlier.
                return resolveType(t.substring(10), unit, context);
            }
            int lt = t.indexOf('<');
            String base = lt < 0 ? t : t.substring(0, lt);
            // With "java.util.List" imported and "Item" in package "a", "List<Item>" resolves to
            // "java.util.List<a.Item>".
            String resolved = PRIMITIVES.contains(base) ? base : resolveName(base, unit, context);
            if (resolved == null) {
                return "?";
            }
            // Without a well-formed argument list only the resolved base is returned.
            if (lt < 0 || !t.endsWith(">")) {
                return resolved;
            }
            List<String> args = new ArrayList<>();
            for (String a : BeanIndex.arguments(t.substring(lt + 1, t.length() - 1))) {
                args.add(resolveType(a, unit, context));
            }
            return resolved + "<" + String.join(",", args) + ">";
        }

        /**
         * A written type name in qualified form, by the Java rules: nested and top-level types of
         * the file, single-type imports, the package, on-demand imports, java.lang. Null when unknown.
         */
        String resolveName(String written, Unit unit, String context) {
            // A written name that is already one of this file's qualified type names is used as
            // is.
            if (unit != null && unit.typeNames().contains(written)) {
                return written;
            }
            int dot = written.indexOf('.');
            if (dot > 0) {
                // Only the first segment is resolved, so "Outer.Inner" with Outer in "a" gives
                // "a.Outer.Inner"; if that segment is unknown the name is taken to be already
                // qualified.
                String first = resolveSimple(written.substring(0, dot), unit, context);
                return first != null ? first + written.substring(dot) : written;
            }
            return resolveSimple(written, unit, context);
        }

        private String resolveSimple(String simple, Unit unit, String context) {
            if (unit == null) {
                // Without a file context the name must exist exactly as written.
                return exists(simple) ? simple : null;
            }
            // Looks at member types from the innermost enclosing type outwards: for context
            // "a.Outer.Inner" and "Helper" it tries "a.Outer.Inner.Helper", then "a.Outer.Helper",
            // then "a.Helper". It also matches an enclosing type by its own simple name.
            for (String outer = context; outer != null; outer = outer.contains(".") ? outer.substring(0, outer.lastIndexOf('.')) : null) {
                if (unit.typeNames().contains(outer + "." + simple)) {
                    return outer + "." + simple;
                }
                if (BeanIndex.simpleName(outer).equals(simple) && unit.typeNames().contains(outer)) {
                    return outer;
                }
            }
            String pkg = unit.summary().packageName();
            for (String i : unit.summary().imports()) {
                // A single-type import wins over the package and on-demand imports, as in Java.
                if (i.endsWith("." + simple)) {
                    return i;
                }
            }
            String local = pkg.isEmpty() ? simple : pkg + "." + simple;
            // The same package is checked before on-demand imports, and this check may read the
            // file through the resolver.
            if (exists(local)) {
                return local;
            }
            for (String i : unit.summary().imports()) {
                // On-demand imports are tried in file order, and the first whose package has the
                // type wins.
                if (i.endsWith(".*") && exists(i.substring(0, i.length() - 1) + simple)) {
                    return i.substring(0, i.length() - 1) + simple;
                }
            }
            // java.lang is tried last, and a name that is still unknown gives null.
            return exists("java.lang." + simple) ? "java.lang." + simple : null;
        }
    }
}
