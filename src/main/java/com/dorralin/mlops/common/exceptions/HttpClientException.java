package com.dorralin.mlops.common.exceptions;

/**
 * The HTTP request could not be built or sent.
 */
public class HttpClientException extends DRHttpException {
    public HttpClientException(String message) {
        super(message);
    }
}
