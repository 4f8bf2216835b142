package com.dorralin.mlops.common.exceptions;

/**
 * The MLOps service answered with content that is missing or unusable.
 */
public class InvalidContentException extends DRHttpException {
    public InvalidContentException(String message) {
        super(message);
    }
}
