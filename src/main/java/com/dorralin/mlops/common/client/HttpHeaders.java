package com.dorralin.mlops.common.client;

import java.util.Map;

/**
 * A set of HTTP headers that can be used to construct a http call
 */
public interface HttpHeaders {
    /**
     * Builds a header set from a name-to-value map.
     */
    HttpHeaders build(Map<String, String> headers);
}
