package com.dorralin.mlops.common.spooler.kafka;

import com.dorralin.mlops.MLOps;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import kafka.testkit.KafkaClusterTestKit;
import kafka.testkit.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Against a real broker: one KRaft node, started in this JVM on loopback.
 */
class KafkaSpoolerTest {
    private static KafkaClusterTestKit cluster;

    @BeforeAll
    static void startBroker() throws Exception {
        cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp("offsets.topic.replication.factor", "1")
                .setConfigProp("group.initial.rebalance.delay.ms", "0")
                .build();
        cluster.format();
        cluster.startup();
        cluster.waitForReadyBrokers();
    }

    @AfterAll
    static void stopBroker() throws Exception {
        cluster.close();
    }

    private static KafkaSpooler reader(boolean withServers) throws Exception {
        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_SPOOLER_ACTION", "DEQUEUE");
        config.setValue("MLOPS_KAFKA_TOPIC_NAME", "predictions");
        if (withServers) {
            config.setValue("MLOPS_KAFKA_BOOTSTRAP_SERVERS", cluster.bootstrapServers());
        }
        config.setValue("MLOPS_KAFKA_CONSUMER_GROUP_ID", "agent");
        config.setValue("MLOPS_KAFKA_AUTO_RELEASE_OFFSET", "earliest");
        config.setValue("MLOPS_KAFKA_CONSUMER_POLL_TIMEOUT_MS", "500");
        config.setValue("MLOPS_KAFKA_CONSUMER_MAX_NUM_MESSAGES", "3");
        KafkaSpooler spooler = new KafkaSpooler(config);
        spooler.open();
        return spooler;
    }

    private static List<Record> poll(KafkaSpooler spooler, int expected) throws Exception {
        List<Record> records = new ArrayList<>();
        for (int i = 0; i < 40 && records.size() < expected; i++) {
            records.addAll(spooler.dequeue());
        }
        return records;
    }

    @Test
    void reportedRecordsAreReadAckedAndNotReadAgain() throws Exception {
        // Records wait in the producer until shutdown() closes the channel, which flushes them.
        MLOps mlops = MLOps.getInstance().setKafkaSpooler("predictions", cluster.bootstrapServers())
                .setConfig("MLOPS_KAFKA_LINGER_MS", "600000")
                .setDeploymentId("dep").setModelId("model").init();
        for (int i = 0; i < 5; i++) {
            mlops.reportDeploymentStats(i, 1.0);
        }
        mlops.shutdown();

        KafkaSpooler first = reader(true);
        List<Record> records = poll(first, 5);
        assertEquals(5, records.size());
        assertTrue(records.get(4).getMetricString().contains("\"numPredictions\":4"));
        Collection<String> firstThree = records.subList(0, 3).stream().map(Record::getId).collect(Collectors.toList());
        first.ackRecords(firstThree);
        first.dequeue();
        first.close();

        KafkaSpooler second = reader(true);
        List<Record> again = poll(second, 2);
        second.close();
        assertEquals(records.subList(3, 5).stream().map(Record::getId).collect(Collectors.toList()),
                again.stream().map(Record::getId).collect(Collectors.toList()));

        DRCommonException missing = assertThrows(DRCommonException.class, () -> reader(false));
        assertTrue(missing.getMessage().contains("MLOPS_KAFKA_BOOTSTRAP_SERVERS"), missing.getMessage());
    }
}
