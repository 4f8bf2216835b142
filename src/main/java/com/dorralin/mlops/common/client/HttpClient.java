/*
 * Declares the abstract HTTP operations every client must supply: two GET forms, one taking a
 * retry flag, a POST with a text body and a file upload. Each takes a URL and an API token,
 * returns an MLOpsHttpResponse and signals failure with DRHttpException.
 */
package com.dorralin.mlops.common.client;

import com.dorralin.mlops.common.exceptions.DRHttpException;

import java.io.File;

/**
 * Abstract class to define basic http client functions
 */
public abstract class HttpClient implements Client {

    public abstract MLOpsHttpResponse get(String url, String apiToken) throws DRHttpException;
    public abstract MLOpsHttpResponse get(String url, String apiToken, boolean retry) throws DRHttpException;
    public abstract MLOpsHttpResponse post(String url, String apiToken, String bodyText) throws DRHttpException;
    public abstract MLOpsHttpResponse postFile(String url, String apiToken, File file) throws DRHttpException;
}
