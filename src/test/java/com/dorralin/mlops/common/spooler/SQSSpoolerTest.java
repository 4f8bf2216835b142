package com.dorralin.mlops.common.spooler;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.dorralin.mlops.MLOps;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Against ElasticMQ, an SQS-compatible server started in this JVM on loopback.
 */
class SQSSpoolerTest {
    private static SQSRestServer server;
    private static AmazonSQS admin;
    private static String endpoint;

    @BeforeAll
    static void startServer() {
        System.setProperty("aws.region", "us-east-1");
        System.setProperty("aws.accessKeyId", "test");
        System.setProperty("aws.secretKey", "test");
        System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
        server = SQSRestServerBuilder.withInterface("127.0.0.1").withDynamicPort().start();
        endpoint = "http://127.0.0.1:" + server.waitUntilStarted().localAddress().getPort();
        admin = AmazonSQSClientBuilder.standard()
                .withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("test", "test")))
                .build();
    }

    @AfterAll
    static void stopServer() {
        admin.shutdown();
        server.stopAndWait();
    }

    private static String createQueue(String name, boolean fifo) {
        CreateQueueRequest request = new CreateQueueRequest(name);
        if (fifo) {
            request.addAttributesEntry("FifoQueue", "true").addAttributesEntry("ContentBasedDeduplication", "true");
        }
        admin.createQueue(request);
        return endpoint + "/000000000000/" + name;
    }

    private static List<String> reportAndRead(String queueUrl, int count) throws Exception {
        MLOps mlops = MLOps.getInstance().setSqsSpooler(queueUrl).setDeploymentId("dep").setModelId("model").init();
        for (int i = 0; i < count; i++) {
            mlops.reportDeploymentStats(i, 1.0);
        }
        mlops.shutdown();

        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_SQS_QUEUE_URL", queueUrl);
        config.setValue("MLOPS_SPOOLER_ACTION", "DEQUEUE");
        SQSSpooler reader = new SQSSpooler(config);
        reader.open();
        List<String> read = new ArrayList<>();
        for (int empty = 0; empty < 3; ) {
            List<Record> batch = new ArrayList<>(reader.dequeue());
            empty = batch.isEmpty() ? empty + 1 : 0;
            for (Record record : batch) {
                read.add(record.getMetricString());
            }
            reader.ackRecords(batch.stream().map(Record::getId).collect(Collectors.toList()));
        }
        reader.close();
        return read;
    }

    @Test
    void standardQueueCarriesBatchesBothWays() throws Exception {
        String queueUrl = createQueue("predictions", false);
        List<String> read = reportAndRead(queueUrl, 12);
        assertEquals(12, read.size());
        assertEquals(12, read.stream().distinct().count());
        assertEquals("0", admin.getQueueAttributes(queueUrl, Collections.singletonList("ApproximateNumberOfMessages"))
                .getAttributes().get("ApproximateNumberOfMessages"));
    }

    @Test
    void fifoQueueKeepsOrder() throws Exception {
        String queueUrl = createQueue("predictions.fifo", true);
        List<String> read = reportAndRead(queueUrl, 3);
        assertEquals(3, read.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(read.get(i).contains("\"numPredictions\":" + i), read.get(i));
        }
    }

    @Test
    void unknownQueueFailsInit() {
        assertThrows(DRCommonException.class, () -> MLOps.getInstance()
                .setSqsSpooler(endpoint + "/000000000000/missing").setDeploymentId("dep").setModelId("model").init());
    }

    @Test
    void interruptEndsTheEnqueueRetries() throws Exception {
        String queueUrl = createQueue("deleted", false);
        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_SQS_QUEUE_URL", queueUrl);
        SQSSpooler writer = new SQSSpooler(config);
        writer.open();
        admin.deleteQueue(queueUrl);
        Record record = new Record.Builder().setDeploymentId("dep").setDataType(DataType.DEPLOYMENT_STATS)
                .setDataFormat(DataFormat.JSON).setData("{}").build();
        int[] enqueued = {-1};
        Thread thread = new Thread(() -> enqueued[0] = writer.enqueueWithRetry(Collections.singletonList(record)));
        thread.setDaemon(true);
        thread.start();
        Thread.sleep(500);
        thread.interrupt();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertEquals(0, enqueued[0]);
    }
}
