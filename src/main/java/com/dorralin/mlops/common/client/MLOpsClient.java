/*
 * Holds the server URL, API token and MLOpsHttpClient for subclasses, and talks to the server's
 * version endpoint. updateDRServerAPIVersion has to run first: it stores the normalized version
 * URL and the version string, major and minor that validateAPIVersion and keepAliveProbe later
 * read. Until then those fields are null or zero. validateParams checks the constructor inputs
 * separately, and the constructor itself checks nothing.
 */
package com.dorralin.mlops.common.client;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRHttpException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MLOpsClient {

    private static final Logger logger = LoggerFactory.getLogger(MLOpsClient.class);

    private String mlopsUrl;
    private String normalizedVersionUrl;
    private String apiToken;
    /**
     * Protected so subclasses can send their own requests through the same client.
     */
    protected MLOpsHttpClient httpClient;
    private String apiVersion;
    private int apiMajorVersion;
    private int apiMinorVersion;

    public MLOpsClient(String mlopsUrl, String apiToken, MLOpsHttpClient httpClient) {
        this.mlopsUrl = mlopsUrl;
        this.apiToken = apiToken;
        this.httpClient = httpClient;
    }

    public String getMlopsUrl() {
        return mlopsUrl;
    }

    public String getApiToken() {
        return apiToken;
    }

    // Fetch the DorraLin API version
    // SIDE-EFFECT sets the apiVersion field
    protected void updateDRServerAPIVersion() throws DRCommonException {

        // The path is appended to the URL as given, and normalize then resolves "." and ".."
        // segments before the request.
        String url = mlopsUrl + "/api/v2/version/";
        try {
            url = new URI(url).normalize().toString();
        } catch (URISyntaxException e) {
            logger.error("Bad URL: " + e.getMessage());
            throw new DRCommonException(e.getMessage());
        }
        // Stored so keepAliveProbe hits exactly the same URL without rebuilding it.
        normalizedVersionUrl = url;
        logger.info("Connecting to " + url);

        // Sent with the retry flag false, so this call does not ask the client to resend.
        MLOpsHttpResponse response = httpClient.get(url, apiToken, false);

        // Only exactly 200 counts as success here, narrower than the 200 to 206 range that
        // HttpRetry.isStatusOK accepts.
        if (response.getStatusCode() != 200) {
            String responseStr = response.getResponseStr();
            // The body is parsed only to see whether it is a JSON object; any other body, empty
            // or a plain word too, is replaced by a short message naming the URL.
            try {
                new JsonParser().parse(responseStr).getAsJsonObject();
            } catch (JsonSyntaxException | IllegalStateException ex) {
                responseStr = String.format("Non-JSON response for URL '%s'", url);
            }
            String msg = String.format("Failed to get version from server - %s", responseStr);
            logger.error(msg);
            throw new DRHttpException(msg);
        } else {
            logger.debug("Successfully connected to " + url);
        }

        // The body must be a JSON object with versionString, major and minor. A missing key makes
        // Gson's get return null, and the chained call then throws NullPointerException.
        String content = response.getResponseStr();
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(content).getAsJsonObject();
        apiVersion = jsonObject.get("versionString").getAsString();
        apiMajorVersion = jsonObject.get("major").getAsInt();
        apiMinorVersion = jsonObject.get("minor").getAsInt();
        logger.info("DorraLin Server API Version found: '" + getApiVersion() + "'");
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public int getApiMajorVersion() {
        return apiMajorVersion;
    }

    public int getApiMinorVersion() {
        return apiMinorVersion;
    }

    public MLOpsHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Validate the input params to construct a MLOpsClient
     * Throws exception if it is invalid
     *
     * @throws DRCommonException
     */
    public void validateParams() throws DRCommonException {
        // An empty URL or token is rejected the same way as null.
        if (httpClient == null) {
            throw new DRCommonException("HTTP client not provided");
        }

        if (mlopsUrl == null || mlopsUrl.isEmpty()) {
            throw new DRCommonException("MLOps server URL not provided");
        }

        if (apiToken == null || apiToken.isEmpty()) {
            throw new DRCommonException("API token not provided");
        }
    }

    /**
     * This function should not be used when two versions are compared while the minor version could be a double-digit number.
     */
    public String getVersionString(int majorVersion, int minorVersion) {
        // Joins the numbers with a dot: 2 and 21 give "2.21", which as text would sort below
        // "2.3".
        return majorVersion + "." + minorVersion;
    }

    /**
     * Validate if the DR Server API version meets the minimum requirement.
     *
     * @param leastMajorVersion
     * @param leastMinorVersion
     * @throws DRCommonException
     */
    public void validateAPIVersion(String artifact, int leastMajorVersion,
                                           int leastMinorVersion) throws DRCommonException {
        String errorMessage = artifact + " can work with DorraLin API version '"
                + getVersionString(leastMajorVersion, leastMinorVersion) + "' and above. Current version: '"
                + getApiVersion() + "' is old";
        // The parts are compared as numbers. With a required 2.3, a server at 2.21 passes because
        // 21 >= 3, a server at 2.2 fails, and any 1.x fails whatever its minor.
        if (getApiMajorVersion() < leastMajorVersion) {
            throw new DRCommonException(errorMessage);
        } else if ((getApiMajorVersion() == leastMajorVersion) && (getApiMinorVersion() < leastMinorVersion)) {
            throw new DRCommonException(errorMessage);
        }
    }

    /**
     * Keep alive probe function
     */
    public void keepAliveProbe() {
        // Never throws: a non-200 status and any exception, including one from a URL that was
        // never set, are only logged.
        try {
            MLOpsHttpResponse response = httpClient.get(normalizedVersionUrl, apiToken, false);
            if (response.getStatusCode() != 200) {
                logger.error("Probe failed: Status Code: " +
                        response.getStatusCode() + " Response: " + response.getResponseStr());
            }
        } catch (Exception e) {
            logger.error("Probe failed: " + e.getMessage());
        }
    }
}
