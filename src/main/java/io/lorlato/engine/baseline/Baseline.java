package io.lorlato.engine.baseline;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.BaselineState;
import io.lorlato.api.Coverage;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ReviewStatus;
import io.lorlato.rules.io.DocumentLimits;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/** Identity ledger of accepted findings. A missing baseline yields UNKNOWN for every finding. */
public final class Baseline {
  private Baseline() {}

  /** The saved fingerprints, or empty when no baseline file exists. */
  public static Optional<Set<String>> load(Path file) {
    if (file != null && Files.isRegularFile(file)) {
      JsonNode root = new SafeDocumentLoader(DocumentLimits.manifests()).load(file);
      Set<String> out = new LinkedHashSet<>();
      for (JsonNode e : root.path("entries"))
        if (e.hasNonNull("fingerprint")) out.add(e.get("fingerprint").asText());
      return Optional.of(out);
    }
    return Optional.empty();
  }

  public static void mark(List<Finding> findings, Optional<Set<String>> baseline) {
    for (Finding f : findings) {
      f.baselineState = baseline.isEmpty() ? BaselineState.UNKNOWN
          : baseline.get().contains(f.fingerprint)
              ? BaselineState.EXISTING : BaselineState.NEW;
    }
  }

  public static void write(Path file, List<Finding> findings, String engineVersion) throws IOException {
    write(file, findings, engineVersion, List.of());
  }

  /** A full update replaces a saved entry only when its file was scanned and its rule ran without
   *  being skipped; every other saved entry is kept. Only a completed review without errors whose
   *  applicable checks all completed may update the baseline. */
  public static synchronized void update(Path file, ReviewResult result, ReviewRequest request) throws IOException {
    if (result.status != ReviewStatus.COMPLETED || !result.coverage.allApplicableChecksCompleted
        || !result.errors.isEmpty())
      throw new IllegalArgumentException("Only a completed review can update a baseline");
    List<Finding> findings = result.findings.stream()
        .filter(f -> f.effective && f.mergedInto == null).toList();
    Set<String> scanned = new HashSet<>(), ran = new HashSet<>(),
                dropped = new HashSet<>();
    // A changed-files-only review cannot prove any saved entry was re-examined, so it only appends.
    if (!result.coverage.changedCodeOnly) {
      for (Coverage.FileCoverage fc : result.coverage.files)
        if (fc.status == Coverage.FileCoverage.Status.SCANNED) scanned.add(fc.path);
      if (result.rules != null) for (ReviewResult.RuleRef rule : result.rules.rules)
        if (rule.enabled && (request.onlyRules == null || request.onlyRules.isEmpty()
            || request.onlyRules.contains(rule.id))) ran.add(rule.id);
      for (Coverage.CoverageIssue issue : result.coverage.issues)
        if (issue.ruleId != null && issue.code != null
            && (issue.code.startsWith("RULE_SKIPPED") || issue.code.equals("RULE_REQUIRES_COMPARISON")))
          dropped.add((issue.path == null ? "" : issue.path) + "\u0000" + issue.ruleId);
    }
    // Saved entries matching a current finding are written again from the finding itself.
    Set<String> current = findings.stream()
        .map(f -> f.fingerprint).collect(Collectors.toSet());
    List<JsonNode> retained = new ArrayList<>();
    if (Files.isRegularFile(file)) {
      JsonNode old = new SafeDocumentLoader(DocumentLimits.manifests())
          .load(file);
      for (JsonNode entry : old.path("entries")) {
        String path = entry.path("path").asText(), rule = entry.path("ruleId").asText();
        boolean replaced = scanned.contains(path) && ran.contains(rule)
            // A rule skipped for this file, or for the whole project, did not prove the entry gone.
            && !dropped.contains(path + "\u0000" + rule) && !dropped.contains("\u0000" + rule);
        if (!replaced && !current.contains(entry.path("fingerprint").asText())) retained.add(entry);
      }
    }
    write(file, findings, result.engineVersion, retained);
  }

  private static void write(Path file, List<Finding> findings, String engineVersion, List<JsonNode> retained)
      throws IOException {
    ObjectMapper m = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    ObjectNode root = m.createObjectNode();
    root.put("baselineFormatVersion", "1.0");
    root.put("createdAt", Instant.now().toString());
    root.put("engineVersion", engineVersion);
    ArrayNode entries = root.putArray("entries");
    retained.forEach(entries::add);   // entries not superseded by this review keep suppressing
    for (Finding f : findings) {
      // A duplicate is not baselined for itself; its `mergedInto` primary is recorded instead.
      if (f.mergedInto != null) continue;
      ObjectNode e = entries.addObject();
      e.put("fingerprint", f.fingerprint);
      e.put("ruleId", f.ruleId);
      e.put("ruleVersion", f.ruleVersion);
      e.put("path", f.path);
    }
    // Absolute first: a bare filename has a null parent.
    file = file.toAbsolutePath();
    Files.createDirectories(file.getParent());
    Path tmp = Files.createTempFile(file.getParent(), ".baseline-", ".tmp");
    try {
      // Serialise before touching `.bak`: a failed write must leave the previous backup intact.
      m.writeValue(tmp.toFile(), root);
      if (Files.isRegularFile(file))
        Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"),
            StandardCopyOption.REPLACE_EXISTING);
      Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } finally {
      Files.deleteIfExists(tmp);
    }
  }
}
