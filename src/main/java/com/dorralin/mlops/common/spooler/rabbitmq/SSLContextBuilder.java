package com.dorralin.mlops.common.spooler.rabbitmq;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the SSLContext for a RabbitMQ connection from PEM files: a CA certificate to trust, and a
 * client certificate with its PKCS#8 private key to present.
 */
public class SSLContextBuilder {
    private static final String[] KEY_ALGORITHMS = {"RSA", "EC"};

    /**
     * @param password    password of the in-memory key store that holds the client key
     * @param caCertPath  PEM file of the CA certificate
     * @param certPath    PEM file of the client certificate (chain)
     * @param keyfilePath PEM file of the client's PKCS#8 private key
     * @param tlsVersion  protocol of the context, such as "TLSv1.2"
     * @return an initialised SSLContext
     */
    public static SSLContext buildContextFromCertificates(String password, String caCertPath, String certPath,
                                                          String keyfilePath, String tlsVersion)
            throws IOException, NoSuchAlgorithmException, KeyManagementException {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            char[] keyPassword = password.toCharArray();

            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            int index = 0;
            for (Certificate caCert : readCertificates(certificateFactory, caCertPath)) {
                trustStore.setCertificateEntry("ca-" + index++, caCert);
            }
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            Certificate[] chain = readCertificates(certificateFactory, certPath).toArray(new Certificate[0]);
            keyStore.setKeyEntry("client", readPrivateKey(keyfilePath), keyPassword, chain);
            KeyManagerFactory keyManagerFactory =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, keyPassword);

            SSLContext context = SSLContext.getInstance(tlsVersion);
            context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            return context;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IOException("Invalid certificate or key file: " + e.getMessage(), e);
        }
    }

    private static Collection<? extends Certificate> readCertificates(CertificateFactory certificateFactory,
                                                                      String path)
            throws IOException, GeneralSecurityException {
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            Collection<? extends Certificate> certificates = certificateFactory.generateCertificates(in);
            if (certificates.isEmpty()) {
                throw new IOException("No certificate found in " + path);
            }
            return certificates;
        }
    }

    private static PrivateKey readPrivateKey(String path) throws IOException, GeneralSecurityException {
        String pem = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII);
        int begin = pem.indexOf("-----BEGIN PRIVATE KEY-----");
        int end = pem.indexOf("-----END PRIVATE KEY-----");
        if (begin < 0 || end < begin) {
            throw new IOException("No PKCS#8 private key found in " + path);
        }
        String base64 = pem.substring(begin + "-----BEGIN PRIVATE KEY-----".length(), end);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(base64));
        for (String algorithm : KEY_ALGORITHMS) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(keySpec);
            } catch (InvalidKeySpecException e) {
                // Try the next algorithm.
            }
        }
        throw new InvalidKeySpecException("Unsupported private key algorithm in " + path);
    }
}
