package io.lorlato.analysis.xhtml;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The beans pages can name and what their types offer: bean name to type, and for each type its
 * supertypes and member names, with the declared types of the members pages bind variables to.
 * Immutable; holds no source texts.
 */
public final class BeanIndex {

    /** Types whose properties are looked up dynamically (map keys, bundle keys). */
    private static final Set<String> DYNAMIC = Set.of("java.util.Map", "java.util.ResourceBundle");

    /**
     * One type; members maps each member name to its declared type, kept only for page-bound
     * member names ("" otherwise or when unknown).
     */
    record Type(String name, boolean isInterface, String superclass, List<String> interfaces,
                Map<String, String> members) {
    }

    private final Map<String, String> beans;
    private final Map<String, Type> types;
    private final Set<String> extendedNames;
    private final Set<String> exactNames;
    private final Set<String> sources;
    private final Set<String> memberNames;

    BeanIndex(Map<String, String> beans, Map<String, Type> types, Set<String> extendedNames,
              Set<String> sources, Set<String> memberNames) {
        this.beans = Map.copyOf(beans);
        this.types = Map.copyOf(types);
        this.extendedNames = extendedNames == null ? null : Set.copyOf(extendedNames);
        this.sources = Set.copyOf(sources);
        this.memberNames = Set.copyOf(memberNames);
        Set<String> exact = new HashSet<>();
        if (extendedNames != null) {
            for (Type t : types.values()) {
                if (!t.isInterface() && !extendedNames.contains(simpleName(t.name()))) {
                    exact.add(simpleName(t.name()));
                }
            }
        }
        this.exactNames = Set.copyOf(exact);
    }

    /** Project-relative paths of the Java sources the index read. */
    public Set<String> sources() {
        return sources;
    }

    /** Whether this Java text may extend a class the index treats as exact (not subclassed). */
    public boolean mayExtendExactClass(String javaText) {
        if (exactNames.isEmpty()) {
            return false;
        }
        for (String name : ExtendedTypes.of(javaText)) {
            if (exactNames.contains(name)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the index keeps the member types of all these member names. */
    public boolean follows(Set<String> names) {
        return memberNames.containsAll(names);
    }

    public boolean isBean(String name) {
        return beans.containsKey(name);
    }

    /** The qualified type of a bean, or null when it is unknown. */
    public String beanType(String name) {
        String t = beans.get(name);
        return t == null || t.isEmpty() ? null : t;
    }

    /** The declared type of a member of the type or its supertypes, or null when it is not known. */
    public String memberType(String type, String member) {
        Deque<String> queue = new ArrayDeque<>(List.of(erasure(type)));
        Set<String> seen = new HashSet<>();
        while (!queue.isEmpty()) {
            Type t = types.get(queue.poll());
            if (t == null || !seen.add(t.name())) {
                continue;
            }
            String m = t.members().get(member);
            if (m != null) {
                return m.isEmpty() || m.equals("?") ? null : m;
            }
            if (t.superclass() != null) {
                queue.add(t.superclass());
            }
            queue.addAll(t.interfaces());
        }
        return null;
    }

    /**
     * True only when the member is certainly missing: the type is an exact class (no project type
     * extends it) whose whole hierarchy is known, none of it a map or bundle, and no type in it has
     * a property, field or method of that name.
     */
    public boolean lacksMember(String type, String member) {
        String base = erasure(type);
        Type t = types.get(base);
        if (t == null || t.isInterface() || extendedNames == null || extendedNames.contains(simpleName(base))) {
            return false;
        }
        return has(base, member, new HashSet<>()) == Boolean.FALSE;
    }

    /** TRUE when found, FALSE when certainly absent, null when part of the hierarchy is unknown. */
    private Boolean has(String type, String member, Set<String> seen) {
        Type t = types.get(type);
        if (t == null || DYNAMIC.contains(type)) {
            return null;
        }
        if (t.members().containsKey(member)) {
            return Boolean.TRUE;
        }
        List<String> supers = new ArrayList<>(t.interfaces());
        if (t.superclass() != null) {
            supers.add(0, t.superclass());
        }
        boolean unknown = false;
        for (String s : supers) {
            if (seen.add(s)) {
                Boolean r = has(s, member, seen);
                if (r == Boolean.TRUE) {
                    return r;
                }
                unknown |= r == null;
            }
        }
        return unknown ? null : Boolean.FALSE;
    }

    /** The element type of an array or a one-argument generic type (List, Set, ...), or null. */
    public static String elementType(String type) {
        if (type == null) {
            return null;
        }
        if (type.endsWith("[]")) {
            return type.substring(0, type.length() - 2);
        }
        int lt = type.indexOf('<');
        if (lt < 0 || !type.endsWith(">")) {
            return null;
        }
        List<String> args = arguments(type.substring(lt + 1, type.length() - 1));
        return args.size() == 1 && !args.get(0).equals("?") && !args.get(0).isEmpty() ? args.get(0) : null;
    }

    /** Splits type arguments at top-level commas. */
    static List<String> arguments(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') {
                depth++;
            } else if (c == '>') {
                depth--;
            } else if (c == ',' && depth == 0) {
                out.add(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        out.add(s.substring(start).trim());
        return out;
    }

    static String erasure(String type) {
        int lt = type.indexOf('<');
        return lt < 0 ? type : type.substring(0, lt);
    }

    static String simpleName(String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
