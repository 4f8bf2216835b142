package com.dorralin.mlops.channel;

import java.util.Collection;

/**
 * Interface for the different channels to implement
 *
 */

public interface IOutputChannel<E>
{
    /**
     * Submit the list of messages to the channel
     */
    void submit(Collection<E> message);

    /**
     * Return the message size limit configured for the channel
     *
     * @return message size limit in bytes
     */
    int getMessageByteSizeLimit();

    /**
     * Return the max rows of feature data in one message
     *
     * @return max rows of feature data in one message
     */
    int getFeatureDataRowsInOneMessage();

    /**
     * Close the channel
     */
    void close();
}
