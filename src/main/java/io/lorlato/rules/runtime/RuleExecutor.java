package io.lorlato.rules.runtime;

import io.lorlato.analysis.diff.ChangedLines;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.MemberFact;
import io.lorlato.api.CancelToken;
import io.lorlato.api.Coverage;
import io.lorlato.api.EvidenceSource;
import io.lorlato.api.Finding;
import io.lorlato.api.FindingMessage;
import io.lorlato.api.Location;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.Severity;
import io.lorlato.api.SourceRange;
import io.lorlato.rules.catalog.Detector;
import io.lorlato.rules.compile.CompiledRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a snapshot's rules over one file's facts. Every rule of the snapshot gets one {@link Run}
 * row; a detector that throws is FAILED, one past the rule budget is TIMEOUT, and after three
 * failures or timeouts of one rule in a review its circuit opens.
 */
public final class RuleExecutor {

    /** How a rule fared on one file. */
    public enum RunStatus {
        EXECUTED, PARTIAL, FAILED, TIMEOUT, CIRCUIT_OPEN, SKIPPED_MODE, SKIPPED_DISABLED,
        SKIPPED_FILTER, NOT_APPLICABLE
    }

    /** One rule on one file. */
    public record Run(String ruleId, RunStatus status, String detail, long durationNanos) {
        public boolean countsAsExecuted() {
            return status == RunStatus.EXECUTED || status == RunStatus.PARTIAL;
        }

        public boolean reducesCoverage() {
            return status == RunStatus.FAILED || status == RunStatus.PARTIAL
                    || status == RunStatus.CIRCUIT_OPEN;
        }
    }

    /** The result for one file: rows, coverage issues, informational notes and findings. */
    public record Outcome(List<Run> runs, List<Coverage.CoverageIssue> issues,
                          List<Coverage.CoverageIssue> notes, List<Finding> findings) {
    }

    /**
     * The review's settings for rule runs; {@code onlyRules} empty means every rule,
     * {@code locale} null means English.
     */
    public record Context(ReviewMode mode, String locale, String sourceLevel, Set<String> onlyRules,
                          long ruleBudgetMs) {
    }

    /** Per-review failure counts; a rule's circuit opens at {@link #LIMIT} failures or timeouts. */
    public static final class Health {
        public static final int LIMIT = 3;
        private final Map<String, Integer> failures = new ConcurrentHashMap<>();

        void failed(String ruleId) {
            failures.merge(ruleId, 1, Integer::sum);
        }

