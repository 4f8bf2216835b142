package com.dorralin.mlops.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the MLOps service that MLOpsHttpClient and MLOpsClient call, on loopback. Every
 * request needs the bearer token the service was started with (401 otherwise).
 * GET /api/v2/version/ answers the service's version; POST stores its body as a new item under
 * its path and answers 201 with a Location header naming it; PUT and PATCH store the body at the
 * path; GET answers what is stored (404 when nothing is); DELETE removes it.
 */
public class MLOpsServiceStub {
    private static final String VERSION_PATH = "/api/v2/version/";

    private final HttpServer server;
    private final String token;
    private final String versionJson;
    private final Map<String, byte[]> items = new ConcurrentHashMap<>();
    private final AtomicInteger nextItem = new AtomicInteger(1);
    private final AtomicInteger versionRequests = new AtomicInteger();

    public MLOpsServiceStub(String token, int major, int minor) throws IOException {
        this.token = token;
        this.versionJson = String.format("{\"versionString\": \"%d.%d.0\", \"major\": %d, \"minor\": %d}",
                major, minor, major, minor);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int getVersionRequests() {
        return versionRequests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            respond(exchange, 401, "{\"message\": \"Invalid API token\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        switch (exchange.getRequestMethod()) {
            case "GET":
                if (path.equals(VERSION_PATH)) {
                    versionRequests.incrementAndGet();
                    respond(exchange, 200, versionJson.getBytes(StandardCharsets.UTF_8));
                } else {
                    byte[] item = items.get(path);
                    respond(exchange, item == null ? 404 : 200, item == null ? new byte[0] : item);
                }
                break;
            case "POST":
                String itemPath = (path.endsWith("/") ? path : path + "/") + nextItem.getAndIncrement() + "/";
                items.put(itemPath, body);
                exchange.getResponseHeaders().add("Location", getUrl() + itemPath);
                respond(exchange, 201, new byte[0]);
                break;
            case "PUT":
            case "PATCH":
                items.put(path, body);
                respond(exchange, 200, body);
                break;
            case "DELETE":
                respond(exchange, items.remove(path) == null ? 404 : 204, new byte[0]);
                break;
            default:
                respond(exchange, 405, new byte[0]);
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
