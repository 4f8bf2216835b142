/*
 * Prints each batch of records to standard output as one println call, one record's toString per
 * line, and reports -1 for both the byte limit and the rows per message.
 */
package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.records.Record;

import java.util.Collection;

public class StdoutChannel implements IOutputChannel<Record> {

    @Override
    public void submit(Collection<Record> records) {
        StringBuilder sb = new StringBuilder();
        for (Record record: records) {
            sb.append(record.toString());
            sb.append(System.lineSeparator());
        }
        System.out.println(sb.toString());
    }
    @Override
    public void close() {
    }

    @Override
    public int getMessageByteSizeLimit() {
        return -1;
    }

    @Override
    public int getFeatureDataRowsInOneMessage() {
        return -1;
    }
}
