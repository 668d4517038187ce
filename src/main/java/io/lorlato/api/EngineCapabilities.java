package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** What this engine offers: its versions and detectors. */
public class EngineCapabilities {
    public String engineVersion;
    public String protocolVersion;
    /**
     * Starts empty rather than null, so callers can iterate without a null check.
     */
    public List<DetectorInfo> detectors = new ArrayList<>();

    /** One detector of the registry. */
    public static class DetectorInfo {
        public String id;
        public String version;
        public List<String> languages = new ArrayList<>();
        public boolean requiresComparison;
    }
}
