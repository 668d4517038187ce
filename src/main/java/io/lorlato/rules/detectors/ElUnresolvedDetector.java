package io.lorlato.rules.detectors;

import io.lorlato.analysis.xhtml.BeanIndex;
import io.lorlato.analysis.xhtml.PageVariables;
import io.lorlato.analysis.xhtml.XhtmlFacts;
import io.lorlato.rules.catalog.Detector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * {@code xhtml.el-unresolved}: an EL path whose root is neither an implicit object, nor a variable
 * the pages declare, nor a bean of the index; or whose next property is certainly missing on the
 * root's type (an exact type, see {@link BeanIndex#lacksMember}). A variable bound to
 * {@code #{bean.member}} takes the member's type (its element type when it iterates); a variable
 * of unknown type is not checked further. Without a bean index nothing is reported.
 */
public final class ElUnresolvedDetector implements Detector {

    public static final String ID = "xhtml.el-unresolved";

    /** EL and JSF implicit objects, and the java.lang classes EL 3.0 imports. */
    private static final Set<String> IMPLICIT = Set.of("facesContext", "externalContext", "view", "component",
            "cc", "request", "session", "application", "applicationScope", "sessionScope", "requestScope",
            "viewScope", "flowScope", "flash", "param", "paramValues", "header", "headerValues", "cookie",
            "initParam", "resource", "pageContext", "pageScope",
            "Boolean", "Byte", "Character", "Double", "Float", "Integer", "Long", "Math", "Number", "Object",
            "Short", "String", "StrictMath", "System");

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String version() {
        return "1.0.0";
    }

    @Override
    public List<String> languages() {
        return List.of("xhtml");
    }

    @Override
    public List<Hit> detect(Input in) {
        XhtmlFacts page = (XhtmlFacts) in.extras().get(XhtmlFacts.class);
        BeanIndex index = (BeanIndex) in.extras().get(BeanIndex.class);
        if (page == null || index == null) {
            return List.of(); // without the index no root can be judged
        }
        // Without PageVariables only this page's own declarations count.
        PageVariables pages = (PageVariables) in.extras().getOrDefault(PageVariables.class, PageVariables.NONE);
        List<Hit> hits = new ArrayList<>();
        for (XhtmlFacts.Expression e : page.expressions()) {
            for (XhtmlFacts.ElPath p : e.paths()) {
                String root = p.root();
                // Implicit objects are never reported, and their properties are not checked.
                if (IMPLICIT.contains(root)) {
                    continue;
                }
                String type;
                // A declared variable hides a bean of the same name.
                if (declared(root, page, pages)) {
                    type = variableType(root, page, pages, index, 0);
                } else if (index.isBean(root)) {
                    type = index.beanType(root);
                } else {
                    // An unknown root is reported with an empty type, and its property is not
                    // checked.
                    hits.add(hit(e, p, root, ""));
                    continue;
                }
                // A property is reported only for a known type that the index says certainly lacks
                // it.
                if (p.property() != null && type != null && index.lacksMember(type, p.property())) {
                    hits.add(hit(e, p, p.property(), type));
                }
            }
        }
        return hits;
    }

    private static Hit hit(XhtmlFacts.Expression e, XhtmlFacts.ElPath p, String name, String type) {
        String path = p.property() == null ? p.root() : p.root() + "." + p.property();
        Map<String, Object> evidence = new LinkedHashMap<>();
        evidence.put("path", path);
        evidence.put("name", name);
        evidence.put("type", type);
        evidence.put("expression", e.text());
        return new Hit(p.range(), path, evidence, List.of());
    }

    private static boolean declared(String name, XhtmlFacts page, PageVariables pages) {
        return page.variables().stream().anyMatch(v -> v.name().equals(name)) || !pages.declarations(name).isEmpty();
    }

    /**
     * The type of a variable: the page's own declarations, else those of all pages, must agree on
     * one {@code #{root.member}} binding whose root has a known type; otherwise null.
     */
    private static String variableType(String name, XhtmlFacts page, PageVariables pages, BeanIndex index,
                                       int depth) {
        List<XhtmlFacts.Variable> decls = page.variables().stream().filter(v -> v.name().equals(name)).toList();
        if (decls.isEmpty()) {
            // The page's own declarations replace those of other pages; the two are not merged.
            decls = pages.declarations(name);
        }
        Set<List<Object>> bindings = decls.stream()
                .map(v -> java.util.Arrays.<Object>asList(v.root(), v.member(), v.iteration()))
                .collect(Collectors.toSet());
        // Declarations that disagree, a variable not bound to #{root.member}, or a chain deeper
        // than nine links give no type; the depth limit also ends cycles such as a bound to b and
        // b to a.
        if (bindings.size() != 1 || decls.get(0).root() == null || depth > 8) {
            return null;
        }
        // All declarations share this binding, so the first stands for them all.
        XhtmlFacts.Variable v = decls.get(0);
        // A root that is an implicit object gives no type.
        String rootType = IMPLICIT.contains(v.root()) ? null
                : declared(v.root(), page, pages) ? variableType(v.root(), page, pages, index, depth + 1)
                : index.beanType(v.root());
        String type = rootType == null ? null : index.memberType(rootType, v.member());
        // An iterating variable takes the element type of the member.
        return type == null ? null : v.iteration() ? BeanIndex.elementType(type) : type;
    }
}
