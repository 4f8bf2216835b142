package com.dorralin.mlops.common.spooler.filesystem;

import com.dorralin.mlops.MLOps;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.testutil.SpoolReader;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FSRecordSpoolerTest {
    @TempDir
    File dir;

    /** Writes records through MLOps; each carries its number as numPredictions. */
    private void write(int count, String format, int maxFileSize) throws Exception {
        MLOps mlops = SpoolReader.writer(dir)
                .setConfig("MLOPS_SPOOLER_DATA_FORMAT", format)
                .setConfig("MLOPS_FILESYSTEM_MAX_FILE_SIZE", String.valueOf(maxFileSize))
                .setConfig("MLOPS_FILESYSTEM_MAX_NUM_FILES", "100").init();
        for (int i = 0; i < count; i++) {
            mlops.reportDeploymentStats(i, 1.0);
        }
        mlops.shutdown();
    }

    private FSRecordSpooler reader(String... keyValues) throws Exception {
        MappedConfig config = SpoolReader.dequeueConfig(dir);
        for (int i = 0; i < keyValues.length; i += 2) {
            config.setValue(keyValues[i], keyValues[i + 1]);
        }
        FSRecordSpooler spooler = new FSRecordSpooler(config);
        spooler.open();
        return spooler;
    }

    private static List<Integer> numbers(Collection<Record> records) throws Exception {
        List<Integer> numbers = new ArrayList<>();
        for (Record record : records) {
            numbers.add(SpoolReader.data(record).get("numPredictions").getAsInt());
        }
        return numbers;
    }

    private static void ack(FSRecordSpooler spooler, Collection<Record> records) throws Exception {
        spooler.ackRecords(records.stream().map(Record::getId).collect(Collectors.toList()));
    }

    /** Reads and acks until `acked` records are acked, then reads once more without acking. */
    private List<Integer> ackFirstThenRestart(int acked) throws Exception {
        FSRecordSpooler first = reader();
        List<Record> read = new ArrayList<>();
        while (read.size() < acked) {
            Collection<Record> batch = first.dequeue();
            List<Record> toAck = new ArrayList<>(batch).subList(0, Math.min(batch.size(), acked - read.size()));
            read.addAll(toAck);
            ack(first, toAck);
        }
        first.dequeue();
        first.close();
        return numbers(SpoolReader.readAll(dir));
    }

    @Test
    void restartResumesAfterWhatWasAckedInBothFormats() throws Exception {
        for (String format : Arrays.asList("JSON", "BYTE_ARRAY")) {
            FileUtils.cleanDirectory(dir);
            write(8, format, 1 << 20);
            assertEquals(Arrays.asList(3, 4, 5, 6, 7), ackFirstThenRestart(3), format);
            // A reader that finds nothing must not wipe the committed position for the next one.
            assertEquals(Collections.emptyList(), numbers(SpoolReader.readAll(dir)), format);
            assertEquals(Collections.emptyList(), numbers(SpoolReader.readAll(dir)), format);
        }
    }

    @Test
    void rotatedFilesKeepTheirUnackedRecords() throws Exception {
        for (String format : Arrays.asList("JSON", "BYTE_ARRAY")) {
            FileUtils.cleanDirectory(dir);
            write(4, format, 100);
            assertTrue(dir.list((d, name) -> name.startsWith("fs_spool.")).length >= 4, format);
            assertEquals(Arrays.asList(2, 3), ackFirstThenRestart(2), format);
        }
    }

    @Test
    void readerFollowsTheFormatOfWhatIsWrittenAfterItOpened() throws Exception {
        // A reader opened on an empty spool file, then one opened on an empty directory.
        for (boolean emptyFile : Arrays.asList(true, false)) {
            FileUtils.cleanDirectory(dir);
            if (emptyFile) {
                assertTrue(new File(dir, "fs_spool.1").createNewFile());
            }
            FSRecordSpooler spooler = reader();
            assertEquals(Collections.emptyList(), numbers(spooler.dequeue()), "empty file: " + emptyFile);
            write(3, "BYTE_ARRAY", 1 << 20);
            assertEquals(Arrays.asList(0, 1, 2), numbers(SpoolReader.drain(spooler)), "empty file: " + emptyFile);
            spooler.close();
        }
        FileUtils.cleanDirectory(dir);
        write(2, "JSON", 1 << 20);
        write(2, "BYTE_ARRAY", 1 << 20);
        write(2, "JSON", 1 << 20);
        assertEquals(Arrays.asList(0, 1, 0, 1, 0, 1), numbers(SpoolReader.readAll(dir)));
    }

    @Test
    void withoutAcksTheMetafileFollowsWhatWasTaken() throws Exception {
        write(25, "BYTE_ARRAY", 1 << 20);
        FSRecordSpooler first = reader("MLOPS_SPOOLER_DEQUEUE_ACK_RECORDS", "false");
        assertEquals(10, first.dequeue().size());
        first.close();
        FSRecordSpooler second = reader("MLOPS_SPOOLER_DEQUEUE_ACK_RECORDS", "false");
        assertEquals(15, SpoolReader.drain(second).size());
        second.close();
    }

    @Test
    void unackedRecordComesBackAfterTheDeadline() throws Exception {
        write(1, "BYTE_ARRAY", 1 << 20);
        FSRecordSpooler spooler = reader("MLOPS_FILESYSTEM_ACKNOWLEDGEMENT_DEADLINE", "100");
        assertEquals(Collections.singletonList(0), numbers(spooler.dequeue()));
        assertEquals(Collections.emptyList(), numbers(spooler.dequeue()));
        Thread.sleep(250);
        Collection<Record> again = spooler.dequeue();
        assertEquals(Collections.singletonList(0), numbers(again));
        ack(spooler, again);
        spooler.close();
        assertEquals(Collections.emptyList(), numbers(SpoolReader.readAll(dir)));
    }

    @Test
    void damagedMetafileRestartsFromTheFirstFile() throws Exception {
        write(2, "JSON", 1 << 20);
        for (String meta : Arrays.asList("{\"file_name\": \"fs_sp", "{\"offset\": 5}", "")) {
            FileUtils.writeStringToFile(new File(dir, "spool_meta.consumer"), meta, StandardCharsets.UTF_8);
            FSRecordSpooler spooler = reader("MLOPS_SPOOLER_DEQUEUE_ACK_RECORDS", "false");
            assertEquals(Arrays.asList(0, 1), numbers(spooler.dequeue()), meta);
            spooler.close();
        }
    }

    @Test
    void corruptBinaryRecordIsSkipped() throws Exception {
        write(2, "BYTE_ARRAY", 1 << 20);
        try (RandomAccessFile spool = new RandomAccessFile(new File(dir, "fs_spool.1"), "rw")) {
            spool.seek(FSRecordSpooler.RECORD_VERSION_AND_LENGTH_BYTES + 10);
            int b = spool.read();
            spool.seek(FSRecordSpooler.RECORD_VERSION_AND_LENGTH_BYTES + 10);
            spool.write(b ^ 0xff);
        }
        assertEquals(Collections.singletonList(1), numbers(SpoolReader.readAll(dir)));
    }

    @Test
    void jsonIsUtf8AndAHalfWrittenLineWaits() throws Exception {
        MLOps mlops = SpoolReader.writer(dir).init();
        mlops.reportRegressionPredictionSc(Collections.singletonMap("city", "Zürich €"), 1.0);
        mlops.reportDeploymentStats(5, 1.0);
        mlops.shutdown();

        File spool = new File(dir, "fs_spool.1");
        byte[] content = Files.readAllBytes(spool.toPath());
        int cut = content.length - 40;
        Files.write(spool.toPath(), Arrays.copyOf(content, cut));

        FSRecordSpooler spooler = reader();
        Collection<Record> first = SpoolReader.drain(spooler);
        assertEquals(1, first.size());
        assertTrue(first.iterator().next().getMetricString().contains("Zürich €"));

        Files.write(spool.toPath(), Arrays.copyOfRange(content, cut, content.length),
                java.nio.file.StandardOpenOption.APPEND);
        assertEquals(Collections.singletonList(5), numbers(SpoolReader.drain(spooler)));
        spooler.close();
    }
}
