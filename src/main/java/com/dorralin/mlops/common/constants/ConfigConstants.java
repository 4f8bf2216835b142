package com.dorralin.mlops.common.constants;

import com.dorralin.mlops.common.exceptions.DRVarNotFound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration keys the library recognises, each with the type of its value.
 */
public class ConfigConstants {
    public enum KeyType {
        STRING_KEY,
        INT_KEY,
        BOOLEAN_KEY
    }

    public static class ConfigKey {
        public final String keyName;
        public final KeyType keyType;

        public ConfigKey(String keyName, KeyType keyType) {
            this.keyName = keyName;
            this.keyType = keyType;
        }
    }

    private static final Map<String, ConfigKey> configKeys = new LinkedHashMap<>();

    private static void add(KeyType keyType, String... keyNames) {
        for (String keyName : keyNames) {
            configKeys.put(keyName, new ConfigKey(keyName, keyType));
        }
    }

    static {
        add(KeyType.BOOLEAN_KEY,
                "MLOPS_ASYNC_REPORTING",
                "MLOPS_SPOOLER_CHECKSUM",
                "MLOPS_SPOOLER_DEQUEUE_ACK_RECORDS",
                "MLOPS_FILESYSTEM_SKIP_LOCKFILE_CHECK");
        add(KeyType.INT_KEY,
                "MLOPS_FEATURE_DATA_ROWS_IN_ONE_MESSAGE",
                "MLOPS_AGENT_SHUTDOWN_WAIT_SECS",
                "MLOPS_STATS_AGGREGATION_DISTINCT_CATEGORY_COUNT",
                "MLOPS_STATS_AGGREGATION_HISTOGRAM_BIN_COUNT",
                "MLOPS_STATS_AGGREGATION_SEGMENT_VALUE_COUNT",
                "MLOPS_STATS_AGGREGATION_MAX_RECORDS",
                "MLOPS_REPORT_QUEUE_MAX_SIZE",
                "MLOPS_REPORT_QUEUE_LIST_SIZE",
                "MLOPS_REPORT_QUEUE_NUM_LISTS",
                "MLOPS_TIMEOUT_PROCESS_QUEUE_MS",
                "MLOPS_FILESYSTEM_MAX_FILE_SIZE",
                "MLOPS_FILESYSTEM_MAX_NUM_FILES",
                "MLOPS_FILESYSTEM_ACKNOWLEDGEMENT_DEADLINE",
                "MLOPS_SQS_VISIBILITY_TIMEOUT",
                "MLOPS_PUBSUB_ACKNOWLEDGEMENT_DEADLINE",
                "MLOPS_KAFKA_CONSUMER_MAX_NUM_MESSAGES",
                "MLOPS_KAFKA_CONSUMER_POLL_TIMEOUT_MS",
                "MLOPS_KAFKA_MAX_FLUSH_MS",
                "MLOPS_KAFKA_BUFFER_MAX_KB",
                "MLOPS_KAFKA_MESSAGE_BYTE_SIZE_LIMIT",
                "MLOPS_KAFKA_ACKNOWLEDGEMENT_DEADLINE");
        add(KeyType.STRING_KEY,
                "MLOPS_SPOOLER_TYPE",
                "MLOPS_SPOOLER_ACTION",
                "MLOPS_SPOOLER_DATA_FORMAT",
                "MLOPS_DEPLOYMENT_ID",
                "MLOPS_MODEL_ID",
                "MLOPS_FEATURE_TYPES_FILENAME",
                "MLOPS_FEATURE_TYPES_JSON",
                "MLOPS_STATS_AGGREGATION_PREDICTION_TS_COLUMN_NAME",
                "MLOPS_STATS_AGGREGATION_PREDICTION_TS_COLUMN_FORMAT",
                "MLOPS_STATS_AGGREGATION_SEGMENT_ATTRIBUTES",
                "MLOPS_FILESYSTEM_DIRECTORY",
                "MLOPS_FILESYSTEM_METADATA_FILE",
                "MLOPS_SQS_QUEUE_NAME",
                "MLOPS_SQS_QUEUE_URL",
                "MLOPS_PUBSUB_PROJECT_ID",
                "MLOPS_PUBSUB_TOPIC_NAME",
                "MLOPS_PUBSUB_SUBSCRIPTION_NAME",
                "MLOPS_RABBITMQ_QUEUE_URL",
                "MLOPS_RABBITMQ_QUEUE_NAME",
                "MLOPS_RABBITMQ_SSL_CA_CERTIFICATE_PATH",
                "MLOPS_RABBITMQ_SSL_CERTIFICATE_PATH",
                "MLOPS_RABBITMQ_SSL_KEYFILE_PATH",
                "MLOPS_RABBITMQ_SSL_TLS_VERSION",
                "MLOPS_MEMORY_QUEUE_URL",
                "MLOPS_KAFKA_BOOTSTRAP_SERVERS",
                "MLOPS_KAFKA_TOPIC_NAME",
                "MLOPS_KAFKA_CONSUMER_GROUP_ID",
                "MLOPS_KAFKA_AUTO_RELEASE_OFFSET",
                "MLOPS_KAFKA_SECURITY_PROTOCOL",
                "MLOPS_KAFKA_SSL_TRUSTSTORE_LOCATION",
                "MLOPS_KAFKA_SSL_KEYSTORE_LOCATION",
                "MLOPS_KAFKA_SSL_KEYSTORE_PASSWORD",
                "MLOPS_KAFKA_SSL_KEY_PASSWORD",
                "MLOPS_KAFKA_SASL_MECHANISM",
                "MLOPS_KAFKA_SASL_JAAS_CONFIG",
                "MLOPS_KAFKA_SASL_LOGIN_CALLBACK_CLASS",
                "MLOPS_KAFKA_REQUEST_TIMEOUT_MS",
                "MLOPS_KAFKA_SESSION_TIMEOUT_MS",
                "MLOPS_KAFKA_DELIVERY_TIMEOUT_MS",
                "MLOPS_KAFKA_METADATA_MAX_AGE_MS",
                "MLOPS_KAFKA_CONNECTIONS_MAX_IDLE_MS",
                "MLOPS_KAFKA_LINGER_MS");
    }

    /**
     * @throws DRVarNotFound when the name is not a recognised key
     */
    public ConfigKey getConfigKey(String keyName) throws DRVarNotFound {
        ConfigKey configKey = configKeys.get(keyName);
        if (configKey == null) {
            throw new DRVarNotFound("Unknown configuration key '" + keyName + "'");
        }
        return configKey;
    }

    /**
     * @return the name the key had before it was renamed, or null; no key has been renamed.
     */
    public String getPreviousName(String keyName) {
        return null;
    }

    public List<String> getAllKeys() {
        return Collections.unmodifiableList(new ArrayList<>(configKeys.keySet()));
    }
}
