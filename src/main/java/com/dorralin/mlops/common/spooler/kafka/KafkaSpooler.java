/*
 * Moves records to and from one Kafka topic as JSON strings. open() calls verifyConfig to build
 * the producer and consumer property maps, then creates a producer, a consumer or both according
 * to MLOPS_SPOOLER_ACTION, and creates the offset manager. When acknowledgement mode is on,
 * dequeue tracks each returned record's partition and offset, ackRecords marks records done, and
 * commitNextValidOffset, run at the start of the next dequeue and in close, commits only the
 * offsets the manager hands back. Otherwise the consumer commits on its own. open must run before
 * enqueue, dequeue or close, because they use the clients, topic and manager it sets.
 */
package com.dorralin.mlops.common.spooler.kafka;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.RecordSpooler;
import com.dorralin.mlops.common.spooler.SpoolerOffsetManager;
import com.google.common.collect.ImmutableList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.CommitFailedException;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.RebalanceInProgressException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to implement a Kafka Spooler
 * Used to connect to a Kafka topic and retrieve and enqueue Tracking Agent messages.
 *
 * <code>
 *   MLOPS_SPOOLER_ACTION=[ENQUEUE|DEQUEUE|ENQUEUE_DEQUEUE]
 *   MLOPS_KAFKA_BOOTSTRAP_SERVERS=kafka:9092
 *   MLOPS_KAFKA_TOPIC_NAME=sci-kit-infer
 *
 *   MLOPS_KAFKA_CONSUMER_GROUP_ID=tracking-agent-consumer [only needed for dequeue]
 *   MLOPS_KAFKA_CONSUMER_MAX_NUM_MESSAGES=10000 [optional]
 *   MLOPS_KAFKA_CONSUMER_POLL_TIMEOUT_MS=2000 [optional]
 *   MLOPS_KAFKA_MAX_FLUSH_MS=1000 [optional]
 *   MLOPS_KAFKA_ACKNOWLEDGEMENT_DEADLINE=600000 [optional]
 *   MLOPS_KAFKA_REQUEST_TIMEOUT_MS=120000 [optional]
 *   MLOPS_KAFKA_SESSION_TIMEOUT_MS=10000 [optional]
 *   MLOPS_KAFKA_DELIVERY_TIMEOUT_MS=120000 [optional]
 *   MLOPS_KAFKA_METADATA_MAX_AGE_MS=300000 [optional]
 *   MLOPS_KAFKA_CONNECTIONS_MAX_IDLE_MS=540000 [optional]
 *   MLOPS_KAFKA_LINGER_MS=5 [optional]
 *   MLOPS_KAFKA_SSL_TRUSTSTORE_LOCATION=/path/to/truststore [optional]
 *   MLOPS_KAFKA_SSL_KEYSTORE_LOCATION=/path/to/keystore [optional]
 *   MLOPS_KAFKA_SSL_KEYSTORE_PASSWORD [optional]
 *   MLOPS_KAFKA_SSL_KEY_PASSWORD [optional]
 *   MLOPS_KAFKA_SECURITY_PROTOCOL [optional]
 *   MLOPS_KAFKA_SASL_MECHANISM [optional]
 *   MLOPS_KAFKA_SASL_JAAS_CONFIG [optional]
 *   MLOPS_KAFKA_SASL_LOGIN_CALLBACK_CLASS [optional]
 * </code>
 */
