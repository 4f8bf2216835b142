/*
 * Sends authenticated JSON, multipart-file and bodiless HTTP requests to the MLOps service over a
 * pooled Apache HttpClient, and turns each reply into an MLOpsHttpResponse. The Builder collects
 * options, and the private constructor either adopts a supplied client or builds a pooled,
 * TLS-limited one from them. Each public verb method builds its request with a create or build
 * helper, then hands it, getResponse and maxRetryNum to HttpRetry. That makes getResponse the one
 * place that executes a request, reads the reply and closes it. The shared httpClient and
 * maxRetryNum are set only in the constructor.
 */
package com.dorralin.mlops.common.client;

import com.dorralin.mlops.common.constants.Constants;
import com.dorralin.mlops.common.exceptions.DRHttpException;
import com.dorralin.mlops.common.exceptions.DRMLOpsConnectionException;
import com.dorralin.mlops.common.exceptions.HttpClientException;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPatch;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpMessage;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.ssl.TLS;
import org.apache.hc.core5.pool.PoolConcurrencyPolicy;
import org.apache.hc.core5.pool.PoolReusePolicy;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MLOpsHttpClient extends HttpClient {
  private static final Logger logger = LoggerFactory.getLogger(MLOpsHttpClient.class);
  private static final String BEARER = "Bearer";

  /**
   * Either the caller's client or one built in the constructor; every request made by this class
   * goes through it.
   */
  private CloseableHttpClient httpClient;
  /**
   * Handed to HttpRetry.retry on each retried call; 0 when the Builder's retry setter was never
   * called.
   */
  private int maxRetryNum;

  private static final String AUTHORIZATION_HEADER_KEY = "Authorization";
  private static final String CONTENT_TYPE_HEADER_KEY = "Content-Type";
  private static final String CONTENT_TYPE_HEADER_VALUE = "application/json;charset=UTF-8";
  private static final String ACCEPT_HEADER_KEY = "Accept";
  private static final String ACCEPT_HEADER_VALUE = "application/json, text/plain, */*";
  private static final String ACCEPT_ENCODING_HEADER_KEY = "Accept-Encoding";
  private static final String ACCEPT_ENCODING_HEADER_VALUE = "gzip, deflate, br";
  private static final String ACCEPT_LANGUAGE_HEADER_KEY = "Accept-Language";
  private static final String ACCEPT_LANGUAGE_HEADER_VALUE = "en-US,en;q=0.9";
  private static final String USER_AGENT = "User-Agent";

  /**
   * Builds an SSL context that validates certificates with the platform's default
   * trust managers and installs it as the default socket factory for HttpsURLConnection.
   */
  public static SSLContext bypassCertificatesSSLCtx() throws Exception {
    SSLContext sc = SSLContext.getInstance("SSL");
    sc.init(null, null, new SecureRandom());
    // The default factory is static, so this changes every HttpsURLConnection created later in the
    // JVM, not just this client.
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    return sc;
  }

  private MLOpsHttpClient(Builder builder) {
    // A supplied client is used as is, and sslContext, timeoutInMills and numMLOpsConnections are
    // then ignored.
    if (builder.client == null) {
      // The STRICT policy caps the pool at numMLOpsConnections in total, 1 by default, so with the
      // default, concurrent requests queue for the single connection. LIFO hands out the most
      // recently released connection first.
      PoolingHttpClientConnectionManagerBuilder connManagerBuilder = PoolingHttpClientConnectionManagerBuilder
              .create()
              .setSSLSocketFactory(SSLConnectionSocketFactoryBuilder
                      .create()
                      .setSslContext(builder.sslContext)
                      .setTlsVersions(TLS.V_1_3, TLS.V_1_2)
                      .build())
              .setMaxConnTotal(builder.numMLOpsConnections)
              .setPoolConcurrencyPolicy(PoolConcurrencyPolicy.STRICT)
              .setConnPoolPolicy(PoolReusePolicy.LIFO);
      HttpClientBuilder clientBuilder = HttpClientBuilder.create();

      // One value bounds four waits: socket reads, leasing a pooled connection, connecting and
      // awaiting the response. For example, timeoutInMills(5000) caps each at 5 s; left unset, the
      // library defaults apply.
      if (builder.timeoutInMills != null) {
        Timeout timeout = Timeout.ofMilliseconds(builder.timeoutInMills);
        connManagerBuilder.setDefaultSocketConfig(
                SocketConfig.custom()
                        .setSoTimeout(timeout)
                        .build());
        clientBuilder.setDefaultRequestConfig(
                RequestConfig.custom()
                        .setConnectionRequestTimeout(timeout)
                        .setConnectTimeout(timeout)
                        .setResponseTimeout(timeout)
                        .build());
      }
      clientBuilder.setConnectionManager(connManagerBuilder.build());

      logger.info("Creating " + builder.numMLOpsConnections + " connections to MLOps service");
      httpClient = clientBuilder.build();
    } else {
      httpClient = builder.client;
    }
    maxRetryNum = builder.retry == null ? 0 : builder.retry;
    logger.info("Tracking Agent Version: " + Constants.getVersion());
  }

  public MLOpsHttpResponse get(String url, String token) throws DRHttpException {
    return get(url, token, true);
  }

  /**
   * Only GET lets the caller skip retrying; with retryIfFails false the request goes through
   * HttpRetry.send instead. The request carries only the bearer Authorization header, none of the
   * Accept, Content-Type or User-Agent headers that setHeader adds for the other verbs.
   */
  public MLOpsHttpResponse get(String url, String token, boolean retryIfFails) throws DRHttpException {
    Map<String, String> headers = new HashMap<>();
    headers.put(AUTHORIZATION_HEADER_KEY, BEARER + " " +  token);
    HttpGet get = createGetRequest(url, headers);
    if (retryIfFails) {
      return HttpRetry.retry(get, this::getResponse, maxRetryNum);
    } else {
      return HttpRetry.send(get, this::getResponse);
    }
  }

  public MLOpsHttpResponse post(String url, String token, String content) throws DRHttpException {
    HttpPost post = createPostRequestWithDefaultHeaders(url, content, token);
    return HttpRetry.retry(post, this::getResponse, maxRetryNum);
  }

  public MLOpsHttpResponse put(String url, String token, String content) throws DRHttpException {
    HttpPut putReq = createPutRequest(url, token, content);
    return HttpRetry.retry(putReq, this::getResponse, maxRetryNum);
  }

  public MLOpsHttpResponse delete(String url, String token) throws DRHttpException {
    HttpDelete deleteRequest = createDeleteRequest(url, token);
    return HttpRetry.retry(deleteRequest, this::getResponse, maxRetryNum);
  }

  /**
   * Reads the whole file into memory and sends it as a single multipart part named "file". The
   * Content-Type header is copied from the built entity so that it carries the multipart boundary.
   */
  private HttpPost buildHttpPostFile(String uri, String token, File file) throws IOException {
    HttpPost post = new HttpPost(uri);
    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    byte[] content = FileUtils.readFileToByteArray(file);
    builder.addBinaryBody("file", content, ContentType.APPLICATION_OCTET_STREAM, file.getName());
    HttpEntity entity = builder.build();
    post.setEntity(entity);
    post.setHeader(AUTHORIZATION_HEADER_KEY, BEARER + " " + token);
    post.addHeader(CONTENT_TYPE_HEADER_KEY, entity.getContentType());
    return post;
  }

  /**
   * getHeader returns an empty string for an absent name, so a missing and an empty Location
   * header both end in DRHttpException. The lookup matches only the exact spelling "Location".
   */
  public static String extractLocationHeader(MLOpsHttpResponse response) throws DRHttpException {
    String value = response.getHeader("Location");
    if (value.isEmpty()) {
      throw new DRHttpException("Location header not found");
    } else {
      return value;
    }
  }

  /**
   * An IOException from reading the file is rethrown as DRHttpException carrying only its message.
   */
  public MLOpsHttpResponse postFile(String uri, String token, File file) throws DRHttpException {
    try {
      return HttpRetry.retry(buildHttpPostFile(uri, token, file), this::getResponse, maxRetryNum);
    } catch (IOException e) {
      throw new DRHttpException(e.getMessage());
    }
  }

  /**
   * The cast means only MLOpsHttpHeaders instances are accepted; any other HttpHeaders
   * implementation fails with ClassCastException. The map becomes the whole header set, with no
   * bearer token or default headers added.
   */
  public MLOpsHttpResponse post(String url, String content, HttpHeaders headers) throws DRHttpException {
    return post(url, content, ((MLOpsHttpHeaders) headers).headers());
  }

  private MLOpsHttpResponse post(String url, String content, Map<String, String> headers)
      throws DRHttpException {
    HttpPost post = createPostRequest(url, headers, content);
    return HttpRetry.retry(post, this::getResponse, maxRetryNum);
  }

  /**
   * The stream is decoded with the platform default charset. A missing entity or a read failure
   * yields an empty string, and a read failure is logged as a warning instead of thrown.
   */
  private static String getResponseStr(CloseableHttpResponse response) {
    HttpEntity entity = response.getEntity();
    String responseStr = "";
    if (entity != null) {
      try {
        InputStream inputStream = entity.getContent();
        responseStr =  CharStreams.toString(new InputStreamReader(inputStream));
      } catch (IOException e) {
        logger.warn(String.format("Failed to extract content from response - %s", e.getMessage()));
      }
    }
    return responseStr;
  }

  /**
   * Body and headers must be read inside try-with-resources, because the response is closed when
   * the block exits. Repeated header names collapse to the last value, since MLOpsHttpHeaders
   * stores a plain map.
   */
  private MLOpsHttpResponse getResponse(HttpUriRequest request) throws SocketException, DRHttpException {
    try (CloseableHttpResponse response = httpClient.execute(request)) {
      int statusCode = response.getCode();
      String responseStr = getResponseStr(response);

      Header[] allHeaders = response.getHeaders();
      MLOpsHttpHeaders agentHeaders = new MLOpsHttpHeaders(new HashMap<>());
      if (allHeaders != null) {
        for (Header header : allHeaders) {
          agentHeaders.add(header.getName(), header.getValue());
        }
      }
      return new MLOpsHttpResponse(statusCode, responseStr, agentHeaders);
    } catch (SocketException e) {
      throw e;
    } catch (SocketTimeoutException e) {
      throw new DRMLOpsConnectionException(e.getMessage());
    }
    catch (IOException e) {
      throw new DRHttpException(e.getMessage());
    }
  }

  /**
   * The IllegalArgumentException catch turns a URL that the request constructor rejects into
   * HttpClientException; the same pattern recurs in the other create helpers.
   */
  private HttpPost createPostRequestWithDefaultHeaders(
      String url, String content, String token) throws HttpClientException {
    try {
      HttpPost post = new HttpPost(url);
      setHeader(post, token);
      post.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));
      return post;
    } catch (IllegalArgumentException e) {
      throw new HttpClientException(e.getMessage());
    }
  }

  private HttpGet createGetRequest(String url, Map<String, String> headers) throws HttpClientException {
    try {
      HttpGet get = new HttpGet(url);
      if (headers != null && !headers.isEmpty()) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
          get.addHeader(entry.getKey(), entry.getValue());
        }
      }
      return get;
    } catch (IllegalArgumentException e) {
      throw new HttpClientException(e.getMessage());
    }
  }

  /**
   * Entries are added with addHeader in map order, and no default headers or bearer token are set
   * here.
   */
  private HttpPost createPostRequest(
      String url, Map<String, String> headers, String content){
    HttpPost post = new HttpPost(url);
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      post.addHeader(entry.getKey(), entry.getValue());
    }
    post.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));
    return post;
  }

  private HttpDelete createDeleteRequest(String url, String token)
      throws HttpClientException {
    try {
      HttpDelete deleteRequest = new HttpDelete(url);
      setHeader(deleteRequest, token);
      return deleteRequest;
    } catch (IllegalArgumentException e) {
      throw new HttpClientException(e.getMessage());
    }
  }

  private HttpPut createPutRequest(String url, String token, String content)
      throws HttpClientException {
    try {
      HttpPut putReq = new HttpPut(url);
      setHeader(putReq, token);
      putReq.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));
      return putReq;
    } catch (IllegalArgumentException e) {
      throw new HttpClientException(e.getMessage());
    }
  }

  public MLOpsHttpResponse patch(String url, String token, String content) throws DRHttpException {
    HttpPatch patchRequest = createPatchRequest(url, token, content);
    return HttpRetry.retry(patchRequest, this::getResponse, maxRetryNum);
  }

  /**
   * setHeader replaces any earlier value of each name, so a request ends with one of each header.
   * The User-Agent reports the agent version from Constants.
   */
  private void setHeader(HttpMessage message, String token) {
    message.setHeader(CONTENT_TYPE_HEADER_KEY, CONTENT_TYPE_HEADER_VALUE);
    message.setHeader(AUTHORIZATION_HEADER_KEY, BEARER +" "+ token);
    message.setHeader(ACCEPT_HEADER_KEY, ACCEPT_HEADER_VALUE);
    message.setHeader(ACCEPT_ENCODING_HEADER_KEY, ACCEPT_ENCODING_HEADER_VALUE);
    message.setHeader(ACCEPT_LANGUAGE_HEADER_KEY, ACCEPT_LANGUAGE_HEADER_VALUE);
    message.setHeader(USER_AGENT, "MLOps Agent version " + Constants.getVersion());
  }

  private HttpPatch createPatchRequest(
      String url, String token, String content) throws HttpClientException {
    try {
      HttpPatch patchRequest = new HttpPatch(url);
      setHeader(patchRequest, token);
      patchRequest.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));
      return patchRequest;
    } catch (IllegalArgumentException e) {
      throw new HttpClientException(e.getMessage());
    }
  }

  /**
   * Integer fields stay null until their setter is called, and the constructor reads null as not
   * set; only numMLOpsConnections has a default, 1.
   */
  public static class Builder {
    private CloseableHttpClient client;
    private Integer retry;
    private SSLContext sslContext;
    private Integer timeoutInMills;
    private Integer numMLOpsConnections = 1;

    public Builder() {}

    public Builder client(CloseableHttpClient client) {
      this.client = client;
      return this;
    }

    public Builder retry(int retry) {
      this.retry = retry;
      return this;
    }

    public Builder sslContext(SSLContext sslContext) {
      this.sslContext = sslContext;
      return this;
    }

    public Builder timeoutInMills(int timeoutInMills) {
      this.timeoutInMills = timeoutInMills;
      return this;
    }

    public Builder numMLOpsConnections(int numMLOpsConnections) {
      this.numMLOpsConnections = numMLOpsConnections;
      return this;
    }

    public MLOpsHttpClient build() {
      return new MLOpsHttpClient(this);
    }
  }
}
