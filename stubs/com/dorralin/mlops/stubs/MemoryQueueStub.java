package com.dorralin.mlops.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the HTTP memory queue that AsyncMemorySpooler (MLOPS_SPOOLER_TYPE=ASYNC_MEMORY)
 * writes to and reads from, on loopback. POST appends the body and answers 202; GET answers 200
 * with the oldest body and removes it, or with an empty body when the queue is empty.
 */
public class MemoryQueueStub {
    private final HttpServer server;
    private final ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<>();

    public MemoryQueueStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/queue";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("POST".equals(exchange.getRequestMethod())) {
            queue.add(body);
            exchange.sendResponseHeaders(202, -1);
        } else if ("GET".equals(exchange.getRequestMethod())) {
            byte[] oldest = queue.poll();
            if (oldest == null || oldest.length == 0) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, oldest.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(oldest);
                }
            }
        } else {
            exchange.sendResponseHeaders(405, -1);
        }
        exchange.close();
    }
}