public class KafkaSpooler extends RecordSpooler {
    private static final Logger logger = LoggerFactory.getLogger(KafkaSpooler.class);
    private static final int CLIENT_DEFAULT_POLL_TIMEOUT_MS = 3000;
    private static final int CLIENT_DEFAULT_MAX_POLL_RECORDS = 500;
    private static final int KAFKA_DEFAULT_MESSAGE_BYTE_SIZE_LIMIT = 1000000;
    private static final String CLIENT_DEFAULT_SERIALIZER = StringSerializer.class.getName();
    private static final String CLIENT_DEFAULT_DESERIALIZER = StringDeserializer.class.getName();
    /**
     * Milliseconds between forced rebalances, and the base of the offset manager's timeout; 600000
     * ms is ten minutes.
     */
    private static final int DEFAULT_KAFKA_ACK_DEADLINE_MS = 600000;
    /**
     * Multiplied by the deadline for the manager's timeout: 600000 * 3 = 1,800,000 ms.
     */
    private static final int DEFAULT_KAFKA_ACK_RETRY = 3;
    /**
     * Each Kafka record takes one offset, so the position committed after a record is its offset
     * plus this value.
     */
    private static final int KAFKA_NUM_RECORDS_PER_OFFSET = 1;

    /**
     * Both maps are filled by verifyConfig and read when open creates the clients.
     */
    private Map<String, Object> producerConfig;
    private Map<String, Object> consumerConfig;
    private KafkaProducer<String, String> producer;
    private KafkaConsumer<String, String> consumer;
    private Duration maxFlushTime;
    private String topic;
    private SpoolerOffsetManager spoolerOffsetManager;
    private int ackDeadline;
    /**
     * Wall-clock time of the last forced rebalance, or of open if none has run yet.
     */
    private long lastRebalancing;

    public KafkaSpooler(MappedConfig config) {
        super(config);
    }

    @Override
    public SpoolerType getType() {
        return SpoolerType.KAFKA;
    }

    @Override
    public List<String> getRequiredConfigKeys() {
        return ImmutableList.<String>builder()
                .add("MLOPS_SPOOLER_ACTION")
                .add("MLOPS_KAFKA_BOOTSTRAP_SERVERS")
                .add("MLOPS_KAFKA_TOPIC_NAME").build();
    }

    @Override
    public List<String> getOptionalConfigKeys() {
        return ImmutableList.<String>builder()
                .add("MLOPS_KAFKA_CONSUMER_GROUP_ID")
                .add("MLOPS_KAFKA_CONSUMER_MAX_NUM_MESSAGES")
                .add("MLOPS_KAFKA_CONSUMER_POLL_TIMEOUT_MS")
                .add("MLOPS_KAFKA_MAX_FLUSH_MS")
                .add("MLOPS_KAFKA_BUFFER_MAX_KB")
                .add("MLOPS_KAFKA_MESSAGE_BYTE_SIZE_LIMIT")
                .add("MLOPS_KAFKA_ACKNOWLEDGEMENT_DEADLINE")
                .add("MLOPS_KAFKA_REQUEST_TIMEOUT_MS")
                .add("MLOPS_KAFKA_SESSION_TIMEOUT_MS")
                .add("MLOPS_KAFKA_DELIVERY_TIMEOUT_MS")
                .add("MLOPS_KAFKA_METADATA_MAX_AGE_MS")
                .add("MLOPS_KAFKA_CONNECTIONS_MAX_IDLE_MS")
                .add("MLOPS_KAFKA_LINGER_MS")
                .add("MLOPS_KAFKA_SECURITY_PROTOCOL")
                .add("MLOPS_KAFKA_SSL_TRUSTSTORE_LOCATION")
                .add("MLOPS_KAFKA_SSL_KEYSTORE_LOCATION")
                .add("MLOPS_KAFKA_SSL_KEYSTORE_PASSWORD")
                .add("MLOPS_KAFKA_SSL_KEY_PASSWORD")
                .add("MLOPS_KAFKA_SASL_MECHANISM")
                .add("MLOPS_KAFKA_SASL_JAAS_CONFIG")
                .add("MLOPS_KAFKA_SASL_LOGIN_CALLBACK_CLASS")
                .build();
    }

