/*
 * Sends an HTTP request through a supplied callable, either once with send or in a loop with
 * retry. The loop judges each response with shouldRetry and waits between attempts with delays
 * that double up to a cap. A 429 response is logged and resent without counting as an attempt.
 * Connection failures and other exceptions count attempts, while a DRHttpException thrown after a
 * response arrived goes straight to the caller. All helpers are static and keep no state between
 * calls.
 */
package com.dorralin.mlops.common.client;

import com.dorralin.mlops.common.exceptions.AuthorizedException;
import com.dorralin.mlops.common.exceptions.DRHttpException;
import com.dorralin.mlops.common.exceptions.DRMLOpsConnectionException;
import com.dorralin.mlops.common.exceptions.InvalidContentException;

import java.net.SocketException;
import java.net.URISyntaxException;

import org.apache.hc.client5.http.HttpHostConnectException;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the retry logic for http client.
 */
public class HttpRetry {

    private static final Logger logger =
        LoggerFactory.getLogger(HttpRetry.class);

    public final static int MLOPS_RATE_LIMITING_STATUS_CODE = 429;

    public final static int RETRY_WAIT_MILLS = 1000; //sleep for 1sec;

    public final static int MAX_WAIT_MILLS = 128000; //sleep for 128sec;

    /**
     * Retry request with the given callable until it hits the total retry count
     * if there is an option to retry.
     */
    public static MLOpsHttpResponse retry(HttpUriRequest request,
        MLOpsClientCallable<MLOpsHttpResponse> callable, int retry)
        throws DRHttpException {

        // The first wait is 1000 ms, and updateWaitTime doubles it after every wait.
        int timeoutMs = RETRY_WAIT_MILLS;
        int attempts = 0;
        String uri;
        // The URI is read once, before any send, and used only in messages; if it cannot be read,
        // the call fails with InvalidContentException without sending.
        try {
            uri = request.getUri().toString();
        } catch (URISyntaxException e) {
            throw new InvalidContentException("Invalid URI for request: " + e.getMessage());
        }

        while (true) {
            MLOpsHttpResponse responseWrapper = null;
            try {
                responseWrapper = callable.call(request);
                // This check comes before shouldRetry, so 429 neither throws nor counts an
                // attempt, and the loop keeps resending as long as the server answers 429.
                if (responseWrapper.getStatusCode() == MLOPS_RATE_LIMITING_STATUS_CODE){
                    logger.warn("Rate limiting at MLOps end: " + responseWrapper.getResponseStr());
                } else if (shouldRetry(responseWrapper)) {
                    attempts += 1;
                    if (attempts > retry) {
                        throw new DRMLOpsConnectionException("Couldn't reach the MLOps service: '" + uri + "'");
                    }
                } else {
                    return responseWrapper;
                }
            } catch (HttpHostConnectException e) {
                logger.error("Failed to connect to host: " + e.getMessage());
                attempts += 1;
                // This uses >, so with retry = 3 connection failures allow 4 calls in all; with
                // retry = 0 the first failure throws.
                if (attempts > retry) {
                    // Re-throwing in a more user-friendly form.
                    throw new DRMLOpsConnectionException("Couldn't reach the MLOps service: '" + uri + "'");
                }
            } catch (InvalidContentException invalidContentException) {
                // Caught before the generic handler, so the 404, 422 and 500 errors that
                // shouldRetry maps to this type are never resent and never counted.
                throw invalidContentException;
            } catch (Exception e) {
                // An error that shouldRetry raised for the server's answer is not retried.
                if (responseWrapper != null && e instanceof DRHttpException) {
                    throw (DRHttpException) e;
                }
                logger.error("Http request failed, Exception: " + e.getMessage() + " Type: " + e.getClass());
                attempts += 1;
                /*
                 * `SocketException` does not respect `retry` number, so
                 * sending is retried until it succeeds.
                 */
                boolean isSocketErr = (e instanceof SocketException);
                // This uses >=, so with retry = 3 other exceptions allow 3 calls before giving up,
                // one fewer than connection failures; with retry = 0 the first failure throws.
                if (!isSocketErr && attempts >= retry) {
                    throw new DRHttpException(String.format(
                            "Failed to send HTTP request (%s) - %s", uri, e.getMessage()));
                }
            }

            // Integer division: 1000 ms logs as 1 second and 128000 ms as 128.
            logger.info("Resending request "  + uri + " in " + timeoutMs/1000 + " seconds.");
            wait(timeoutMs);
            timeoutMs = updateWaitTime(timeoutMs);
        }
    }

    /**
     * Analyze response content and status to determine whether to retry.
     * Throws exceptions for http errors when not retrying.
     */
    public static boolean shouldRetry(
        MLOpsHttpResponse responseWrapper) throws DRHttpException {

        // Returns false for statuses 200 to 206; every other status is logged and turned into an
        // exception whose type depends on the code.
        int statusCode = responseWrapper.getStatusCode();
        if (isStatusOK(statusCode)) {
            // Request suceeded. No retry required.
            return false;
        } else {
            String errMsg = "Request failed with " + statusCode +
                    " content - " + responseWrapper.getResponseStr();
            logger.error(errMsg);

            switch (responseWrapper.getStatusCode()) {
                case 401:
                case 403:
                    throw new AuthorizedException(errMsg);
                case 404:
                case 422:
                case 500:
                    throw new InvalidContentException(String.format(
                            "Invalid record from HTTP request  with " +
                                    "response (%s)", responseWrapper.getResponseStr()));
                case 502:
                    throw new DRMLOpsConnectionException("Couldn't reach the API endpoint");
                default:
                    throw new DRHttpException(errMsg);
            }
        }
    }

    /**
     * Send request once, without retrying.
     */
    public static MLOpsHttpResponse send(HttpUriRequest request,
        MLOpsClientCallable<MLOpsHttpResponse> callable)
            throws DRHttpException {

        // Any exception from the callable, SocketException included, is wrapped in DRHttpException
        // with the URI. The status is not checked, so a non-2xx response is returned to the caller
        // as is.
        try {
            return callable.call(request);
        } catch (Exception e) {
            // Stays "N/A" in the message when the URI cannot be read.
            String uri = "N/A";
            try {
                uri = request.getUri().toString();
            } catch (URISyntaxException uriE) {
                logger.error("Invalid URI for request: " + e.getMessage());
            }
            throw new DRHttpException(String.format(
                            "Failed to send HTTP request (%s) - %s", uri, e.getMessage()));
        }
    }

    /**
     * Check if the response 2xx.
     */
    public static boolean isStatusOK(int statusCode) {
        // The range covers 200 to 206 inclusive, so a 207 or any later 2xx code takes the error
        // path in shouldRetry.
        return statusCode >= 200
                && statusCode < 207;
    }

    private static void wait(int timeoutMs) throws DRHttpException {
        try {
            Thread.sleep(timeoutMs);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can see it, and ends the retry loop.
            Thread.currentThread().interrupt();
            throw new DRHttpException("Interrupted while waiting to resend the request");
        }
    }
    private static int updateWaitTime(int timeoutMs) {
        // Waits go 1, 2, 4, ... 64 and then 128 seconds, after which 128000 is returned unchanged
        // for every later wait.
        return timeoutMs < MAX_WAIT_MILLS ? timeoutMs << 1 : MAX_WAIT_MILLS;
    }
}
