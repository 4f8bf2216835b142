package com.dorralin.mlops.common.spooler;

import com.google.gson.internal.LinkedHashTreeMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * This class manages the offset of the records in partitions.
 * Offsets are unique within a partition, so there is at most one record tracked under a given offset for a
 * given partition.
 *
 * This class also manages and tracks the acknowledgements. It maintains a ordered list of offset and their corresponding
 * is acknowledged status.
 *
 * This class is also responsible for keeping track of the progress of outstanding records and finding those whose
 * ack deadline has passed.
 */
public class SpoolerOffsetManager {

    /**
     * Represents the metadata of a record offset including retries and ack status.
     *
     */
    public static class OffsetMeta {
        // whether or not MLOps agent sent the acknowledgement for this offset
        boolean acknowledgeReceived;
        // retried times
        int retryCounter;
        // timestamp of the last retry
        long timestamp;
        // number of offset / position in the spooler
        long offset;
        // number of bytes in the record
        long recordSize;
        // record id
        String recordId;
        // partition id. Could be 0 for non-partitioned spooler
        int partition;

        /**
         * The timestamp starts at creation, and retryCounter starts at 0 but becomes 1 on the
         * first trackOffsetRecord.
         */
        public OffsetMeta(long offset, long recordSize, String recordId, int partition){
            this.offset = offset;
            this.recordSize = recordSize;
            this.acknowledgeReceived = false;
            this.timestamp = System.currentTimeMillis();
            this.recordId = recordId;
            this.retryCounter = 0;
            this.partition = partition;
        }

        public OffsetMeta(long offset, long recordSize, String recordId){
            this(offset, recordSize, recordId, 0);
        }

        public void incRetryCounter(){
            this.retryCounter++;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public long getOffset() {
            return offset;
        }

        public long getRecordSize() {
            return recordSize;
        }

        public String getRecordId() {
            return recordId;
        }

        public void ack(){
            this.acknowledgeReceived = true;
        }

        /**
         * Since the first track already sets the counter to 1, with maxRetry 3 an unacknowledged
         * record gives up after its 4th tracking, when the counter reaches 4.
         */
        public boolean isAckOrRetryExceedLimit(int maxRetry){
            return acknowledgeReceived || this.retryCounter > maxRetry;
        }

        public boolean isExpired(long ackDeadlineMs){
            // An acknowledged record never expires. Example: timestamp 1000 and a deadline of 500
            // expire once the clock passes 1500.
            return !acknowledgeReceived && (this.timestamp + ackDeadlineMs < System.currentTimeMillis());
        }

        public int getPartition(){
            return this.partition;
        }

    }

    private final static int DEFAULT_PARTITION = 0;
    // map of ordered and tracked offsets and metadata belonging to the each partition
    private final Map<Integer, Map<Long, OffsetMeta>> partitionMap;
    // the TTL of the distinct records processed. All data in the unique record set will be cleared when TTL passed
    private final long clearRecordTimeoutMs;
    // a unique set of records that have been processed by the spooler.
    private final Set<String> recordsProcessed;
    // the timestamp of the last time the spooler cleared the distinct records processed
    private long lastClearRecordsProcessed;
    // the maximum number of retries
    private final int maxRetry;

    public SpoolerOffsetManager(long clearRecordTimeoutMs, int maxRetry){
        this.lastClearRecordsProcessed = System.currentTimeMillis();
        this.clearRecordTimeoutMs = clearRecordTimeoutMs;
        this.maxRetry = maxRetry;
        this.partitionMap = new HashMap<>();
        this.recordsProcessed = new HashSet<>();
    }

    /**
     * When receiving the ack for a committed record, this method will update every record that is already tracked for
     * this partition with smaller offset, and remove them from the tracker.
     *
     * @param offsetMeta the latest record committed
     */
    public synchronized void setLastCommittedOffset(OffsetMeta offsetMeta){
        // Removes every offset up to and including the committed one; an untracked partition is
        // left alone. The loop stops at the first larger offset, so it clears all smaller ones
        // only if the map iterates in ascending offset order.
        this.partitionMap.computeIfPresent(offsetMeta.getPartition(), (partition, ackRecordsMap) -> {
            Iterator<Long> iterator = ackRecordsMap.keySet().iterator();
            while (iterator.hasNext()){
                long offset = iterator.next();
                if(offset > offsetMeta.getOffset()){
                    break;
                }
                iterator.remove();
            }
            return ackRecordsMap;
        });
    }

    /**
     * Clear any recorded processed positions that have timeout.
     */
    public synchronized void clearRecordsProcessed(){
        // The whole set is cleared at once, not per entry. Example: a 60000 ms timeout after a
        // clear at t=0 clears again on the first call after t=60000; afterwards isRecordProcessed
        // is false even for ids seen before.
        if(this.lastClearRecordsProcessed + clearRecordTimeoutMs < System.currentTimeMillis()){
            this.recordsProcessed.clear();
            this.lastClearRecordsProcessed = System.currentTimeMillis();
        }
    }

