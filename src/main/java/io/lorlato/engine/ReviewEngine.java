package io.lorlato.engine;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.lorlato.analysis.diff.ChangedLines;
import io.lorlato.analysis.diff.LineDiff;
import io.lorlato.analysis.java.JdtAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.mybatis.MapperAnalyzer;
import io.lorlato.analysis.mybatis.MapperFacts;
import io.lorlato.analysis.xhtml.BeanIndex;
import io.lorlato.analysis.xhtml.BeanIndexer;
import io.lorlato.analysis.xhtml.ClassPathTypes;
import io.lorlato.analysis.xhtml.ExtendedTypes;
import io.lorlato.analysis.xhtml.PageVariables;
import io.lorlato.analysis.xhtml.XhtmlAnalyzer;
import io.lorlato.analysis.xhtml.XhtmlFacts;
import io.lorlato.analysis.xhtml.XhtmlSupport;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.CancelToken;
import io.lorlato.api.Coverage;
import io.lorlato.api.EngineCapabilities;
import io.lorlato.api.ErrorCode;
import io.lorlato.api.Finding;
import io.lorlato.api.FindingMessage;
import io.lorlato.api.ImpactHint;
import io.lorlato.api.ReviewError;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ReviewStatus;
import io.lorlato.api.ReviewableFiles;
import io.lorlato.api.Severity;
import io.lorlato.engine.baseline.Baseline;
import io.lorlato.engine.impact.CallImpactAnalyzer;
import io.lorlato.engine.impact.TestImpactAnalyzer;
import io.lorlato.engine.merge.FindingMerger;
import io.lorlato.engine.project.ProjectConfigLoader;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.engine.rules.RuleSnapshotSource;
import io.lorlato.engine.snapshot.FileWalk;
import io.lorlato.engine.snapshot.SourceCollector;
import io.lorlato.engine.suppress.FileSuppressions;
import io.lorlato.engine.suppress.SuppressionApplier;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.runtime.RuleExecutor;
import io.lorlato.rules.runtime.RuleSnapshot;
import io.lorlato.scm.svn.ScmException;
import io.lorlato.scm.svn.SvnAdapter;
import io.lorlato.scm.svn.SvnClient;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.IntStream;

/** Orchestrates one review request into a {@link ReviewResult}. */
public final class ReviewEngine implements AutoCloseable {

  /** Default total budget for a review: five minutes. */
  public static final long DEFAULT_BUDGET_MS = 300_000L;

  /** Default budget for a single rule on a single file. */
  public static final long DEFAULT_RULE_BUDGET_MS = 10_000L;

  /** Minimum extra time granted to rule execution when the review budget ran out during analysis. */
  static final long RULE_GRACE_MS = 5_000L;

  /** Files analyzed per chunk; 0 picks a default from the worker count. */
  static final int ANALYSIS_CHUNK =
      Integer.getInteger("lorlato.analysisChunk", 0);

  /** Progress for one review. */
  public interface ProgressListener {
    /** Discards progress. */
    ProgressListener NONE = (stage, done, total) -> {};

    void progress(String stage, int done, int total);
  }

  private final DetectorRegistry registry;
  private final ProjectConfigLoader configLoader = new ProjectConfigLoader();
  private final JdtAnalyzer analyzer = new JdtAnalyzer();
  private final RuleSnapshotSource ruleSource;
  private final Function<ResolvedProject, Optional<SvnAdapter>> svn;
  private final Clock clock;
  private final int workers;
  private final ExecutorService pool;

  /** Version of the persisted bean-candidate cache; a cache of another version is ignored. */
  static final int CANDIDATE_CACHE_VERSION = 2;

  public ReviewEngine(DetectorRegistry registry, RuleSnapshotSource ruleSource) {
    this(
        registry,
        ruleSource,
        p -> SvnClient.detect(p.svnExecutable()).map(SvnAdapter::new),
        Clock.systemDefaultZone(),
        Math.min(
            Runtime.getRuntime().availableProcessors(),
            Math.max(1, Integer.getInteger("lorlato.workers", 2))));
  }

  private static final long FROM_REVIEW = -1L;

  /** Cached bean indexes and page listings older than this are revalidated. */
  static final long BEAN_INDEX_REVALIDATE_MS = 300_000L;

  public ReviewEngine(
      DetectorRegistry registry,
      RuleSnapshotSource ruleSource,
      Function<ResolvedProject, Optional<SvnAdapter>> svn,
      Clock clock,
      int workers) {
    this.registry = registry;
    this.ruleSource = ruleSource;
    this.svn = svn;
    this.clock = clock;
    this.workers = Math.max(1, workers);
    this.analysisChunk = ANALYSIS_CHUNK > 0 ? ANALYSIS_CHUNK : Math.max(2000, 500 * this.workers);
    var n = new AtomicLong();
    this.pool =
        Executors.newFixedThreadPool(
            this.workers,
            r -> {
              var t = new Thread(r, "lorlato-analysis-" + n.incrementAndGet());
              t.setDaemon(true);
              return t;
            });
  }

  public DetectorRegistry registry() {
    return registry;
  }

  public RuleSnapshotSource ruleSource() {
    return ruleSource;
  }

  /**
   * A per-finding message localizer over the rule set for a project.
   * Findings without a message, or whose rule is unknown or at another version,
   * yield {@code null} and keep their own message.
   */
  public BiFunction<Finding, String, FindingMessage> localizer(
      ResolvedProject project) {
    var rules = new HashMap<String, CompiledRule>();
    for (var r : ruleSource.snapshot(project).rules()) rules.put(r.id(), r);
    return (f, lang) -> {
      var rule = f.ruleId == null || f.message == null ? null : rules.get(f.ruleId);
      // Localize only findings produced by the current version of their rule.
      if (rule == null || !rule.version().equals(f.ruleVersion)) return null;
      try {
        return RuleExecutor.message(rule, f, lang);
      } catch (RuntimeException e) {
        return null;
      }
    };
  }

  public EngineCapabilities capabilities() {
    return registry.describe(EngineInfo.version(), EngineInfo.protocolVersion());
  }

  public ResolvedProject resolveProject(
      Path requestPath, String projectId, ReviewRequest.ProjectDescriptor descriptor)
      throws ProjectConfigLoader.ConfigException {
    return configLoader.resolve(requestPath, projectId, descriptor);
  }

  /** The same resolution, honouring an explicit trust decision. */
  public ResolvedProject resolveProject(
      Path requestPath,
      String projectId,
      ReviewRequest.ProjectDescriptor descriptor,
      boolean fileTrusted)
      throws ProjectConfigLoader.ConfigException {
    return configLoader.resolve(requestPath, projectId, descriptor, fileTrusted);
  }

  /** Runs one review. Never throws for review-level problems: they become errors in the result. */
  public ReviewResult review(ResolvedProject project, ReviewRequest request, CancelToken clientCancel) {
    return review(project, request, clientCancel, ProgressListener.NONE);
  }

