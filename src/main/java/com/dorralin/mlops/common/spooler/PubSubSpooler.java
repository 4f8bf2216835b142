/*
 * Connects to Google Cloud Pub/Sub for one topic and, depending on the configured action, builds a
 * publisher, a pull subscriber, or both. open() must run before any queue call, because it
 * validates the config, looks up the topic and subscription through PubSubHelper, and fills the
 * fields that enqueue, dequeue and acknowledgment read. enqueue publishes each record as JSON and
 * waits for each message id before sending the next. dequeue pulls up to 10 messages per call,
 * then either acknowledges them at once or extends their deadline and keeps their ack ids in the
 * inherited pending map until ackRecords acknowledges them. close tears down the publisher,
 * subscriber and helper, and open calls it on each failure inside its try block.
 */
package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;
import com.google.api.core.ApiFuture;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.cloud.pubsub.v1.Publisher;
import com.google.cloud.pubsub.v1.stub.GrpcSubscriberStub;
import com.google.cloud.pubsub.v1.stub.SubscriberStub;
import com.google.cloud.pubsub.v1.stub.SubscriberStubSettings;
import com.google.protobuf.ByteString;
import com.google.pubsub.v1.AcknowledgeRequest;
import com.google.pubsub.v1.ModifyAckDeadlineRequest;
import com.google.pubsub.v1.PubsubMessage;
import com.google.pubsub.v1.PullRequest;
import com.google.pubsub.v1.PullResponse;
import com.google.pubsub.v1.ReceivedMessage;
import com.google.pubsub.v1.Subscription;
import com.google.pubsub.v1.Topic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Duration;

/** Spooler for google pubsub queues */
public class PubSubSpooler extends RecordSpooler {
    private static final Logger logger = LoggerFactory.getLogger(PubSubSpooler.class);
    /**
     * Caps each pull request, so one dequeue call returns at most this many records.
     */
    public static final int MAX_RECORDS_TO_DEQUEUE = 10;
    /**
     * 10 * 1024 * 1024 = 10485760 bytes; reported as the message limit and also used as the gRPC
     * maximum inbound size, so a pull response up to that size can be received.
     */
    private static final int MESSAGE_SIZE_LIMIT_IN_BYTE = 10 * 1024 * 1024;
    private static final String DEFAULT_SPOOLER_DATA_FORMAT = "JSON";
    /**
     * 600000 ms, which open converts to a 600-second ack deadline.
     */
    private static final int DEFAULT_PUBSUB_ACK_DEADLINE_MS = 600000;

    /**
     * Set by verifyConfig; open reads it to decide whether a publisher, a subscriber or both are
     * built.
     */
    private Action action;
    private String projectId;
    private String topicName;
    private Topic topic;
    /**
     * Non-null only when the action includes enqueueing; shutdown clears it once the publisher has
     * terminated.
     */
    private Publisher publisher = null;
    private PubSubHelper pubSubHelper = null;

    private String subscriptionName = null;
    /**
     * Built only when the action includes dequeuing; dequeue and the ack methods call through it.
     */
    private SubscriberStub subscriber = null;
    private PullRequest pullRequest = null;
    /**
     * Seconds, derived from the millisecond setting by integer division.
     */
    private int ackDeadline;
    private Subscription subscription;
    /**
     * Used when MLOPS_PUBSUB_SUBSCRIPTION_NAME is not set.
     */
    private String defaultSubscriptionName = "TrackingAgentSubscription";

    public PubSubSpooler(MappedConfig config) {
        super(config);
    }

    @Override
    public SpoolerType getType() {
        return SpoolerType.PUBSUB;
    }

    @Override
    public List<String> getRequiredConfigKeys() {
        ArrayList<String> requiredKeys = new ArrayList<String>();
        requiredKeys.add("MLOPS_SPOOLER_ACTION");
        requiredKeys.add("MLOPS_PUBSUB_PROJECT_ID");
        requiredKeys.add("MLOPS_PUBSUB_TOPIC_NAME");
        return requiredKeys;
    }

    @Override
    public List<String> getOptionalConfigKeys() {
        ArrayList<String> optionalKeys = new ArrayList<>();
        optionalKeys.add("MLOPS_PUBSUB_SUBSCRIPTION_NAME");
        optionalKeys.add("MLOPS_PUBSUB_ACKNOWLEDGEMENT_DEADLINE");
        return optionalKeys;
    }

