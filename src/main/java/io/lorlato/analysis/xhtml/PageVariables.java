package io.lorlato.analysis.xhtml;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.ArrayList;

/** The variables every page of the project declares, so one page may use what another passes to it. */
public final class PageVariables {

    /** No pages. */
    public static final PageVariables NONE = of(List.of());

    /** The variables one page declares. */
    public record Page(String path, List<XhtmlFacts.Variable> variables) {
    }

    private final Map<String, List<XhtmlFacts.Variable>> declared;
    private final Set<String> memberNames;

    private PageVariables(Map<String, List<XhtmlFacts.Variable>> declared, Set<String> memberNames) {
        this.declared = declared;
        this.memberNames = memberNames;
    }

    /** Reads one page's declarations; never throws. */
    public static Page page(String path, String text) {
        return new Page(path, XhtmlAnalyzer.variables(new XmlScanner(text)));
    }

    public static PageVariables of(List<Page> pages) {
        Map<String, List<XhtmlFacts.Variable>> declared = new HashMap<>();
        Set<String> members = new LinkedHashSet<>();
        for (Page p : pages) {
            for (XhtmlFacts.Variable v : p.variables()) {
                // The same name on several pages keeps every declaration, in page order.
                declared.computeIfAbsent(v.name(), k -> new ArrayList<>()).add(v);
                // member is the property of a "#{bean.prop}" binding.
                if (v.member() != null) {
                    members.add(v.member());
                }
            }
        }
        // The lists are copied before the map, so the whole result is immutable.
        declared.replaceAll((k, v) -> List.copyOf(v));
        return new PageVariables(Map.copyOf(declared), Set.copyOf(members));
    }

    /** The bean member names that page variables are bound to; the bean index keeps their types. */
    public Set<String> memberNames() {
        return memberNames;
    }

    /** Every declaration of this variable name across the pages. */
    public List<XhtmlFacts.Variable> declarations(String name) {
        // An unknown name gives an empty list, never null.
        return declared.getOrDefault(name, List.of());
    }
}
