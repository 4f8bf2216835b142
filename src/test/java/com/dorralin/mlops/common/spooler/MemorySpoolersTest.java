package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.MLOps;
import com.dorralin.mlops.MLOpsStats;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.stubs.MemoryQueueStub;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MemorySpoolersTest {
    private static MLOps mlops(String type) throws Exception {
        return MLOps.getInstance().setConfig("MLOPS_SPOOLER_TYPE", type)
                .setDeploymentId("dep").setModelId("model");
    }

    @Test
    void memorySpoolerHandsRecordsToTheSameProcess() throws Exception {
        MLOps mlops = mlops("MEMORY").init();
        MemorySpooler spooler = MemorySpooler.getInstance();
        assertEquals(SpoolerType.MEMORY, spooler.getType());
        mlops.reportDeploymentStats(1, 1.0);
        mlops.reportDeploymentStats(2, 1.0);
        mlops.reportDeploymentStats(3, 1.0);
        Collection<Record> all = spooler.dequeue();
        assertEquals(3, all.size());
        assertEquals(DataType.DEPLOYMENT_STATS, all.iterator().next().getHeader().getDataType());

        mlops.reportDeploymentStats(4, 1.0);
        mlops.reportDeploymentStats(5, 1.0);
        int recordSize = all.iterator().next().getHeader().getDataLen();
        spooler.setMessageByteSizeLimit(recordSize + recordSize / 2);
        assertEquals(1, spooler.dequeue().size());
        assertEquals(1, spooler.dequeue().size());
        assertEquals(0, spooler.dequeue().size());
        spooler.setMessageByteSizeLimit(-1);
        mlops.shutdown();
    }

    private static RecordSpooler asyncReader(String url) throws Exception {
        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_MEMORY_QUEUE_URL", url);
        RecordSpooler reader = RecordSpoolerFactory.create(config, SpoolerType.ASYNC_MEMORY);
        reader.open();
        return reader;
    }

    @Test
    void asyncMemorySpoolerGoesThroughTheHttpQueue() throws Exception {
        MemoryQueueStub queue = new MemoryQueueStub();
        try {
            MLOps mlops = mlops("ASYNC_MEMORY").setConfig("MLOPS_MEMORY_QUEUE_URL", queue.getUrl()).init();
            mlops.reportDeploymentStats(7, 1.0);
            mlops.reportDeploymentStats(8, 1.0);
            mlops.shutdown();

            RecordSpooler reader = asyncReader(queue.getUrl());
            List<Record> records = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                records.addAll(reader.dequeue());
            }
            reader.close();
            assertEquals(2, records.size());
            assertEquals("dep", records.get(0).getHeader().getDeploymentId());
            assertEquals(true, records.get(1).getMetricString().contains("\"numPredictions\":8"));
        } finally {
            queue.stop();
        }
    }

    @Test
    void asyncMemorySpoolerWithNothingListening() throws Exception {
        String url;
        try (ServerSocket socket = new ServerSocket(0)) {
            url = "http://127.0.0.1:" + socket.getLocalPort() + "/queue";
        }
        MLOps mlops = mlops("ASYNC_MEMORY").setConfig("MLOPS_MEMORY_QUEUE_URL", url).init();
        mlops.reportDeploymentStats(1, 1.0);
        assertEquals(1L, MLOpsStats.getInstance().getAllStats().get("TotalSpoolDrops"));
        mlops.shutdown();

        RecordSpooler reader = asyncReader(url);
        assertThrows(DRQueueException.class, reader::dequeue);
        reader.close();
    }
}
