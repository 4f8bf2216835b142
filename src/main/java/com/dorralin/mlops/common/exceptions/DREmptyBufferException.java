package com.dorralin.mlops.common.exceptions;

/**
 * A buffer that was expected to hold data is empty.
 */
public class DREmptyBufferException extends DRCommonException {
    public DREmptyBufferException(String message) {
        super(message);
    }
}
