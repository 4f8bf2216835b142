package com.dorralin.mlops.common.exceptions;

/**
 * No connection could be made to the MLOps service.
 */
public class DRMLOpsConnectionException extends DRHttpException {
    public DRMLOpsConnectionException(String message) {
        super(message);
    }
}
