package io.lorlato.api;

/** A test that probably covers a changed member. */
public class TestHint {

    public enum Basis { MAPPING, NAMING, REFERENCE, NONE_FOUND }

    public String forPath;
    public String forMember;
    public String testPath;
    public String testName;
    public Basis basis;
    public ConfidenceBand confidence;
    public String note;
}
