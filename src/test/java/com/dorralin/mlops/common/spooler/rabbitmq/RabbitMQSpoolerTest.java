package com.dorralin.mlops.common.spooler.rabbitmq;

import com.dorralin.mlops.MLOps;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Against the RabbitMQ broker that .ci/start-rabbitmq starts: plain AMQP on localhost:5672 and
 * TLS, with the tests' own certificates, on localhost:5671.
 */
class RabbitMQSpoolerTest {
    private static final String PLAIN_URL = "amqp://guest:guest@localhost:5672";
    private static final String TLS_URL = "amqps://guest:guest@localhost:5671";

    private static MappedConfig readerConfig(String url, String queue) throws Exception {
        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_RABBITMQ_QUEUE_URL", url);
        config.setValue("MLOPS_RABBITMQ_QUEUE_NAME", queue);
        return config;
    }

    private static List<Record> readAll(RabbitMQSpooler reader, boolean ack) throws Exception {
        List<Record> records = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            List<Record> batch = new ArrayList<>(reader.dequeue());
            if (batch.isEmpty()) {
                break;
            }
            records.addAll(batch);
            if (ack) {
                reader.ackRecords(batch.stream().map(Record::getId).collect(Collectors.toList()));
            }
        }
        return records;
    }

    private static void reportAndRead(MLOps mlops, MappedConfig readerConfig) throws Exception {
        mlops.setDeploymentId("dep").setModelId("model").init();
        for (int i = 0; i < 4; i++) {
            mlops.reportDeploymentStats(i, 1.0);
        }
        mlops.shutdown();

        RabbitMQSpooler unacked = new RabbitMQSpooler(readerConfig);
        unacked.open();
        assertEquals(4, readAll(unacked, false).size());
        unacked.close();

        RabbitMQSpooler reader = new RabbitMQSpooler(readerConfig);
        reader.open();
        List<Record> records = readAll(reader, true);
        reader.close();
        assertEquals(4, records.size());
        assertTrue(records.get(3).getMetricString().contains("\"numPredictions\":3"));

        RabbitMQSpooler after = new RabbitMQSpooler(readerConfig);
        after.open();
        assertEquals(0, readAll(after, true).size());
        after.close();
    }

    @Test
    void plainAmqpBothSides() throws Exception {
        String queue = "plain-" + UUID.randomUUID();
        reportAndRead(MLOps.getInstance().setRabbitmqSpooler(PLAIN_URL, queue), readerConfig(PLAIN_URL, queue));
    }

    @Test
    void tlsBothSides() throws Exception {
        String queue = "tls-" + UUID.randomUUID();
        String ca = SSLContextBuilderTest.tls("ca.pem");
        String cert = SSLContextBuilderTest.tls("client.pem");
        String key = SSLContextBuilderTest.tls("client-key.pem");
        MappedConfig readerConfig = readerConfig(TLS_URL, queue);
        readerConfig.setValue("MLOPS_RABBITMQ_SSL_CA_CERTIFICATE_PATH", ca);
        readerConfig.setValue("MLOPS_RABBITMQ_SSL_CERTIFICATE_PATH", cert);
        readerConfig.setValue("MLOPS_RABBITMQ_SSL_KEYFILE_PATH", key);
        reportAndRead(MLOps.getInstance().setRabbitmqSpooler(TLS_URL, queue, ca, cert, key, "TLSv1.2"), readerConfig);
        reportAndRead(MLOps.getInstance().setRabbitmqSpooler(TLS_URL, queue, ca, cert, key), readerConfig);
    }

    @Test
    void wrongPasswordFailsInitWithoutShowingIt() throws Exception {
        PrintStream stderr = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, "UTF-8"));
        DRCommonException error;
        try {
            error = assertThrows(DRCommonException.class, () -> MLOps.getInstance()
                    .setRabbitmqSpooler("amqp://guest:n0tTheP4ss@localhost:5672", "q")
                    .setDeploymentId("dep").setModelId("model").init());
        } finally {
            System.setErr(stderr);
        }
        assertTrue(error.getMessage().contains("amqp://***@localhost:5672"), error.getMessage());
        assertFalse((error.getMessage() + captured.toString("UTF-8")).contains("n0tTheP4ss"));
    }
}
