package io.lorlato.engine.merge;

import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.EvidenceSource;
import io.lorlato.api.Finding;
import io.lorlato.api.Severity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Merges findings of different rules on the same spot into one shown finding, and groups findings by
 * path and line. The result depends only on serialised fields and list order.
 */
public final class FindingMerger {

    private FindingMerger() {
    }

    /**
     * Every finding, in order. Effective, unmerged findings with the same path, primary start line and
     * container from different rules merge: the primary is the one with the highest severity, then
     * confidence, then the first; the others get {@code mergedInto} = its resultId, and its
     * evidenceSources list every member.
     */
    public static List<Finding> merge(List<Finding> all) {
        // Arrays.asList compares element by element with nulls equal, so findings without a path,
        // line or container group with each other.
        Map<List<Object>, List<List<Finding>>> byKey = new LinkedHashMap<>();
        for (Finding f : all) {
            // Non-effective findings and those already merged into another never join a group.
            if (!f.effective || f.mergedInto != null) continue;
            List<List<Finding>> groups = byKey.computeIfAbsent(
                    Arrays.asList(f.path, line(f), f.containerSignature),
                    k -> new ArrayList<>());
            // One finding per rule in a group; a repeat of a rule starts the next group.
            List<Finding> target = null;
            for (List<Finding> g : groups)
                if (g.stream().noneMatch(x -> Objects.equals(x.ruleId, f.ruleId))) {
                    target = g;
                    break;
                }
            if (target == null) groups.add(target = new ArrayList<>());
            target.add(f);
        }
        for (List<List<Finding>> groups : byKey.values())
            for (List<Finding> g : groups)
                if (g.size() > 1) mergeGroup(g);
        // Findings are changed in place. The returned list is new but holds the same objects in
        // the same order.
        return new ArrayList<>(all);
    }

    private static void mergeGroup(List<Finding> group) {
        // Replaced only by a strictly stronger finding, so ties keep the earliest.
        Finding primary = group.get(0);
        for (Finding f : group)
            if (rank(f.severity, Severity.values().length) < rank(primary.severity, Severity.values().length)
                    || (f.severity == primary.severity
                        && rank(f.confidenceBand, ConfidenceBand.values().length)
                            < rank(primary.confidenceBand, ConfidenceBand.values().length)))
                primary = f;
        List<EvidenceSource> sources = new ArrayList<>();
        for (Finding f : group) {
            // The primary's own mergedInto stays null.
            if (f != primary) f.mergedInto = primary.resultId;
            EvidenceSource s = new EvidenceSource();
            s.kind = kind(f);
            s.ruleId = f.ruleId;
            // Falls back to the title when the message or its summary is null.
            s.summary = f.message != null && f.message.summary != null ? f.message.summary : f.title;
            sources.add(s);
        }
        // Overwrites any evidenceSources the primary had.
        primary.evidenceSources = sources;
    }

    // Lower is stronger; null is weakest.
    private static int rank(Enum<?> e, int weakest) {
        // Relies on enums declared strongest first. Passing values().length ranks null below every
        // constant: ERROR 0, WARNING 1, INFO 2, null 3.
        return e == null ? weakest : e.ordinal();
    }

    /** Groups of the same instances by path and primary start line, in order of first appearance. */
    public static List<List<Finding>> groups(List<Finding> findings) {
        List<List<Finding>> out = new ArrayList<>();
        for (List<Integer> g : groupIndices(findings)) {
            List<Finding> members = new ArrayList<>();
            for (int i : g) members.add(findings.get(i));
            out.add(members);
        }
        return out;
    }

    /** {@link #groups} as indices into {@code findings}. */
    public static List<List<Integer>> groupIndices(List<Finding> findings) {
        // Unlike merge, this takes every finding, effective or not, and keys by path and line
        // only, without the container.
        Map<List<Object>, List<Integer>> byKey = new LinkedHashMap<>();
        for (int i = 0; i < findings.size(); i++) {
            Finding f = findings.get(i);
            byKey.computeIfAbsent(Arrays.asList(f.path, line(f)), k -> new ArrayList<>())
                    .add(i);
        }
        return new ArrayList<>(byKey.values());
    }

    /** The evidence kind of a finding: its detector id. */
    public static String kind(Finding f) {
        return f.detectorId;
    }

    private static Integer line(Finding f) {
        // Without a location or range the line is null, and such findings on one path share a
        // group.
        return f.primaryLocation == null || f.primaryLocation.range == null ? null : f.primaryLocation.range.startLine;
    }
}
