/*
 * Hands record batches to a RecordSpooler and adds the counts it accepted and dropped to the
 * shared MLOpsStatsInternal instance. The constructor works out rows per message from the
 * spooler's byte limit, assuming about 10 KiB per row, unless a config key overrides it. close
 * closes the spooler.
 */
package com.dorralin.mlops.channel;

import com.dorralin.mlops.MLOpsStatsInternal;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.RecordSpooler;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Send data via Java output spooler.
 */
public class WrapperChannel implements IOutputChannel<Record> {

    private final Logger logger =
            LoggerFactory.getLogger(WrapperChannel.class);

    /**
     * Assumed size of one row of feature data, used only to turn the spooler's byte limit into a
     * row count.
     */
    private final int BYTES_PER_ROW_OF_DATA = 10 * 1024;

    private RecordSpooler spooler;
    private int featureDataRowsInOneMessage;

    public WrapperChannel(MappedConfig config, RecordSpooler spooler) throws DRCommonException {
        this.spooler = spooler;
        int maxBytesPerMessage = spooler.getMessageByteSizeLimit();
        // Integer division: a 1,048,576-byte limit gives 1,048,576 / 10,240 = 102 rows.
        int defaultNumOfRowsPerMessage = maxBytesPerMessage / BYTES_PER_ROW_OF_DATA;
        // -1 is stored only when the key is absent and the limit is zero or negative; a present
        // key always wins, even when the limit is not positive.
        if (!config.hasConfigKey("MLOPS_FEATURE_DATA_ROWS_IN_ONE_MESSAGE") &&
                maxBytesPerMessage <= 0) {
            featureDataRowsInOneMessage = -1;
        } else {
            featureDataRowsInOneMessage = config.getValueWithDefault(
                    "MLOPS_FEATURE_DATA_ROWS_IN_ONE_MESSAGE", defaultNumOfRowsPerMessage);
        }
    }

    @Override
    public int getMessageByteSizeLimit() {
        return spooler.getMessageByteSizeLimit();
    }

    @Override
    public int getFeatureDataRowsInOneMessage() {
        return featureDataRowsInOneMessage;
    }

    @Override
    public void close() {
        spooler.close();
    }

    @Override
    public void submit(Collection<Record> records) {
        int enqueueNum = spooler.enqueueWithRetry(records);
        MLOpsStatsInternal.getInstance().addTotalSuccessfullySpooledRecords(enqueueNum);
        // Anything the spooler did not enqueue counts as a drop: 10 submitted and 7 enqueued gives
        // 3 drops.
        MLOpsStatsInternal.getInstance().addTotalSpoolDrops(records.size() - enqueueNum);
    }
}
