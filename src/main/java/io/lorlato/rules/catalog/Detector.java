package io.lorlato.rules.catalog;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.Location;
import io.lorlato.api.SourceRange;

import java.util.List;
import java.util.Map;

/** A detector examines one file's facts for the rules that name it. */
public interface Detector {
    /**
     * The registry key; a second detector with the same id makes DetectorRegistry throw.
     */
    String id();

    String version();

    /** Any of "java", "xhtml", "mybatis". */
    List<String> languages();

    /**
     * Reported per detector by DetectorRegistry.describe.
     */
    default boolean requiresComparison() {
        return false;
    }

    /** May throw; the executor turns that into FAILED. */
    List<Hit> detect(Input in);

    record Input(JavaFileFacts facts, JavaFileFacts baseFacts, Map<String, JsonNode> parameters,
                 Map<Class<?>, Object> extras) {
    }

    /**
     * evidenceText goes into the fingerprint (never a line number); evidence fills
     * {placeholders} of the messages.
     */
    record Hit(SourceRange range, String evidenceText, Map<String, Object> evidence,
               List<Location> related) {
    }
}
