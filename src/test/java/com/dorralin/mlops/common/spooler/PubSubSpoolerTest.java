package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.MLOps;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.stubs.PubSubServerStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Against the Pub/Sub stand-in, listening where the pom's PUBSUB_EMULATOR_HOST points.
 */
class PubSubSpoolerTest {
    private static PubSubServerStub server;

    @BeforeAll
    static void startServer() throws Exception {
        String[] hostPort = System.getenv("PUBSUB_EMULATOR_HOST").split(":");
        server = new PubSubServerStub(hostPort[0], Integer.parseInt(hostPort[1]));
        server.createTopic("proj", "predictions");
        server.createSubscription("proj", "agent", "predictions");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private static List<String> ids(List<Record> records) {
        return records.stream().map(Record::getId).collect(Collectors.toList());
    }

    @Test
    void reportedRecordsArePulledAndAcked() throws Exception {
        MLOps mlops = MLOps.getInstance().setPubsubSpooler("proj", "predictions")
                .setDeploymentId("dep").setModelId("model").init();
        for (int i = 0; i < 3; i++) {
            mlops.reportDeploymentStats(i, 1.0);
        }
        mlops.shutdown();

        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_SPOOLER_ACTION", "DEQUEUE");
        config.setValue("MLOPS_PUBSUB_PROJECT_ID", "proj");
        config.setValue("MLOPS_PUBSUB_TOPIC_NAME", "predictions");
        config.setValue("MLOPS_PUBSUB_SUBSCRIPTION_NAME", "agent");
        config.setValue("MLOPS_PUBSUB_ACKNOWLEDGEMENT_DEADLINE", "1000");
        PubSubSpooler reader = new PubSubSpooler(config);
        reader.open();
        try {
            List<Record> records = new ArrayList<>(reader.dequeue());
            assertEquals(3, records.size());
            assertTrue(records.get(2).getMetricString().contains("\"numPredictions\":2"));
            reader.ackRecords(ids(records.subList(0, 2)));
            assertEquals(Collections.emptyList(), ids(new ArrayList<>(reader.dequeue())));

            Thread.sleep(1500);
            List<Record> again = new ArrayList<>(reader.dequeue());
            assertEquals(ids(records.subList(2, 3)), ids(again));
            reader.ackRecords(ids(again));
            Thread.sleep(1500);
            assertEquals(0, reader.dequeue().size());
        } finally {
            reader.close();
        }
    }

    @Test
    void missingTopicFailsInit() {
        DRCommonException error = assertThrows(DRCommonException.class, () -> MLOps.getInstance()
                .setPubsubSpooler("proj", "nothing-here").setDeploymentId("dep").setModelId("model").init());
        assertTrue(error.getMessage().contains("Failed to find PubSub spooler topic"), error.getMessage());
    }
}
