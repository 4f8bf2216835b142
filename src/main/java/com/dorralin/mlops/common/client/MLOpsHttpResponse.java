/*
 * Holds the status code, body text and headers of one reply, as built by
 * MLOpsHttpClient.getResponse.
 */
package com.dorralin.mlops.common.client;

public class MLOpsHttpResponse {

  private int statusCode;
  private String responseStr;
  private MLOpsHttpHeaders headers;

  public MLOpsHttpResponse(int statusCode, String responseStr, MLOpsHttpHeaders headers) {
    this.statusCode = statusCode;
    this.responseStr = responseStr;
    this.headers = headers;
  }

  /**
   * This form carries no headers; getHeader needs a response built with the three-argument
   * constructor.
   */
  public MLOpsHttpResponse(int statusCode, String responseBody) {
    this.statusCode = statusCode;
    this.responseStr = responseBody;
  }

  public int getStatusCode() {
    return this.statusCode;
  }

  public String getResponseStr() {
    return this.responseStr;
  }

  public String getHeader(String name) {
    return headers.getHeaderWithName(name);
  }
}
