/*
 * Base for record queues: it holds the config, the ack-on-dequeue flag, a synchronized map of
 * records awaiting acknowledgment, and a count of consecutive empty dequeues. Subclasses supply
 * open, close, enqueue, dequeue and needsRetry. The WithRetry wrappers call these and, when
 * needsRetry is true, make up to 10 attempts with delays doubling from 1 second, closing and
 * reopening the connection between attempts. The record lists carried by DRQueueException decide
 * what the next attempt resends or keeps.
 */
package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.exceptions.DRVarNotFound;
import com.dorralin.mlops.common.records.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RecordSpooler implements Spooler<Record> {
    private static final Logger logger = LoggerFactory.getLogger(RecordSpooler.class);
    /**
     * Delays run 1, 2, 4, ..., 512 seconds across the 10 attempts, about 1023 seconds of sleeping
     * in the worst case.
     */
    private static final int MAX_QUEUE_OP_ATTEMPTS = 10;
    private static final int RETRY_DELAY_MS = 1000;
    private static final boolean DEFAULT_DEQUEUE_ACK_RECORDS = true;
    /**
     * Five dequeues in a row that report no records make empty() return true.
     */
    private static final int DEFAULT_CONSUMER_MAX_FETCH_BEFORE_SET_EMPTY = 5;

    private int spoolerEmptyCount = 0;

    public enum Action {
        ENQUEUE,
        DEQUEUE,
        ENQUEUE_DEQUEUE
    };

    protected MappedConfig config;
    /**
     * Maps record id to a subclass-specific ack handle; the constructor wraps it in a synchronized
     * map.
     */
    protected Map<String, Object> recordsPendingAck;
    /**
     * Read once from MLOPS_SPOOLER_DEQUEUE_ACK_RECORDS, default true; when false, addPendingRecord
     * and the base ackRecords do nothing.
     */
    protected boolean enableDequeueAckRecord;

    protected RecordSpooler(MappedConfig config) {
        this.config = config;
        this.enableDequeueAckRecord =
                config.getValueWithDefault(
                        "MLOPS_SPOOLER_DEQUEUE_ACK_RECORDS", DEFAULT_DEQUEUE_ACK_RECORDS);
        recordsPendingAck = Collections.synchronizedMap(new HashMap<String, Object>());
    }

    /** Get the type of RecordSpooler */
    public abstract SpoolerType getType();

    /** Get the list of required config keys for this RecordSpooler */
    public abstract List<String> getRequiredConfigKeys();

    /** Get the list of optional config keys for this RecordSpooler */
    public abstract List<String> getOptionalConfigKeys();

    /** Verify that the config keys are set appropriately for this RecordSpooler. */
    public abstract void verifyConfig() throws DRCommonException;

    // Updated by dequeue method of subclasses
    protected void updateEmptyCount(int recordsDequeued) {
        // Example: counts of 0, 0, 0, 0 then 3 reset the counter to 0; five zeros in a row reach
        // the threshold of 5.
        if (recordsDequeued > 0) {
            spoolerEmptyCount = 0;
        } else {
            spoolerEmptyCount++;
        }
    }

    public boolean empty() {
        return spoolerEmptyCount >= DEFAULT_CONSUMER_MAX_FETCH_BEFORE_SET_EMPTY;
    }

    // Add to this class so each subclass doesn't need to implement
    public void addPendingRecord(String recordId, Object record) {
        if (!enableDequeueAckRecord) {
            return;
        }
        recordsPendingAck.put(recordId, record);
    }

    // Create the method, so each subclass doesn't need to duplicate
    @Override
    public void ackRecords(Collection<String> recordIdList) throws DRQueueException {
        if (!enableDequeueAckRecord) {
            return;
        }
        for (String recordId : recordIdList) {
            recordsPendingAck.remove(recordId);
        }
    }

    /** Get the list of config keys that are missing or null */
    public List<String> FindMissingConfigKeys() {
        // A key counts as missing only when getStringValue throws DRVarNotFound; other exceptions
        // propagate.
        List<String> requiredKeys = getRequiredConfigKeys();
        ArrayList<String> missing = new ArrayList<>();
        for (String configKey : requiredKeys) {
            try {
                config.getStringValue(configKey);
            } catch (DRVarNotFound e) {
                missing.add(configKey);
            }
        }
        return missing;
    }

    /**
     * Closes only if the last attempt was connected, then sleeps and reopens; the result becomes
     * the caller's connected flag.
     */
    private boolean tryToReconnect(int sleepTimeMs, boolean previouslyConnected) {
        if (previouslyConnected) {
            close();
        }
        try {
            Thread.sleep(sleepTimeMs);
        } catch (InterruptedException e) {
            // The interrupt is kept for the caller and no reconnect is made, so the retry loop
            // runs out at once.
            Thread.currentThread().interrupt();
            return false;
        }
        try {
            open();
            return true;
        } catch (Exception reconnectException) {
            logger.error("Failed to reconnect to spooler: " + reconnectException.getMessage());
            return false;
        }
    }

    public int enqueueWithRetry(Collection<Record> records) {
        if (!this.needsRetry()) {
            try {
                // Single-attempt path: on failure it returns the batch size minus the failed
                // records, so 10 records with 4 failed gives 6.
                return enqueue(records);
            } catch (DRQueueException e) {
                logger.error("Failed to enqueue records: " + e.getMessage());
                return records.size() - e.getRecords().size();
            }
        }

        int enqueueSize = records.size();
        int retSize = 0;

        boolean connected = true;
        int attempt = 0;
        int sleepTimeMs = RETRY_DELAY_MS;
        while (attempt < MAX_QUEUE_OP_ATTEMPTS) {
            try {
                if (!connected) {
                    // After a failed reconnect the attempt fails at once with the same batch, so
                    // the loop goes straight to another reconnect.
                    throw new DRQueueException("", records);
                }

                int enqueuedRecords = enqueue(records);
                return retSize + enqueuedRecords;
            } catch (DRQueueException e) {
                Collection<Record> failedRecords = e.getRecords();
                // Measured against the original batch size each time: 10 records with 3 failing
                // gives 7; if the retry of those 3 succeeds, 7 + 3 = 10 is returned.
                retSize = enqueueSize - failedRecords.size();
                logger.error(
                        "Enqueue failed: number of failed records: " + failedRecords.size());
                logger.warn(
                        "Retrying enqueue in "
                                + TimeUnit.MILLISECONDS.toSeconds(sleepTimeMs)
                                + " sec");
                connected = tryToReconnect(sleepTimeMs, connected);
                // Only the records that failed are sent on the next attempt.
                records = failedRecords;
            }
            attempt++;
            sleepTimeMs *= 2;
        }
        // Reached when every attempt failed; returns the count implied by the last failure.
        return retSize;
    }

    public void ackRecordsWithRetry(Collection<String> recordIdList) {
        if (!this.needsRetry()) {
            try {
                ackRecords(recordIdList);
            } catch (DRQueueException e) {
                logger.error("Failed to enqueue records: " + e.getMessage());
            }
            return;
        }

        boolean connected = true;
        int attempt = 0;
        int sleepTimeMs = RETRY_DELAY_MS;
        while (attempt < MAX_QUEUE_OP_ATTEMPTS) {
            try {
                if (!connected) {
                    throw new DRQueueException(recordIdList, "No connection to send ack records");
                }

                ackRecords(recordIdList);
                return;
            } catch (DRQueueException e) {
                logger.warn("Retrying ackRecords in " + TimeUnit.MILLISECONDS.toSeconds(sleepTimeMs) + " sec");
                connected = tryToReconnect(sleepTimeMs, connected);
                // The next attempt uses the id list carried by the exception.
                recordIdList = e.getRecordIdList();
            }
            attempt++;
            sleepTimeMs *= 2;
        }
    }

    public Collection<Record> dequeueWithRetry() {
        if (!this.needsRetry()) {
            try {
                return dequeue();
            } catch (DRQueueException e) {
                logger.error("Failed to dequeue records: " + e.getMessage());
                return e.getRecords();
            }
        }

        // Gathers partial results across attempts, so records read before a failure are returned
        // with later ones.
        Collection<Record> allDequeuedRecords = new ArrayList<>();

        boolean connected = true;
        int attempt = 0;
        int sleepTime = RETRY_DELAY_MS;
        while (attempt < MAX_QUEUE_OP_ATTEMPTS) {
            try {
                if (!connected) {
                    // Carries no records, so nothing is added before the reconnect.
                    throw new DRQueueException("", Collections.emptyList());
                }

                Collection<Record> dequeuedRecords = dequeue();
                allDequeuedRecords.addAll(dequeuedRecords);
                return allDequeuedRecords;
            } catch (DRQueueException e) {
                Collection<Record> partialDequeuedRecords = e.getRecords();
                allDequeuedRecords.addAll(partialDequeuedRecords);
                logger.error(
                        "Dequeue failed: number of records dequeued successfully: "
                                + partialDequeuedRecords.size());
                logger.info("Total dequeued records in this call: " + allDequeuedRecords.size());
                logger.warn(
                        "Retrying dequeue in "
                                + TimeUnit.MILLISECONDS.toSeconds(sleepTime)
                                + " sec");
                connected = tryToReconnect(sleepTime, connected);
            }
            attempt++;
            sleepTime *= 2;
        }
        return allDequeuedRecords;
    }
}
