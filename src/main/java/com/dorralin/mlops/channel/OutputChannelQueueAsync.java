package com.dorralin.mlops.channel;

import com.dorralin.mlops.MLOpsStatsInternal;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.MLOpsLibLanguage;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRInvalidValue;
import com.dorralin.mlops.common.metrics.Metric;
import com.dorralin.mlops.common.records.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for asynchronous (multiple threads) output channel queue
 */
public class OutputChannelQueueAsync extends OutputChannelQueue
{
    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(OutputChannelQueueAsync.class);

    /**
     * period to check if we need to trigger a report
     */
    public static final int REPORT_TRIGGER_PERIOD_MSEC = 1000;
    /**
     * Reporting queue max size default
     */
    private static final int DEFAULT_REPORT_QUEUE_MAX_SIZE_BYTES = 512 * 1024 * 1024;
    /**
     * Number of statistics in a buffer default
     */
    private static final int DEFAULT_REPORT_QUEUE_LIST_SIZE = 10000;
    /**
     * Number of buffers for the queues default
     */
    private static final int DEFAULT_REPORT_QUEUE_NUM_LISTS = 10;
    /**
     * How long to wait to actually process the contents of the queue if it is not full
     */
    private static final int DEFAULT_TIMEOUT_PROCESS_QUEUE_MS = 10000;
    /**
     * Timeout value to fetch current active list when it is null
     */
    private static final int TIMEOUT_FETCH_ACTIVE_LIST_MSEC = 100;
    /**
     * Delay before the timed task starts
     */
    private static final int REPORT_TRIGGER_DELAY_MSEC = 1000;

    /**
     * readyQueue keeps the list of lists of stats ready to be consumed
     */
    private ArrayBlockingQueue<List<Metric>> readyQueue;

    /**
     * workerQueue keeps the list of stats ready to be sent out
     */
    private ArrayBlockingQueue<List<Metric>> workerQueue;
    /**
     * producer gets a buffer out of readyQueue and stores it into this variable
     * and adds statistics here until userActiveList is full and added to workerQueue
     */
    private List<Metric> userActiveList;
    /**
     * The report queue maximum size in bytes
     */
    private long queueMaxSizeBytes;
    /**
     * Current queue size in bytes
     */
    private AtomicLong currentQueueSize;
    /**
     * Number of metrics per buffer list
     */
    private int numMetricsPerList;
    /**
     * How often to actually process the contents of the queues based on time
     */
    private int timeoutProcessQueueMs;
    /**
     * Time at which an offer is ready
     * Used to determine MLOPS_TIMEOUT_PROCESS_QUEUE_MS to see if queue should be processed
     */
    private long lastOfferTime = 0L;
    /**
     * The number of statistics that are lost because of queue is full
     */
    private long losses = 0L;
    /**
     * Repeated task that is used to trigger report
     */
    private TimerTask reportTriggeringRepeatedTask;
    /**
     * Report timer to trigger report
     */
    private ScheduledExecutorService reportTriggeringExec;
    /**
     * Asynchronous worker executor that sends actual reports asynchronously
     */
    private AsyncWorkerExecutor asyncWorkerExecutor;
    /**
     * Asynchronous worker executor thread
     */
    private Thread asyncWorkerExecutorThread;

