/*
 * Moves Record objects through an AWS SQS queue. open validates the configuration, builds the
 * client, resolves the queue URL, sets a default visibility timeout and detects FIFO queues;
 * enqueue, dequeue and ackRecords then rely on the client, URL, queue type and group id it sets.
 * enqueue serializes records to JSON and sends them in batches of at most ten, mapping each failed
 * entry back to its record. When dequeue acknowledgement is enabled, dequeue keeps each received
 * message pending under its record id until ackRecords deletes it; otherwise messages are deleted
 * as soon as they are received. close shuts the client down.
 */
package com.dorralin.mlops.common.spooler;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.BatchResultErrorEntry;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.GetQueueAttributesResult;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.QueueAttributeName;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchResult;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SetQueueAttributesRequest;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.SQSQueueType;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spooler implementation backed by an AWS SQS queue. Records are sent and received as JSON messages.
 */
public class SQSSpooler extends RecordSpooler {
    private static final Logger logger = LoggerFactory.getLogger(SQSSpooler.class);
    private static final String FIFO_SUFFIX = ".fifo";
    private static final String DEFAULT_MESSAGE_GROUP_ID = "MLOpsAgentGroup";
    /**
     * Upper bound on entries per send batch, matching the SQS limit of ten entries per batch
     * request.
     */
    private static final int MAX_BATCH_NUMBER = 10;
    /**
     * Seconds; applied only when the queue reports no visibility timeout attribute.
     */
    private static final int DEFAULT_VISIBILITY_TIMEOUT_IN_SECOND = 120;
    /**
     * Chunk size for delete batches, also ten because SQS rejects larger batch requests.
     */
    private static final int DEFAULT_BATCH_NUM = 10;
    private static final int SQS_MESSAGE_SIZE_LIMIT_IN_BYTES = 256000;
    private static final String DEFAULT_SPOOLER_DATA_FORMAT = "JSON";
    /**
     * Created in open and set back to null in close; every queue call goes through it, so open
     * must run before any queue operation.
     */
    private AmazonSQS sqsClient;
    private String queueName;
    /**
     * Either configured directly or resolved from queueName in open; a configured URL takes
     * precedence over the name.
     */
    private String queueUrl;
    /**
     * Chosen in open from the URL suffix; FIFO makes each outgoing message carry messageGroupId.
     */
    private SQSQueueType queueType;
    /**
     * Taken from MLOPS_DEPLOYMENT_ID when set, so all messages of one deployment share a single
     * FIFO group.
     */
    private String messageGroupId;
    private int visibilityTimeout;

    /**
     * Class constructor requiring all configuration values as argument.
     *
     * @param config mapped config
     */
    public SQSSpooler(MappedConfig config) {
        super(config);
    }

    @Override
    public SpoolerType getType() {
        return SpoolerType.SQS;
    }

    @Override
    public List<String> getRequiredConfigKeys() {
        return new ArrayList<String>();
    }

    @Override
    public List<String> getOptionalConfigKeys() {
        ArrayList<String> optionalKeys = new ArrayList<String>();
        optionalKeys.add("MLOPS_SQS_QUEUE_NAME");
        optionalKeys.add("MLOPS_SQS_QUEUE_URL");
        optionalKeys.add("MLOPS_SQS_VISIBILITY_TIMEOUT");
        return optionalKeys;
    }

    @Override
    public void verifyConfig() throws DRCommonException {
        List<String> missingKeys = FindMissingConfigKeys();
        if (missingKeys.size() > 0) {
            throw new DRCommonException("Missing required configuration for: " + missingKeys.toString());
        }
        // Absent keys read as empty strings, which the emptiness checks below treat as not
        // configured.
        this.queueName = config.getValueWithDefault("MLOPS_SQS_QUEUE_NAME", "");
        this.queueUrl = config.getValueWithDefault("MLOPS_SQS_QUEUE_URL", "");
        this.visibilityTimeout = config.getValueWithDefault("MLOPS_SQS_VISIBILITY_TIMEOUT",
                DEFAULT_VISIBILITY_TIMEOUT_IN_SECOND);
        // Only JSON is accepted because enqueue and dequeue convert records with toJson and
        // fromJson.
        DataFormat dataFormat = DataFormat.fromString(config.getValueWithDefault("MLOPS_SPOOLER_DATA_FORMAT",
                DEFAULT_SPOOLER_DATA_FORMAT));
        if (dataFormat != DataFormat.JSON) {
            throw new DRCommonException("Data Format: '" + dataFormat.toString()
                    + "' is not supported for the SQS spooler");
        }

        if (this.queueName.isEmpty() && this.queueUrl.isEmpty()) {
            throw new DRCommonException("Must configure either MLOPS_SQS_QUEUE_NAME or MLOPS_SQS_QUEUE_URL");
        }

        if (!this.queueUrl.isEmpty()) {
            MappedConfig.validateUrl(this.queueUrl);
        }

        // Zero passes this check; only negative values are rejected.
        if (this.visibilityTimeout < 0) {
            throw new DRCommonException("Visibility timeout should be > 0; current value: " + visibilityTimeout);
        }
    }