    @Override
    public void verifyConfig() throws DRCommonException {
        // Fails before any field is read, naming every required key that is absent.
        List<String> missingKeys = FindMissingConfigKeys();
        if (missingKeys.size() > 0) {
            throw new DRCommonException(
                    "Missing required configuration for: " + missingKeys.toString());
        }
        // Only JSON passes; when MLOPS_SPOOLER_DATA_FORMAT is unset the default "JSON" is used.
        DataFormat dataFormat =
                DataFormat.fromString(
                        config.getValueWithDefault(
                                "MLOPS_SPOOLER_DATA_FORMAT", DEFAULT_SPOOLER_DATA_FORMAT));
        if (dataFormat != DataFormat.JSON) {
            throw new DRCommonException(
                    "Data Format: '"
                            + dataFormat.toString()
                            + "' is not supported for the PubSub spooler");
        }
        projectId = config.getStringValue("MLOPS_PUBSUB_PROJECT_ID");
        topicName = config.getStringValue("MLOPS_PUBSUB_TOPIC_NAME");
        // Enum valueOf throws IllegalArgumentException for any name other than ENQUEUE, DEQUEUE or
        // ENQUEUE_DEQUEUE.
        action = Action.valueOf(config.getStringValue("MLOPS_SPOOLER_ACTION"));
    }

    /**
     * Gets the platform specific message size limit for the target pubsub implementation.
     *
     * @return message size limit in bytes
     */
    @Override
    public int getMessageByteSizeLimit() {
        return MESSAGE_SIZE_LIMIT_IN_BYTE;
    }

    /**
     * Opens the pub/sub connection
     *
     * @throws DRCommonException if the connection to pub/sub fails for any reason.
     */
    @Override
    public void open() throws DRCommonException {
        // Runs outside the try block, so config errors propagate as thrown and close is not called
        // for them.
        verifyConfig();
        try {
            // Created first because both the topic and the subscription lookups go through it;
            // shutdown releases it last.
            pubSubHelper = new PubSubHelper(projectId);

            topic = pubSubHelper.getTopic(topicName);
            // A DRCommonException thrown here is caught below, which closes what was built and
            // rethrows it unchanged.
            if (topic == null) {
                throw new DRCommonException(
                        "Failed to find PubSub spooler topic: '"
                                + topicName
                                + "' in project: '"
                                + projectId
                                + "'"
                                + " Please verify the project id and topic name.");
            }
            if (action == Action.ENQUEUE || action == Action.ENQUEUE_DEQUEUE) {
                Publisher.Builder publisherBuilder = Publisher.newBuilder(topic.getName());
                // With an emulator host set, the publisher talks to the emulator channel and sends
                // no credentials.
                if (PubSubHelper.EMULATOR_HOST != null) {
                    publisherBuilder.setChannelProvider(PubSubHelper.emulatorChannelProvider())
                            .setCredentialsProvider(NoCredentialsProvider.create());
                }
                publisher = publisherBuilder.build();
            }
            if (action == Action.DEQUEUE || action == Action.ENQUEUE_DEQUEUE) {
                subscriptionName =
                        config.getValueWithDefault(
                                "MLOPS_PUBSUB_SUBSCRIPTION_NAME", defaultSubscriptionName);
                int ackDeadlineMs =
                        config.getValueWithDefault(
                                "MLOPS_PUBSUB_ACKNOWLEDGEMENT_DEADLINE",
                                DEFAULT_PUBSUB_ACK_DEADLINE_MS);
                // Zero and negative settings are rejected before the division below.
                if (ackDeadlineMs <= 0) {
                    close();
                    throw new DRCommonException(
                            "MLOPS_PUBSUB_ACKNOWLEDGEMENT_DEADLINE" + " must be > 0.");
                }
                // Integer division: 600000 ms gives 600 seconds, 1500 ms gives 1 second.
                ackDeadline = ackDeadlineMs / 1000;
                subscription = pubSubHelper.getSubscription(subscriptionName);
                if (subscription == null) {
                    close();
                    throw new DRCommonException(
                            "Cannot find the provided subscription '"
                                    + subscriptionName
                                    + "'. Please check the value of "
                                    + "MLOPS_PUBSUB_SUBSCRIPTION_NAME");
                }

                logger.info("Using subscription: " + subscriptionName);
                // Only the createSubscription call's retry settings get the 30-second total
                // timeout below; pull, acknowledge and modify-deadline calls are left as the
                // builder creates them.
                SubscriberStubSettings.Builder settingsBuilder =
                        SubscriberStubSettings.newBuilder();
                // Set our own total subscriber timeout.
                settingsBuilder
                        .createSubscriptionSettings()
                        .setRetrySettings(
                                settingsBuilder
                                        .createSubscriptionSettings()
                                        .getRetrySettings()
                                        .toBuilder()
                                        .setTotalTimeout(Duration.ofSeconds(30))
                                        .build());
                // The raised inbound limit lets pull responses carrying messages up to 10 MiB be
                // received.
                settingsBuilder.setTransportChannelProvider(
                        SubscriberStubSettings.defaultGrpcTransportProviderBuilder()
                                .setMaxInboundMessageSize(MESSAGE_SIZE_LIMIT_IN_BYTE)
                                .build());
                // This replaces the channel provider set just above, so in emulator mode the 10
                // MiB inbound setting from that provider is not used.
                if (PubSubHelper.EMULATOR_HOST != null) {
                    settingsBuilder.setTransportChannelProvider(PubSubHelper.emulatorChannelProvider())
                            .setCredentialsProvider(NoCredentialsProvider.create());
                }
                subscriber = GrpcSubscriberStub.create(settingsBuilder.build());
                // Built once and reused by every dequeue call, asking for up to 10 messages from
                // the resolved subscription name.
                pullRequest =
                        PullRequest.newBuilder()
                                .setMaxMessages(MAX_RECORDS_TO_DEQUEUE)
                                .setSubscription(subscription.getName())
                                .build();
            }
        } catch (DRCommonException e) {
            // Releases whatever was built so far before rethrowing the already-worded error.
            close();
            throw e;
        } catch (Exception e) {
            // Any other failure, such as from the helper or stub creation, is wrapped in a message
            // that points at the project id setting.
            String message =
                    "Failed to open PubSub spooler. Please verify the projectId '"
                            + projectId
                            + "' as set in "
                            + "MLOPS_PUBSUB_PROJECT_ID"
                            + ". Details: "
                            + e.getMessage();
            logger.error(message);
            close();
            throw new DRCommonException(message);
        }
    }