    @Override
    public void verifyConfig() throws DRCommonException {
        // The returned topic is discarded here; open reads it again into the field.
        config.getStringValue("MLOPS_KAFKA_TOPIC_NAME");

        this.producerConfig = getKafkaProperties();
        // Copied before the serializer keys go in, so the producer map carries only serializers
        // and the consumer map only deserializers.
        this.consumerConfig = new HashMap<>(producerConfig);

        producerConfig.put("key.serializer", CLIENT_DEFAULT_SERIALIZER);
        producerConfig.put("value.serializer", CLIENT_DEFAULT_SERIALIZER);

        consumerConfig.put("key.deserializer", CLIENT_DEFAULT_DESERIALIZER);
        consumerConfig.put("value.deserializer", CLIENT_DEFAULT_DESERIALIZER);

        String autoReleaseOffset = config.getValueWithDefault("MLOPS_KAFKA_AUTO_RELEASE_OFFSET", "latest");
        // The base map from getKafkaProperties never holds these consumer keys, so each
        // putIfAbsent always stores the configured or default value.
        consumerConfig.putIfAbsent("auto.offset.reset", autoReleaseOffset);

        int maxRecordsToConsume = config.getValueWithDefault("MLOPS_KAFKA_CONSUMER_MAX_NUM_MESSAGES", CLIENT_DEFAULT_MAX_POLL_RECORDS);
        consumerConfig.putIfAbsent("max.poll.records", maxRecordsToConsume);

        String groupId = config.getValueWithDefault("MLOPS_KAFKA_CONSUMER_GROUP_ID", "tracking-agent");
        consumerConfig.putIfAbsent("group.id", groupId);

        // Kafka auto-commits only when acknowledgement mode is off; with it on, offsets move
        // forward solely through commitSync in commitNextValidOffset.
        consumerConfig.put("enable.auto.commit", !enableDequeueAckRecord);

        // Default is Integer.MAX_VALUE ms, about 24.8 days, used by close as the limit for
        // flushing pending sends.
        maxFlushTime = Duration.ofMillis(config.getValueWithDefault("MLOPS_KAFKA_MAX_FLUSH_MS", Integer.MAX_VALUE));
    }

    @Override
    public Collection<Record> dequeue() throws DRQueueException {
        List<Record> taRecords = new ArrayList<>();
        int timeoutMillis = config.getValueWithDefault("MLOPS_KAFKA_CONSUMER_POLL_TIMEOUT_MS", CLIENT_DEFAULT_POLL_TIMEOUT_MS);
        ConsumerRecords<String, String> consumerRecords;
        try {
            if (enableDequeueAckRecord) {
                // Commits acknowledged progress before polling again, so offsets acked since the
                // last call are stored even if this poll fails.
                commitNextValidOffset();
                // With the default deadline, a call made more than 600000 ms after the last forced
                // rebalance (or after open) resets the timer and makes the consumer rejoin its
                // group.
                if (lastRebalancing + ackDeadline < System.currentTimeMillis()) {
                    lastRebalancing = System.currentTimeMillis();
                    consumer.enforceRebalance();
                }
                spoolerOffsetManager.clearRecordsProcessed();
            }
            consumerRecords = consumer.poll(Duration.ofMillis(timeoutMillis));
        } catch (Exception e) {
            logger.error("Dequeue failed: {}", e.getMessage());
            throw new DRQueueException(e.getMessage(), Collections.emptyList());
        }
        for (ConsumerRecord<String, String> consumerRecord : consumerRecords) {
            try {
                Record taRecord = Record.fromJson(consumerRecord.value());
                // Records that the manager reports as already processed are left out and not
                // tracked again.
                if (enableDequeueAckRecord && spoolerOffsetManager.isRecordProcessed(taRecord.getId())) {
                    continue;
                }
                taRecords.add(taRecord);

                if (enableDequeueAckRecord) {
                    // The consumer record is stored under the record id so that ackRecords and
                    // commitNextValidOffset can find its partition and offset later.
                    addPendingRecord(taRecord.getId(), consumerRecord);
                    spoolerOffsetManager.trackOffsetRecord(
                            new SpoolerOffsetManager.OffsetMeta(consumerRecord.offset(), KAFKA_NUM_RECORDS_PER_OFFSET,
                                    taRecord.getId(), consumerRecord.partition()));
                }
            } catch (DRCommonException e) {
                logger.error("Failed to de-serialized record: " + e.getMessage());
                logger.debug(consumerRecord.value());
            }
        }
        // Counts only the records returned, so a poll where every record was skipped counts as
        // empty.
        updateEmptyCount(taRecords.size());
        return taRecords;
    }