    @Override
    public void open() throws DRCommonException {
        // Config is validated again here so open never builds a client from bad settings.
        verifyConfig();
        try {
            // The standard builder takes region and credentials from the SDK's default provider
            // chains; any failure is rethrown as DRCommonException.
            this.sqsClient = AmazonSQSClientBuilder.standard().build();
        } catch (Exception e) {
            String error = "Failed to create AWS SQS client. Error: " + e.getMessage();
            logger.error(error);
            throw new DRCommonException(error);
        }
        if (this.queueUrl == null || this.queueUrl.isEmpty()) {
            logger.debug("Looking up SQS queue name: '" + this.queueName + "'");
            try {
                // Only reached when no URL was configured; the lookup fails with DRCommonException
                // if the queue does not exist or cannot be reached.
                this.queueUrl = sqsClient.getQueueUrl(this.queueName).getQueueUrl();
                logger.info("SQS configured with queue name " + this.queueName);
            } catch (Exception e) {
                String error = "Failed to find queue url for queueName '" + this.queueName + "'. Error: "
                        + e.getMessage();
                logger.error(error);
                throw new DRCommonException(error);
            }
        }
        logger.info("SQS configured with queue url " + this.queueUrl);

        try {
            // Needs queueUrl resolved above, since the attribute calls address the queue by URL.
            updateVisibilityTimeout();
        } catch (Exception e) {
            String error = "Failed to update queue visibility. Error: " + e.getMessage();
            logger.error(error);
            throw new DRCommonException(error);
        }

        queueType = SQSQueueType.STANDARD;
        messageGroupId = config.getValueWithDefault("MLOPS_DEPLOYMENT_ID", DEFAULT_MESSAGE_GROUP_ID);
        // SQS FIFO queue names end in ".fifo", so the URL suffix picks the queue type; a URL
        // ending "/jobs.fifo" gives FIFO, while "/jobs" stays STANDARD.
        if (queueUrl.endsWith(FIFO_SUFFIX)) {
            queueType = SQSQueueType.FIFO;
        }

        logger.info("Connection to SQS queue: '" + queueUrl + "' successful");
    }

    @Override
    public int getMessageByteSizeLimit() {
        return SQS_MESSAGE_SIZE_LIMIT_IN_BYTES;
    }

