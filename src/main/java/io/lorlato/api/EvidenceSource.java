package io.lorlato.api;

/** One contribution to a finding: the detector kind, its rule and a short summary. */
public class EvidenceSource {
    public String kind;
    public String ruleId;
    public String summary;
}
