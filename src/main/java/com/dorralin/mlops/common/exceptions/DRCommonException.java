package com.dorralin.mlops.common.exceptions;

/**
 * Base of the checked exceptions that the MLOps library throws.
 */
public class DRCommonException extends Exception {
    public DRCommonException(String message) {
        super(message);
    }
}
