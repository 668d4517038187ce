/*
 * A mutable result record with public fields. It combines rule and detector identity, severity,
 * locations, message, evidence, and the suppression and baseline state of one reported problem.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One reported problem. Duplicates merged into another finding keep {@code mergedInto} = its resultId. */
public class Finding {
    public String resultId;
    public String ruleId;
    public String ruleVersion;
    public String detectorId;
    public String detectorVersion;
    public String title;
    public Severity severity;
    public ConfidenceBand confidenceBand;
    /**
     * Uses the ConfidenceBand scale as well, kept apart from confidenceBand.
     */
    public ConfidenceBand reviewPriority;
    public String priorityPolicy;
    /** MUST_FIX, SHOULD_FIX or CONSIDER. */
    public String businessVerdict;
    public AnalysisQuality analysisQuality;
    public String path;
    public Location primaryLocation;
    public List<Location> relatedLocations = new ArrayList<>();
    public String containerSignature;
    public SourceRange containerRange;
    /**
     * A boxed Integer, so it can be null when no element index applies.
     */
    public Integer primaryElementIndex;
    public FindingMessage message;
    public String suggestedAction;
    /**
     * Insertion-ordered, so evidence keys keep the order in which they were added.
     */
    public Map<String, Object> evidence = new LinkedHashMap<>();
    public List<EvidenceSource> evidenceSources = new ArrayList<>();
    public String snapshotContentHash;
    public String fingerprint;
    /**
     * Starts as true; a finding keeps counting unless this is cleared.
     */
    public boolean effective = true;
    public String mergedInto;
    public SuppressionInfo suppression;
    public BaselineState baselineState;
}
