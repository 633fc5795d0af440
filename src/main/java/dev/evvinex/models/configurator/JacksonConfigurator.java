package dev.evvinex.models.configurator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Holds the one ObjectMapper that the SDK shares. Events carry the application's own arguments and
 * return values, so an object with no getters is written as {} instead of failing the event.
 */
public final class JacksonConfigurator {

    /**
     * Configured only here. An ObjectMapper can be shared across threads as long as its
     * configuration does not change after first use.
     */
    private static final ObjectMapper OBJECT_MAPPER =
            new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private JacksonConfigurator() {}

    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }
}
