package com.dorralin.mlops.common.exceptions;

/**
 * A value has a type that the library does not handle.
 */
public class DRUnsupportedType extends DRCommonException {
    public DRUnsupportedType(String message) {
        super(message);
    }
}