    /**
     * Scan through the tracked records in each partition and return a list of ordered and acknowledged offsets that
     * can be committed.
     * @return a list of ordered and acknowledged offsets for each partition that can be committed
     */
    public synchronized Map<Integer, LinkedList<OffsetMeta>> findNextOffsets(){
        // Each partition yields only the leading run of acknowledged or given-up offsets. Example:
        // 1 and 2 acked, 3 pending and 4 acked yield [1, 2]. A tracked partition with nothing
        // committable gets an empty list.
        Map<Integer, LinkedList<OffsetMeta>> offsetMap = new HashMap<>();
        this.partitionMap.forEach((partition, ackRecordMap) -> {
            LinkedList<OffsetMeta> list = new LinkedList<>();
            for(OffsetMeta offsetMeta: ackRecordMap.values()){
                if(!offsetMeta.isAckOrRetryExceedLimit(maxRetry)){
                    break;
                }
                list.addLast(offsetMeta);
            }
            offsetMap.put(partition, list);
        });
        return offsetMap;
    }

    /**
     * Get the next offsets that can be committed for non-distributed spoolers
     * @return a list of ordered and acknowledged offsets that can be committed
     */
    public LinkedList<OffsetMeta> findNextOffsetSinglePartition(){
        Map<Integer, LinkedList<OffsetMeta>> offsetMetaMap = findNextOffsets();
        if(offsetMetaMap == null){
            return null;
        }
        // Gives null when partition 0 has never been tracked.
        return offsetMetaMap.get(DEFAULT_PARTITION);
    }

    /**
     * Scan through the oldest timed-out record in a particular partition of the partitionMap and return
     *
     * @param ackDeadlineMs the deadline in which the spooler should wait for the ack.
     * @param partition partition to scan
     * @return the next timed out record in a partition of the partitionMap, null if there is none.
     */
    public synchronized OffsetMeta findNextExpiredOffset(long ackDeadlineMs, int partition){
        // Returns the first expired entry in iteration order; because tracking resets the
        // timestamp, re-sending a record restarts its deadline.
        Map<Long, OffsetMeta> ackRecordMap = this.partitionMap.get(partition);
        if(ackRecordMap == null || ackRecordMap.isEmpty()){
            return null;
        }else{
            for(OffsetMeta offsetMeta: ackRecordMap.values()){
                if(offsetMeta.isExpired(ackDeadlineMs)){
                    return offsetMeta;
                }
            }
            return null;
        }
    }

    public synchronized OffsetMeta findNextExpiredOffset(long ackDeadlineMs){
        return findNextExpiredOffset(ackDeadlineMs, DEFAULT_PARTITION);
    }

    /**
     * Update the track of an offset, given its partition
     *
     * @param offset offset of the record
     * @param partition partition of the offset
     */
    public synchronized void ackRecord(Long offset, int partition){
        // Untracked partitions and offsets are ignored. Acknowledging does not remove the entry;
        // only setLastCommittedOffset does.
        this.partitionMap.computeIfPresent(partition, (k, v) -> {
            if(v.containsKey(offset)){
                OffsetMeta offsetMeta = v.get(offset);
                offsetMeta.ack();
                // Recording the id lets isRecordProcessed spot duplicates until the next
                // clearRecordsProcessed.
                recordsProcessed.add(offsetMeta.getRecordId());
            }
            return v;
        });
    }

    /**
     * Update the track of an offset, only for single partition
     *
     * @param offset offset of the record
     */
    public synchronized void ackRecord(Long offset){
        ackRecord(offset, DEFAULT_PARTITION);
    }

    /**
     * Put the record in the map for tracking.
     *
     * This method will try to add the offset to our records map. If the offset already exists in the map, we will
     * increment the retry counter by 1 and update the timestamp.
     * @param offsetMeta the offset to register
     */
    public synchronized void trackOffsetRecord(OffsetMeta offsetMeta){
        // If the offset is already tracked, the passed meta is discarded and the existing one is
        // updated. The counter is incremented on the first insert too.
        Map<Long, OffsetMeta> ackRecordMap = this.partitionMap.computeIfAbsent(offsetMeta.getPartition(), k-> new LinkedHashTreeMap<>());
        OffsetMeta meta = ackRecordMap.computeIfAbsent(offsetMeta.getOffset(), k -> offsetMeta);
        meta.incRetryCounter();
        meta.setTimestamp(System.currentTimeMillis());
    }

    public synchronized boolean isRecordProcessed(String recordId){
        return this.recordsProcessed.contains(recordId);
    }
}
