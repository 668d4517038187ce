package io.lorlato.rules.compile;

import com.fasterxml.jackson.databind.JsonNode;
import io.lorlato.api.Severity;
import java.util.List;
import java.util.Map;

/**
 * One layer's change to a rule or rule group. Null {@code enabled}/{@code severity} and empty lists or
 * maps mean "not changed by this layer"; {@code layer} is profile, project or user.
 */
public record RuleOverride(
        Boolean enabled,
        Severity severity,
        List<String> include,
        List<String> exclude,
        Map<String, JsonNode> parameters,
        String layer,
        String reason) {
}
