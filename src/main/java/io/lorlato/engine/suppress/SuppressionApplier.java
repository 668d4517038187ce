package io.lorlato.engine.suppress;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.Coverage;
import io.lorlato.api.Finding;
import io.lorlato.api.FindingMessage;
import io.lorlato.api.Location;
import io.lorlato.api.Severity;
import io.lorlato.api.SuppressionInfo;
import io.lorlato.engine.EngineMessages;
import io.lorlato.rules.model.PackageManifest;
import io.lorlato.rules.runtime.Fingerprints;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Applies acceptances to completed findings: inline directives first, then
 * repository entries — a finding with an active inline suppression is not fed to
 * the file matcher. A finding whose acceptance is {@code ACTIVE} loses
 * {@code effective}; other statuses are recorded but do not clear it.
 */
public final class SuppressionApplier {

    /** Engine-owned meta-rule for a rejected suppression-shaped comment. */
    public static final String META_RULE_ID = "SR-META-SUPPRESSION-001";

    /** Unused-directive coverage issues plus invalid-comment diagnostic findings. */
    public record Outcome(List<Coverage.CoverageIssue> issues, List<Finding> diagnostics) {
    }

    private SuppressionApplier() {
    }

    /**
     * Marks suppressed findings and reports inline directives that matched
     * nothing plus invalid suppression comments — the latter as both an
     * {@code INVALID_SUPPRESSION} coverage issue and a diagnostic finding.
     * Problems of the suppressions file become coverage issues too.
     *
     * @param findings the file's completed findings (mutated in place)
     * @param facts    the file's facts (comments feed inline directives)
     * @param file     the repository acceptances
     * @param policy   the team policy (duration cap), or {@code null}
     * @param today    the comparison day for expiry checks
     * @param messages wording for invalid-comment findings
     * @return coverage issues plus the invalid-comment diagnostic findings
     */
    public static Outcome apply(List<Finding> findings, JavaFileFacts facts,
                                FileSuppressions.Loaded file, PackageManifest.TeamPolicy policy,
                                LocalDate today, EngineMessages messages) {
        List<Coverage.CoverageIssue> issues = new ArrayList<>();
        List<Finding> diagnostics = new ArrayList<>();
        InlineSuppressions.Parsed inline = InlineSuppressions.parse(facts);
        Set<InlineSuppressions.Directive> used = new HashSet<>();
        Integer maxDays = policy == null ? null : policy.maxSuppressionDays();
        for (Finding f : findings) {
            // Inline directives win: they suppress before the repository file is consulted.
            for (InlineSuppressions.Directive d : inline.directives()) {
                // The first directive that names this rule and targets the finding is used; any
                // later directive aimed at the same finding stays unused.
                if (!d.ruleIds().contains(f.ruleId) || !targets(d, f)) {
                    continue;
                }
                used.add(d);
                SuppressionInfo s = new SuppressionInfo();
                s.kind = SuppressionInfo.Kind.INLINE;
                s.reason = d.reason();
                s.expiresAt = d.until() == null ? null : d.until().toString();
                s.source = f.path + ":" + d.commentLine();
                // Inline directives are never wide and count as approved, so only expiry and the
                // policy cap affect them.
                s.status = status(d.until(), today, maxDays, false, true);
                attach(f, s);
                break;
            }
            // Only an active inline suppression skips the file; an expired or not-permitted one
            // can still be replaced by an active file entry.
            if (f.suppression != null && f.suppression.isActive()) {
                continue; // inline wins — the repository file is not consulted
            }
            for (FileSuppressions.Entry e : file.entries()) {
                // A null member, fingerprint or ruleVersions places no limit on that field; ruleId
                // and the path glob must always match.
                if (!e.ruleId().equals(f.ruleId) || !e.path().matches(f.path)
                        || (e.member() != null && !e.member().equals(f.containerSignature))
                        || (e.fingerprint() != null && !e.fingerprint().equals(f.fingerprint))
                        || (e.ruleVersions() != null && !e.ruleVersions().includes(f.ruleVersion))) {
                    continue;
                }
                SuppressionInfo s = new SuppressionInfo();
                s.kind = SuppressionInfo.Kind.FILE;
                s.id = e.id();
                s.reason = e.reason();
                s.owner = e.owner();
                s.approvedBy = e.approvedBy();
                s.createdAt = e.createdAt() == null ? null : e.createdAt().toString();
                s.expiresAt = e.expiresAt() == null ? null : e.expiresAt().toString();
                // file acceptances name their yaml entry
                s.source = ".lorlato/suppressions.yaml#" + e.id();
                s.status = status(e.expiresAt(), today, maxDays, e.isWide(), e.approvedBy() != null);
                attach(f, s);
                // A non-active match is attached but the search continues, so a later entry that
                // is active can still take its place.
                if (s.isActive()) {
                    break;
                }
            }
        }
        for (InlineSuppressions.Directive d : inline.directives()) {
            if (!used.contains(d)) {
                issues.add(new Coverage.CoverageIssue("SUPPRESSION_UNUSED",
                        String.join(",", d.ruleIds()), facts.path(),
                        "suppression comment on line " + d.commentLine() + " matched no finding", 1));
            }
        }
        for (InlineSuppressions.Invalid bad : inline.invalid()) {
            issues.add(new Coverage.CoverageIssue("INVALID_SUPPRESSION", null, facts.path(),
                    "line " + bad.range().startLine + ": " + bad.problem(), 1));
            diagnostics.add(diagnostic(facts, bad, messages));
        }
        for (String p : file.problems()) {
            issues.add(new Coverage.CoverageIssue("INVALID_SUPPRESSION", null,
                    ".lorlato/suppressions.yaml", p, 1));
        }
        return new Outcome(issues, diagnostics);
    }

