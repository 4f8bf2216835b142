/*
 * Exercises MLOpsHttpClient and MLOpsClient against MLOpsServiceStub, a local service started anew
 * for each test with token "secret" and API version 2.28. It checks create, read, update and
 * delete through Location headers, auth via an explicit header, multipart upload, and how failures
 * map to the library's exceptions. It also checks retry waits and interrupts, and the API version
 * rules.
 */
package com.dorralin.mlops.common.client;

import com.dorralin.mlops.common.exceptions.AuthorizedException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRHttpException;
import com.dorralin.mlops.common.exceptions.DRMLOpsConnectionException;
import com.dorralin.mlops.common.exceptions.InvalidContentException;
import com.dorralin.mlops.stubs.MLOpsServiceStub;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MLOpsHttpClientTest {
    private MLOpsServiceStub service;
    /**
     * One retry and a 5000 ms timeout; the client is reused by every test in the class.
     */
    private final MLOpsHttpClient client = new MLOpsHttpClient.Builder().retry(1).timeoutInMills(5000).build();

    @BeforeEach
    void start() throws Exception {
        // Token "secret" and API version 2.28, which reads back as "2.28.0".
        service = new MLOpsServiceStub("secret", 2, 28);
    }

    @AfterEach
    void stop() {
        service.stop();
    }

    @Test
    void callsStoreAndReadBack(@TempDir File dir) throws Exception {
        String things = service.getUrl() + "/api/v2/things/";
        HttpClient asAbstractType = client;
        // The post response's Location header names the stored resource that the calls below read
        // and change.
        String location = MLOpsHttpClient.extractLocationHeader(asAbstractType.post(things, "secret", "{\"a\":1}"));
        assertEquals("{\"a\":1}", client.get(location, "secret").getResponseStr());

        assertEquals(200, client.put(location, "secret", "{\"a\":2}").getStatusCode());
        client.patch(location, "secret", "{\"a\":3}");
        assertEquals("{\"a\":3}", client.get(location, "secret").getResponseStr());
        assertEquals(204, client.delete(location, "secret").getStatusCode());
        // Once deleted, reading the same location throws InvalidContentException.
        assertThrows(InvalidContentException.class, () -> client.get(location, "secret"));

        // Authenticates through an explicit Bearer header instead of the token argument.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer secret");
        String second = MLOpsHttpClient.extractLocationHeader(
                client.post(things, "{\"b\":1}", new MLOpsHttpHeaders(headers)));
        assertEquals("{\"b\":1}", client.get(second, "secret").getResponseStr());

        File file = new File(dir, "model.csv");
        Files.write(file.toPath(), "x,y\n1,2\n".getBytes(StandardCharsets.UTF_8));
        String uploaded = MLOpsHttpClient.extractLocationHeader(client.postFile(things, "secret", file));
        String stored = client.get(uploaded, "secret").getResponseStr();
        // The stored multipart body holds both the file name and the file's bytes.
        assertTrue(stored.contains("filename=\"model.csv\"") && stored.contains("x,y\n1,2\n"), stored);
        // The put response has no Location header, so extracting it throws DRHttpException.
        assertThrows(DRHttpException.class, () -> MLOpsHttpClient.extractLocationHeader(
                client.put(uploaded, "secret", "{}")));
    }

    @Test
    void failuresEndInTheLibrarysExceptions() throws Exception {
        assertThrows(AuthorizedException.class, () -> client.get(service.getUrl() + "/api/v2/version/", "wrong"));

        int freePort;
        // Binding port 0 yields a free port. The socket closes at the end of the try, so nothing
        // listens there and every connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        long start = System.currentTimeMillis();
        assertThrows(DRMLOpsConnectionException.class,
                () -> client.get("http://127.0.0.1:" + freePort + "/api/v2/version/", "secret"));
        // An elapsed time of at least one retry wait shows that a single retry happened before the
        // exception.
        assertTrue(System.currentTimeMillis() - start >= HttpRetry.RETRY_WAIT_MILLS, "retried once");

        int[] calls = {0};
        // Always fails with a connection reset. The counter throws after 50 calls, so a retry loop
        // that never stops cannot hang the test.
        MLOpsClientCallable<MLOpsHttpResponse> resetEveryTime = request -> {
            if (++calls[0] > 50) {
                throw new IllegalStateException("still retrying");
            }
            throw new SocketException("Connection reset");
        };
        // With the interrupt flag set, retry stops after the first attempt instead of waiting, so
        // calls ends at 1. Thread.interrupted() then clears the flag so it does not leak into
        // later tests.
        Thread.currentThread().interrupt();
        try {
            assertThrows(DRHttpException.class,
                    () -> HttpRetry.retry(new HttpGet(service.getUrl()), resetEveryTime, 1));
        } finally {
            Thread.interrupted();
        }
        assertEquals(1, calls[0]);
    }

    /** A caller's client of the MLOps service. */
    static class ServiceClient extends MLOpsClient {
        ServiceClient(String url, String token, MLOpsHttpClient httpClient) {
            super(url, token, httpClient);
        }
    }

    @Test
    void versionCheckAndKeepAlive() throws Exception {
        ServiceClient serviceClient = new ServiceClient(service.getUrl() + "/", "secret", client);
        serviceClient.validateParams();
        serviceClient.updateDRServerAPIVersion();
        assertEquals("2.28.0", serviceClient.getApiVersion());
        // Version 2.28 meets a minimum of 2.20 but not 2.29 or 3.0.
        serviceClient.validateAPIVersion("agent", 2, 20);
        assertThrows(DRCommonException.class, () -> serviceClient.validateAPIVersion("agent", 2, 29));
        assertThrows(DRCommonException.class, () -> serviceClient.validateAPIVersion("agent", 3, 0));
        serviceClient.keepAliveProbe();
        // updateDRServerAPIVersion and keepAliveProbe each made one version request.
        assertEquals(2, service.getVersionRequests());

        // An empty token is refused before any request.
        assertThrows(DRCommonException.class, () -> new ServiceClient(service.getUrl(), "", client).validateParams());
        assertThrows(DRHttpException.class,
                () -> new ServiceClient(service.getUrl(), "wrong", client).updateDRServerAPIVersion());
        // A base URL with a wrong path makes the version request fail.
        assertThrows(DRHttpException.class,
                () -> new ServiceClient(service.getUrl() + "/missing", "secret", client).updateDRServerAPIVersion());
    }
}
