package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;

import java.util.Collection;

/**
 * Spooler interface represents a plugin for MLOps data spooling.
 *
 * The idea of the data spooler is to provide a system where data can be stored and sent
 * in the background.
 */
public interface Spooler<E> {

    /**
     * Get a collection of spooled records to send them to the MLOps agent.
     *
     * @return Collection of spooled records.
     * @throws DRQueueException DRQueueException
     */
    Collection<E> dequeue() throws DRQueueException;

    /**
     * Put a collection of data into a spooled queue to send them to MLOps agent in the background.
     *
     * @param records Records to spool.
     * @return Number of successfully sent records.
     * @throws DRQueueException DRQueueException
     */
    int enqueue(Collection<E> records) throws DRQueueException;

    /**
     * Acknowledges that the records have been consumed, and remove them from the spooler.
     *
     * @param recordIds A List of records id that had been consumed.
     */
    void ackRecords(Collection<String> recordIds) throws DRQueueException;

    /**
     * Returns the message size limit for the given queue.
     */
    int getMessageByteSizeLimit();

    /**
     * Open the connection with the storage.
     * @throws DRCommonException Config lacks the required field.
     */
    void open() throws DRCommonException;

    /**
     * Close and release all acquired resources by open()
     */
    void close();

    /**
     * Indicates whether or not agent should retry
     *
     * @return true if agent should retry, false otherwise.
     */
    boolean needsRetry();
}