    /** A directive targets its finding when the line is the primary one or the container's first line. */
    private static boolean targets(InlineSuppressions.Directive d, Finding f) {
        // The fallbacks -2 and -3 differ from each other and from every real line number, so a
        // missing range never matches a target, not even -1 from nextCodeLine.
        int primary = f.primaryLocation != null && f.primaryLocation.range != null
                ? f.primaryLocation.range.startLine : -2;
        int container = f.containerRange != null ? f.containerRange.startLine : -3;
        return d.targetLine() == primary || d.targetLine() == container;
    }

    private static void attach(Finding f, SuppressionInfo s) {
        // An active suppression already attached is never replaced; an inactive one is overwritten
        // by the latest match.
        if (f.suppression == null || !f.suppression.isActive()) {
            f.suppression = s;
        }
        if (s.isActive()) {
            f.effective = false;
        }
    }

    /**
     * Status rules: expired acceptances lapse; a WIDE acceptance without an approver
     * is {@code NOT_PERMITTED}; so is one with no expiry or an expiry beyond
     * {@code maxSuppressionDays} from today, when the policy sets that cap.
     */
    static SuppressionInfo.Status status(LocalDate expires, LocalDate today, Integer maxDays,
                                         boolean wide, boolean approved) {
        // The expiry day itself is still valid, because isBefore is false when the dates are
        // equal.
        if (expires != null && expires.isBefore(today)) {
            return SuppressionInfo.Status.EXPIRED;
        }
        if (wide && !approved) {
            return SuppressionInfo.Status.NOT_PERMITTED;
        }
        // With a cap of 30 and today 2024-01-01, an expiry up to 2024-01-31 is allowed; once a cap
        // is set, having no expiry is never allowed.
        if (maxDays != null && (expires == null || expires.isAfter(today.plusDays(maxDays)))) {
            return SuppressionInfo.Status.NOT_PERMITTED;
        }
        return SuppressionInfo.Status.ACTIVE;
    }

    private static Finding diagnostic(JavaFileFacts facts, InlineSuppressions.Invalid bad,
                                      EngineMessages messages) {
        Finding f = new Finding();
        f.ruleId = META_RULE_ID;
        f.ruleVersion = "1.0.0";
        f.detectorId = "engine.suppression-syntax";
        f.detectorVersion = "1.0.0";
        // All wording comes from the message catalog.
        f.title = messages.get("meta.suppression.invalid.title");
        f.severity = Severity.WARNING;
        f.confidenceBand = ConfidenceBand.HIGH;
        f.reviewPriority = ConfidenceBand.HIGH;
        f.path = facts.path();
        f.primaryLocation = new Location(facts.path(), bad.range(), null, "PRIMARY", "CURRENT", null);
        f.message = new FindingMessage(messages.get("meta.suppression.invalid.summary",
                bad.problem()), null, messages.get("meta.suppression.invalid.suggestion"));
        f.suggestedAction = f.message.suggestion;
        f.evidence.put("comment", bad.raw());
        f.evidence.put("problem", bad.problem());
        f.analysisQuality = AnalysisQuality.RESOLVED;
        f.snapshotContentHash = facts.source().contentHash();
        // The fingerprint is built from the comment text, not its line, so it stays the same when
        // the comment moves.
        f.fingerprint = Fingerprints.of(META_RULE_ID, facts.path(), bad.raw());
        return f;
    }
}
