package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.MLOpsLibLanguage;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.Metric;
import com.dorralin.mlops.common.records.Record;

import java.util.Collections;

/**
 * Implementation for synchronous output channel queue
 */
public class OutputChannelQueueSync extends OutputChannelQueue
{
    /**
     * Constructor for synchronous queue
     * @param config user config containing configurable settings
     * @param dataFormat data transfer format, e.g. JSON or byte array
     * @param outputChannel encapsulates the output channel where the data is going to be pushed to
     */
    public OutputChannelQueueSync(MappedConfig config, DataFormat dataFormat, IOutputChannel<Record> outputChannel)
    {
        super(dataFormat, outputChannel);
    }

    /**
     * Submit the metric to output channel
     * @param metric to be pushed to output channel
     * @throws DRCommonException DorraLin MLOps library exceptions thrown during queue operations
     */
    public void submit(Metric metric) throws DRCommonException
    {
        //each metric gets its own record/submission
        Record record = new Record.Builder()
                            .setDeploymentId(metric.getDeploymentId())
                            .setDataType(metric.getDataType())
                            .setData(convertToCorrectFormat(metric, dataFormat))
                            .setDataFormat(dataFormat)
                            .setVersion(Record.getCurrentRecordVersion())
                            .setLanguage(MLOpsLibLanguage.JAVA.toString()).build();
        // Each metric is its own one-element submission, sent on the caller's thread; if it
        // throws, neither counter moves.
        outputChannel.submit(Collections.singleton(record));
        // Both counters rise together, so written always equals enqueued and the base class
        // reports no losses.
        totalWritten += 1;
        enqueued += 1;
    }

    /**
     * For synchronous implementation, queue buffer is never full
     * @return false
     */
    @Override
    public boolean isMetricQueueFull()
    {
        // Nothing is buffered here, so callers checking for a full queue never back off.
        return false;
    }
}