    /**
     * For each partition the manager lists offsets that may now be committed; only the last entry
     * is committed, because a committed Kafka offset means every earlier record is consumed. If
     * that entry's record sits at offset 41, the commit stores 42, the next offset to read. The
     * commit is per partition, so a failure on one partition does not stop the others.
     */
    private void commitNextValidOffset() {
        Map<Integer, LinkedList<SpoolerOffsetManager.OffsetMeta>> offsetMetaMap = spoolerOffsetManager.findNextOffsets();
        offsetMetaMap.forEach((partition, offsetMetaList) -> {
            if (offsetMetaList.isEmpty()) {
                return;
            }
            try {
                SpoolerOffsetManager.OffsetMeta offsetMeta = offsetMetaList.getLast();
                ConsumerRecord<String, String> consumerRecord =
                        (ConsumerRecord<String, String>) recordsPendingAck.get(offsetMeta.getRecordId());
                if (consumerRecord != null) {
                    TopicPartition topicPartition = new TopicPartition(topic, consumerRecord.partition());
                    OffsetAndMetadata offsetMetadata =
                            new OffsetAndMetadata(consumerRecord.offset() + KAFKA_NUM_RECORDS_PER_OFFSET,
                                    consumerRecord.leaderEpoch(), "");
                    consumer.commitSync(Collections.singletonMap(topicPartition, offsetMetadata));
                    // The manager is told of the commit only after commitSync returns without
                    // error.
                    spoolerOffsetManager.setLastCommittedOffset(offsetMeta);
                }
                // Every listed record leaves the pending map, including the ones below the
                // committed offset. If the commit throws, this step is skipped and those entries
                // stay pending.
                offsetMetaList.forEach(o -> recordsPendingAck.remove(o.getRecordId()));
            } catch (RebalanceInProgressException | CommitFailedException e) {
                logger.error("Fail to commit offset: " + e.getMessage());
            }
        });
    }

    /**
     * Does nothing when acknowledgement mode is off. Ids not in the pending map, such as those
     * already committed or never dequeued here, are skipped. Acks are recorded by offset and
     * partition and take effect at the next commitNextValidOffset.
     */
    @Override
    public void ackRecords(Collection<String> recordIdList) throws DRQueueException {
        if (!enableDequeueAckRecord) {
            return;
        }
        recordIdList.forEach(id -> {
            ConsumerRecord<String, String> record = (ConsumerRecord<String, String>) recordsPendingAck.get(id);
            if (record != null) {
                spoolerOffsetManager.ackRecord(record.offset(), record.partition());
            }
        });
    }

    @Override
    public int enqueue(Collection<Record> records) throws DRQueueException {
        int undeliveredMessagesCount = 0;
        String topic = config.getValueWithDefault("MLOPS_KAFKA_TOPIC_NAME", "");
        for (Record record : records) {
            String taRecordJson = null;
            try {
                taRecordJson = record.toJson();
                ProducerRecord<String, String> producerRecord = new ProducerRecord<>(topic, taRecordJson);
                producer.send(producerRecord);
            } catch (Exception e) {
                logger.error("Failed to enqueue records into the Kafka topic {}. Error: {}", topic, e.getMessage());
                logger.debug(taRecordJson);
                undeliveredMessagesCount++;
            }
        }
        return records.size() - undeliveredMessagesCount;
    }

