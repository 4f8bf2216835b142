package com.dorralin.mlops.common.exceptions;

import com.dorralin.mlops.common.records.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A spooler operation failed. It carries the records that were not handled (enqueue, dequeue) or
 * the ids of the records that could not be acknowledged (ack).
 */
public class DRQueueException extends DRCommonException {
    private final Collection<Record> records;
    private final List<String> recordIdList;

    public DRQueueException(String message, Collection<Record> records) {
        super(message);
        this.records = records == null ? Collections.emptyList() : records;
        this.recordIdList = Collections.emptyList();
    }

    public DRQueueException(Collection<String> recordIds, String message) {
        super(message);
        this.records = Collections.emptyList();
        this.recordIdList = recordIds == null ? Collections.emptyList() : new ArrayList<>(recordIds);
    }

    public Collection<Record> getRecords() {
        return records;
    }

    public List<String> getRecordIdList() {
        return recordIdList;
    }
}