    @Override
    public int enqueue(Collection<Record> records) throws DRQueueException {
        List<Record> failedRecordList = new ArrayList<>();
        Map<String, Record> recordBatch = new HashMap<>();
        int failedConvertToJson = 0;
        int failedEnqueueSQS = 0;
        List<BatchResultErrorEntry> errorEntries = new ArrayList<>();
        List<SendMessageBatchRequestEntry> requestEntries = new ArrayList<>();
        Iterator<Record> iterator = records.iterator();
        // Records accumulate in requestEntries and recordBatch until ten are pending or the input
        // is exhausted; with 23 records, batches of 10, 10 and 3 are sent.
        while (iterator.hasNext()){
            Record record = iterator.next();
            try {
                String message = record.toJson();
                SendMessageBatchRequestEntry entry = getSendMessageBatchRequestEntry(message);
                // The random entry id is the key that lets failed batch entries be traced back to
                // their records.
                recordBatch.put(entry.getId(), record);
                requestEntries.add(entry);
            } catch (DRCommonException e) {
                failedConvertToJson++;
                logger.error("Failed to deserialize data record, Error: " + e.getMessage());
                // the pending batch still has to be sent if this was the last record
                if (iterator.hasNext() || requestEntries.isEmpty()) {
                    continue;
                }
            }

            try {
                // After a conversion failure this is reached only when that was the last record
                // and a batch is still pending, so that batch is still sent.
                if (requestEntries.size() == MAX_BATCH_NUMBER || !iterator.hasNext()) {
                    // send the batch once it is full or the last record has been read
                    SendMessageBatchResult batchRequestResult = sendMessageBatch(requestEntries);
                    // Partial failures don't throw here: SQS reports them per entry, and each one
                    // is mapped through recordBatch back to its record for the exception raised
                    // after the loop.
                    List<BatchResultErrorEntry> failed = batchRequestResult.getFailed();
                    errorEntries.addAll(failed);
                    failedEnqueueSQS += failed.size();
                    for (BatchResultErrorEntry fail : failed) {
                        failedRecordList.add(recordBatch.get(fail.getId()));
                    }
                    // Both collections are cleared together so ids in recordBatch always match the
                    // entries of the next batch.
                    requestEntries.clear();
                    recordBatch.clear();
                }
            } catch (Exception e) {
                // A thrown send error fails the whole call: records of the unsent batch and every
                // record not yet read are added to failedRecordList.
                String error;
                if (e instanceof AmazonServiceException) {
                    AmazonServiceException ase = (AmazonServiceException) e;
                    error = "Failed to send batch messages to AWS SQS queue (" + queueUrl + "), Error: " +
                            ase.getMessage() + ", " + ase.getErrorMessage();
                } else if (e instanceof AmazonClientException) {
                    AmazonClientException ace = (AmazonClientException) e;
                    error = "Failed to connect to AWS SQS queue (" + queueUrl + "), Error: " + ace.getMessage();
                } else {
                    error = "Enqueue Failed: " + e.getMessage();
                }
                logger.error(error);
                failedRecordList.addAll(recordBatch.values());
                requestEntries.clear();
                recordBatch.clear();
                iterator.forEachRemaining(failedRecordList::add);
                // DRQueueException must contain any record that failed to send
                throw new DRQueueException("Failed to enqueue records", failedRecordList);
            }
        }
        // Records that failed JSON conversion are only logged and not retried; an exception is
        // thrown only when SQS rejected some entries, and it carries those records.
        if (failedEnqueueSQS > 0 || failedConvertToJson > 0) {
            int totalEnqueueFailed = failedConvertToJson + failedEnqueueSQS;
            logger.error("Failed to send " + totalEnqueueFailed + " messages to SQS queue - " + queueUrl);
            logger.debug("Failed to send " + totalEnqueueFailed + " messages to SQS queue - " + queueUrl + ", "
                    + failedConvertToJson + " of them failed is because failed to serialize the data " +
                    "record, " + failedEnqueueSQS + " of them failed is because errors in AWS SQS");
            if (failedEnqueueSQS > 0) {
                logger.debug("Detailed error about each message");
                for (BatchResultErrorEntry entry : errorEntries) {
                    logger.debug("Message id " + entry.getId() + ", with error code " + entry.getCode() +
                                " and error is " + entry.getMessage());
                }
                throw new DRQueueException("Failed to enqueue records",failedRecordList);
            }
        }
        // Reached only when SQS accepted every entry; for example, 5 records with one that can't
        // be serialized returns 4.
        return records.size() - failedConvertToJson;
    }

    @Override
    public Collection<Record> dequeue() throws DRQueueException {
        Collection<Record> records = new ArrayList<>();
        List<Message> messages;
        try {
            // A receive failure throws with the still-empty collection, so no records are handed
            // out.
            messages = receiveMessages();
        } catch (Exception e) {
            String error;
            if (e instanceof AmazonServiceException) {
                AmazonServiceException ase = (AmazonServiceException) e;
                error = "Failed to receive messages from AWS SQS queue (" + queueUrl + "), Error: " +
                        ase.getMessage() + ", " + ase.getErrorMessage();
            } else if (e instanceof AmazonClientException) {
                AmazonClientException ace = (AmazonClientException) e;
                error = "Failed to connect to AWS SQS queue (" + queueUrl + "), Error: " + ace.getMessage();
            } else {
                error = "Dequeue Failed: " + e.getMessage();
            }
            logger.error(error);
            throw new DRQueueException(error, records);
        }
        for (Message message : messages) {
            try {
                Record record = Record.fromJson(message.getBody());
                records.add(record);
                // The raw Message is kept under the record's id because its receipt handle is
                // needed to delete it in ackRecords.
                addPendingRecord(record.getId(), message);
            } catch (DRCommonException e) {
                // A message that can't be parsed is skipped and not tracked as pending, so
                // ackRecords never deletes it.
                logger.error("Failed to deserialize data record, Error: " + e.getMessage());
            }
        }
        updateEmptyCount(records.size());
        return records;
    }

    @Override
    public void ackRecords(Collection<String> recordIdList) throws DRQueueException {
        // Without acknowledgement mode, receiveMessages already deleted the messages, so there is
        // nothing to remove here.
        if(!enableDequeueAckRecord) {
            return;
        }
        // Each id is removed from the pending map; unknown or already acknowledged ids yield null
        // and are filtered out, so repeated acks send no duplicate deletes.
        List<Message> messages = recordIdList.stream().map(recordId ->
                (Message) recordsPendingAck.remove(recordId)
        ).filter(Objects::nonNull).collect(Collectors.toList());
        deleteMessageBatch(messages);
    }

