package com.dorralin.mlops.common.exceptions;

/**
 * A call to the library was made in a way it does not accept.
 */
public class DRApiException extends DRCommonException {
    public DRApiException(String message) {
        super(message);
    }
}
