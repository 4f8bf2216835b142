package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.Metric;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStats;
import com.dorralin.mlops.common.records.Record;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The abstract class for output (report) channel queue
 *
 */
public abstract class OutputChannelQueue
{
    /**
     * Data format for the output channel queue, e.g. JSON
     */
    DataFormat dataFormat;
    /**
     * Encapsulates the output channel where the data is pushed to
     */
    IOutputChannel<Record> outputChannel;
    /**
     * Total number of records accepted in the queue
     */
    long enqueued = 0L;
    /**
     * Total number of records written to the channel
     */
    long totalWritten = 0L;
    /**
     * Gson format converter
     */
    private final Gson gson;

    /**
     *
     * @param dataFormat data transfer format, e.g. JSON or byte array
     * @param outputChannel encapsulates the output channel where the data is going to be pushed to
     */
    OutputChannelQueue(DataFormat dataFormat, IOutputChannel<Record> outputChannel)
    {
        // Package-private fields let the subclasses update enqueued and totalWritten directly.
        this.dataFormat = dataFormat;
        this.outputChannel = outputChannel;
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Adapters must be registered before create(); the built Gson instance does not pick up
        // later registrations.
        PredictionStats.registerSerializationAdapters(gsonBuilder);
        gson = gsonBuilder.create();
    }

    /**
     * Consume metric
     * @param metric to be pushed to output channel
     * @throws DRCommonException DorraLin MLOps library exceptions thrown during queue operations
     */
    public abstract void submit(Metric metric) throws DRCommonException;

    /**
     * Check if the queue buffer is full
     * @return true if the buffer is full; false otherwise
     */
    public abstract boolean isMetricQueueFull();

    /**
     * Get the total number of records accepted in the queue
     *
     * @return total number of records accepted in the queue
     */
    public long getEnqueued()
    {
        return enqueued;
    }

    /**
     * Get total number of records written to the channel
     *
     * @return total number of records written to the channel
     */
    public long getTotalWritten()
    {
        return totalWritten;
    }

    /**
     * Get number of records dropped or lost
     * @return number of records dropped or lost
     */
    public long getLosses()
    {
        // Base queue reports no losses; the asynchronous queue overrides this with its own count.
        return 0L;
    }

    /**
     * Shut down the queue
     */
    public void shutdown() throws DRCommonException
    {
    }

    /**
     * Convert the report object to the correct format (JSON or byte array) in order to be passed to the next stage
     * @param metric metric to be converted
     * @param dataFormat specified data transfer format in which the metric needs to be converted
     * @return the converted metric
     * @throws DRCommonException DorraLin MLOps library exceptions thrown during queue operations
     */
    public Object convertToCorrectFormat(Metric metric, DataFormat dataFormat) throws DRCommonException
    {
        // The parameter shadows the field of the same name; a null format fails at the switch.
        switch (dataFormat)
        {
            case BYTE_ARRAY:
                // getBytes() with no charset uses the platform default encoding.
                return gson.toJson(metric).getBytes();
            case JSON:
                return gson.toJson(metric);
            default:
                // Reached by any DataFormat constant other than the two handled above.
                throw new DRCommonException("Invalid data format: " + dataFormat.toString());
        }
    }
}