    @Override
    public void close() {
        if (this.sqsClient != null) {
            logger.info("Shutting down SQS client");
            this.sqsClient.shutdown();
            // Clearing the reference makes a second close a no-op.
            this.sqsClient = null;
        }

    }

    @Override
    public boolean needsRetry() {
        // Always true for this spooler.
        return true;
    }

    private void sendMessage(String message) {
        sqsClient.sendMessage(getSendMessageRequest(message));
    }

    private SendMessageBatchResult sendMessageBatch(List<SendMessageBatchRequestEntry> requestEntries) {
        return sqsClient.sendMessageBatch(queueUrl, requestEntries);
    }

    private List<Message> receiveMessages() {
        // The request sets only the queue URL, so the service's default receive settings apply.
        List<Message> messages =
                sqsClient.receiveMessage(new ReceiveMessageRequest(queueUrl)).getMessages();
        // In this mode messages are deleted right away, before their bodies are parsed, so nothing
        // remains to acknowledge later.
        if(!enableDequeueAckRecord) {
            deleteMessageBatch(messages);
        }
        return messages;
    }

    private void setVisibilityTimeOut(String visibilityTimeout) {
        // SQS takes attribute values as strings, hence the String parameter.
        SetQueueAttributesRequest request = new SetQueueAttributesRequest()
                .withQueueUrl(queueUrl)
                .addAttributesEntry(QueueAttributeName.VisibilityTimeout.toString(),
                        visibilityTimeout);
        sqsClient.setQueueAttributes(request);
    }

    private void deleteMessageBatch(List<Message> messages) {
        List<DeleteMessageBatchRequestEntry> requestEntries = new ArrayList<>();
        for(Message message: messages) {
            // The SQS message id serves as the batch entry id, which only needs to be unique
            // inside one request.
            requestEntries.add(new DeleteMessageBatchRequestEntry(message.getMessageId(), message.getReceiptHandle()));
            // Deletes go out in chunks of ten; 23 messages give calls of 10, 10 and 3, and an
            // empty list makes no call.
            if(requestEntries.size() == DEFAULT_BATCH_NUM) {
                sqsClient.deleteMessageBatch(this.queueUrl, requestEntries);
                requestEntries.clear();
            }
        }
        if(!requestEntries.isEmpty()) {
            sqsClient.deleteMessageBatch(this.queueUrl, requestEntries);
        }
    }

    /**
     * Optionally set visibility timeout based on configuration.
     * @throws DRCommonException if the queue attributes cannot be read or updated
     */
    public void updateVisibilityTimeout() throws DRCommonException {
        String visibilityTimeoutStrAttribute = QueueAttributeName.VisibilityTimeout.toString();
        try {
            // Only the visibility timeout attribute is requested; if it is absent from the result,
            // the configured value is set.
            GetQueueAttributesResult attributesResult =
                    sqsClient.getQueueAttributes(queueUrl, Collections.singletonList(visibilityTimeoutStrAttribute));
            // update visibility timeout based on configuration
            // only if there isn't an existing value already configured
            if (!attributesResult.getAttributes().containsKey(visibilityTimeoutStrAttribute)) {
                setVisibilityTimeOut(String.valueOf(visibilityTimeout));
            }
        } catch (AmazonServiceException ase) {
            // Service and client errors are logged and rethrown as DRCommonException; open wraps
            // these again with its own message.
            String error = "Failed to set message visibility timeout to AWS SQS queue (" + queueUrl +
                    "), Error: " + ase.getErrorMessage();
            logger.error(error);
            throw new DRCommonException(error);
        } catch (AmazonClientException ace) {
            String error = "Failed to connect to AWS SQS queue (" + queueUrl + "), Error: " + ace.getMessage();
            logger.error(error);
            throw new DRCommonException(error);
        }
    }

    private SendMessageRequest getSendMessageRequest(String message) {
        SendMessageRequest sendMessageRequest = new SendMessageRequest(queueUrl, message);
        // FIFO queues require a message group id on every send.
        if (queueType == SQSQueueType.FIFO) {
            sendMessageRequest.setMessageGroupId(messageGroupId);
        }
        return sendMessageRequest;
    }

    private SendMessageBatchRequestEntry getSendMessageBatchRequestEntry(String message) {
        // A fresh UUID per entry keeps ids unique within the batch, as SQS requires.
        String messageId = UUID.randomUUID().toString();
        SendMessageBatchRequestEntry sendMessageBatchRequestEntry = new SendMessageBatchRequestEntry(messageId, message);
        if (queueType == SQSQueueType.FIFO) {
            sendMessageBatchRequestEntry.setMessageGroupId(messageGroupId);
        }
        return sendMessageBatchRequestEntry;
    }
}
