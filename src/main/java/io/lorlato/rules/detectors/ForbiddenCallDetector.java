/*
 * Matches each call fact of a Java file against a set of "type#method" strings read from the
 * rule's calls parameter, and reports resolved calls whose callee type and name join to a listed
 * string. The parameter is read on every detect call, and a missing or non-array value throws
 * instead of giving an empty result.
 */
package io.lorlato.rules.detectors;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.analysis.java.facts.CallFact;
import io.lorlato.rules.catalog.Detector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@code java.forbidden-call}: a resolved call whose {@code calleeType#calleeName} is listed in
 * the rule's {@code parameters.calls}. Unresolved calls are never matched by name alone.
 */
public final class ForbiddenCallDetector implements Detector {

    public static final String ID = "java.forbidden-call";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String version() {
        return "1.0.0";
    }

    @Override
    public List<String> languages() {
        return List.of("java");
    }

    @Override
    public List<Hit> detect(Input in) {
        Set<String> forbidden = new HashSet<>();
        // RuleCompiler merges parameters per key, so an override's calls replaces the rule file's
        // list whole.
        JsonNode calls = in.parameters().get("calls");
        if (calls == null || !calls.isArray()) {
            throw new IllegalArgumentException("parameters.calls must be a list of \"type#method\"");
        }
        // Entries must match exactly, including the spelling of the type.
        calls.forEach(c -> forbidden.add(c.asText()));
        List<Hit> hits = new ArrayList<>();
        for (CallFact c : in.facts().calls()) {
            // A callee type java.lang.System with name exit gives "java.lang.System#exit".
            String call = c.calleeType() + "#" + c.calleeName();
            // Unresolved calls are skipped even when the joined text is listed.
            if (!c.resolved() || !forbidden.contains(call)) {
                continue;
            }
            Map<String, Object> evidence = new LinkedHashMap<>();
            evidence.put("call", call);
            evidence.put("calleeType", c.calleeType());
            evidence.put("calleeName", c.calleeName());
            evidence.put("caller", c.callerSignature());
            hits.add(new Hit(c.range(), call, evidence, List.of()));
        }
        return hits;
    }
}
