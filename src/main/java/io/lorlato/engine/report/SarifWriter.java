/*
 * Builds one SARIF 2.1.0 JSON document with a single run from a ReviewResult and returns it as
 * indented text. write walks the findings once and skips merged ones. For each remaining finding
 * it registers the rule the first time that rule appears, so rules[] lists only rules that have
 * results and ruleIndex points into that array, and then it emits a result with locations,
 * fingerprint, baseline state, an accepted suppression and tool properties. Errors and coverage
 * issues become invocation notifications, and run properties carry status, quality, rule packages
 * and coverage counts.
 */
package io.lorlato.engine.report;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.BaselineState;
import io.lorlato.api.Coverage;
import io.lorlato.api.Finding;
import io.lorlato.api.Location;
import io.lorlato.api.ReviewError;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ReviewStatus;
import io.lorlato.api.SourceRange;
import io.lorlato.api.SuppressionInfo;
import io.lorlato.api.protocol.ProtocolJson;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps a ReviewResult to SARIF 2.1.0. Tool-specific fields live under
 * per-result and run properties.
 */
public final class SarifWriter {
    private SarifWriter() {
    }

    /**
     * @param projectRoot the analyzed project root, anchoring the
     *     {@code %SRCROOT%} artifact base; {@code null} leaves locations relative
     */
    public static String write(ReviewResult result, Path projectRoot) {
        ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
        // The second mapper is used only for valueToTree on evidence, evidence sources, rules and
        // coverage counts, so those nested values follow the protocol mapper's settings while the
        // document skeleton uses the plain indenting mapper.
        ObjectMapper protocolMapper = ProtocolJson.mapper();
        ObjectNode root = mapper.createObjectNode();
        root.put("$schema", "https://json.schemastore.org/sarif-2.1.0.json");
        root.put("version", "2.1.0");
        ArrayNode runs = root.putArray("runs");
        ObjectNode run = runs.addObject();

        ObjectNode driver = run.putObject("tool").putObject("driver");
        driver.put("name", "LorlaTo");
        driver.put("version", result.engineVersion);
        // Every "-SNAPSHOT" occurrence is removed, so a snapshot build reports its base version
        // and a release string passes through unchanged.
        driver.put("semanticVersion", result.engineVersion.replace("-SNAPSHOT", ""));

        // rules[] from the findings actually reported
        ArrayNode rules = driver.putArray("rules");
        // Maps a rule id to its position in rules[]. Because the index is taken as rules.size()
        // just before the rule is added, the first distinct rule gets 0 and the next gets 1, and a
        // repeated rule reuses its stored index; its title, version and detector come from the
        // first finding seen with that id.
        Map<String, Integer> ruleIndex = new LinkedHashMap<>();

        // Anchor the relative "%SRCROOT%"-based artifact locations at the project root
        if (projectRoot != null) {
            // Without a project root %SRCROOT% stays undefined, and every artifact uri written by
            // location() remains a bare relative path.
            ObjectNode baseIds = run.putObject("originalUriBaseIds");
            baseIds.putObject("%SRCROOT%").put("uri", projectRoot.toUri().toString());
        }

        ArrayNode results = run.putArray("results");
        for (Finding finding : result.findings) {
            // The skip runs before rule registration, so a rule seen only on merged findings gets
            // no rules[] entry.
            if (finding.mergedInto != null) {
                continue; // merged findings are reported through their parent
            }
            Integer index = ruleIndex.get(finding.ruleId);
            if (index == null) {
                index = rules.size();
                ruleIndex.put(finding.ruleId, index);
                ObjectNode rule = rules.addObject();
                rule.put("id", finding.ruleId);
                rule.putObject("shortDescription").put("text",
                        finding.title == null ? finding.ruleId : finding.title);
                ObjectNode ruleProps = rule.putObject("properties");
                ruleProps.put("ruleVersion", finding.ruleVersion);
                ruleProps.put("detector", finding.detectorId + "@" + finding.detectorVersion);
            }

            ObjectNode res = results.addObject();
            res.put("ruleId", finding.ruleId);
            res.put("ruleIndex", index);
            // Any severity other than ERROR and WARNING, including any added later, maps to
            // "note".
            res.put("level", switch (finding.severity) {
                case ERROR -> "error";
                case WARNING -> "warning";
                default -> "note";
            });
            ObjectNode message = res.putObject("message");
            // The text is the summary, plus a newline and the explanation when one exists; the
            // suggestion is not included. A finding with no message falls back to its rule id.
            message.put("text", finding.message == null ? finding.ruleId :
                    finding.message.summary + (finding.message.explanation == null
                            ? "" : "\n" + finding.message.explanation));

            // A finding without a primary location is placed at its file alone, as the text report
            // does.
            res.putArray("locations").add(location(mapper, finding.primaryLocation != null
                    ? finding.primaryLocation : new Location(finding.path, null, null, "PRIMARY", "CURRENT", null)));
            if (!finding.relatedLocations.isEmpty()) {
                ArrayNode related = res.putArray("relatedLocations");
                // Related-location ids restart at 1 for each result and count up in list order, so
                // three related locations get ids 1, 2 and 3.
                int id = 1;
                for (Location location : finding.relatedLocations) {
                    ObjectNode relatedLocation = location(mapper, location);
                    relatedLocation.put("id", id++);
                    if (location.label != null) {
                        relatedLocation.putObject("message").put("text", location.label);
                    }
                    related.add(relatedLocation);
                }
            }

            res.putObject("partialFingerprints").put("lorlato/v1", finding.fingerprint);
            // A null or UNKNOWN state writes no baselineState, NEW writes "new", and every other
            // state, such as EXISTING, writes "unchanged".
            if (finding.baselineState != null && finding.baselineState != BaselineState.UNKNOWN) {
                res.put("baselineState", finding.baselineState == BaselineState.NEW ? "new" : "unchanged");
            }
            // Active suppressions => accepted suppressions[]
            if (finding.suppression != null && finding.suppression.status == SuppressionInfo.Status.ACTIVE) {
                // Only ACTIVE suppressions are emitted, as a single accepted entry; INLINE kind
                // becomes "inSource" and every other kind becomes "external".
                ObjectNode suppressionNode = res.putArray("suppressions").addObject();
                suppressionNode.put("kind", finding.suppression.kind == SuppressionInfo.Kind.INLINE
                        ? "inSource" : "external");
                suppressionNode.put("status", "accepted");
                suppressionNode.put("justification", finding.suppression.reason);
            }

            ObjectNode props = res.putObject("properties");
            // String.valueOf writes a null field as the text "null" instead of failing.
            props.put("confidenceBand", String.valueOf(finding.confidenceBand));
            props.put("reviewPriority", String.valueOf(finding.reviewPriority));
            if (finding.priorityPolicy != null) {
                props.put("priorityPolicy", finding.priorityPolicy);
            }
            props.put("businessVerdict", String.valueOf(finding.businessVerdict));
            props.put("analysisQuality", String.valueOf(finding.analysisQuality));
            props.put("containerSignature", finding.containerSignature);
            props.set("evidence", protocolMapper.valueToTree(finding.evidence));
            props.set("evidenceSources", protocolMapper.valueToTree(finding.evidenceSources));
        }

        ObjectNode invocation = run.putArray("invocations").addObject();
        // Only a FAILED status marks the invocation unsuccessful; other statuses count as
        // successful even when errors are listed below.
        invocation.put("executionSuccessful", result.status != ReviewStatus.FAILED);
        ArrayNode notifications = invocation.putArray("toolExecutionNotifications");
        for (ReviewError error : result.errors) {
            ObjectNode notification = notifications.addObject();
            notification.put("level", "error");
            notification.putObject("message").put("text", error.code + ": " + error.message);
        }
        // Coverage issues use the same line format as the text report's limitations. For example,
        // code C, rule R, path p, detail d and count 3 give "C [R] p: d (x3)", and a count of 1
        // adds no suffix.
        for (Coverage.CoverageIssue issue : result.coverage.issues) {
            ObjectNode notification = notifications.addObject();
            notification.put("level", "warning");
            notification.putObject("message").put("text",
                    issue.code + (issue.ruleId == null ? "" : " [" + issue.ruleId + "]")
                            + (issue.path == null ? "" : " " + issue.path)
                            + ": " + issue.detail
                            + (issue.count > 1 ? " (x" + issue.count + ")" : ""));
        }

        ObjectNode properties = run.putObject("properties");
        properties.put("status", String.valueOf(result.status));
        properties.put("analysisQuality", String.valueOf(result.analysisQuality));
        properties.put("allApplicableChecksCompleted", result.coverage.allApplicableChecksCompleted);
        properties.set("rules", protocolMapper.valueToTree(result.rules));
        // The issues are left out of these counts because they were already written as
        // notifications.
        properties.set("coverage", protocolMapper.valueToTree(counts(result.coverage)));

        try {
            return mapper.writeValueAsString(root);
        } catch (JsonProcessingException e) {
            // Serializing a tree built only from JSON nodes is not expected to fail, so the
            // checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies only the scalar coverage counters; the LinkedHashMap keeps them in the order written
     * here in the output.
     */
    private static Map<String, Object> counts(Coverage coverage) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("filesScanned", coverage.filesScanned);
        map.put("filesExcluded", coverage.filesExcluded);
        map.put("filesFailed", coverage.filesFailed);
        map.put("filesSkipped", coverage.filesSkipped);
        map.put("rulesExecuted", coverage.rulesExecuted);
        map.put("rulesSkipped", coverage.rulesSkipped);
        map.put("changedCodeOnly", coverage.changedCodeOnly);
        return map;
    }

    /**
     * The artifact uri is always marked relative to %SRCROOT%, and a region is added only when the
     * location has a range. charLength is derived from offsets, so offsets 120 to 135 give a
     * length of 15.
     */
    private static ObjectNode location(ObjectMapper mapper, Location location) {
        ObjectNode node = mapper.createObjectNode();
        ObjectNode physical = node.putObject("physicalLocation");
        ObjectNode artifact = physical.putObject("artifactLocation");
        artifact.put("uri", location.path);
        artifact.put("uriBaseId", "%SRCROOT%");
        SourceRange range = location.range;
        if (range != null) {
            ObjectNode region = physical.putObject("region");
            region.put("startLine", range.startLine);
            region.put("startColumn", range.startColumn);
            region.put("endLine", range.endLine);
            region.put("endColumn", range.endColumn);
            region.put("charOffset", range.startOffset);
            region.put("charLength", range.endOffset - range.startOffset);
        }
        return node;
    }
}
