package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.metrics.Metric;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronous worker executor implemented as a thread
 */
public class AsyncWorkerExecutor implements Runnable
{
    /**
     * Logger
     */
    private final Logger logger = LoggerFactory.getLogger(AsyncWorkerExecutor.class);

    /**
     * Wait time for future task to get executed when there is no task in the worker queue
     */
    private static final int WAIT_FOR_FUTURE_TASK = 100;
    /**
     * Wait time to empty worker queue when there is pending task in the worker queue
     */
    private static final int WAIT_TO_EMPTY_WORKER_QUEUE = 200;
    /**
     * Termination wait time for all tasks to terminate before shutting down the executor
     */
    private static final int TERMINATION_WAIT_SEC = 60;

    /**
     * Asynchronous report worker executor status flag, if false, it will shut down the executor
     */
    private AtomicBoolean run = new AtomicBoolean(true);
    /**
     * Asynchronous worker queue keeps list of asynchronous workers ready to be executed
     */
    private LinkedBlockingQueue<AsyncWorker> asyncWorkerQueue;
    /**
     * workerQueue keeps the list of stats ready to be sent out
     */
    private ArrayBlockingQueue<List<Metric>> workerQueue;
    /**
     * Asynchronous worker queue original size
     */
    private int asyncQueueOriginSize;
    /**
     * Executor service for the threads
     */
    private ExecutorService asyncExecutorService;
    /**
     * Completion service for thread pool
     */
    private ExecutorCompletionService<AsyncWorker> completionService;

    /**
     * Constructor for the worker executor
     * @param asyncWorkerQueueSize Total size of asynchronous worker queue
     * @param threadPoolSize Total size of pool of threads used, the value should be > 0
     * @param workerQueue worker queue from which the executor consumes data
     * @param readyQueue ready queue to which the worker puts emptied lists
     * @param outputChannelQueueAsync output channel queue object
     */
    public AsyncWorkerExecutor(int asyncWorkerQueueSize,
                               int threadPoolSize,
                               ArrayBlockingQueue<List<Metric>> workerQueue,
                               ArrayBlockingQueue<List<Metric>> readyQueue,
                               OutputChannelQueueAsync outputChannelQueueAsync)
    {
        this.workerQueue = workerQueue;
        this.asyncQueueOriginSize = asyncWorkerQueueSize;
        asyncWorkerQueue = new LinkedBlockingQueue<>();
        // Each worker object is either idle in asyncWorkerQueue or submitted, never both; shutdown
        // relies on the idle count returning to asyncQueueOriginSize.
        for (int i = 0; i < asyncWorkerQueueSize; i++)
        {
            asyncWorkerQueue.add(new AsyncWorker(outputChannelQueueAsync, workerQueue, readyQueue));
        }

        // Fixed pool with an unbounded task queue, so submit never rejects; tasks beyond
        // threadPoolSize wait. ThreadPoolExecutor throws IllegalArgumentException for a size of
        // zero or less.
        asyncExecutorService = new ThreadPoolExecutor(threadPoolSize,
                                                      threadPoolSize,
                                                      0L,
                                                      TimeUnit.MILLISECONDS,
                                                      new LinkedBlockingQueue<>());
        completionService = new ExecutorCompletionService<>(asyncExecutorService);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        while (run.get())
        {
            try
            {
                // Bounded wait so the loop rechecks run and workerQueue every 100 ms even when no
                // task finishes.
                Future<AsyncWorker> future = completionService.poll(WAIT_FOR_FUTURE_TASK, TimeUnit.MILLISECONDS);
                if (future != null)
                {
                    // Tasks are submitted with the worker as their result, so get() hands back the
                    // worker itself to the idle pool.
                    asyncWorkerQueue.add(future.get());
                }
                // One dispatch per pass, only when there is data and an idle worker; take() cannot
                // block because this thread is the only one taking from asyncWorkerQueue.
                if (!workerQueue.isEmpty() && !asyncWorkerQueue.isEmpty())
                {
                    AsyncWorker asyncWorker = asyncWorkerQueue.take();
                    completionService.submit(asyncWorker, asyncWorker);
                }
            }
            catch (InterruptedException | ExecutionException e)
            {
                logger.error("Error in asynchronous queue channel, ", e);
                asyncExecutorService.shutdownNow();
                return;
            }
        }
        shutdown();
    }

    /**
     * Shut down asynchronous worker executor service
     */
    public void shutdown()
    {
        try
        {
            // Called from another thread while run() keeps dispatching; that loop is what drains
            // workerQueue during this wait.
            while (!workerQueue.isEmpty())
            {
                Thread.sleep(WAIT_TO_EMPTY_WORKER_QUEUE);
            }
            // Every worker is idle again only when no report is still being sent.
            while (asyncWorkerQueue.size() != asyncQueueOriginSize)
            {
                Thread.sleep(WAIT_FOR_FUTURE_TASK);
            }
            asyncExecutorService.shutdown();
            asyncExecutorService.awaitTermination(TERMINATION_WAIT_SEC, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            logger.error("Failed to shut down AsyncWorkerExecutor " + e.getMessage());
        }
        finally
        {
            // Clearing the flag ends the loop in run(), which then calls shutdown again;
            // shutdownNow stops any task that outlived the 60 s wait.
            run.getAndSet(false);
            asyncExecutorService.shutdownNow();
        }
    }
}