    /**
     * @param config user config containing configurable settings
     * @param dataFormat data transfer format, e.g. JSON or byte array
     * @param outputChannel encapsulates the output channel where the data is going to be pushed to
     * @throws DRCommonException DorraLin MLOps library exceptions thrown during queue operations
     */
    public OutputChannelQueueAsync(MappedConfig config, DataFormat dataFormat, IOutputChannel<Record> outputChannel) throws DRCommonException
    {
        super(dataFormat, outputChannel);
        // Size in bytes; the default is 512 * 1024 * 1024 = 536,870,912.
        queueMaxSizeBytes = config.getValueWithDefault("MLOPS_REPORT_QUEUE_MAX_SIZE",
                                                       DEFAULT_REPORT_QUEUE_MAX_SIZE_BYTES);
        currentQueueSize = new AtomicLong(0L);

        // A value of 1 is accepted; anything above the JVM's maximum heap is rejected, e.g. the
        // 512 MiB default when the heap cap is 256 MiB.
        if (queueMaxSizeBytes  < 1 || queueMaxSizeBytes > Runtime.getRuntime().maxMemory())
        {
            throw new DRInvalidValue(String.format("Invalid queue max size %d, values should be > 1 and less than %d",
                                                   queueMaxSizeBytes, Runtime.getRuntime().maxMemory()));
        }

        numMetricsPerList = config.getValueWithDefault("MLOPS_REPORT_QUEUE_LIST_SIZE", DEFAULT_REPORT_QUEUE_LIST_SIZE);
        // One metric per list is the smallest value accepted.
        if (numMetricsPerList < 1)
        {
            throw new DRInvalidValue("List size in report queue should be greater than 1");
        }
        int numLists = config.getValueWithDefault("MLOPS_REPORT_QUEUE_NUM_LISTS", DEFAULT_REPORT_QUEUE_NUM_LISTS);
        if (numLists < 1)
        {
            throw new DRInvalidValue("Number of lists in report queue should be greater than 1");
        }
        // Not validated. With the default 10000 and a 1000 ms check period, a partial list is sent
        // 10 to 11 s after the last offer.
        timeoutProcessQueueMs = config.getValueWithDefault("MLOPS_TIMEOUT_PROCESS_QUEUE_MS", DEFAULT_TIMEOUT_PROCESS_QUEUE_MS);

        // Bounded to numLists, so offerBuffer drops a full list when this many are already
        // waiting.
        workerQueue = new ArrayBlockingQueue<>(numLists);

        // One extra list lets the producer hold an active list while numLists others sit in
        // workerQueue, e.g. 10 + 1 = 11 lists of capacity 10000 by default.
        int readyNumLists = numLists + 1;
        readyQueue = new ArrayBlockingQueue<>(readyNumLists);
        try
        {
            for (int i = 0; i < readyNumLists; i++)
            {
                readyQueue.put(new ArrayList<>(numMetricsPerList));
            }

            // Cannot block, because the queue was just filled.
            userActiveList = readyQueue.take();
        }
        catch (InterruptedException e)
        {
            throw new DRCommonException(e.getMessage());
        }

        // A single sending thread; 1 + numLists workers (11 by default) lets one run while the
        // rest wait in the executor's queue.
        int threadPoolSize = 1;
        int asyncWorkerQueueSize = threadPoolSize + numLists;
        asyncWorkerExecutor = new AsyncWorkerExecutor(asyncWorkerQueueSize,
                                                      threadPoolSize,
                                                      workerQueue,
                                                      readyQueue,
                                                      this);
        asyncWorkerExecutorThread = new Thread(asyncWorkerExecutor);
        // Started in the constructor; submit drops metrics once this thread has ended.
        asyncWorkerExecutorThread.start();
        logger.debug("Executor thread started");

        // Timer starts last, after the active list and executor exist, since its task uses both.
        setupReportTriggeringRepeatedTask();
    }

    /***
     * Get the total number of statistics lost
     *
     * @return total number of statistics lost
     */
    public synchronized long getLosses()
    {
        // Synchronized, like the methods that update losses, so the value read is current.
        return losses;
    }

    /**
     * Synchronized submit the metric to output channel queue. When the active list is full it is offered to the
     * worker queue; if no active list is available the metric is dropped.
     *
     * @param metric to be pushed to output channel
     * @throws DRCommonException DorraLin MLOps library exceptions thrown during queue operations
     */
    public synchronized void submit(Metric metric) throws DRCommonException
    {
        // The assignment inside the condition picks up a list returned by a worker; with none
        // ready, the metric is counted as a drop.
        if (!asyncWorkerExecutorThread.isAlive() ||
            (userActiveList == null && (userActiveList = readyQueue.poll()) == null))
        {
            losses++;
            MLOpsStatsInternal.getInstance().incTotalBufferDrops();
            return;
        }

        userActiveList.add(metric);
        enqueued++;
        // Added here and subtracted in pushMetric; submit itself never rejects a full queue, so
        // callers must check isMetricQueueFull.
        currentQueueSize.addAndGet(metric.getEstimateSize());

        // Equality is enough because a list that reaches this size is offered and then replaced or
        // cleared at once.
        if (userActiveList.size() == numMetricsPerList)
        {
            offerBuffer();
        }
    }

    /**
     * Check if the metric queue is full
     * @return true if metric queue is full; false otherwise
     */
    @Override
    public boolean isMetricQueueFull()
    {
        return currentQueueSize.get() > queueMaxSizeBytes;
    }

    /**
     * Offer the userActiveList into workerQueue
     * @return true if userActiveList is not empty; false otherwise
     * @throws DRCommonException DorraLin MLOps library exceptions thrown during queue operations
     */
    private synchronized boolean offerNonEmptyBuffer() throws DRCommonException
    {
        // Null when the poll in offerBuffer timed out without a ready list.
        if (userActiveList == null || userActiveList.isEmpty())
        {
            return false;
        }

        offerBuffer();
        return true;
    }

