/*
 * Holds string-keyed attribute values as a HashMap and converts them to and from JSON through the
 * shared Mapper object mapper, turning JSON failures into IllegalArgumentException.
 */
package com.jalrebex.auth.dto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrebex.auth.client.Mapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Attributes extends HashMap<String, Object> {
  static final long serialVersionUID = 1L;

  public Attributes() {
    super();
  }

  public Attributes(final Map<String, Object> map) {
    super(map);
  }

  public String toJson() {
    try {
      String result = Mapper.JSON.getObjectMapper().writeValueAsString(this);
      // Falls back to the empty JSON object text if the mapper returns null.
      return result == null ? "{}" : result;
    } catch (JsonProcessingException exc) {
      throw new IllegalArgumentException("Could not convert Map to JSON.", exc);
    }
  }

  public static Attributes fromJson(final String json) {
    final TypeReference<Attributes> typeRef = new TypeReference<Attributes>() {};
    try {
      final Attributes result = Mapper.JSON.getObjectMapper().readValue(json, typeRef);
      // The JSON literal null parses to null, so an empty Attributes is returned instead.
      return result == null ? new Attributes() : result;
    } catch (IOException exc) {
      throw new IllegalArgumentException("Could not parse JSON into Map.", exc);
    }
  }

  public static Attributes fromMap(final Map<?, ?> map) {
    final Attributes result = new Attributes();
    for (final Map.Entry<?, ?> entry : map.entrySet()) {
      // Entries with non-String keys are dropped without error: {1: "a", "b": 2} yields {"b": 2}.
      if (entry.getKey() instanceof String) {
        result.put((String)entry.getKey(), entry.getValue());
      }
    }

    return result;
  }
}
