package com.dorralin.mlops.agent;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.constants.Constants;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.filesystem.FSRecordSpooler;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the MLOps agent, the separate program that MLOps.agent() starts to forward spooled
 * records to the MLOps service. It reads the filesystem spool named by --spool-dir with this
 * library's FSRecordSpooler, acks and counts every record, and forwards nothing.
 */
public class AgentEntryPoint {
    private static final Logger logger = LoggerFactory.getLogger(AgentEntryPoint.class);
    private static final int EMPTY_SPOOL_WAIT_MS = 50;

    private final AtomicInteger numRecordsProcessed = new AtomicInteger();
    private volatile boolean active = false;
    private volatile boolean stopping = false;
    private FSRecordSpooler spooler;

    public String getVersion() {
        return Constants.getVersion();
    }

    /**
     * Opens the spool and starts reading it on a thread of its own; returns at once.
     * Arguments: --mlops-url U --api-token T --spool-dir D [--dry-run]
     */
    public void startAgentCmd(String[] args) throws DRCommonException {
        String spoolDir = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--spool-dir".equals(args[i])) {
                spoolDir = args[i + 1];
            }
        }
        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_FILESYSTEM_DIRECTORY", spoolDir);
        config.setValue("MLOPS_SPOOLER_ACTION", "DEQUEUE");
        spooler = new FSRecordSpooler(config);
        spooler.open();
        active = true;
        new Thread(this::readSpool, "agent-stand-in").start();
    }

    private void readSpool() {
        try {
            while (!stopping) {
                Collection<Record> records = spooler.dequeue();
                List<String> recordIds = records.stream().map(Record::getId).collect(Collectors.toList());
                spooler.ackRecords(recordIds);
                numRecordsProcessed.addAndGet(records.size());
                if (records.isEmpty()) {
                    Thread.sleep(EMPTY_SPOOL_WAIT_MS);
                }
            }
        } catch (DRCommonException | InterruptedException e) {
            logger.error("Agent stopped reading the spool: " + e.getMessage());
        } finally {
            spooler.close();
            active = false;
        }
    }

    public boolean isActive() {
        return active;
    }

    public int getNumRecordsProcessed() {
        return numRecordsProcessed.get();
    }

    /**
     * Stops reading; the spooler is closed and isActive() turns false once the reading thread ends.
     */
    public void shutdown() {
        stopping = true;
    }
}
