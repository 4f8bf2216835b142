package com.dorralin.mlops.common.exceptions;

/**
 * The MLOps service refused the call's credentials.
 */
public class AuthorizedException extends DRHttpException {
    public AuthorizedException(String message) {
        super(message);
    }
}
