package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.Metric;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronous worker class for asynchronous report sending
 */
public class AsyncWorker implements Runnable
{
    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(AsyncWorker.class);
    /**
     * Asynchronous output channel queue
     */
    private OutputChannelQueueAsync outputChannelQueueAsync;
    /**
     * workerQueue keeps the list of stats ready to be sent out
     */
    private ArrayBlockingQueue<List<Metric>> workerQueue;
    /**
     * readyQueue keeps the list of lists of stats ready to be consumed
     */
    private ArrayBlockingQueue<List<Metric>> readyQueue;

    /**
     * Constructor for the worker
     * @param outputChannelQueueAsync output channel queue object
     * @param workerQueue worker queue from which the worker consumes data
     * @param readyQueue ready queue to which the worker puts emptied lists
     */
    public AsyncWorker(OutputChannelQueueAsync outputChannelQueueAsync,
                       ArrayBlockingQueue<List<Metric>> workerQueue,
                       ArrayBlockingQueue<List<Metric>> readyQueue)
    {
        this.outputChannelQueueAsync = outputChannelQueueAsync;
        this.workerQueue = workerQueue;
        this.readyQueue = readyQueue;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        List<Metric> metrics = null;
        try
        {
            // Waits at most REPORT_TRIGGER_PERIOD_MSEC (1000 ms) for a filled list; on timeout the
            // task ends and the executor gets this worker back.
            metrics = workerQueue.poll(OutputChannelQueueAsync.REPORT_TRIGGER_PERIOD_MSEC,
                                                          TimeUnit.MILLISECONDS);
            if (metrics == null || metrics.isEmpty())
            {
                return;
            }
            outputChannelQueueAsync.pushMetric(metrics);
        }
        catch (DRCommonException | InterruptedException | RuntimeException e)
        {
            // Caught here so the task completes normally and future.get() in the executor does not
            // throw ExecutionException, which would end its loop.
            logger.error("Failed to report metric, " + e.getMessage());
        }
        finally
        {
            if (metrics != null)
            {
                // Cleared before it is handed back, also when sending failed, so the producer
                // always receives an empty list that keeps its capacity.
                metrics.clear();
                // readyQueue's capacity equals the number of lists ever created, so this add has
                // room for the returned list.
                readyQueue.add(metrics);
            }
        }
    }
}
