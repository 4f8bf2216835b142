package com.dorralin.mlops.common.exceptions;

/**
 * A configuration key or variable is not known or not set.
 */
public class DRVarNotFound extends DRCommonException {
    public DRVarNotFound(String message) {
        super(message);
    }
}