        boolean open(String ruleId) {
            return failures.getOrDefault(ruleId, 0) >= LIMIT;
        }
    }

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_.]+)}");

    /** Detector calls run here so a rule past its budget can be left behind. */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "lorlato-rule");
        t.setDaemon(true);
        return t;
    });

    public Outcome execute(RuleSnapshot rules, JavaFileFacts facts, JavaFileFacts baseFacts,
                           ChangedLines changed, Context ctx, Health health, CancelToken cancel,
                           Map<Class<?>, Object> extras) {
        List<Run> runs = new ArrayList<>();
        List<Coverage.CoverageIssue> issues = new ArrayList<>();
        List<Coverage.CoverageIssue> notes = new ArrayList<>();
        List<Finding> findings = new ArrayList<>();
        String path = facts.path();
        for (CompiledRule rule : rules.rules()) {
            String id = rule.id();
            if (!ctx.onlyRules().isEmpty() && !ctx.onlyRules().contains(id)) {
                runs.add(new Run(id, RunStatus.SKIPPED_FILTER, null, 0));
            } else if (!rule.enabled()) {
                runs.add(new Run(id, RunStatus.SKIPPED_DISABLED, null, 0));
            } else if (!rule.appliesTo(path, ctx.sourceLevel())) {
                runs.add(new Run(id, RunStatus.NOT_APPLICABLE, null, 0));
            } else if (rule.detector().requiresComparison() && baseFacts == null) {
                String detail = ctx.mode() == ReviewMode.SINGLE
                        ? "compares with a base version; this review mode has none"
                        : "compares with a base version; this file has none";
                runs.add(new Run(id, RunStatus.SKIPPED_MODE, detail, 0));
                notes.add(new Coverage.CoverageIssue("RULE_REQUIRES_COMPARISON", id, path, detail, 1));
            } else if (health.open(id)) {
                String detail = "skipped after " + Health.LIMIT + " failures or timeouts in this review";
                runs.add(new Run(id, RunStatus.CIRCUIT_OPEN, detail, 0));
                issues.add(new Coverage.CoverageIssue("RULE_SKIPPED_CIRCUIT_OPEN", id, path, detail, 1));
            } else if (cancel != null && cancel.shouldStop()) {
                String detail = "not run: the review budget ran out or the review was cancelled";
                runs.add(new Run(id, RunStatus.TIMEOUT, detail, 0));
                issues.add(new Coverage.CoverageIssue("RULE_SKIPPED_TIMEOUT", id, path, detail, 1));
            } else {
                runs.add(run(rule, facts, baseFacts, changed, ctx, health, cancel, extras, issues, findings));
            }
        }
        return new Outcome(runs, issues, notes, findings);
    }

    private Run run(CompiledRule rule, JavaFileFacts facts, JavaFileFacts baseFacts,
                    ChangedLines changed, Context ctx, Health health, CancelToken cancel,
                    Map<Class<?>, Object> extras, List<Coverage.CoverageIssue> issues,
                    List<Finding> findings) {
        String id = rule.id();
        Detector.Input in = new Detector.Input(facts, baseFacts, rule.parameters(),
                extras == null ? Map.of() : extras);
        long started = System.nanoTime();
        List<Detector.Hit> hits;
        Future<List<Detector.Hit>> call = POOL.submit(() -> rule.detector().detect(in));
        try {
            hits = await(call, ctx.ruleBudgetMs(), cancel);
        } catch (TimeoutException e) {
            call.cancel(true);
            String detail;
            if (cancel != null && cancel.shouldStop()) {
                // The review stopped, not the rule: no mark against the rule's health.
                detail = "stopped: the review budget ran out or the review was cancelled";
            } else {
                health.failed(id);
                detail = "exceeded the rule budget of " + ctx.ruleBudgetMs() + " ms";
            }
            issues.add(new Coverage.CoverageIssue("RULE_SKIPPED_TIMEOUT", id, facts.path(), detail, 1));
            return new Run(id, RunStatus.TIMEOUT, detail, System.nanoTime() - started);
        } catch (ExecutionException e) {
            health.failed(id);
            Throwable t = e.getCause() == null ? e : e.getCause();
            String detail = "detector " + rule.detector().id() + " failed: " + t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : ": " + t.getMessage());
            issues.add(new Coverage.CoverageIssue("RULE_FAILED", id, facts.path(), detail, 1));
            return new Run(id, RunStatus.FAILED, detail, System.nanoTime() - started);
        } catch (InterruptedException e) {
            call.cancel(true);
            Thread.currentThread().interrupt();
            String detail = "interrupted";
            issues.add(new Coverage.CoverageIssue("RULE_SKIPPED_TIMEOUT", id, facts.path(), detail, 1));
            return new Run(id, RunStatus.TIMEOUT, detail, System.nanoTime() - started);
        }
        long took = System.nanoTime() - started;
        String lang = lang(ctx.locale());
        for (Detector.Hit h : hits == null ? List.<Detector.Hit>of() : hits) {
            // A finding is kept only when its primary range meets a changed line.
            if (changed.intersects(h.range())) {
                findings.add(finding(rule, facts, h, lang));
            }
        }
        return new Run(id, RunStatus.EXECUTED, null, took);
    }

    /** Waits for the detector within the budget, giving up early when the review stops. */
    private static List<Detector.Hit> await(Future<List<Detector.Hit>> call, long budgetMs,
                                            CancelToken cancel)
            throws TimeoutException, ExecutionException, InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMs);
        while (true) {
            long left = deadline - System.nanoTime();
            if (budgetMs > 0 && left <= 0) {
                throw new TimeoutException();
            }
            try {
                long slice = budgetMs > 0 ? Math.min(left, TimeUnit.MILLISECONDS.toNanos(100))
                        : TimeUnit.MILLISECONDS.toNanos(100);
                return call.get(slice, TimeUnit.NANOSECONDS);
            } catch (TimeoutException e) {
                if (cancel != null && cancel.shouldStop()) {
                    throw e;
                }
            }
        }
    }

    private static Finding finding(CompiledRule rule, JavaFileFacts facts, Detector.Hit h, String lang) {
        Finding f = new Finding();
        f.ruleId = rule.id();
        f.ruleVersion = rule.version();
        f.detectorId = rule.detector().id();
        f.detectorVersion = rule.detector().version();
        f.severity = rule.severity();
        f.confidenceBand = rule.confidence();
        f.reviewPriority = rule.confidence();
        f.businessVerdict = rule.severity() == Severity.ERROR ? "MUST_FIX"
                : rule.severity() == Severity.WARNING ? "SHOULD_FIX" : "CONSIDER";
        f.path = facts.path();
        f.primaryLocation = new Location(facts.path(), h.range(), null, "PRIMARY", "CURRENT", null);
        if (h.related() != null) {
            f.relatedLocations.addAll(h.related());
        }
        MemberFact container = container(facts, h.range());
        if (container != null) {
            f.containerSignature = container.signature();
            f.containerRange = container.range();
        }
        if (h.evidence() != null) {
            f.evidence.putAll(h.evidence());
        }
        CompiledRule.Message m = pick(rule, lang);
        if (m != null) {
            f.title = fill(m.title(), f.evidence);
            f.message = message(rule, f, lang);
            f.suggestedAction = f.message.suggestion;
        }
        EvidenceSource source = new EvidenceSource();
        source.kind = rule.detector().id();
        source.ruleId = rule.id();
        source.summary = f.message == null ? null : f.message.summary;
        f.evidenceSources.add(source);
        f.analysisQuality = facts.quality();
        f.snapshotContentHash = facts.source() == null ? null : facts.source().contentHash();
        f.fingerprint = Fingerprints.of(rule.id(), facts.path(),
                f.containerSignature == null ? "" : f.containerSignature, h.evidenceText());
        f.effective = true;
        return f;
    }

    /** The innermost member whose range holds the whole hit range. */
    private static MemberFact container(JavaFileFacts facts, SourceRange r) {
        if (r == null) {
            return null;
        }
        MemberFact best = null;
        for (MemberFact m : facts.members()) {
            SourceRange mr = m.range();
            if (mr != null && mr.startOffset <= r.startOffset && r.endOffset <= mr.endOffset
                    && (best == null || mr.endOffset - mr.startOffset
                    < best.range().endOffset - best.range().startOffset)) {
                best = m;
            }
        }
        return best;
    }

    /**
     * The rule's message in {@code lang} ("zh", "ja", "en"; a regional tag uses its language),
     * English when the rule has none in that language, with {@code {name}} placeholders filled
     * from the finding's evidence. Null when the rule has no messages.
     */
    public static FindingMessage message(CompiledRule rule, Finding finding, String lang) {
        CompiledRule.Message m = pick(rule, lang(lang));
        if (m == null) {
            return null;
        }
        Map<String, Object> evidence = finding.evidence == null ? Map.of() : finding.evidence;
        return new FindingMessage(fill(m.summary(), evidence), fill(m.explanation(), evidence),
                fill(m.suggestion(), evidence));
    }

    private static CompiledRule.Message pick(CompiledRule rule, String lang) {
        CompiledRule.Message m = rule.messages().get(lang);
        return m != null ? m : rule.messages().get("en");
    }

    /** "zh-CN" and "zh_CN" give "zh"; null or blank gives "en". */
    static String lang(String locale) {
        if (locale == null || locale.isBlank()) {
            return "en";
        }
        return locale.strip().split("[-_]", 2)[0].toLowerCase(Locale.ROOT);
    }

    /** Replaces each {name} that the evidence holds; other braces stay as written. */
    private static String fill(String template, Map<String, Object> evidence) {
        if (template == null) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Object v = evidence.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : String.valueOf(v)));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
