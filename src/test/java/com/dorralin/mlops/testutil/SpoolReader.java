package com.dorralin.mlops.testutil;

import com.dorralin.mlops.MLOps;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.filesystem.FSRecordSpooler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads a filesystem spool back the way the agent does: FSRecordSpooler in DEQUEUE mode.
 */
public class SpoolReader {
    /** MLOps writing to the filesystem spool in dir, for deployment "dep" and model "model". */
    public static MLOps writer(File dir) throws Exception {
        return MLOps.getInstance().setFilesystemSpooler(dir.getAbsolutePath())
                .setDeploymentId("dep").setModelId("model");
    }

    public static MappedConfig dequeueConfig(File dir) throws Exception {
        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_FILESYSTEM_DIRECTORY", dir.getAbsolutePath());
        // DEQUEUE makes the spooler read the directory back instead of writing to it.
        config.setValue("MLOPS_SPOOLER_ACTION", "DEQUEUE");
        return config;
    }

    /** Dequeues and acks until a few calls in a row return nothing. */
    public static List<Record> drain(FSRecordSpooler spooler) throws Exception {
        List<Record> records = new ArrayList<>();
        // Stops only after three empty dequeues in a row. A single empty batch is not taken as a
        // drained spool, and any records reset the count to zero.
        for (int empty = 0; empty < 3; ) {
            Collection<Record> batch = spooler.dequeue();
            empty = batch.isEmpty() ? empty + 1 : 0;
            records.addAll(batch);
            List<String> ids = new ArrayList<>();
            batch.forEach(r -> ids.add(r.getId()));
            spooler.ackRecords(ids);
        }
        return records;
    }

    public static List<Record> readAll(File dir) throws Exception {
        FSRecordSpooler spooler = new FSRecordSpooler(dequeueConfig(dir));
        spooler.open();
        try {
            return drain(spooler);
        } finally {
            spooler.close();
        }
    }

    public static JsonObject data(Record record) throws Exception {
        // The metric string must hold a JSON object, otherwise Gson throws.
        return JsonParser.parseString(record.getMetricString()).getAsJsonObject();
    }
}
