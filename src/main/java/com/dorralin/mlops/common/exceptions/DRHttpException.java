package com.dorralin.mlops.common.exceptions;

/**
 * An HTTP call to the MLOps service failed.
 */
public class DRHttpException extends DRCommonException {
    public DRHttpException(String message) {
        super(message);
    }
}
