package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.google.gson.JsonElement;

import java.util.Map;
import java.util.stream.Collectors;

public class GsonUtil {

    /**
     * Keeps only primitive members and drops nested objects, arrays and JSON nulls. Strings stay
     * strings, numbers become doubles, and booleans become 1.0 for true and 0.0 for false.
     */
    static Map<String, ?> extractMap(JsonElement elem) throws DRCommonException {
        if (elem == null) {
            throw new DRCommonException("JsonElement 'elem' is null.");
        }
        return elem.getAsJsonObject().entrySet().stream()
                .filter(e -> e.getValue().isJsonPrimitive())
                .collect(Collectors.toMap(e -> e.getKey(),
                        e -> e.getValue().getAsJsonPrimitive().isString()
                                ? e.getValue().getAsString()
                                : e.getValue().getAsJsonPrimitive().isBoolean()
                                ? (e.getValue().getAsBoolean() ? 1.0 : 0.0)
                                : e.getValue().getAsDouble()));
    }

}