    /**
     * Enqueue PubSub queue
     *
     * @param records the collection of records to enqueue
     * @return the number of records successfully sent
     * @throws DRQueueException if publishing a record fails
     */
    @Override
    public int enqueue(Collection<Record> records) throws DRQueueException {
        // Filled only on a publish failure, with the failed record and every record not yet tried,
        // so a caller can resend exactly those.
        List<Record> failedRecordList = new ArrayList<Record>();
        // Records that cannot be serialized are skipped and counted, not placed in the failed
        // list.
        int failedConvertToJson = 0;
        Iterator<Record> iterator = records.iterator();
        while (iterator.hasNext()) {
            Record record = iterator.next();
            String message;
            ByteString data;
            try {
                message = record.toJson();
                data = ByteString.copyFromUtf8(message);
            } catch (DRCommonException e) {
                logger.error("Failed to serialize data record, Error: " + e.getMessage());
                failedConvertToJson++;
                continue;
            }

            try {
                logger.debug("Sending message: size " + message.getBytes().length);
                PubsubMessage pubsubMessage = PubsubMessage.newBuilder().setData(data).build();
                // Needs a publisher, which open builds only for ENQUEUE or ENQUEUE_DEQUEUE.
                ApiFuture<String> messageIdFuture = publisher.publish(pubsubMessage);
                // Block until the result is returned and a server-assigned message id is returned
                String messageId = messageIdFuture.get();
                logger.debug("Published message ID: " + messageId);
            } catch (ExecutionException | InterruptedException e) {
                String error = "Failed to send messages to PubSub queue, Error: " + e.getMessage();
                logger.error(error);
                failedRecordList.add(record);
                // Example: with 5 records and the third failing, the list holds records 3, 4 and
                // 5; records 1 and 2 are already published.
                iterator.forEachRemaining(failedRecordList::add);
                throw new DRQueueException("Failed to enqueue records", failedRecordList);
            }
        }
        // Example: 5 records with one that cannot be serialized and all others published returns
        // 4.
        return records.size() - failedConvertToJson;
    }