    @Override
    public int getMessageByteSizeLimit() {
        // Defaults to 1,000,000 bytes when MLOPS_KAFKA_MESSAGE_BYTE_SIZE_LIMIT is not set.
        return config.getValueWithDefault("MLOPS_KAFKA_MESSAGE_BYTE_SIZE_LIMIT", KAFKA_DEFAULT_MESSAGE_BYTE_SIZE_LIMIT);
    }

    @Override
    public void open() throws DRCommonException {
        // Must come first: it builds the producerConfig and consumerConfig maps that the clients
        // below are created from.
        verifyConfig();
        String spoolerAction = config.getValueWithDefault("MLOPS_SPOOLER_ACTION", RecordSpooler.Action.ENQUEUE.name());
        topic = config.getStringValue("MLOPS_KAFKA_TOPIC_NAME");
        try {
            // An unknown action name throws IllegalArgumentException, which the catch turns into
            // DRCommonException like any client error.
            RecordSpooler.Action action = RecordSpooler.Action.valueOf(spoolerAction);
            if (action == RecordSpooler.Action.ENQUEUE || action == RecordSpooler.Action.ENQUEUE_DEQUEUE) {
                producer = new KafkaProducer<>(producerConfig);
            }
            if (action == RecordSpooler.Action.DEQUEUE || action == RecordSpooler.Action.ENQUEUE_DEQUEUE) {
                consumer = new KafkaConsumer<>(consumerConfig);
                consumer.subscribe(Collections.singletonList(topic));
                // Listing topics contacts the brokers, so an unreachable cluster fails here in
                // open rather than in the first dequeue.
                Map<String, List<PartitionInfo>> topicList = consumer.listTopics();
                logger.info("List of topics: " + topicList.keySet());
            }
        } catch (Exception e) {
            logger.error("Error initializing Kafka Spooler. Error: {}", e.getMessage());
            logger.debug("Details: {}", e);
            throw new DRCommonException(e.getMessage());
        }
        ackDeadline = config.getValueWithDefault("MLOPS_KAFKA_ACKNOWLEDGEMENT_DEADLINE", DEFAULT_KAFKA_ACK_DEADLINE_MS);
        lastRebalancing = System.currentTimeMillis();
        // The deadline is widened to long before multiplying, so 600000 * 3 = 1,800,000 is
        // computed without int overflow even for large configured deadlines.
        spoolerOffsetManager = new SpoolerOffsetManager(ackDeadline * (long) DEFAULT_KAFKA_ACK_RETRY, DEFAULT_KAFKA_ACK_RETRY);

        logger.info("Connection to Kafka topic: '{}' successful", topic);
    }

    @Override
    public void close() {
        if (producer != null) {
            try {
                producer.close(maxFlushTime);
            } catch (Exception e) {
                logger.warn("Error during shutdown: {}", e.getMessage());
            }
        }
        if (consumer != null) {
            try {
                // In acknowledgement mode only acked progress is committed; otherwise the current
                // position after the last poll is committed.
                if (enableDequeueAckRecord) {
                    commitNextValidOffset();
                } else {
                    consumer.commitSync();
                }
                consumer.close();
            } catch (Exception e) {
                logger.warn("Error during shutdown: {}", e.getMessage());
            }
        }
    }

    @Override
    public boolean needsRetry() {
        return false;
    }

