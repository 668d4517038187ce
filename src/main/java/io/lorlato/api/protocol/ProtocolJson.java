package io.lorlato.api.protocol;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The one mapper for protocol objects: compact output, unknown properties ignored. */
public final class ProtocolJson {

    /**
     * Unknown properties are ignored so that input with extra fields still deserialises.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private ProtocolJson() {
    }

    /**
     * The instance is shared, so reconfiguring it changes it for every caller.
     */
    public static ObjectMapper mapper() {
        return MAPPER;
    }
}
