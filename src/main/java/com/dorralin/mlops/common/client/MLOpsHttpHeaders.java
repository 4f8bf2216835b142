/*
 * Wraps a caller-supplied map as a name-to-value header set that add writes to directly. Each name
 * holds one value, and lookups match exact names.
 */
package com.dorralin.mlops.common.client;

import java.util.Map;

public class MLOpsHttpHeaders implements HttpHeaders {

  private Map<String, String> headers;

  public MLOpsHttpHeaders(Map<String, String> headers) {
    this.headers = headers;
  }

  public Map<String, String> headers() {
    return headers;
  }

  @Override
  public MLOpsHttpHeaders build(Map<String, String> headerValues) {
    return new MLOpsHttpHeaders(headerValues);
  }

  public void add(String name, String value) {
    headers.put(name, value);
  }

  /**
   * An absent name yields an empty string, never null.
   */
  public String getHeaderWithName(String name) {
    return headers.getOrDefault(name, "");
  }

}