    /**
     * Holds the settings shared by producer and consumer. Only the bootstrap servers are required;
     * each optional setting is added only when configured, so Kafka's own defaults apply
     * otherwise. Values are passed as strings, which Kafka parses by the type of each setting.
     */
    private Map<String, Object> getKafkaProperties() throws DRCommonException {
        Map<String, Object> kafkaConfig = new HashMap<>();
        String bootstrapServers = config.getStringValue("MLOPS_KAFKA_BOOTSTRAP_SERVERS");
        kafkaConfig.put("bootstrap.servers", bootstrapServers);

        String connMaxIdleMs = config.getValueWithDefault("MLOPS_KAFKA_CONNECTIONS_MAX_IDLE_MS", null);
        if (connMaxIdleMs != null) {
            kafkaConfig.put("connections.max.idle.ms", connMaxIdleMs);
        }

        String metadataMaxAgeMs = config.getValueWithDefault("MLOPS_KAFKA_METADATA_MAX_AGE_MS", null);
        if (metadataMaxAgeMs != null) {
            kafkaConfig.put("metadata.max.age.ms", metadataMaxAgeMs);
        }

        String requestTimeoutMs = config.getValueWithDefault("MLOPS_KAFKA_REQUEST_TIMEOUT_MS", null);
        if (requestTimeoutMs != null) {
            kafkaConfig.put("request.timeout.ms", requestTimeoutMs);
        }

        String sessionTimeoutMs = config.getValueWithDefault("MLOPS_KAFKA_SESSION_TIMEOUT_MS", null);
        if (sessionTimeoutMs != null) {
            kafkaConfig.put("session.timeout.ms", sessionTimeoutMs);
        }

        String deliveryTimeoutMs = config.getValueWithDefault("MLOPS_KAFKA_DELIVERY_TIMEOUT_MS", null);
        if (deliveryTimeoutMs != null) {
            kafkaConfig.put("delivery.timeout.ms", deliveryTimeoutMs);
        }

        String lingerMs = config.getValueWithDefault("MLOPS_KAFKA_LINGER_MS", null);
        if (lingerMs != null) {
            kafkaConfig.put("linger.ms", lingerMs);
        }

        // if ssl enabled
        String truststoreLocation = config.getValueWithDefault("MLOPS_KAFKA_SSL_TRUSTSTORE_LOCATION", null);
        if (truststoreLocation != null) {
            kafkaConfig.put("ssl.truststore.location", truststoreLocation);
        }

        String keystoreLocation = config.getValueWithDefault("MLOPS_KAFKA_SSL_KEYSTORE_LOCATION", null);
        if (keystoreLocation != null) {
            kafkaConfig.put("ssl.keystore.location", keystoreLocation);
        }

        String keystorePassword = config.getValueWithDefault("MLOPS_KAFKA_SSL_KEYSTORE_PASSWORD", null);
        if (keystorePassword != null) {
            kafkaConfig.put("ssl.keystore.password", keystorePassword);
        }

        String keyPassword = config.getValueWithDefault("MLOPS_KAFKA_SSL_KEY_PASSWORD", null);
        if (keyPassword != null) {
            kafkaConfig.put("ssl.key.password", keyPassword);
        }

        // SASL parameters
        String securityProtocol = config.getValueWithDefault("MLOPS_KAFKA_SECURITY_PROTOCOL", null);
        if (securityProtocol != null) {
            kafkaConfig.put("security.protocol", securityProtocol);
        }

        String saslMechanism = config.getValueWithDefault("MLOPS_KAFKA_SASL_MECHANISM", null);
        if (saslMechanism != null) {
            kafkaConfig.put("sasl.mechanism", saslMechanism);
        }

        String jaasConfig = config.getValueWithDefault("MLOPS_KAFKA_SASL_JAAS_CONFIG", null);
        if (jaasConfig != null) {
            kafkaConfig.put("sasl.jaas.config", jaasConfig);
        }

        String saslLoginClass = config.getValueWithDefault("MLOPS_KAFKA_SASL_LOGIN_CALLBACK_CLASS", null);
        if (saslLoginClass != null) {
            kafkaConfig.put("sasl.login.callback.handler.class", saslLoginClass);
        }

        // The value -1 means not configured; any other value is converted from KB to bytes, so
        // 32768 becomes 33,554,432.
        int bufferKiloBytes = config.getValueWithDefault("MLOPS_KAFKA_BUFFER_MAX_KB", -1);
        if (bufferKiloBytes != -1) {
            kafkaConfig.put("buffer.memory", bufferKiloBytes * 1024);
        }

        return kafkaConfig;
    }
}
