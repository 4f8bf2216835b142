package com.dorralin.mlops.common.spooler.rabbitmq;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SSLContextBuilderTest {
    static String tls(String name) throws Exception {
        return Paths.get(SSLContextBuilderTest.class.getResource("/tls/" + name).toURI()).toString();
    }

    @Test
    void mutualTlsHandshakeWithPemFiles() throws Exception {
        SSLContext server = SSLContextBuilder.buildContextFromCertificates("pw1", tls("ca.pem"),
                tls("server.pem"), tls("server-key.pem"), "TLSv1.2");
        SSLContext client = SSLContextBuilder.buildContextFromCertificates("pw2", tls("ca.pem"),
                tls("client.pem"), tls("client-key.pem"), "TLSv1.2");
        assertEquals("TLSv1.2", client.getProtocol());

        try (SSLServerSocket serverSocket = (SSLServerSocket) server.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            serverSocket.setNeedClientAuth(true);
            CompletableFuture<Integer> received = CompletableFuture.supplyAsync(() -> {
                try (SSLSocket socket = (SSLSocket) serverSocket.accept(); InputStream in = socket.getInputStream()) {
                    return in.read();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            try (SSLSocket socket = (SSLSocket) client.getSocketFactory()
                    .createSocket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
                 OutputStream out = socket.getOutputStream()) {
                out.write(42);
                out.flush();
                assertEquals(42, received.get());
            }
        }

        assertThrows(IOException.class, () -> SSLContextBuilder.buildContextFromCertificates("pw",
                tls("ca.pem"), tls("client.pem"), tls("client.pem"), "TLSv1.2"));
    }
}
