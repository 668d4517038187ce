/*
 * Renders a ReviewResult as localized plain text: a header with status, quality and rule packages,
 * then each shown finding, then test hints, impact, resolved findings, coverage, limitations and
 * errors, and finally a closing statement. Every label comes from EngineMessages for the given
 * locale. The verbose flag widens the output to non-effective findings, raw evidence entries and
 * all coverage issue codes. The number of findings actually printed decides which closing line
 * appears.
 */
package io.lorlato.engine.report;

import io.lorlato.api.BaselineState;
import io.lorlato.api.Coverage;
import io.lorlato.api.EvidenceSource;
import io.lorlato.api.Finding;
import io.lorlato.api.ImpactHint;
import io.lorlato.api.ReviewError;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.TestHint;
import io.lorlato.engine.EngineMessages;
import io.lorlato.engine.merge.FindingMerger;

import java.util.List;
import java.util.Map;

/** Human-readable report. */
public final class TextReport {
    private TextReport() {
    }

    public static String write(ReviewResult result, String locale, boolean verbose) {
        EngineMessages m = EngineMessages.forLocale(locale);
        StringBuilder out = new StringBuilder();
        out.append("[LorlaTo] ").append(m.get("report.header")).append('\n');
        out.append(m.get("report.status")).append(": ").append(result.status)
                .append("   ").append(m.get("report.quality")).append(": ")
                .append(result.analysisQuality).append('\n');
        if (result.rules != null) {
            out.append(m.get("report.rules")).append(": ");
            // Each package prints as "id@version (trust) " with a trailing space.
            result.rules.packages.forEach(p -> out.append(p.packageId).append('@')
                    .append(p.packageVersion).append(" (").append(p.trust).append(") "));
            out.append('\n');
        }
        out.append('\n');

        // Counts only the findings printed after the merged and non-effective filters, not
        // result.findings.size().
        int shown = 0;
        for (Finding finding : result.findings) {
            if (finding.mergedInto != null) {
                continue; // shown through the parent
            }
            if (!finding.effective && !verbose) {
                continue; // non-effective findings only in verbose mode
            }
            shown++;
            out.append(finding.severity).append(" / ")
                    .append(m.get("report.priority")).append(' ')
                    .append(finding.reviewPriority);
            // A suppression reason can appear only in verbose mode, because non-effective findings
            // are skipped otherwise.
            if (!finding.effective && finding.suppression != null) {
                out.append("   [").append(m.get("report.suppressed")).append(": ")
                        .append(finding.suppression.reason).append(']');
            }
            if (finding.baselineState == BaselineState.EXISTING) {
                out.append("   [").append(m.get("report.baselineExisting")).append(']');
            }
            out.append('\n');
            out.append(m.get("report.rule")).append(": ").append(finding.ruleId)
                    .append("  ").append(finding.ruleVersion).append('\n');
            out.append(m.get("report.location")).append(": ").append(finding.path);
            // The path comes from finding.path; line and column are added only when a primary
            // location with a range exists, giving for example "path:12:5".
            if (finding.primaryLocation != null && finding.primaryLocation.range != null) {
                out.append(':').append(finding.primaryLocation.range.startLine)
                        .append(':').append(finding.primaryLocation.range.startColumn);
            }
            if (finding.primaryElementIndex != null) {
                // The element index is stored zero-based and printed one-based, so index 0 shows
                // as element 1.
                out.append("  ").append(m.get("report.element",
                        finding.primaryElementIndex + 1));
            }
            out.append('\n');
            if (finding.message != null) {
                out.append('\n').append(finding.message.summary).append('\n');
                if (finding.message.explanation != null) {
                    out.append(finding.message.explanation).append('\n');
                }
                if (finding.message.suggestion != null) {
                    out.append(finding.message.suggestion).append('\n');
                }
            }
            // A single evidence source is not listed; the block appears only from two sources
            // upward.
            if (finding.evidenceSources.size() > 1) {
                out.append(m.get("report.evidence")).append(":\n");
                for (EvidenceSource source : finding.evidenceSources) {
                    out.append("  - ").append(source.kind).append(" (").append(source.ruleId)
                            .append("): ").append(source.summary).append('\n');
                }
            }
            if (verbose) {
                for (Map.Entry<String, Object> entry : finding.evidence.entrySet()) {
                    // Verbose mode prints every evidence entry through toString except the
                    // sourceRanges and symbolIdentity keys.
                    if (entry.getKey().equals("sourceRanges") || entry.getKey().equals("symbolIdentity")) {
                        continue;
                    }
                    out.append("    ").append(entry.getKey()).append(" = ")
                            .append(entry.getValue()).append('\n');
                }
            }
            out.append(m.get("report.verdict")).append(": ")
                    .append(finding.businessVerdict).append("\n\n");
        }

        if (!result.testHints.isEmpty()) {
            out.append(m.get("report.testHints")).append(":\n");
            for (TestHint hint : result.testHints) {
                // A hint without a test path prints "-" in its place.
                out.append("  - ").append(hint.testPath == null ? "-" : hint.testPath)
                        .append(" [").append(hint.basis).append(", ").append(hint.confidence)
                        .append("] ").append(hint.note).append('\n');
            }
            out.append('\n');
        }
        if (!result.impact.isEmpty()) {
            out.append(m.get("report.impact")).append(":\n");
            for (ImpactHint hint : result.impact) {
                out.append("  ").append(hint.member).append('\n');
                for (ImpactHint.Caller caller : hint.callers) {
                    out.append("    <- ").append(caller.path).append(':').append(caller.line)
                            .append("  ").append(caller.member).append(" [").append(caller.basis)
                            .append("]\n");
                }
                hint.unknowns.forEach(u -> out.append("    ? ").append(u).append('\n'));
            }
            out.append('\n');
        }
        if (!result.resolvedFindings.isEmpty()) {
            out.append(m.get("report.resolved")).append(":\n");
            // Resolved findings are grouped by FindingMerger.groups. Each group prints one line
            // with its distinct rule ids, so rules A, A and B give "A + B", followed by the first
            // finding's path and its summary, or its title when it has no message.
            for (List<Finding> risk : FindingMerger.groups(result.resolvedFindings)) {
                Finding lead = risk.get(0);
                out.append("  - ")
                        .append(String.join(" + ", risk.stream().map(r -> r.ruleId).distinct().toList()))
                        .append(' ').append(lead.path).append(": ")
                        .append(lead.message == null ? lead.title : lead.message.summary)
                        .append('\n');
            }
            out.append('\n');
        }

        Coverage coverage = result.coverage;
        out.append(m.get("report.coverage")).append(": ")
                .append(m.get("report.files", coverage.filesScanned, coverage.filesExcluded,
                        coverage.filesFailed, coverage.filesSkipped))
                .append("; ")
                .append(m.get("report.rulesRun", coverage.rulesExecuted, coverage.rulesSkipped))
                .append('\n');
        // The non-verbose report hides unused suppressions, configuration
        // warnings and environment detail
        List<Coverage.CoverageIssue> visibleIssues = coverage.issues.stream()
                .filter(issue -> verbose || switch (issue.code) {
                    // These codes are hidden unless verbose; every other code is always listed.
                    case "SUPPRESSION_UNUSED", "CONFIG_WARNING", "ENVIRONMENT" -> false;
                    default -> true;
                })
                .toList();
        if (!visibleIssues.isEmpty()) {
            out.append(m.get("report.limitations")).append(":\n");
            for (Coverage.CoverageIssue issue : visibleIssues) {
                out.append("  - ").append(issue.code)
                        .append(issue.ruleId == null ? "" : " [" + issue.ruleId + "]")
                        .append(issue.path == null ? "" : " " + issue.path)
                        .append(": ").append(issue.detail)
                        .append(issue.count > 1 ? " (x" + issue.count + ")" : "").append('\n');
            }
        }
        if (!result.errors.isEmpty()) {
            out.append(m.get("report.errors")).append(":\n");
            for (ReviewError error : result.errors) {
                // Each error prints through its own toString, unlike the "code: message" form used
                // in SARIF.
                out.append("  - ").append(error).append('\n');
            }
        }
        out.append('\n');
        // With nothing shown, the no-risk wording is gated by noRiskStatementAllowed()
        if (shown == 0) {
            out.append(result.noRiskStatementAllowed()
                    ? m.get("report.noRisk") : m.get("report.notComplete")).append('\n');
        } else if (!result.coverage.allApplicableChecksCompleted) {
            out.append(m.get("report.notComplete")).append('\n');
        }
        return out.toString();
    }
}