  public ReviewResult review(
      ResolvedProject project,
      ReviewRequest request,
      CancelToken clientCancel,
      ProgressListener progress) {
    long started = System.nanoTime();
    ReviewResult result = new ReviewResult();
    result.startedAt = Instant.now().toString();
    result.requestId = request.requestId;
    result.documentVersion = request.documentVersion;
    result.mode = request.mode == null ? ReviewMode.SINGLE : request.mode;
    result.engineVersion = EngineInfo.version();
    result.snapshotId = "snap-" + UUID.randomUUID();

    CancelToken cancel =
        clientCancel.withBudget(request.budgetMs == null ? DEFAULT_BUDGET_MS : request.budgetMs);
    EngineMessages messages = EngineMessages.forLocale(request.locale);

    try {
      var rules = ruleSource.snapshot(project);
      result.rules = rules.info();
      if (request.onlyRules != null) {
        var unknown =
            request.onlyRules.stream().filter(id -> rules.rule(id).isEmpty()).toList();
        if (!unknown.isEmpty()) {
          result.errors.add(
              new ReviewError(ErrorCode.INVALID_REQUEST, "Unknown rule IDs: " + unknown, null, null));
          return finish(result, ReviewStatus.FAILED, started);
        }
      }
      reportRuleLoad(project, result);
      for (String w : project.warnings()) {
        result.coverage.issues.add(new Coverage.CoverageIssue("CONFIG_WARNING", null, null, w, 1));
      }

      long t = System.nanoTime();
      progress.progress("snapshot", 0, 1);
      try (var plan = plan(project, request, result.mode, cancel)) {
        result.timingsMs.put("snapshot", ms(t));
        result.svnClient = plan.svnClient;
        result.errors.addAll(plan.errors);
        for (String note : plan.notes)
          result.coverage.issues.add(new Coverage.CoverageIssue("SCM_NOTE", null, null, note, 1));
        if (plan.fatal) return finish(result, ReviewStatus.FAILED, started);

        boolean reduced = run(project, request, rules, plan, result, cancel, clientCancel, messages, progress);
        ReviewStatus status = status(result, reduced, clientCancel, cancel);
        return finish(result, status, started);
      }
    } catch (CancellationException e) {
      return finish(result, ReviewStatus.CANCELLED, started);
    } catch (RuntimeException | StackOverflowError e) {
      // Unexpected failures, including those of analysis workers, are reported as
      // review errors instead of delivering no result.
      result.errors.add(
          new ReviewError(
              ErrorCode.INTERNAL_ERROR,
              e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage()),
              null,
              null));
      return finish(result, ReviewStatus.FAILED, started);
    }
  }

  /**
   * The effect of changing the rule set on one file set: two runs share one collected snapshot,
   * so the comparison isolates the rules from any document drift.
   */
  public record RulePreview(
      String snapshotId,
      boolean complete,
      ReviewResult current,
      ReviewResult candidate,
      List<Finding> added,
      List<Finding> removed,
      List<Finding> changed) {}

  public RulePreview preview(ResolvedProject project, ReviewRequest request, RuleSnapshot candidate, CancelToken cancel) {
    return preview(project, request, candidate, cancel, ProgressListener.NONE);
  }

  public RulePreview preview(
      ResolvedProject project,
      ReviewRequest request,
      RuleSnapshot candidate,
      CancelToken cancel,
      ProgressListener progress) {
    RuleSnapshot current = ruleSource.snapshot(project);
    if (request.onlyRules != null && !request.onlyRules.isEmpty()) {
      for (String id : request.onlyRules)
        // A rule known to either side may be selected.
        if (current.rule(id).isEmpty() && candidate.rule(id).isEmpty())
          throw new IllegalArgumentException("Unknown rule ID: " + id);
    }
    ReviewMode mode = request.mode == null ? ReviewMode.SINGLE : request.mode;
    String snapshotId = "preview-" + UUID.randomUUID();
    // Suppressions, baseline and date are the same for both runs: read them once.
    var inputs = reviewInputs(project);
    try (var captured =
        plan(project, request, mode, cancel.withBudget(request.budgetMs == null ? DEFAULT_BUDGET_MS : request.budgetMs))) {
      // The rule set is the variable, not the inputs: both runs share one read.
      ReviewResult before =
          previewRun(project, request, current, captured, snapshotId, cancel, true, progress, inputs);
      ReviewResult after =
          previewRun(project, request, candidate, captured, snapshotId, cancel, false, progress, inputs);
      Map<String, Finding> old = previewFindings(before);
      Map<String, Finding> next = previewFindings(after);
      List<Finding> added =
          next.entrySet().stream()
              .filter(e -> !old.containsKey(e.getKey()))
              .map(Map.Entry::getValue)
              .toList();
      List<Finding> removed =
          old.entrySet().stream()
              .filter(e -> !next.containsKey(e.getKey()))
              .map(Map.Entry::getValue)
              .toList();
      // Present on both sides, but with another severity or confidence band.
      List<Finding> changed =
          next.entrySet().stream()
              .filter(e -> old.containsKey(e.getKey()))
              .filter(
                  e ->
                      old.get(e.getKey()).severity != e.getValue().severity
                          || old.get(e.getKey()).confidenceBand != e.getValue().confidenceBand)
              .map(Map.Entry::getValue)
              .toList();
      boolean complete =
          before.status == ReviewStatus.COMPLETED
              && after.status == ReviewStatus.COMPLETED
              && before.coverage.allApplicableChecksCompleted
              && after.coverage.allApplicableChecksCompleted;
      return new RulePreview(snapshotId, complete, before, after, added, removed, changed);
    }
  }

  private ReviewResult previewRun(
      ResolvedProject project,
      ReviewRequest request,
      RuleSnapshot rules,
      SnapshotPlan captured,
      String snapshotId,
      CancelToken clientCancel,
      boolean reportLoad,
      ProgressListener progress,
      ReviewInputs inputs) {
    long started = System.nanoTime();
    ReviewResult result = new ReviewResult();
    result.startedAt = Instant.now().toString();
    result.requestId = request.requestId;
    result.mode = request.mode == null ? ReviewMode.SINGLE : request.mode;
    result.engineVersion = EngineInfo.version();
    result.snapshotId = snapshotId;
    result.rules = rules.info();
    result.svnClient = captured.svnClient;
    result.errors.addAll(captured.errors);
    for (String note : captured.notes)
      result.coverage.issues.add(new Coverage.CoverageIssue("SCM_NOTE", null, null, note, 1));
    for (String warning : project.warnings())
      result.coverage.issues.add(new Coverage.CoverageIssue("CONFIG_WARNING", null, null, warning, 1));
    // the remembered load report belongs to the project's current rule set, not to the candidate
    if (reportLoad) reportRuleLoad(project, result);
    CancelToken cancel = clientCancel.withBudget(request.budgetMs == null ? DEFAULT_BUDGET_MS : request.budgetMs);
    try (var execution = captured.fork()) {
      if (captured.fatal) return finish(result, ReviewStatus.FAILED, started);
      boolean reduced = run(project, request, rules, execution, result, cancel, clientCancel, EngineMessages.forLocale(request.locale), progress, inputs);
      return finish(result, status(result, reduced, clientCancel, cancel), started);
    } catch (CancellationException e) {
      return finish(result, ReviewStatus.CANCELLED, started);
    } catch (RuntimeException | StackOverflowError e) {
      result.errors.add(new ReviewError(ErrorCode.INTERNAL_ERROR, e.toString(), null, null));
      return finish(result, ReviewStatus.FAILED, started);
    }
  }

  private static Map<String, Finding> previewFindings(ReviewResult result) {
    var findings = new LinkedHashMap<String, Finding>();
    result.findings.stream()
        .filter(f -> f.effective && f.mergedInto == null)
        .forEach(f -> findings.put(f.ruleId + "|" + f.path + "|" + f.fingerprint, f));
    return findings;
  }

  private void reportRuleLoad(ResolvedProject project, ReviewResult result) {
    var report = ruleSource.lastReport(project.projectId());
    if (report == null) return;
    for (var i : report.issues) {
      if (i.severity == Severity.ERROR) {
        result.errors.add(new ReviewError(i.code == null ? ErrorCode.INVALID_RULE : i.code, i.message, i.file, i.pointer));
      } else {
        result.coverage.issues.add(new Coverage.CoverageIssue("RULE_WARNING", null, i.file, i.message, 1));
      }
    }
  }

  // ---- snapshot planning ----

  private SnapshotPlan plan(ResolvedProject project, ReviewRequest request, ReviewMode mode, CancelToken cancel) {
    var plan = new SnapshotPlan();
    try {
    switch (mode) {
      case SINGLE -> {
        var c = new SourceCollector().collect(project, request, cancel, plan.storage::freeze);
        plan.current.addAll(c.sources());
        plan.notScanned.addAll(c.notScanned());
        plan.errors.addAll(c.errors());
        for (var s : c.sources()) plan.meta(s.path()).origin = s.origin().name();
      }
      case SVN_BASE_TO_SNAPSHOT -> {
        planLocalChanges(project, request, plan, cancel);
        otherXmlLeftOut(plan);
      }
      case SVN_REVISIONS -> {
        planRevisions(project, request, plan, cancel);
        otherXmlLeftOut(plan);
      }
      default -> throw new IllegalStateException();
    }
    return plan;
    } catch (RuntimeException | Error e) {
      plan.close();
      throw e;
    }
  }

  // XML files that are not of a recognized mapper dialect.
  private static boolean otherXml(SourceText s) {
    return ReviewableFiles.isXml(s.path()) && ReviewableFiles.mapperDialect(s.text()) == null;
  }

  private static void otherXmlLeftOut(SnapshotPlan plan) {
    plan.current.removeIf(ReviewEngine::otherXml);
    // Every XML path that is not a remaining mapper leaves the plan entirely.
    var mappers = new HashSet<String>();
    plan.current.stream()
        .map(SourceText::path)
        .filter(ReviewableFiles::isXml)
        .forEach(mappers::add);
    Predicate<String> other = p -> ReviewableFiles.isXml(p) && !mappers.contains(p);
    plan.notScanned.removeIf(fc -> other.test(fc.path));
    plan.base.keySet().removeIf(other);
    plan.changed.keySet().removeIf(other);
    plan.meta.keySet().removeIf(other);
    plan.conflicted.removeIf(other);
  }

  private static boolean javaSource(String path) {
    return !XhtmlAnalyzer.isXhtml(path)
        && !MapperAnalyzer.isXml(path);
  }

  private Optional<SvnAdapter> svnOrFail(ResolvedProject project, SnapshotPlan plan) {
    var adapter = svn.apply(project);
    if (adapter.isEmpty()) {
      plan.errors.add(new ReviewError(ErrorCode.SVN_UNAVAILABLE, project.svn().notFound(), null, null));
      plan.fatal = true;
    }
    return adapter;
  }

  private void planLocalChanges(
      ResolvedProject project, ReviewRequest request, SnapshotPlan plan, CancelToken cancel) {
    // the working copy comes from the IDE: no executable needed -- unless
    // svn:externals content has to be fetched from the repository first
    IdeSvnStatus read = request.svnStatus == null ? null : new IdeSvnStatus(request.svnStatus);
    Optional<SvnAdapter> adapter = Optional.empty();
    if (read != null && project.followExternals() && !read.externals().isEmpty()) {
      adapter = svn.apply(project);
      if (adapter.isPresent()) {
        read = null; // the adapter reads the status including the externals
      } else {
        // without an svn client, the IDE reading is used without the externals
        plan.notes.add(
            "svn:externals "
                + String.join(", ", read.externals())
                + " not followed: "
                + read.client()
                + " read the working copy without them and the svn command-line client is not installed");
      }
    }
    final IdeSvnStatus ide = read;
    if (ide == null && adapter.isEmpty()) {
      adapter = svnOrFail(project, plan);
      if (adapter.isEmpty()) return;
    }
    final var svnClient = adapter.orElse(null);
    List<String> targets = new ArrayList<>();
    for (String p : request.paths) {
      try {
        targets.add(SourceCollector.relativize(project, p));
      } catch (SourceCollector.PathException e) {
        plan.errors.add(new ReviewError(e.code(), e.getMessage(), p, null));
      }
    }
    Map<String, String> buffers = new LinkedHashMap<>();
    if (request.includeUnsavedBuffers) {
      for (var b : request.buffers) {
        try {
          buffers.put(SourceCollector.relativize(project, b.path), b.content);
        } catch (SourceCollector.PathException e) {
          plan.errors.add(new ReviewError(e.code(), e.getMessage(), b.path, null));
        }
      }
    }
    Predicate<String> wanted =
        path -> SourceCollector.isReviewable(path) && !project.isExcluded(path);
    SvnAdapter.ChangeSet cs;
    // Every requested path was rejected: only modified buffers below remain to review.
    if (targets.isEmpty() && !request.paths.isEmpty()) {
      cs =
          new SvnAdapter.ChangeSet(
              null, null, null, "BASE", "WORKING", List.of(), List.of());
    } else {
      try {
        cs =
            ide != null
                ? ide.changes(
                    project.root(), targets,
                    path -> insideProject(project, path, plan),
                    wanted, cancel)
                : svnClient.localChanges(
                    project.root(), targets, wanted, project.followExternals(), cancel);
      } catch (ScmException e) {
        plan.errors.add(new ReviewError(e.code(), e.getMessage(), null, null));
        plan.fatal = true;
        return;
      }
    }
    plan.svnClient = ide != null ? ide.client() : "svn " + svnClient.client().version();
    plan.notes.addAll(cs.notes());
    plan.incremental = request.changedFilesOnly;

    var seen = new HashSet<String>();
    for (var f : cs.files()) {
      seen.add(f.path());
      var meta = plan.meta(f.path());
      meta.svnStatus = f.kind().name();
      meta.baseRevision = f.baseRevision();
      if (f.kind() == SvnAdapter.ChangeKind.DELETED
          || f.kind() == SvnAdapter.ChangeKind.MISSING) {
        plan.notScanned.add(
            skip(f.path(), Coverage.FileCoverage.Status.SKIPPED, "file " + f.kind().name().toLowerCase() + " in working copy"));
        continue;
      }
      if (f.kind() == SvnAdapter.ChangeKind.OBSTRUCTED
          || f.kind() == SvnAdapter.ChangeKind.INCOMPLETE) {
        plan.notScanned.add(
            skip(f.path(), Coverage.FileCoverage.Status.FAILED, "working copy item is " + f.kind().name().toLowerCase()));
        continue;
      }
      var current =
          readCurrent(project, f.path(), buffers.get(f.path()), plan);
      if (current.isEmpty() || otherXml(current.get())) continue;
      plan.current.add(plan.storage.freeze(current.get()));
      plan.meta(f.path()).origin = current.get().origin().name();
      // A conflicted file is reviewed as a whole, without a comparison against BASE.
      if (f.kind() == SvnAdapter.ChangeKind.CONFLICTED || f.treeConflict()) {
        plan.conflicted.add(f.path());
        plan.changed.put(f.path(), ChangedLines.ALL);
        continue;
      }
      if (f.note() != null) plan.notes.add(f.path() + ": " + f.note());
      if (f.baseContent() == null || SvnAdapter.looksBinary(f.baseContent())) {
        plan.changed.put(f.path(), ChangedLines.ALL);
        continue;
      }
      Charset charset = project.encodingOf(f.path());
      SourceText base =
          SourceText.decode(f.path(), f.baseContent(), charset, SourceText.Origin.SVN_BASE, f.baseRevision());
      plan.base.put(f.path(), plan.storage.freeze(base));
      plan.changed.put(
          f.path(),
          request.changedFilesOnly
              ? LineDiff.changedLines(base.text(), current.get().text())
              : ChangedLines.ALL);
    }
    for (var b : buffers.entrySet()) {
      if (seen.contains(b.getKey()) || !SourceCollector.isReviewable(b.getKey()) || project.isExcluded(b.getKey()))
        continue;
      var current = SourceText.buffer(b.getKey(), b.getValue());
      var meta = plan.meta(b.getKey());
      meta.origin = current.origin().name();
      // a buffer matching BASE is not a change; a buffer without BASE is reviewed whole
      try {
        byte[] baseBytes =
            ide != null
                ? ide.base(b.getKey())
                : svnClient.client().cat(b.getKey(), "BASE", null, project.root(), cancel);
        SourceText base =
            SourceText.decode(
                b.getKey(), baseBytes, project.encodingOf(b.getKey()), SourceText.Origin.SVN_BASE, "BASE");
        ChangedLines changed = LineDiff.changedLines(base.text(), current.text());
        if (changed.isEmpty()) continue;
        meta.svnStatus = "MODIFIED_IN_BUFFER";
        plan.current.add(plan.storage.freeze(current));
        plan.base.put(b.getKey(), plan.storage.freeze(base));
        plan.changed.put(b.getKey(), request.changedFilesOnly ? changed : ChangedLines.ALL);
      } catch (ScmException e) {
        meta.svnStatus = "UNVERSIONED";
        plan.current.add(plan.storage.freeze(current));
        plan.changed.put(b.getKey(), ChangedLines.ALL);
      }
    }
  }

  /**
   * True for the project directory itself and for project-relative paths; anything else
   * is reported as a path outside the project.
   */
  private static boolean insideProject(
      ResolvedProject project, String path, SnapshotPlan plan) {
    try {
      if (path.equals(".") || SourceCollector.relativize(project, path).equals(path)) return true;
      plan.errors.add(
          new ReviewError(
              ErrorCode.PATH_OUTSIDE_PROJECT, "not a project-relative path: " + path, path, null));
      return false;
    } catch (SourceCollector.PathException | InvalidPathException e) {
      plan.errors.add(new ReviewError(ErrorCode.PATH_OUTSIDE_PROJECT, e.getMessage(), path, null));
      return false;
    }
  }

  private void planRevisions(
      ResolvedProject project, ReviewRequest request, SnapshotPlan plan, CancelToken cancel) {
    var sel = request.svn;
    if (sel == null || sel.oldRevision == null || sel.newRevision == null) {
      plan.errors.add(
          new ReviewError(ErrorCode.INVALID_REQUEST, "SVN_REVISIONS needs svn.oldRevision and svn.newRevision", null, null));
      plan.fatal = true;
      return;
    }
    var adapter = svnOrFail(project, plan);
    if (adapter.isEmpty()) return;
    var svnClient = adapter.get();
    String target = sel.target == null || sel.target.isBlank() ? "." : sel.target;
    // URL targets are not filesystem paths; only working-copy paths are project-relativized
    if (!target.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
      try {
        target = SourceCollector.relativize(project, target);
      } catch (SourceCollector.PathException e) {
        plan.errors.add(new ReviewError(e.code(), e.getMessage(), sel.target, null));
        plan.fatal = true;
        return;
      }
    }
    SvnAdapter.ChangeSet cs;
    try {
      cs =
          svnClient.revisionChanges(
              project.root(),
              target,
              sel.oldRevision,
              sel.newRevision,
              sel.pegRevision,
              p -> SourceCollector.isReviewable(p) && !project.isExcluded(p),
              cancel);
    } catch (ScmException e) {
      plan.errors.add(new ReviewError(e.code(), e.getMessage(), null, null));
      plan.fatal = true;
      return;
    }
    plan.svnClient = "svn " + svnClient.client().version();
    plan.notes.addAll(cs.notes());
    plan.notes.add(
        "historical revisions are resolved against the current working tree for types outside the change set");
    plan.incremental = request.changedFilesOnly;

    for (var f : cs.files()) {
      var meta = plan.meta(f.path());
      meta.svnStatus = f.kind().name();
      meta.baseRevision = f.baseRevision();
      if (f.newContent() == null) {
        plan.notScanned.add(
            skip(f.path(), Coverage.FileCoverage.Status.SKIPPED, "deleted in r" + f.newRevision()));
        continue;
      }
      Charset charset = project.encodingOf(f.path());
      SourceText current =
          SourceText.decode(f.path(), f.newContent(), charset, SourceText.Origin.SVN_REVISION, f.newRevision());
      if (otherXml(current)) continue;
      plan.current.add(plan.storage.freeze(current));
      plan.meta(f.path()).origin = current.origin().name();
      if (f.note() != null) plan.notes.add(f.path() + ": " + f.note());
      if (f.baseContent() == null) {
        // No old content: the whole file is new with respect to the old revision.
        plan.changed.put(f.path(), ChangedLines.ALL);
        continue;
      }
      SourceText base =
          SourceText.decode(f.path(), f.baseContent(), charset, SourceText.Origin.SVN_REVISION, f.baseRevision());
      plan.base.put(f.path(), plan.storage.freeze(base));
      plan.changed.put(
          f.path(),
          request.changedFilesOnly
              ? LineDiff.changedLines(base.text(), current.text())
              : ChangedLines.ALL);
    }
  }

  private Optional<SourceText> readCurrent(
      ResolvedProject project, String path, String buffer, SnapshotPlan plan) {
    if (buffer != null) return Optional.of(SourceText.buffer(path, buffer));
    try {
      byte[] bytes = Files.readAllBytes(project.root().resolve(path));
      if (bytes.length > SourceCollector.MAX_FILE_BYTES) {
        plan.notScanned.add(skip(path, Coverage.FileCoverage.Status.SKIPPED, "file too large"));
        return Optional.empty();
      }
      return Optional.of(SourceText.decode(path, bytes, project.encodingOf(path), SourceText.Origin.DISK, null));
    } catch (IOException e) {
      plan.notScanned.add(
          skip(path, Coverage.FileCoverage.Status.FAILED, "cannot read: " + e.getClass().getSimpleName()));
      return Optional.empty();
    }
  }

  private static Coverage.FileCoverage skip(String path, Coverage.FileCoverage.Status status, String reason) {
    var fc = new Coverage.FileCoverage();
    fc.path = path;
    fc.status = status;
    fc.reason = reason;
    return fc;
  }

  // ---- analysis and rule execution ----

  private boolean run(
      ResolvedProject project,
      ReviewRequest request,
      RuleSnapshot rules,
      SnapshotPlan plan,
      ReviewResult result,
      CancelToken cancel,
      CancelToken clientCancel,
      EngineMessages messages,
      ProgressListener progress) {
    return run(
        project, request, rules, plan, result, cancel, clientCancel, messages, progress, reviewInputs(project));
  }

  private boolean run(
      ResolvedProject project,
      ReviewRequest request,
      RuleSnapshot rules,
      SnapshotPlan plan,
      ReviewResult result,
      CancelToken cancel,
      CancelToken clientCancel,
      EngineMessages messages,
      ProgressListener progress,
      ReviewInputs inputs) {
    String level = project.java().sourceLevel();
    Set<String> only =
        request.onlyRules == null ? Set.of() : Set.copyOf(request.onlyRules);
    List<CompiledRule> active =
        rules.rules().stream()
            .filter(CompiledRule::enabled)
            .filter(r -> only.isEmpty() || only.contains(r.id()))
            .toList();

    boolean comparison = result.mode != ReviewMode.SINGLE;
    // Content that no enabled rule can examine is not analyzed; it is reported as excluded.
    var toAnalyze =
        new ArrayList<SourceText>();
    for (var s : plan.current) {
      if (active.stream().anyMatch(r -> r.appliesTo(s.path(), level))) toAnalyze.add(s);
      else
        plan.notScanned.add(
            skip(s.path(), Coverage.FileCoverage.Status.EXCLUDED, "outside the scope of every enabled rule"));
    }
    progress.progress("analyze", 0, toAnalyze.size());

    // A Java source the cached bean index read, or one that may declare or extend beans,
    // marks that index dirty.
    var known = beanIndexes.get(beanKey(project));
    if (known != null
        && plan.current.stream()
            .anyMatch(
                s ->
                    s.path().endsWith(".java")
                        && (known.index().sources().contains(s.path())
                            || BeanIndexer.mayDeclareBeans(s.text())
                            || known.index().mayExtendExactClass(s.text()))))
      beanIndexDirty.add(beanKey(project));

    long budgetMs = request.budgetMs == null ? DEFAULT_BUDGET_MS : request.budgetMs;
    RuleExecutor executor = new RuleExecutor();
    var health = new RuleExecutor.Health();
    var ctx =
        new RuleExecutor.Context(
            result.mode, request.locale, level, only, DEFAULT_RULE_BUDGET_MS);
    FileSuppressions.Loaded fileSuppressions = inputs.suppressions();
    LocalDate today = inputs.date();

    List<Finding> all = new ArrayList<>();
    Set<String> executedRules = new LinkedHashSet<>();
    Set<String> incompleteRules = new LinkedHashSet<>();
    Map<String, JavaFileFacts> changedFacts = new LinkedHashMap<>();
    boolean reduced = false;
    boolean environmentReported = false;
    boolean beanIndexBuilt = false;
    BeanIndex beanIndex = null;
    PageVariables pageVariables =
        PageVariables.NONE;
    CancelToken grace = null;
    long analyzeNanos = 0, xhtmlNanos = 0, xmlNanos = 0, rulesNanos = 0;
    int done = 0;
    for (int from = 0; from < toAnalyze.size(); from += analysisChunk) {
      List<SourceText> chunk =
          toAnalyze
              .subList(from, Math.min(toAnalyze.size(), from + analysisChunk))
              .stream().map(SourceText::materialized).toList();
      long ta = System.nanoTime();
      var javaSources = chunk.stream().filter(s -> javaSource(s.path())).toList();
      var current = analyze(project, javaSources, cancel);
      List<SourceText> baseSources = new ArrayList<>();
      if (comparison)
        for (var s : javaSources) {
          var b = plan.base.get(s.path());
          if (b != null) baseSources.add(b.materialized());
        }
      var base = baseSources.isEmpty() ? null : analyze(project, baseSources, cancel);
      analyzeNanos += System.nanoTime() - ta;
      if (!environmentReported && !javaSources.isEmpty()) {
        environmentReported = true;
        for (String note : current.environment().notes())
          result.coverage.issues.add(new Coverage.CoverageIssue("ENVIRONMENT", null, null, note, 1));
      }
      for (var f : current.failures().entrySet())
        plan.notScanned.add(skip(f.getKey(), Coverage.FileCoverage.Status.FAILED, f.getValue()));
      Map<String, XhtmlFacts> xhtml = new LinkedHashMap<>();
      Map<String, MapperFacts> mappers = new LinkedHashMap<>();
      Map<String, MapperFacts> baseMappers = new LinkedHashMap<>();
      long tm = System.nanoTime();
      for (var x : chunk)
        if (MapperAnalyzer.isXml(x.path()) && !cancel.shouldStop()) {
          mappers.put(x.path(), MapperAnalyzer.analyze(x));
          SourceText b = comparison ? plan.base.get(x.path()) : null;
          if (b != null
              && ReviewableFiles.mapperDialect(b.text()) != null)
            baseMappers.put(x.path(), MapperAnalyzer.analyze(b));
        }
      xmlNanos += System.nanoTime() - tm;
      if (chunk.stream()
          .anyMatch(s -> XhtmlAnalyzer.isXhtml(s.path()))) {
        long tx = System.nanoTime();
        if (!beanIndexBuilt) {
          beanIndexBuilt = true;
          long tp = System.nanoTime();
          pageVariables = pageVariables(project, plan);
          result.timingsMs.put("pageVariables", ms(tp));
          beanIndex = beanIndex(project, plan, result, pageVariables.memberNames(), cancel);
        }
        for (var x : chunk)
          if (XhtmlAnalyzer.isXhtml(x.path()) && !cancel.shouldStop())
            xhtml.put(x.path(), XhtmlAnalyzer.analyze(x));
        xhtmlNanos += System.nanoTime() - tx;
      }
      CancelToken ruleCancel = cancel;
      if (cancel.isExpired() && !clientCancel.isCancelled()) {
        if (grace == null) grace = clientCancel.withBudget(Math.max(RULE_GRACE_MS, budgetMs / 10));
        ruleCancel = grace;
      }
      var index = beanIndex;
      var pages = pageVariables;
      long tr = System.nanoTime();
      for (var s : chunk) {
        var xf = xhtml.get(s.path());
        var mf = mappers.get(s.path());
        JavaFileFacts facts =
            xf != null
                ? XhtmlSupport.resourceFacts(xf)
                : mf != null
                    ? MapperAnalyzer.resourceFacts(mf)
                    : current.files().get(s.path());
        Map<Class<?>, Object> extras =
            mf != null
                ? Map.of(MapperFacts.class, mf)
                : xf == null
                    ? Map.of()
                    : index == null
                        ? Map.of(XhtmlFacts.class, xf, PageVariables.class, pages)
                        : Map.of(
                            XhtmlFacts.class, xf,
                            BeanIndex.class, index,
                            PageVariables.class, pages);
        var fc = plan.meta(s.path());
        fc.path = s.path();
        fc.contentHash = s.contentHash();
        fc.encoding = s.encoding();
        if (fc.origin == null) fc.origin = s.origin().name();
        if (facts == null) {
          if (!current.failures().containsKey(s.path()))
            plan.notScanned.add(
                skip(s.path(), Coverage.FileCoverage.Status.SKIPPED, "review budget or cancellation"));
          continue;
        }
        fc.status = Coverage.FileCoverage.Status.SCANNED;
        fc.quality = facts.quality();
        if (s.lossy()) {
          result.coverage.issues.add(
              new Coverage.CoverageIssue(
                  "DECODING_LOSSY", null, s.path(),
                  "content is not valid " + s.encoding() + "; positions may be inaccurate", 1));
        }
        MapperFacts bm = baseMappers.get(s.path());
        JavaFileFacts baseFacts =
            bm != null
                ? MapperAnalyzer.resourceFacts(bm)
                : base == null ? null : base.files().get(s.path());
        Map<Class<?>, Object> baseExtras =
            bm == null ? Map.of() : Map.of(MapperFacts.class, bm);
        if (plan.conflicted.contains(s.path())) {
          result.coverage.issues.add(
              new Coverage.CoverageIssue(
                  "FILE_CONFLICTED",
                  null,
                  s.path(),
                  "unresolved SVN conflict: comparisons are not evaluated for this file",
                  1));
          baseFacts = null; // contradicting sides cannot be reviewed against each other
          // an unresolved conflict makes the review partial
          reduced = true;
        }
        ChangedLines changed =
            plan.incremental ? plan.changed.getOrDefault(s.path(), ChangedLines.ALL) : ChangedLines.ALL;
        var out =
            executor.execute(rules, facts, baseFacts, changed, ctx, health, ruleCancel, extras);
        if (request.traceRules)
          fc.rules =
              out.runs().stream()
                  .map(
                      r ->
                          new Coverage.RuleCoverage(
                              r.ruleId(), r.status().name(), r.detail(), r.durationNanos()))
                  .toList();
        for (var run : out.runs()) {
          if (run.countsAsExecuted()) executedRules.add(run.ruleId());
          if (run.reducesCoverage()) {
            incompleteRules.add(run.ruleId());
            reduced = true;
          }
          // A rule timing out while the review budget still runs reduces coverage.
          if (run.status()
                  == RuleExecutor.RunStatus.TIMEOUT
              && !cancel.isExpired()) reduced = true;
        }
        result.coverage.issues.addAll(out.issues());
        result.coverage.issues.addAll(out.notes());
        List<Finding> fileFindings = new ArrayList<>(out.findings());
        SuppressionApplier.Outcome sup =
            SuppressionApplier.apply(
                fileFindings, facts, fileSuppressions, rules.teamPolicy(), today, messages);
        result.coverage.issues.addAll(sup.issues());
        fileFindings.addAll(sup.diagnostics());
        all.addAll(fileFindings);
        if (comparison && baseFacts != null) {
          // Base-side findings in the changed lines that the current side no longer
          // reports are listed as resolved.
          result.resolvedFindings.addAll(
              resolved(
                  executor,
                  rules,
                  facts,
                  baseFacts,
                  changed,
                  new RuleExecutor.Context(
                      ReviewMode.SINGLE, request.locale, level, only, DEFAULT_RULE_BUDGET_MS),
                  ruleCancel, extras, baseExtras));
        }
        done++;
        progress.progress("rules", done, toAnalyze.size());
        if (request.includeImpact
            && plan.incremental
            && xf == null
            && mf == null
            && plan.changed.containsKey(s.path())) {
          changedFacts.put(s.path(), facts);
        }
      }
      rulesNanos += System.nanoTime() - tr;
    }
    // The analyze timing covers Java, XHTML and XML analysis together.
    result.timingsMs.put("analyze", (analyzeNanos + xhtmlNanos + xmlNanos) / 1_000_000);
    if (xhtmlNanos > 0) result.timingsMs.put("xhtml", xhtmlNanos / 1_000_000);
    if (xmlNanos > 0) result.timingsMs.put("xml", xmlNanos / 1_000_000);
    result.timingsMs.put("rules", rulesNanos / 1_000_000);

    int seq = 0;
    for (Finding f : all) f.resultId = "f-" + (++seq);
    List<Finding> merged = FindingMerger.merge(all);
    Baseline.mark(merged, inputs.baseline());
    if (inputs.baselineError() != null)
      result.coverage.issues.add(
          new Coverage.CoverageIssue("BASELINE_INVALID", null, null, inputs.baselineError(), 1));
    result.findings.addAll(merged);
    // Test hints are best-effort: a failure here must not discard the completed review.
    try {
      result.testHints.addAll(new TestImpactAnalyzer().hints(project, merged));
    } catch (RuntimeException | StackOverflowError e) {
      result.coverage.issues.add(
          new Coverage.CoverageIssue(
              "TEST_HINTS_UNAVAILABLE", null, null,
              e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage()), 1));
    }

    if (request.includeImpact) {
      try {
        impact(project, request, plan, changedFacts, merged, result, cancel);
      } catch (RuntimeException | StackOverflowError e) {
        // Impact hints are best-effort as well.
        result.coverage.issues.add(
            new Coverage.CoverageIssue("IMPACT_UNAVAILABLE", null, null, e.getClass().getSimpleName(), 1));
      }
    }

    for (Finding f : merged) {
      if (f.mergedInto != null) continue;
      result.rawFindingCount++;
      if (f.effective) result.effectiveFindingCount++;
      else if (f.suppression != null) result.suppressedFindingCount++;
    }

    Coverage cov = result.coverage;
    cov.issues = collapse(cov.issues);
    cov.changedCodeOnly = plan.incremental;
    AnalysisQuality worst = null;
    for (Coverage.FileCoverage fc : plan.meta.values()) {
      if (fc.status == Coverage.FileCoverage.Status.SCANNED) {
        cov.filesScanned++;
        worst = AnalysisQuality.worst(worst, fc.quality);
        cov.files.add(fc);
      }
    }
    for (Coverage.FileCoverage fc : plan.notScanned) {
      // enrich with the SCM classification captured during planning
      var meta = plan.meta.get(fc.path);
      if (meta != null) {
        fc.svnStatus = meta.svnStatus;
        fc.baseRevision = meta.baseRevision;
      }
      switch (fc.status) {
        case EXCLUDED -> cov.filesExcluded++;
        case FAILED -> cov.filesFailed++;
        default -> cov.filesSkipped++;
      }
      cov.files.add(fc);
    }
    result.analysisQuality = worst == null ? AnalysisQuality.UNAVAILABLE : worst;

    cov.rulesExecuted = executedRules.size();
    var applicable = new LinkedHashSet<String>();
    for (CompiledRule r : active) {
      if (plan.current.stream().anyMatch(s -> r.appliesTo(s.path(), level))) applicable.add(r.id());
    }
    applicable.removeAll(executedRules);
    cov.rulesSkipped =
        applicable.size() + (int) incompleteRules.stream()
            .filter(id -> !executedRules.contains(id) && !applicable.contains(id)).count();
    if (request.traceRules) {
      ReviewDiagnostics.complete(
          result, rules, request, level);
    }
    return reduced || cov.filesFailed > 0 || cov.filesSkipped > 0;
  }

  /** Base-side issues intersecting changed hunks and absent from the current snapshot. */
  private static List<Finding> resolved(
      RuleExecutor executor,
      RuleSnapshot rules,
      JavaFileFacts facts,
      JavaFileFacts baseFacts,
      ChangedLines changed,
      RuleExecutor.Context single,
      CancelToken cancel,
      Map<Class<?>, Object> extras,
      Map<Class<?>, Object> baseExtras) {
    if (changed.isEmpty()) return List.of();
    ChangedLines baseChanged = changed.isAll() ? ChangedLines.ALL :
        LineDiff.changedBaseLines(baseFacts.source().text(), facts.source().text());
    var before =
        executor.execute(rules, baseFacts, null, baseChanged, single,
                new RuleExecutor.Health(), cancel, baseExtras)
            .findings();
    if (before.isEmpty()) return List.of();
    var now =
        executor.execute(rules, facts, null, ChangedLines.ALL, single,
                new RuleExecutor.Health(), cancel, extras);
    var completed = new HashSet<String>();
    now.runs().stream()
        .filter(r -> r.status() == RuleExecutor.RunStatus.EXECUTED)
        .forEach(r -> completed.add(r.ruleId()));
    var listed = new HashSet<String>();
    now.findings().forEach(finding -> listed.add(finding.ruleId + "|" + finding.fingerprint));
    List<Finding> gone = new ArrayList<>();
    for (Finding f : before) {
      if (!completed.contains(f.ruleId) || !listed.add(f.ruleId + "|" + f.fingerprint)) continue;
      f.effective = false;
      f.primaryLocation.side = "BASE";
      gone.add(f);
    }
    return gone;
  }

  private BeanIndex beanIndex(
      ResolvedProject project,
      SnapshotPlan plan,
      ReviewResult result,
      Set<String> memberNames,
      CancelToken cancel) {
    // A failure leaves the bean index unavailable instead of aborting the review.
    try {
    List<Path> roots = project.java().sourceRoots();
    List<Path> webRoots =
        project.webRoots().stream().map(w -> project.root().resolve(w).normalize()).toList();
    // Java sources of this snapshot; any not read from disk make this an overlay build,
    // which is neither cached nor persisted
    Map<String, SourceText> inMemory = new LinkedHashMap<>();
    plan.current.stream().filter(s -> s.path().endsWith(".java")).forEach(s -> inMemory.put(s.path(), s));
    boolean overlay = inMemory.values().stream().anyMatch(s -> s.origin() != SourceText.Origin.DISK);
    var cached = beanIndexes.get(beanKey(project));
    // A cached index built for other member names cannot be reused.
    if (cached != null && !cached.index().follows(memberNames)) cached = null;
    // A clean cached index inside the revalidation window is used as it is.
    if (!overlay && cached != null && !beanIndexDirty.contains(beanKey(project))
        && System.currentTimeMillis() - cached.validatedAtMillis() < BEAN_INDEX_REVALIDATE_MS)  return cached.index();
    long scanStart = System.nanoTime();
    // An unchanged source stamp revalidates the cached index.
    List<SourceText> configs =
        XhtmlSupport.facesConfigs(
            project.root(), webRoots, roots);
    Map<String, long[]> javaFiles = new LinkedHashMap<>();
    String stamp = sourceStamp(project, roots, configs, javaFiles);
    if (!overlay && cached != null && cached.stamp().equals(stamp)) {
      beanIndexes.put(
          beanKey(project), new CachedBeanIndex(stamp, cached.index(), System.currentTimeMillis()));
      beanIndexDirty.remove(beanKey(project));
      return cached.index();
    }
    Function<String, SourceText> source =
        rel -> {
          var s = inMemory.get(rel);
          if (s != null) return s;
          var listed = javaFiles.get(rel);
          // The size comes from the listing: files over the cap are not read.
          if (listed == null || listed[0] > SourceCollector.MAX_FILE_BYTES) return null;
          try {
            byte[] b = Files.readAllBytes(project.root().resolve(rel));
            return SourceText.decode(
                rel, b, project.encodingOf(rel),
                SourceText.Origin.DISK, null);
          } catch (IOException e) {
            return null;
          }
        };
    // size and modification time from the candidate cache spare re-reading unchanged
    // files; each file is classified in parallel
    Path candidateCache = projectCacheFile("bean-candidates-", project);
    Map<String, ScannedFile> known = readCandidateCache(candidateCache);
    Map<String, ScannedFile> nowKnown = new LinkedHashMap<>();
    List<SourceText> candidates = new ArrayList<>();
    var files = new ArrayList<>(javaFiles.entrySet());
    var states = new ScannedFile[files.size()];
    var texts = new SourceText[files.size()];
    IntStream.range(0, files.size()).parallel().forEach(idx -> {
      if (cancel.shouldStop()) return;
      String rel = files.get(idx).getKey();
      long[] now = files.get(idx).getValue();
      var k = known.get(rel);
      boolean unchanged =
          k != null && k.size() == now[0] && k.modified() == now[1] && !inMemory.containsKey(rel);
      var s = unchanged ? null : source.apply(rel);
      boolean candidate =
          unchanged
              ? k.candidate()
              : s != null && BeanIndexer.mayDeclareBeans(s.text());
      List<String> extended =
          unchanged ? k.extended() : s != null ? ExtendedTypes.of(s.text()) : extendedOfUnread(project, rel);
      // size -1 keeps an entry whose extended types could not be read from ever
      // comparing as unchanged
      states[idx] = new ScannedFile(extended == null ? -1 : now[0], now[1], candidate, extended);
      texts[idx] = candidate ? s != null ? s : source.apply(rel) : null;
    });
    if (cancel.shouldStop())
      return beanIndexUnavailable(result, "review budget or cancellation");
    Set<String> extendedNames = new HashSet<>();
    for (int i = 0; i < files.size(); i++) {
      nowKnown.put(files.get(i).getKey(), states[i]);
      if (texts[i] != null) candidates.add(texts[i]);
      if (extendedNames != null && states[i].extended() != null)
        extendedNames.addAll(states[i].extended());
      else extendedNames = null;
    }
    if (!overlay && !sameCandidates(known, nowKnown)) {
      writeCandidateCache(candidateCache, nowKnown);
    }
    result.timingsMs.put("beanScan", ms(scanStart));
    long buildStart = System.nanoTime();

    List<String> rootPrefixes =
        roots.stream()
            .filter(r -> r.startsWith(project.root()))
            .map(r -> project.root().relativize(r).toString().replace('\\', '/'))
            .map(r -> r.isEmpty() ? "" : r + "/")
            .toList();
    BeanIndexer.SourceResolver resolver =
        qualifiedName -> {
          String file = qualifiedName.replace('.', '/') + ".java";
          for (String p : rootPrefixes) {
            if (javaFiles.containsKey(p + file)) return source.apply(p + file);
          }
          return null;
        };
    var summaries = beanSummaries(project).startBuild();
    BeanIndex index;
    try (var classPath =
        ClassPathTypes.of(project.java().classpath(), project.java().jdkHome(), classFiles, cancel)) {
      index =
          BeanIndexer.build(
              candidates, resolver, configs, project.java().sourceLevel(), classPath, summaries, extendedNames, memberNames, cancel);
    }
    result.timingsMs.put("beanBuild", ms(buildStart));
    if (index == null)
      return beanIndexUnavailable(result,  "review budget or cancellation");
    // An overlay build may have read content that exists nowhere on disk, so its
    // summaries are not persisted.
    summaries.complete(!overlay);
    if (!overlay) {
      beanIndexes.put(
          beanKey(project), new CachedBeanIndex(stamp, index, System.currentTimeMillis()));
      beanIndexDirty.remove(beanKey(project));
    }
    return index;
    } catch (IOException | RuntimeException e) {
      return beanIndexUnavailable(result, e.getMessage());
    }
  }

  /** Classification evidence for one java file. */
  record ScannedFile(long size, long modified, boolean candidate, List<String> extended) {}

  /**
   * The extended type names of a file the candidate pass did not read, for files up to
   * 64 MiB; {@code null} when it cannot be read.
   */
  private static List<String> extendedOfUnread(ResolvedProject project, String rel) {
    try {
      Path file = project.root().resolve(rel);
      if (Files.size(file) > 64L * 1024 * 1024) return null;
      byte[] b = Files.readAllBytes(file);
      return ExtendedTypes.of(
          SourceText.decode(
              rel, b, project.encodingOf(rel),
              SourceText.Origin.DISK, null).text());
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  private static boolean sameCandidates(
      Map<String, ScannedFile> a, Map<String, ScannedFile> b) {
    return a.equals(b);
  }

  private static Map<String, ScannedFile> readCandidateCache(Path file) {
    Map<String, ScannedFile> out = new HashMap<>();
    if (file == null || !Files.isRegularFile(file)) return out;
    try {
      var root = new ObjectMapper().readTree(file.toFile());
      if (root.path("version").asInt() != CANDIDATE_CACHE_VERSION) return out;
      root.path("files")
          .fields()
          .forEachRemaining(
              e -> {
                var v = e.getValue();
                List<String> extended = new ArrayList<>();
                v.path(3).forEach(n -> extended.add(n.asText()));
                out.put(
                    e.getKey(),
                    new ScannedFile(
                        v.path(0).asLong(), v.path(1).asLong(), v.path(2).asLong() == 1,
                        List.copyOf(extended)));
              });
    } catch (IOException | RuntimeException e) {
      out.clear();
    }
    return out;
  }

  private static void writeCandidateCache(Path file, Map<String, ScannedFile> entries) {
    if (file == null) return;
    try {
      Files.createDirectories(file.getParent());
      var m = new ObjectMapper();
      var root = m.createObjectNode();
      root.put("version", CANDIDATE_CACHE_VERSION);
      var files = root.putObject("files");
      entries.forEach(
          (k, v) -> {
            var entry = files.putArray(k).add(v.size()).add(v.modified()).add(v.candidate() ? 1 : 0);
            var names = entry.addArray();
            (v.extended() == null ? List.<String>of() : v.extended()).forEach(names::add);
          });
      Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
      m.writeValue(tmp.toFile(), root);
      Files.move(
          tmp, file,
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException | RuntimeException e) {
      // persistence is best-effort: the in-memory result is still correct
    }
  }

  private record CachedPage(long size, long modified, PageVariables.Page page) {}

  /** The page files under the web roots, with the attributes from their only listing. */
  private record PageListing(Map<String, FileWalk.Entry> files, long listedAtMillis) {}

  // Page file listings per project, reused within the revalidation window.
  private final Map<String, PageListing> pageListings =
      new ConcurrentHashMap<>();

  // Page variables of every page under the web roots and of the snapshot's pages;
  // unchanged pages reuse their cached result.
  private PageVariables pageVariables(
      ResolvedProject project, SnapshotPlan plan) {
    String key = beanKey(project);
    Map<String, CachedPage> known =
        pageCache.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
    Map<String, SourceText> inMemory = new LinkedHashMap<>();
    plan.current.stream()
        .filter(s -> XhtmlAnalyzer.isXhtml(s.path()))
        .forEach(s -> inMemory.put(s.path(), s));
    PageListing listing = pageListings.get(key);
    // The listing is refreshed once it is older than the revalidation window.
    boolean fresh = listing == null || System.currentTimeMillis() - listing.listedAtMillis() >= BEAN_INDEX_REVALIDATE_MS;
    if (fresh) {
      var files = new LinkedHashMap<String, FileWalk.Entry>();
      for (String web : project.webRoots()) {
        for (FileWalk.Entry f :
            FileWalk.files(project.root().resolve(web).normalize(), 64,
                dir -> !dir.getFileName().toString().startsWith("."),
                file ->
                    XhtmlAnalyzer.isXhtml(
                        file.getFileName().toString()))) {
          files.putIfAbsent(project.root().relativize(f.file()).toString().replace('\\', '/'), f);
        }
      }
      listing = new PageListing(files, System.currentTimeMillis());
      pageListings.put(key, listing);
    }
    Map<String, FileWalk.Entry> listed = listing.files();
    // Pages of the snapshot join the listing; their in-memory text takes precedence.
    List<String> paths = new ArrayList<>(listed.keySet());
    inMemory.keySet().stream().filter(p -> !listed.containsKey(p)).forEach(paths::add);
    var pages =
        paths.parallelStream()
            .map(rel -> {
              var s = inMemory.get(rel);
              if (s != null) {
                var page = PageVariables.page(rel, s.text());
                // Disk content is cached with size -1: it is reused until the next fresh
                // listing revalidates it against the file.
                if (s.origin() == SourceText.Origin.DISK && listed.containsKey(rel))
                  known.put(rel, new CachedPage(-1L, -1L, page));
                return page;
              }
              BasicFileAttributes a = listed.get(rel).attributes();
              var c = known.get(rel);
              if (c == null
                  || (fresh || c.size() != -1L)
                      && (c.size() != a.size() || c.modified() != a.lastModifiedTime().toMillis())) {
                if (a.size() > SourceCollector.MAX_FILE_BYTES) {
                  return null;
                }
                try {
                  byte[] b = Files.readAllBytes(listed.get(rel).file());
                  String t =
                      SourceText.decode(
                              rel, b, project.encodingOf(rel),
                              SourceText.Origin.DISK, null)
                          .text();
                  c = new CachedPage(a.size(), a.lastModifiedTime().toMillis(), PageVariables.page(rel, t));
                  known.put(rel, c);
                } catch (IOException | RuntimeException e) {
                  return null;
                }
              }
              return c.page();
            })
            .filter(Objects::nonNull)
            .toList();
    // Only a fresh listing knows which pages still exist, so only then are deleted
    // pages dropped from the cache.
    if (fresh) known.keySet().retainAll(listed.keySet());
    return PageVariables.of(pages);
  }

  private static BeanIndex beanIndexUnavailable(ReviewResult result, String why) {
    result.coverage.issues.add(
        new Coverage.CoverageIssue("BEAN_INDEX_UNAVAILABLE", null, null, why, 1));
    return null;
  }

  private static String sourceStamp(
      ResolvedProject project,
      List<Path> roots,
      List<SourceText> configs,
      Map<String, long[]> javaFiles)
      throws IOException {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    for (Path root : roots)
      for (var f :
          FileWalk.files(
              root,
              Integer.MAX_VALUE,
              dir -> true,
              file -> file.getFileName().toString().endsWith(".java"))) {
        String rel = project.root().relativize(f.file()).toString().replace('\\', '/');
        long size = f.attributes().size();
        long modified = f.attributes().lastModifiedTime().toMillis();
        javaFiles.put(rel, new long[] {size, modified});
        md.update((rel + "|" + size + "|" + modified + "\n").getBytes(StandardCharsets.UTF_8));
      }
    for (var c : configs)
      md.update((c.path() + "|" + c.contentHash() + "\n").getBytes(StandardCharsets.UTF_8));
    // The type universe changes with the classpath and the JDK as well: classpath entries
    // are identified by their size and modification time.
    for (var entry : project.java().classpath()) {
      String state;
      try {
        var a = Files.readAttributes(entry, BasicFileAttributes.class);
        state = (a.isDirectory() ? "dir" : a.size()) + "|" + a.lastModifiedTime().toMillis();
      } catch (IOException e) {
        state = "missing";
      }
      md.update(("cp|" + entry + "|" + state + "\n").getBytes(StandardCharsets.UTF_8));
    }
    md.update(("jdk|" + project.java().jdkHome() + "\n").getBytes(StandardCharsets.UTF_8));
    return HexFormat.of().formatHex(md.digest());
  }

  private record CachedBeanIndex(
      String stamp, BeanIndex index, long validatedAtMillis) {}

  // Keyed on id and root: two roots under one id must not share caches.
  private static String beanKey(ResolvedProject project) {
    return project.projectId() + "|" + project.root();
  }

  // One summary cache per project, reloaded when its file or source level changes.
  private final Map<String, BeanSummaryCache> beanSummaries =
      new ConcurrentHashMap<>();

  private BeanSummaryCache beanSummaries(ResolvedProject project) {
    Path file = projectCacheFile("bean-types-", project);
    String level = project.java().sourceLevel();
    return beanSummaries.compute(
        beanKey(project),
        (k, known) ->
            known != null
                    && Objects.equals(known.file(), file)
                    && Objects.equals(known.sourceLevel(), level)
                ? known
                : BeanSummaryCache.load(file, level));
  }

  private Path projectCacheFile(String prefix, ResolvedProject project) {
    Path dir = cacheDirectory;
    return dir == null
        ? null
        : dir.resolve(
            prefix
                + CanonicalJson.sha256Hex(
                        project.root().toString().getBytes(StandardCharsets.UTF_8))
                    .substring(0, 16)
                + ".json");
  }

  private volatile Path cacheDirectory;

  private final Map<String, Map<String, CachedPage>> pageCache =
      new ConcurrentHashMap<>();

  /** Points this engine's persistent caches at a directory. */
  public void useCacheDirectory(Path directory) {
    this.cacheDirectory = directory;
    // The analyzer keeps its own persistent cache in the same directory.
    analyzer.useCacheDirectory(directory);
  }

  /** Forces the next page-variable pass to relist the page directories (a test seam). */
  void expirePageListingsForTests() {
    pageListings.clear();
  }

  /** Sets the number of files analyzed per chunk (a test seam). */
  void analysisChunkForTests(int files) {
    analysisChunk = Math.max(1, files);
  }

  private final ClassPathTypes.Cache classFiles = new ClassPathTypes.Cache();
  private int analysisChunk;

  // Large source sets are split into one part per worker and analyzed in parallel.
  private JdtAnalyzer.Result analyze(ResolvedProject project, List<SourceText> sources, CancelToken cancel) {
    if (sources.size() >= 2 * workers && workers != 1) {
      int chunk = (sources.size() + workers - 1) / workers;
      var futures = new ArrayList<Future<JdtAnalyzer.Result>>();
      for (int i = 0; i < sources.size(); i += chunk) {
        var part = sources.subList(i, Math.min(sources.size(), i + chunk));
        futures.add(pool.submit(() -> analyzer.analyze(project.java(), part, cancel)));
      }
      var files = new LinkedHashMap<String, JavaFileFacts>();
      var failures = new LinkedHashMap<String, String>();
      JdtAnalyzer.Environment env = null;
      boolean cancelled = false;
      for (var f : futures) {
        try {
          var r = f.get();
          files.putAll(r.files());
          failures.putAll(r.failures());
          env = r.environment();
          cancelled |= r.cancelled();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new CancellationException("interrupted");
        } catch (ExecutionException e) {
          // The worker's failure becomes the cause, so the top-level handler reports it
          // as an INTERNAL_ERROR.
          throw new IllegalStateException("analysis worker failed: " + e.getCause(), e.getCause());
        }
      }
      return new JdtAnalyzer.Result(files, failures, env, cancelled);
    }
    return analyzer.analyze(project.java(), sources, cancel);
  }

  private final Map<String, CachedBeanIndex> beanIndexes =
      new ConcurrentHashMap<>();

  private final Set<String> beanIndexDirty =
      ConcurrentHashMap.newKeySet();

  // ---- impact ----

  private void impact(
      ResolvedProject project,
      ReviewRequest request,
      SnapshotPlan plan,
      Map<String, JavaFileFacts> changedFacts,
      List<Finding> findings,
      ReviewResult result,
      CancelToken cancel) {
    Map<String, Set<String>> targets = new LinkedHashMap<>();
    for (Finding f : findings) {
      if (f.effective && f.mergedInto == null && f.containerSignature != null) {
        targets
            .computeIfAbsent(f.path, k -> new LinkedHashSet<>())
            .add(memberOf(f.containerSignature));
      }
    }
    if (plan.incremental) {
      for (var e : plan.changed.entrySet()) {
        var facts = changedFacts.get(e.getKey());
        if (facts == null) continue;
        facts.members().stream()
            .filter(m -> e.getValue().intersects(m.range()))
            .forEach(
                m ->
                    targets
                        .computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>())
                        .add(m.signature()));
      }
    }
    if (targets.isEmpty()) return;

    // Callers may live anywhere, so the whole java set is analyzed here; it is
    // computed at most once per review and only when impact is requested.
    ReviewRequest all = new ReviewRequest();
    var everything = new SourceCollector().collect(project, all, cancel);
    Map<String, SourceText> sources = new LinkedHashMap<>();
    everything.sources().stream().filter(s -> javaSource(s.path())).forEach(s -> sources.put(s.path(), s));
    plan.current.stream().filter(s -> javaSource(s.path())).forEach(s -> sources.put(s.path(), s));
    long t = System.nanoTime();
    var facts = analyze(project, new ArrayList<>(sources.values()), cancel);
    var hints = new CallImpactAnalyzer().hints(facts.files().values(), targets);
    for (ImpactHint h : hints) {
      if (request.mode == ReviewMode.SVN_REVISIONS)
        h.unknowns.add("callers were searched in the working copy, not at the reviewed revision");
      if (facts.cancelled() || !facts.failures().isEmpty() || !everything.notScanned().isEmpty())
        h.unknowns.add("some project sources could not be indexed: the caller list may be incomplete");
    }
    result.impact.addAll(hints);
    result.timingsMs.put("impact", ms(t));
  }

  /** Cuts a container signature at the first {@code $} after its {@code #}. */
  static String memberOf(String containerSignature) {
    int dollar = containerSignature.indexOf('$', containerSignature.indexOf('#') + 1);
    return dollar > 0 ? containerSignature.substring(0, dollar) : containerSignature;
  }

  // ---- result finalization ----

  static List<Coverage.CoverageIssue> collapse(List<Coverage.CoverageIssue> issues) {
    Map<String, Coverage.CoverageIssue> out = new LinkedHashMap<>();
    for (var i : issues) {
      String key = i.code + "\u0000" + i.ruleId + "\u0000" + i.detail;
      var existing = out.get(key);
      if (existing == null) {
        // copy: the merge below mutates counts and paths, and the issues handed in are
        // the ones the caller's result still holds
        out.put(key, new Coverage.CoverageIssue(i.code, i.ruleId, i.path, i.detail, i.count));
      } else {
        existing.count += i.count;
        if (existing.path == null || !existing.path.equals(i.path)) existing.path = null;
      }
    }
    return new ArrayList<>(out.values());
  }

  private record ReviewInputs(
      FileSuppressions.Loaded suppressions,
      Optional<Set<String>> baseline,
      String baselineError,
      LocalDate date) {}

  // An unreadable baseline is reported, not fatal: the review runs without one.
  private ReviewInputs reviewInputs(ResolvedProject project) {
    FileSuppressions.Loaded suppressions = FileSuppressions.load(project.suppressionsFile());
    LocalDate date = LocalDate.now(clock);
    try {
      return new ReviewInputs(suppressions, Baseline.load(project.baselineFile()), null, date);
    } catch (RuntimeException e) {
      return new ReviewInputs(suppressions, Optional.empty(), e.toString(), date);
    }
  }

  private static ReviewStatus status(
      ReviewResult result, boolean planReduced, CancelToken clientCancel, CancelToken budget) {
    if (clientCancel.isCancelled()) return ReviewStatus.CANCELLED;
    boolean budgetExceeded = budget.isExpired();
    if (budgetExceeded) {
      result.errors.add(
          new ReviewError(
              ErrorCode.REVIEW_BUDGET_EXCEEDED,
              "review budget exhausted; remaining work was skipped",
              null,
              null));
    }
    boolean reduced = planReduced || budgetExceeded || !result.errors.isEmpty();
    result.coverage.allApplicableChecksCompleted = !reduced;
    return reduced ? ReviewStatus.PARTIAL : ReviewStatus.COMPLETED;
  }

  private static ReviewResult finish(ReviewResult result, ReviewStatus status, long started) {
    result.status = status;
    if (status != ReviewStatus.COMPLETED) result.coverage.allApplicableChecksCompleted = false;
    if (result.analysisQuality == null) result.analysisQuality = AnalysisQuality.UNAVAILABLE;
    result.resolvedGroups = FindingMerger.groupIndices(result.resolvedFindings);
    result.timingsMs.put("total", ms(started));
    return result;
  }

  private static long ms(long startNanos) {
    return (System.nanoTime() - startNanos) / 1_000_000;
  }

  @Override
  public void close() {
    pool.shutdownNow();
  }
}