    /**
     * Shut down the queue
     */
    public void shutdown() throws DRCommonException
    {
        try
        {
            synchronized (this)
            {
                if (userActiveList != null && !userActiveList.isEmpty())
                {
                    // put blocks until workerQueue has room for the last partial list, which then
                    // stops being the active one.
                    workerQueue.put(userActiveList);
                    userActiveList = null;
                }
            }

            // The timer stops before the executor drains, so no new offers arrive during shutdown.
            reportTriggeringExec.shutdown();
            reportTriggeringRepeatedTask.cancel();
            asyncWorkerExecutor.shutdown();
            // Waits for the executor's run loop to leave and finish its own shutdown.
            asyncWorkerExecutorThread.join();
        }
        catch (InterruptedException e)
        {
            reportTriggeringExec.shutdownNow();
            throw new DRCommonException("Failed to shut down MLOps, " + e.getMessage());
        }
    }

    /**
     * Setup timer that continuously times the submit frequency
     */
    private void setupReportTriggeringRepeatedTask()
    {
        reportTriggeringRepeatedTask = new TimerTask()
        {
            /*
             * (non-Javadoc)
             * @see java.util.TimerTask#run()
             */
            public void run()
            {
                // lastOfferTime starts at 0, so the first tick after the 1 s delay sends any
                // non-empty list.
                long currentTimeMsec = System.currentTimeMillis();
                long diff = currentTimeMsec - lastOfferTime;
                if (diff > timeoutProcessQueueMs)
                {
                    try
                    {
                        // Runs on the timer thread; the synchronized offer serializes it with
                        // submit.
                        offerNonEmptyBuffer();
                    }
                    catch (DRCommonException e)
                    {
                        logger.error(e.getMessage());
                    }
                }
            }
        };

        reportTriggeringExec = Executors.newSingleThreadScheduledExecutor();
        // The TimerTask is run as a plain Runnable here, so the executor's shutdown is what stops
        // it, not cancel().
        reportTriggeringExec.scheduleAtFixedRate(reportTriggeringRepeatedTask,
                                                 REPORT_TRIGGER_DELAY_MSEC,
                                                 REPORT_TRIGGER_PERIOD_MSEC,
                                                 TimeUnit.MILLISECONDS);
    }

    /**
     * Offer buffer into worker queue
     *
     * @throws DRCommonException DorraLin MLOps library exceptions thrown during queue operations
     */
    private void offerBuffer() throws DRCommonException
    {
        // Non-blocking; when workerQueue is full, the whole list counts as lost, its size estimates
        // are released, and it is cleared to stay the active list.
        if (!workerQueue.offer(userActiveList))
        {
            losses += userActiveList.size();
            MLOpsStatsInternal.getInstance().addTotalBufferDrops(userActiveList.size());
            releaseEstimateSizes(userActiveList);
            userActiveList.clear();
        }
        else
        {
            try
            {
                // May return null after 100 ms; submit then retries the poll, and drops metrics
                // while none is ready.
                userActiveList = readyQueue.poll(TIMEOUT_FETCH_ACTIVE_LIST_MSEC, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag before converting to the library exception.
                Thread.currentThread().interrupt();
                throw new DRCommonException(e.getMessage());
            }
        }
        // Updated whether the list was queued or dropped, so the timer waits a full timeout again.
        lastOfferTime = System.currentTimeMillis();
    }

    /**
     * Subtract the estimated sizes that submit added for these metrics from the queue size
     * @param metrics metrics leaving the queue, sent or dropped
     */
    private void releaseEstimateSizes(Collection<Metric> metrics)
    {
        for (Metric metric : metrics)
        {
            currentQueueSize.addAndGet(-1L * metric.getEstimateSize());
        }
    }

    /**
     * Push all the metrics in the queue to output channel
     * @param metrics to be pushed to output channel
     * @throws DRCommonException DorraLin MLOps library exceptions thrown during queue operations
     */
    protected void pushMetric(Collection<Metric> metrics) throws DRCommonException
    {
        // Runs on the single pool thread; every metric's estimated size is released before the
        // conversion, so a metric that fails to convert or a channel submit that throws leaves
        // none behind.
        Collection<Record> records = new ArrayList<>();
        releaseEstimateSizes(metrics);
        for (Metric metric : metrics)
        {
            records.add(new Record.Builder()
                            .setDeploymentId(metric.getDeploymentId())
                            .setDataType(metric.getDataType())
                            .setData(convertToCorrectFormat(metric, dataFormat))
                            .setDataFormat(dataFormat)
                            .setVersion(Record.getCurrentRecordVersion())
                            .setLanguage(MLOpsLibLanguage.JAVA.toString()).build());
        }
        outputChannel.submit(records);
        // Only counted after the channel accepts the batch; one pool thread means one writer.
        totalWritten += records.size();
    }
}
