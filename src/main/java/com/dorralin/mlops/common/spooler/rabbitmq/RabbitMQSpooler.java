/*
 * Moves records between the application and one durable RabbitMQ queue as UTF-8 JSON messages.
 * open() runs verifyConfig() to load the queue URL, queue name and TLS paths, then builds the
 * connection and the shared channel, adding an SSL context only when all three certificate paths
 * are set. enqueue, dequeue and ackRecords all work on that channel, so they need open() to have
 * succeeded first, and close() releases it. When acknowledgement is enabled, dequeue stores each
 * message's Envelope under the record id so that ackRecords can acknowledge that exact delivery
 * later. Publish and ack failures raise DRQueueException carrying the records or ids not yet
 * handled.
 */
package com.dorralin.mlops.common.spooler.rabbitmq;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.RecordSpooler;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.MessageProperties;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQSpooler extends RecordSpooler {
    private static final Logger logger = LoggerFactory.getLogger(RabbitMQSpooler.class);

    /**
     * Caps how many basicGet calls one dequeue() makes. Messages that fail to parse still use up
     * an attempt, so a call can return fewer records even when the queue holds more.
     */
    public static final int RABBITMQ_MAX_RECORDS_TO_DEQUEUE = 10;
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes, reported through getMessageByteSizeLimit; nothing in
     * this class checks a message against it.
     */
    private static final int RABBITMQ_MESSAGE_SIZE_LIMIT_IN_BYTE = 50 * 1024 * 1024; // 50 MB.
    /**
     * Used when MLOPS_SPOOLER_DATA_FORMAT is unset; verifyConfig rejects any other format because
     * enqueue and dequeue only use toJson and fromJson.
     */
    private static final String DEFAULT_SPOOLER_DATA_FORMAT = "JSON";
    /**
     * Used when MLOPS_RABBITMQ_SSL_TLS_VERSION is unset; it only matters when enableSSL is true.
     */
    private static final String DEFAULT_TLS_VERSION = "TLSv1.2";

    /**
     * Stays false until verifyConfig runs; open reads it to decide whether the factory gets an SSL
     * context.
     */
    private boolean enableSSL = false;
    private String SSLCaCertificatePath;
    private String SSLCertificatePath;
    private String SSLKeyfilePath;
    private String SSLTlsVersion;
    /**
     * Full AMQP URI passed to ConnectionFactory.setUri; it may carry credentials, so every log
     * line passes it through redactUrl.
     */
    private String queueUrl;
    private String queueName;

    /**
     * Delivery tags saved for later acks belong to this channel, so they can only be acknowledged
     * while this same channel stays open.
     */
    private Channel channel;
    private Connection connection;


    public RabbitMQSpooler(MappedConfig config) {
        super(config);
    }

    // Hide any user credentials embedded in the queue URL before it is logged.
    private static String redactUrl(String url) {
        if (url == null) {
            return null;
        }
        return url.replaceAll("//[^/@]*@", "//***@");
    }

    @Override
    public SpoolerType getType() {
        return SpoolerType.RABBITMQ;
    }

    @Override
    public List<String> getRequiredConfigKeys() {
        ArrayList<String> requiredKeys = new ArrayList<>();
        requiredKeys.add("MLOPS_RABBITMQ_QUEUE_URL");
        requiredKeys.add("MLOPS_RABBITMQ_QUEUE_NAME");
        return requiredKeys;
    }

    @Override
    public List<String> getOptionalConfigKeys() {
        ArrayList<String> optionalKeys = new ArrayList<>();
        optionalKeys.add("MLOPS_RABBITMQ_SSL_CA_CERTIFICATE_PATH");
        optionalKeys.add("MLOPS_RABBITMQ_SSL_CERTIFICATE_PATH");
        optionalKeys.add("MLOPS_RABBITMQ_SSL_KEYFILE_PATH");
        optionalKeys.add("MLOPS_RABBITMQ_SSL_TLS_VERSION");

        return optionalKeys;
    }

    @Override
    public void verifyConfig() throws DRCommonException {
        // Confirm all required keys have values.
        List<String> missingKeys = this.FindMissingConfigKeys();
        if (missingKeys.size() > 0) {
            throw new DRCommonException("Missing required configuration for: " + missingKeys.toString());
        }

        // These values are read only after the missing-key check passes, and the explicit checks
        // below still reject a null or empty value.
        queueUrl = config.getStringValue("MLOPS_RABBITMQ_QUEUE_URL");
        queueName = config.getStringValue("MLOPS_RABBITMQ_QUEUE_NAME");

        if (queueUrl == null || queueUrl.isEmpty()) {
            throw new DRCommonException("Missing queueUrl for RabbitMQ channel");
        }

        if (queueName == null || queueName.isEmpty()) {
            throw new DRCommonException("Missing queueName for RabbitMQ channel");
        }

        // DataFormat.fromString receives "JSON" when the key is unset, so the default always
        // passes; only DataFormat.JSON is accepted.
        DataFormat dataFormat = DataFormat.fromString(config.getValueWithDefault("MLOPS_SPOOLER_DATA_FORMAT", DEFAULT_SPOOLER_DATA_FORMAT));
        if (dataFormat != DataFormat.JSON) {
            throw new DRCommonException("Data Format: '" + dataFormat.toString() + "' is not supported for the Rabbit MQ spooler");
        }

        // A null default leaves an unset path null, which the enableSSL test treats the same as an
        // empty one.
        SSLCaCertificatePath = config.getValueWithDefault("MLOPS_RABBITMQ_SSL_CA_CERTIFICATE_PATH", null);
        SSLCertificatePath = config.getValueWithDefault("MLOPS_RABBITMQ_SSL_CERTIFICATE_PATH", null);
        SSLKeyfilePath = config.getValueWithDefault("MLOPS_RABBITMQ_SSL_KEYFILE_PATH", null);
        SSLTlsVersion = config.getValueWithDefault("MLOPS_RABBITMQ_SSL_TLS_VERSION", DEFAULT_TLS_VERSION);

        // SSL is only enabled when the CA certificate, certificate and key file are all configured.
        enableSSL = SSLCaCertificatePath != null && !SSLCaCertificatePath.isEmpty() &&
                SSLCertificatePath != null && !SSLCertificatePath.isEmpty() &&
                SSLKeyfilePath != null && !SSLKeyfilePath.isEmpty();
    }

    @Override
    public int getMessageByteSizeLimit() {
        return RABBITMQ_MESSAGE_SIZE_LIMIT_IN_BYTE;
    }

    /**
     * @param records Collection of data record needs to be enqueued.
     * @return number of records successfully enqueued.
     * @throws DRQueueException where some or all records are failed to be enqueued.
     */
    @Override
    public int enqueue(Collection<Record> records) throws DRQueueException {
        // Holds the record whose publish failed plus all later records; records that failed
        // serialization are only counted, not listed.
        List<Record> failedRecordList = new ArrayList<>();
        int failedConvertToJson = 0;
        for (Iterator<Record> iterator = records.iterator(); iterator.hasNext(); ) {
            Record record = iterator.next();
            String message;
            try {
                message = record.toJson();
            } catch (DRCommonException e) {
                String error = String.format("Failed to serialize data record. Error %s", e.getMessage());
                logger.error(error);
                failedConvertToJson++;
                // A record that cannot be serialized is dropped, and publishing carries on with
                // the next one.
                continue;
            }

            try {
                logger.debug("Sending message: size " + message.getBytes().length);
                // The empty exchange name selects the AMQP default exchange, which routes to the
                // queue named by the routing key. PERSISTENT_TEXT_PLAIN marks the message
                // persistent, so the durable queue keeps it across a broker restart.
                channel.basicPublish("", queueName, MessageProperties.PERSISTENT_TEXT_PLAIN, message.getBytes("UTF-8"));
            } catch (Exception e) {
                String error = "Failed to send messages to RabbitMQ queue. Error: " + e.getMessage();
                logger.error(error);

                // Add the failed record to the list, and also every other record after it.
                failedRecordList.add(record);
                iterator.forEachRemaining(failedRecordList::add);

                // Publishing stops at the first failure; records published before it are not
                // included in the exception.
                throw new DRQueueException("Failed to enqueue records", failedRecordList);
            }
        }


        // Reached only when every publish succeeded. Example: 5 records where one fails toJson
        // returns 4.
        return records.size() - failedConvertToJson;
    }

    /**
     * @return Up to RABBITMQ_MAX_RECORDS_TO_DEQUEUE data records available for dequeue from the queue.
     * @throws DRQueueException where receiving records from the queue fails.
     */
    @Override
    public Collection<Record> dequeue() throws DRQueueException {
        Collection<Record> records = new ArrayList<>();

        // With acknowledgement enabled, autoAck is false, so the broker holds each pulled message
        // as unacked until ackRecords sends its delivery tag.
        for (int i = 0; i < RABBITMQ_MAX_RECORDS_TO_DEQUEUE; i++) {
            GetResponse response;
            try {
                // Dequeue message from RabbitMQ
                // Parameters: autoAck. If this is true, ack should NOT be called later.
                response = channel.basicGet(queueName, !enableDequeueAckRecord);
            } catch (Exception e) {
                String error = "Failed to receive messages from RabbitMQ queue. Error: " + e.getMessage();
                logger.error(error);
                // Records already pulled in this call go into the exception, so the caller can
                // still handle them.
                throw new DRQueueException(error, records);
            }

            // basicGet returns null when the queue is empty, which ends the call early.
            if (response == null) // no message from rabbitmq
                break;

            try {
                byte[] body = response.getBody();
                logger.debug("Got a message from queue of size: " + body.length);
                String jsonStr = new String(body, StandardCharsets.UTF_8);
                Record record = Record.fromJson(jsonStr);
                records.add(record);
                // The Envelope carries the delivery tag that ackRecords needs; it is keyed by the
                // same record id that callers later pass to ackRecords.
                addPendingRecord(record.getId(), response.getEnvelope());
            } catch (DRCommonException e) {
                // A message that fails to parse is neither returned nor stored for ack, and it
                // still counts toward the attempt limit.
                logger.error("Failed to de-serialized dequeued record: " + e.getMessage());
            }
        }
        updateEmptyCount(records.size());
        return records;
    }

    @Override
    public void ackRecords(Collection<String> recordIdList) throws DRQueueException {
        // With acknowledgement off, dequeue used autoAck, so there is nothing to acknowledge.
        if (!enableDequeueAckRecord)
            return;

        List<String> failedRecordIdList = new ArrayList<>();
        for (Iterator<String> iterator = recordIdList.iterator(); iterator.hasNext(); ) {
            String recordId = iterator.next();

            try {
                // Ids without a stored envelope are skipped, so acking an unknown or already
                // acknowledged id does nothing.
                Envelope envelope = (Envelope) recordsPendingAck.get(recordId);
                if (envelope != null) {
                    // multiple=false acknowledges only this delivery tag, not every earlier
                    // unacked delivery on the channel.
                    channel.basicAck(envelope.getDeliveryTag(), false);
                    logger.debug("Confirm ack for: " + recordId);
                    // The envelope is removed only after basicAck succeeds, so a failed ack leaves
                    // it in place for a later attempt.
                    recordsPendingAck.remove(recordId);
                }
            } catch (Exception e) {
                // The failed record and every record after it are reported as not acknowledged.
                failedRecordIdList.add(recordId);
                iterator.forEachRemaining(failedRecordIdList::add);
                throw new DRQueueException(failedRecordIdList, "Failed to send ack");
            }
        }
    }

    @Override
    public void open() throws DRCommonException {
        // verifyConfig fills queueUrl, queueName and the SSL fields used below, so open needs no
        // separate verifyConfig call.
        verifyConfig();

        ConnectionFactory factory = new ConnectionFactory();
        try {
            logger.info("Connecting to " + redactUrl(queueUrl) + " with queueName '" + queueName + "'");
            factory.setUri(queueUrl);
            if (enableSSL) {
                // The built context takes the place of the factory's default TLS setup, and
                // hostname verification then checks the broker certificate against the host in
                // queueUrl.
                SSLContext context = SSLContextBuilder.buildContextFromCertificates(
                        UUID.randomUUID().toString(),
                        SSLCaCertificatePath, SSLCertificatePath, SSLKeyfilePath, SSLTlsVersion);
                factory.useSslProtocol(context);
                factory.enableHostnameVerification();
            }
            connection = factory.newConnection();
            channel = connection.createChannel();
            boolean durable = true;
            // The queue is declared durable, non-exclusive and not auto-deleted. Redeclaring it is
            // idempotent, but the broker refuses with an IOException if a queue with this name
            // already exists with different properties.
            channel.queueDeclare(queueName, durable, false, false, null);
            channel.basicQos(1);
        } catch (IOException | TimeoutException | URISyntaxException | NoSuchAlgorithmException | KeyManagementException e) {
            // Dispatch appropriate error message.
            String exceptionError = e.getMessage() != null ? " " + e.getMessage() : "";
            String error = "Error initializing RabbitMQ Spooler with queueUrl '" + redactUrl(queueUrl) + "' and queueName '" + queueName + "'." + exceptionError;
            logger.error(error);

            // Fill in developer level details in the background.
            logger.debug("\nDetails: " + Arrays.toString(e.getStackTrace()));
            throw new DRCommonException(error);
        }
        logger.info("Connection to " + redactUrl(queueUrl) + " with queueName '" + queueName + "' successful");
        logger.info("Enable ack dequeue: " + enableDequeueAckRecord);
    }

    @Override
    public void close() {
        try {
            // Each handle is set to null after a successful close, so a second call to close does
            // nothing.
            if (channel != null && channel.isOpen()) {
                logger.info("Closing channel for queue: '" + queueName + ";");
                channel.close();
                channel = null;
            }

            if (connection != null && connection.isOpen()) {
                logger.info("Closing connection to: '" + redactUrl(queueUrl) + ";");
                connection.close();
                connection = null;
            }
        } catch (TimeoutException e) {
            logger.warn("RabbitMQ connection closed with timeout error: " + e.getMessage());
        } catch (IOException e) {
            logger.warn("RabbitMQ connection closed with error: " + e.getMessage());
        }
    }

    @Override
    public boolean needsRetry() {
        return true;
    }
}
