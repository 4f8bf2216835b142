/*
 * Single-method interface that performs one HTTP request; HttpRetry calls it once in send and
 * repeatedly with the same request in retry.
 */
package com.dorralin.mlops.common.client;

import com.dorralin.mlops.common.exceptions.DRHttpException;

import java.net.SocketException;

import org.apache.hc.client5.http.classic.methods.HttpUriRequest;

/**
 * A mocking interface for closure.
 */
public interface MLOpsClientCallable<V> {
   V call(HttpUriRequest request) throws DRHttpException, SocketException;
}
