package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncMemorySpooler extends RecordSpooler {

    private static final Logger logger = LoggerFactory.getLogger(AsyncMemorySpooler.class);

    private CloseableHttpClient client;
    private HttpGet httpGet;
    private String queueUrl;

    /**
     * @param config to be used by this spooler.
     */
    protected AsyncMemorySpooler(MappedConfig config) {
        super(config);
    }

    /**
     * Return this spoolers type.
     *
     * @return a valid SpoolerType.
     */
    @Override
    public SpoolerType getType() {
        return SpoolerType.ASYNC_MEMORY;
    }

    /**
     * Get all configuration keys that are required by the Async Memory Spooler
     * @return list of required configuration keys
     */
    @Override
    public List<String> getRequiredConfigKeys() {
        return new ArrayList<String>() {{
            add("MLOPS_MEMORY_QUEUE_URL");
        }};
    }

    @Override
    public List<String> getOptionalConfigKeys() {
        return Collections.emptyList();
    }

    /**
     * Method that verify if the given config contains all required information to open the queue.
     */
    @Override
    public void verifyConfig() throws DRCommonException {
        // validate the config
        List<String> missingKeys = FindMissingConfigKeys();
        if (missingKeys.size() > 0) {
            throw new DRCommonException("Missing required configuration for: " + missingKeys.toString());
        }

        queueUrl = config.getStringValue("MLOPS_MEMORY_QUEUE_URL");

        MappedConfig.validateUrl(queueUrl);
    }

    /**
     * Dequeue one or more records from the queue. This always returns 0 or 1 records.
     *
     * @return A collection of Records dequeued.
     * @throws DRQueueException If there are errors specific to the underlying implementation.
     */
    @Override
    public Collection<Record> dequeue() throws DRQueueException {
        // Each call issues one GET to the queue URL, so at most one record comes back; open() must
        // have run first, since it builds the client and request.
        try (CloseableHttpResponse response = client.execute(httpGet)) {
            int statusCode = response.getCode();
            HttpEntity entity = response.getEntity();
            String responseStr = "";
            // A non-200 status or an empty body is treated as an empty queue, not an error, so any
            // failing status is reported as no record.
            if (entity != null && statusCode == HttpStatus.SC_OK) {
                responseStr = CharStreams.toString(new InputStreamReader(entity.getContent()));
            }

            if (!responseStr.isEmpty()) {
                Record record = Record.fromJson(responseStr);

                // The argument is the number of records returned, 1 here and 0 on the empty
                // branch, so the base class can track empty polls.
                updateEmptyCount(1);

                return Collections.singletonList(record);
            } else {
                updateEmptyCount(0);
                return Collections.emptyList();
            }
        } catch (IOException | DRCommonException e) {
            // Both network failures and unparseable JSON surface as DRQueueException, keeping only
            // the message.
            throw new DRQueueException(e.getMessage(), null);
        }
    }

    /**
     * Enqueue one or more records
     * @param records A collection of records to store on the queue.
     * @return number of records successfully enqueued.
     */
    @Override
    public int enqueue(Collection<Record> records) throws DRQueueException {
        int enqueueRecords = 0;
        for (Record record : records) {
            try {
                // One POST per record, so a collection of 3 records makes 3 requests and can
                // partly succeed.
                HttpPost httpPost = new HttpPost(queueUrl);
                httpPost.setEntity(new StringEntity(record.toJson(), ContentType.APPLICATION_JSON));

                try (CloseableHttpResponse response = client.execute(httpPost)) {
                    int statusCode = response.getCode();
                    // Only 202 Accepted counts as stored; any other status is not counted and the
                    // loop moves on without error.
                    if (statusCode == HttpStatus.SC_ACCEPTED) {
                        enqueueRecords++;
                    }
                } catch (IOException ex) {
                    // request failed; the record is skipped
                }
            } catch (DRCommonException e) {
                // record could not be serialized; it is skipped
            }
        }

        // Callers compare this count with records.size() to see how many were dropped; a failing
        // record does not stop the rest.
        return enqueueRecords;
    }

    /**
     * Returns the maximum number of bytes allowed in a message.
     *
     * @return byte count, -1 for no known limit
     */
    @Override
    public int getMessageByteSizeLimit() {
        return -1;
    }

    /**
     * Create and open a connection to the queue.
     *
     * @throws DRCommonException if there is a failure specific to the underlying
     *      work queue that cannot be recovered from.
     */
    @Override
    public void open() throws DRCommonException {
        // verifyConfig() sets queueUrl, so it must run before the GET request is built from it.
        verifyConfig();
        client = HttpClientBuilder.create().build();
        httpGet = new HttpGet(queueUrl);
    }

    /**
     * Close a connection to the queue.
     */
    @Override
    public void close() {
        try {
            // Calling close() before open() leaves client null and would throw a
            // NullPointerException.
            client.close();
        } catch (IOException ex) {
            logger.warn(ex.getMessage());
        }
    }

    @Override
    public boolean needsRetry() {
        return false;
    }
}
