package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.google.gson.JsonElement;

import java.util.Map;
import java.util.stream.Collectors;

public class GsonUtil {

    /**
     * Keeps only primitive members and drops nested objects, arrays and JSON nulls. Strings stay
     * strings, while numbers and booleans go through getAsDouble, so true becomes 1.0 and false
     * 0.0.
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
                                : e.getValue().getAsDouble()));
    }

}