    /**
     * Dequeue PubSub queue. If record fail to deserialize the exception will be logged but not rethrown.
     *
     * @return the collection of records dequeued
     */
    @Override
    public Collection<Record> dequeue() throws DRQueueException {
        // Declared outside the try so records parsed before a failure can be handed back inside
        // the thrown exception.
        Collection<Record> records = new ArrayList<>();
        try {
            // Synchronous pull that may return fewer than 10 messages, or none.
            PullResponse pullResponse = subscriber.pullCallable().call(pullRequest);
            List<String> ackIds = new ArrayList<>();
            for (ReceivedMessage message : pullResponse.getReceivedMessagesList()) {
                try {
                    String jsonStr = message.getMessage().getData().toStringUtf8();
                    logger.debug("msgJson: " + jsonStr);
                    Record record = Record.fromJson(jsonStr);
                    records.add(record);
                    // Ack ids are kept only for messages that parsed, so malformed messages are
                    // neither acknowledged nor deadline-extended here.
                    ackIds.add(message.getAckId());
                    // Maps record id to ack id so ackRecords can look it up later; does nothing
                    // when ack-on-dequeue is disabled.
                    addPendingRecord(record.getId(), message.getAckId());
                } catch (Exception e) {
                    logger.error("Badly formatted message. " + e.getMessage());
                }
            }
            // Counts parsed messages, so a pull returning only malformed messages counts as empty.
            updateEmptyCount(ackIds.size());

            // Update ack deadlines
            if (!ackIds.isEmpty()) {
                // In deferred mode every pulled message gets a deadline of ackDeadline seconds,
                // giving the caller that long to call ackRecords; otherwise the messages are
                // acknowledged right away.
                if (enableDequeueAckRecord) {
                    ModifyAckDeadlineRequest modifyAckDeadlineRequest =
                            ModifyAckDeadlineRequest.newBuilder()
                                    .setSubscription(subscription.getName())
                                    .addAllAckIds(ackIds)
                                    .setAckDeadlineSeconds(ackDeadline)
                                    .build();
                    subscriber.modifyAckDeadlineCallable().call(modifyAckDeadlineRequest);
                } else {
                    subscriberAckRecords(ackIds);
                }
            }
            return records;
        } catch (Exception e) {
            String error = "Failed to receive messages from PubSub Error: " + e.getMessage();
            logger.error(error);
            throw new DRQueueException(error, records);
        }
    }

    /**
     * Replaces the base version: each record id is removed from the pending map, ids with no entry
     * are dropped by the null filter, and the ack ids found are acknowledged in one request.
     */
    @Override
    public void ackRecords(Collection<String> recordIdList) throws DRQueueException {
        if (!enableDequeueAckRecord) {
            return;
        }
        List<String> ackIds =
                recordIdList.stream()
                        .map(recordId -> (String) recordsPendingAck.remove(recordId))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
        try {
            subscriberAckRecords(ackIds);
        } catch (Exception e) {
            // Any failure is reported with the full input id list.
            throw new DRQueueException(recordIdList, "Failed to send ack");
        }
    }

    /**
     * Sends one acknowledge request for all given ids on the resolved subscription; relies on open
     * having set subscription and subscriber.
     */
    private void subscriberAckRecords(List<String> ackIds) {
        AcknowledgeRequest acknowledgeRequest =
                AcknowledgeRequest.newBuilder()
                        .setSubscription(subscription.getName())
                        .addAllAckIds(ackIds)
                        .build();
        subscriber.acknowledgeCallable().call(acknowledgeRequest);
    }

    /**
     * Shutdown the publisher and subscriber.
     *
     * @throws Exception Thrown if the shutdown is not successful
     */
    private void shutdown() throws Exception {
        // Both are told to stop before any waiting, so they wind down side by side.
        if (publisher != null) {
            publisher.shutdown();
        }
        if (this.subscriber != null) {
            subscriber.shutdownNow();
        }
        // Waits up to 15 × 10 = 150 seconds in total for the publisher to terminate, clearing the
        // field only once it has.
        if (publisher != null) {
            Boolean done = false;
            int maxTries = 15;
            for (int i = 0; i < maxTries; i++) {
                done = publisher.awaitTermination(10, TimeUnit.SECONDS);
                if (done) {
                    logger.info("Shutdown complete.");
                    publisher = null;
                    break;
                }
            }
            if (!done) {
                logger.error("Shutdown not complete after " + maxTries + " tries. Giving up.");
            }
        }
        // The subscriber gets at most 2 seconds and is cleared whatever the wait returns.
        if (subscriber != null) {
            subscriber.awaitTermination(2, TimeUnit.SECONDS);
            subscriber = null;
        }
        if (pubSubHelper != null) {
            pubSubHelper.shutdown();
            pubSubHelper = null;
        }
    }

    /** close the connection to the pub/sub queue. */
    @Override
    public void close() {
        // Exceptions are logged, not thrown, which lets open call this on its error paths and
        // still throw its own error.
        try {
            shutdown();
        } catch (Exception e) {
            logger.error("Error during shutdown: " + e.getMessage());
        }
    }

    /**
     * False makes each base-class retry wrapper run its single-attempt path, with no reconnect.
     */
    @Override
    public boolean needsRetry() {
        return false;
    }
}
