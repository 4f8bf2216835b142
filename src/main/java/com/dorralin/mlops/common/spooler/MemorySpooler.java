package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * This class provides the implementation for an in memory record spooler.
 */
public class MemorySpooler extends RecordSpooler {
    /**
     * Static, so the last MemorySpooler constructed replaces any earlier one as the shared
     * instance.
     */
    private static MemorySpooler instance = null;
    /**
     * Static and shared by every instance, so all MemorySpoolers read and write the same queue.
     */
    private static Queue<Record> recordQueue = null;
    private int messageSizeByteLimit = -1;

    /**
     * Creates the spooler and registers it as the shared instance.
     *
     * @param config to be used by this spooler.
     */
    public MemorySpooler(MappedConfig config) {
        super(config);
        // Registering in the constructor makes getInstance() return the most recently built
        // spooler.
        instance = this;
    }

    public static MemorySpooler getInstance() throws DRCommonException {
        if (instance == null) {
            throw new DRCommonException("You must first create a configured instance.");
        } else {
            return instance;
        }
    }

    /**
     * Return this spoolers type.
     *
     * @return a valid SpoolerType.
     */
    @Override
    public SpoolerType getType() {
        return SpoolerType.MEMORY;
    }

    /**
     * Return the required configuration for this RecordSpooler instance.
     *
     * @return the configuration keys that this spooler requires
     */
    @Override
    public List<String> getRequiredConfigKeys() {
        return new LinkedList<String>();
    }

    /**
     * Return optional configuration fields that should be documented in the config file.
     *
     * @return the optional configuration keys that this spooler implementation may use.
     */
    @Override
    public List<String> getOptionalConfigKeys() {
        return new LinkedList<>();
    }

    /**
     * Create the shared in memory queue if it does not exist yet.
     */
    @Override
    synchronized public void open() throws DRCommonException {
        // Only the first open() creates the queue; later calls keep existing records.
        if (recordQueue == null) {
            recordQueue = new LinkedList<>();
        }
    }

    /**
     * Method that verify if the given config contains all required information to open the queue.
     */
    @Override
    public void verifyConfig() throws DRCommonException {

        // Any configured data format is rejected; only an absent setting passes.
        DataFormat dataFormat = DataFormat.fromString(
                config.getValueWithDefault("MLOPS_SPOOLER_DATA_FORMAT", null));
        if (dataFormat != null) {
            throw new DRCommonException("Data Format: '" + dataFormat.toString() + "' is not " +
                    "supported for the Memory spooler");

        }
    }

    /**
     * Close the memory queue
     */
    @Override
    public void close() {
        // Do Nothing
    }

    /**
     * Dequeue one or more records from the queue.
     *
     * @return A collection of Records dequeued, limited by the message byte size limit if one is set.
     * @throws DRQueueException If there are errors specific to the underlying implementation.
     */
    @Override
    synchronized public Collection<Record> dequeue() throws DRQueueException {
        Collection<Record> records = new ArrayList<>();

        int returnSize = 0;
        // Calling dequeue() before open() leaves recordQueue null and throws a
        // NullPointerException.
        while (recordQueue.size() > 0) {
            Record record = recordQueue.peek();
            // With a limit of 100 and records of 60 and 50 bytes, only the first is returned; the
            // second stays queued for the next call.
            if (messageSizeByteLimit > 0 &&
                    returnSize + record.getHeader().getDataLen() > messageSizeByteLimit) {
                // This early return skips updateEmptyCount, so a size-limited batch is not
                // counted.
                return records;
            }
            record = recordQueue.remove();
            records.add(record);
            returnSize += record.getHeader().getDataLen();
        }

        updateEmptyCount(records.size());
        return records;
    }

    /**
     * Adds records to the in memory queue
     *
     * @param records A collection of records to store on the queue.
     * @return number of records enqueued.
     */
    @Override
    public synchronized int enqueue(Collection<Record> records) throws DRQueueException {
        int recordsAdded = 0;
        int addedSize = 0;

        for (Record record : records) {
            // Records after the one that would exceed the limit are not added; the caller sees a
            // smaller count.
            if (messageSizeByteLimit > 0 &&
                    addedSize + record.getHeader().getDataLen() > messageSizeByteLimit) {
                return recordsAdded;
            }
            recordQueue.add(record);
            recordsAdded++;
            addedSize += record.getHeader().getDataLen();
        }

        // This path is reached only when every record was added, so it equals recordsAdded.
        return records.size();
    }

    @Override
    public boolean needsRetry() {
        return false;
    }

    synchronized public int getNumQueueRecords() {
        return recordQueue.size();
    }

    /**
     * Sets the maximum number of bytes moved per enqueue or dequeue call.
     *
     * @param limit byte count, not positive for no limit
     */
    synchronized public void setMessageByteSizeLimit(int limit) {
        // Zero or a negative value turns the limit off in both enqueue and dequeue.
        messageSizeByteLimit = limit;
    }

    @Override
    synchronized public int getMessageByteSizeLimit() {
        return messageSizeByteLimit;
    }
}
