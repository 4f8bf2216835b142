package com.dorralin.mlops.common.exceptions;

/**
 * A value does not have the type or range that is expected.
 */
public class DRInvalidValue extends DRCommonException {
    public DRInvalidValue(String message) {
        super(message);
    }
}
