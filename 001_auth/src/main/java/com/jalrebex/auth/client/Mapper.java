/*
 * Maps a MIME type to a configured Jackson ObjectMapper. Each constant picks its MIME type and
 * mapper in the constructor by matching its own name. The static lookups scan the constants in
 * declaration order and use exact, case-sensitive string matches. JSON, SMILE and YAML get
 * identically configured mappers, while SEAL gets a MIME type but no mapper.
 */
package com.jalrebex.auth.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Arrays;
import java.util.Optional;

public enum Mapper {
    JSON,
    SEAL,
    SMILE,
    YAML;

    private String mimetype;
    private ObjectMapper objectMapper;

    /**
     * name() is already set when this constructor runs. A new constant needs its own branch here,
     * or it ends up with neither a MIME type nor a mapper.
     */
    Mapper() {
        if ("JSON".equals(name())) {
            mimetype = "application/json";
            objectMapper = additionalSetup(new ObjectMapper());
        } else if ("SEAL".equals(name())) {
            mimetype = "application/x-seal";
        } else if ("SMILE".equals(name())) {
            mimetype = "application/smile";
            objectMapper = additionalSetup(new ObjectMapper(new SmileFactory()));
        } else if ("YAML".equals(name())) {
            mimetype = "application/yaml";
            objectMapper = additionalSetup(new YAMLMapper());
        }
    }

    /** Ensures that the ObjectMapper ignores unknown properties, writes dates as text rather than timestamps and
     * handles java.time types.
     *
     * @param mapper The ObjectMapper to modify.
     * @return The modified ObjectMapper.
     */
    private static ObjectMapper additionalSetup(ObjectMapper mapper) {
        // Ignoring unknown properties lets payloads with extra fields still deserialize.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        mapper.registerModule(new JavaTimeModule());
        return mapper;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public static boolean supports(String mimetype) {
        // A null mimetype throws NullPointerException. "application/x-seal" counts as supported
        // even though its mapper is null.
        return Arrays.stream(Mapper.values()).anyMatch(value -> mimetype.equals(value.mimetype));
    }

    public static ObjectMapper objectMapperForType(String mimetype) {
        // For "application/x-seal", a match is found, so this method returns null rather than
        // throwing.
        Optional<Mapper> optMapper = Arrays.stream(Mapper.values())
                .filter(value -> mimetype.equals(value.mimetype))
                .findFirst();
        if (optMapper.isPresent()) {
            return optMapper.get().getObjectMapper();
        } else {
            throw new IllegalStateException("Unsupported MIME type: '" + mimetype + "'.");
        }
    }
}
