/*
 * Finds, for each requested member, the calls to it within the given file facts and turns them
 * into impact hints. Members are first picked from files whose path is a key of the target map,
 * keyed by signature. Every call in every file is then checked against each picked member by
 * simple name. A call counts as resolved when its callee type equals the member's declaring type,
 * or as a name-only candidate when it is unresolved and has no callee type; anything else is
 * skipped.
 */
package io.lorlato.engine.impact;

import io.lorlato.analysis.java.facts.CallFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.MemberFact;
import io.lorlato.api.ImpactHint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Symbol-table callers, only inside the indexed sources; each caller states how it was resolved. */
public final class CallImpactAnalyzer {
  private static final List<String> UNKNOWNS = List.of(
      "overriding methods and interface dispatch are not followed",
      "reflection, dependency injection, framework callbacks and generated code are not covered",
      "only sources inside the project's source roots were indexed");

  public List<ImpactHint> hints(Collection<JavaFileFacts> projectFacts,
                                Map<String, Set<String>> targetsByPath) {
    // Keyed by signature, so a signature listed under two paths keeps the member from the later
    // file, and pathOf records that same later path.
    Map<String, MemberFact> members = new LinkedHashMap<>();
    Map<String, String> pathOf = new LinkedHashMap<>();
    for (JavaFileFacts f : projectFacts) {
      Set<String> wanted = targetsByPath.get(f.path());
      if (wanted == null) continue;
      for (MemberFact m : f.members())
        if (wanted.contains(m.signature())) {
          members.put(m.signature(), m);
          pathOf.put(m.signature(), f.path());
        }
    }
    List<ImpactHint> out = new ArrayList<>();
    for (MemberFact m : members.values()) {
      ImpactHint h = new ImpactHint();
      h.path = pathOf.get(m.signature());
      h.member = m.signature();
      for (JavaFileFacts f : projectFacts)
        for (CallFact c : f.calls()) {
          if (!c.calleeName().equals(m.name())) continue;
          boolean resolved = c.resolved() && m.declaringType().equals(c.calleeType());
          // An unresolved call that names some type is dropped. Only one with no type at all is
          // kept, so a bare `run()` matches every picked member named run.
          boolean candidate = !c.resolved() && c.calleeType() == null;
          if (!resolved && !candidate) continue;
          ImpactHint.Caller caller = new ImpactHint.Caller();
          caller.path = f.path();
          caller.member = c.callerSignature();
          caller.line = c.range().startLine;
          caller.basis = resolved ? "RESOLVED" : "NAME_ONLY";
          h.callers.add(caller);
        }
      h.unknowns.addAll(UNKNOWNS);
      // Inserted at index 0 so the missing-caller note comes before the fixed limits.
      if (h.callers.isEmpty()) h.unknowns.add(0, "no direct caller found in the indexed sources");
      out.add(h);
    }
    return out;
  }
}
