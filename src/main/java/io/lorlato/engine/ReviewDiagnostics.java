/*
 * Fills in one row per configured rule for every file in the coverage report and appends
 * remediation advice to each row. Findings are first grouped by path and rule id. Each file's
 * existing rows are then merged with synthesised rows for rules that reported nothing, and the
 * merged list replaces file.rules.
 */
package io.lorlato.engine;

import io.lorlato.api.Coverage;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.runtime.RuleSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ReviewDiagnostics {
    /** Make every configured rule's no-finding outcome explicit and auditable. */
    static void complete(ReviewResult result, RuleSnapshot rules,
                         ReviewRequest request, String level) {
        Map<String, List<Finding>> byRuleAndFile = new HashMap<>();
        for (Finding finding : result.findings) {
            // Keyed by path plus rule id, so one lookup per file and rule returns its findings; a
            // rule with no findings gets an empty list later.
            byRuleAndFile.computeIfAbsent(finding.path + "|" + finding.ruleId, ignored -> new ArrayList<>())
                    .add(finding);
        }
        for (Coverage.FileCoverage file : result.coverage.files) {
            // Insertion order puts the rows the file already had first, followed by synthesised
            // rows in snapshot order; a repeated rule id keeps its first position but holds the
            // last row.
            Map<String, Coverage.RuleCoverage> rows = new LinkedHashMap<>();
            if (file.rules != null) {
                for (Coverage.RuleCoverage row : file.rules) {
                    rows.put(row.ruleId, row);
                }
            }
            for (CompiledRule rule : rules.rules()) {
                Coverage.RuleCoverage row = rows.get(rule.id());
                if (row == null) {
                    // The first matching cause wins: an --only filter that leaves the rule out
                    // outranks disablement, which outranks scope, so a disabled rule outside the
                    // filter reads SKIPPED_FILTER.
                    String status;
                    if (request.onlyRules != null && !request.onlyRules.isEmpty()
                            && !request.onlyRules.contains(rule.id())) {
                        status = "SKIPPED_FILTER";
                    } else if (!rule.enabled()) {
                        status = "SKIPPED_DISABLED";
                    } else if (!rule.appliesTo(file.path, level)) {
                        status = "NOT_APPLICABLE";
                    } else {
                        status = "FILE_NOT_ANALYSED";
                    }
                    // Synthesised rows carry the file's own reason as detail, so the remediation
                    // is appended after it.
                    row = new Coverage.RuleCoverage(rule.id(), status, file.reason, 0L);
                    rows.put(rule.id(), row);
                }
                List<Finding> emitted = byRuleAndFile.getOrDefault(file.path + "|" + rule.id(), List.of());
                String remediation;
                switch (row.status) {
                    case "EXECUTED" -> {
                        // For example, 3 findings, of which 2 are effective and 1 has an active
                        // suppression, read "Findings: 3; effective: 2; suppressed: 1"; an empty
                        // list gets the not-proof-of-absence text instead.
                        long effective = emitted.stream().filter(finding -> finding.effective).count();
                        long suppressed = emitted.stream()
                                .filter(finding -> finding.suppression != null && finding.suppression.isActive())
                                .count();
                        remediation = emitted.isEmpty()
                                ? "Executed; no matching evidence in the supported analysis scope. This is not proof of absence."
                                : "Findings: " + emitted.size() + "; effective: " + effective
                                + "; suppressed: " + suppressed
                                + ". Inspect finding suppression, baselineState and mergedInto metadata.";
                    }
                    case "SKIPPED_DISABLED" -> remediation = "Check profile, rule enablement and configuration value sources: "
                            + rule.valueSources();
                    case "SKIPPED_FILTER" -> remediation = "Include this rule in --only, or remove the filter.";
                    case "NOT_APPLICABLE" -> remediation = "Check file language, rule scope, source level and changed containers.";
                    case "CIRCUIT_OPEN", "TIMEOUT" -> remediation = "Check rule errors or increase the review/rule time budget.";
                    case "FAILED", "PARTIAL" -> remediation = "Check coverage issues; fix parsing, classpath, JDK or missing detector capabilities.";
                    case "SKIPPED_MODE" -> remediation = "Select a supported comparison mode.";
                    // FILE_NOT_ANALYSED and any status not listed above fall through to this
                    // generic advice.
                    default -> remediation = "Check file exclusions, read errors and review budget.";
                }
                // Remediation is appended after any existing detail, separated by one space.
                row.detail = (row.detail == null ? "" : row.detail + " ") + remediation;
            }
            // Rows whose rule id is not in the snapshot are kept, but they get no remediation.
            file.rules = new ArrayList<>(rows.values());
        }
    }
}
