/*
 * Provides a fluent facade for configuring and reporting model monitoring data. The setters
 * validate their arguments and write keys into a per-instance MappedConfig, and init() then builds
 * a Model from that config and the feature types. Every reporting method checks that init has run,
 * resolves the deployment and model ids from its argument or the defaults captured at init, and
 * delegates to the Model; prediction calls also update counters in MLOpsStatsInternal. An optional
 * agent is loaded by reflection, started and polled, and shutdown() flushes the Model before
 * stopping that agent. Calls must run in this order: setters, then init, then reporting, then
 * shutdown.
 */
package com.dorralin.mlops;

import com.dorralin.mlops.channel.IOutputChannel;
import com.dorralin.mlops.common.MLOpsTimeSeriesPredictionsDataBuilder;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.constants.Constants;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRInvalidValue;
import com.dorralin.mlops.common.exceptions.DRVarNotFound;
import com.dorralin.mlops.common.metrics.AggregatedStats;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatsBuilder;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.RecordSpooler;
import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.StatsAggregator;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.javatuples.Quartet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the public API to DorraLin MLOps.
 *
 * <p>Example
 *
 * <pre>
 *   MLOps mlops = MLOps.getInstance()
 *                  .init(); // Set up MLOps library. Must be called at the beginning of the process.
 *
 *   ...
 *   // Perform predictions.
 *   ...
 *   Map[] features = ...;              // Features to report.
 *   String[] predictions = ...;        // Predictions per row in k=v format. Assume 2-class case with k={0,1}
 *   mlops.reportPredictionsData(features, predictions);
 *
 *   ...
 *   // At the end of the process:
 *   mlops.shutdown();                  // Shutdown MLOps library. Must be called to flush all spooled messages.
 * </pre>
 */
public class MLOps {

    private static final Logger logger = LoggerFactory.getLogger(MLOps.class);
    /**
     * Holds every setting written by the setters; init, agent and stopAgent read from it.
     */
    private MappedConfig config;
    /**
     * Stays null until init builds it; every reporting path dereferences it.
     */
    private Model model = null;
    /**
     * Set true only at the end of init and cleared by shutdown; validate() rejects reporting calls
     * while it is false.
     */
    private Boolean initialized = false;
    /**
     * Taken from the Model at init and closed during shutdown when non-null.
     */
    private IOutputChannel<Record> outputChannel;
    /**
     * Loaded lazily by agent() and kept for stopAgent, so the class lookup runs at most once per
     * instance.
     */
    private Class<?> agentEntryPointClass = null;
    /**
     * Non-null only after agent() has created the entry point; stopAgent does nothing while it is
     * null.
     */
    private Object agentEntryPoint = null;
    /**
     * Together with agentWaitMillisec this bounds the startup wait: with the defaults of 100 tries
     * × 1000 ms, agent() waits about 100 seconds before giving up.
     */
    private int agentMaxTries = 100;
    /**
     * Sleep between polls of the agent, used both when starting and when stopping it.
     */
    private int agentWaitMillisec = 1000;

    /**
     * Copied from MLOPS_DEPLOYMENT_ID at init; a later setDeploymentId call has no effect on
     * reporting until init runs again.
     */
    private String defaultDeploymentId = null;
    private String defaultModelId = null;
    /**
     * Deleted recursively by stopAgent after the agent stops, when non-null.
     */
    private File spoolerDirectory = null;
    /**
     * Kept on the instance rather than in config and handed to the Model at init, so
     * setFeatureTypes must come before init.
     */
    private List<FeatureDescriptor> featureTypes;

    /**
     * Each instance starts with its own fresh MappedConfig.
     */
    private MLOps() {
        config = new MappedConfig();
    }

    /**
     * Returns a new object on every call, so settings made on one instance are not visible to
     * another.
     */
    public static MLOps getInstance() {
        return new MLOps();
    }

    /**
     * agent() compares the installed agent's version against this string.
     */
    public static String getVersion() {
        return Constants.getVersion();
    }

    /**
     * A null or empty id is rejected before the config write, and config errors are rethrown as
     * DRApiException with the same message.
     */
    public MLOps setDeploymentId(String deploymentId) throws DRApiException {
        validateInputString(deploymentId, "DeploymentId");
        try {
            config.setValue("MLOPS_DEPLOYMENT_ID", deploymentId);
        } catch (DRInvalidValue | DRVarNotFound e) {
            throw new DRApiException(e.getMessage());
        }
        return this;
    }

    /**
     * Only null is rejected; an empty list is accepted. The list reference is stored as given, not
     * copied.
     */
    public MLOps setFeatureTypes(List<FeatureDescriptor> featureTypes) throws DRApiException {
        if (featureTypes == null) {
            throw new DRApiException("Features types cannot be null");
        }
        this.featureTypes = featureTypes;
        return this;
    }

    /**
     * Uses the same empty-check and exception rewrapping as setDeploymentId.
     */
    public MLOps setFeatureTypesFilename(String featureTypesFilename) throws DRApiException {
        validateInputString(featureTypesFilename, "featureTypesFilename");
        try {
            config.setValue("MLOPS_FEATURE_TYPES_FILENAME", featureTypesFilename);
        } catch (DRInvalidValue | DRVarNotFound e) {
            throw new DRApiException(e.getMessage());
        }
        return this;
    }

    public MLOps setFeatureTypesJson(String featureTypesJson) throws DRApiException {
        validateInputString(featureTypesJson, "featureTypesJson");
        try {
            config.setValue("MLOPS_FEATURE_TYPES_JSON", featureTypesJson);
        } catch (DRInvalidValue | DRVarNotFound e) {
            throw new DRApiException(e.getMessage());
        }
        return this;
    }

    /**
     * Zero or negative counts are rejected; for example 0 fails with "DistinctCategoryCount needs
     * to be a positive number."
     */
    public MLOps setDistinctCategoryCount(int distinctCategoryCount) throws DRApiException {
        validateInputPositiveNum(distinctCategoryCount, "DistinctCategoryCount");
        try {
            config.setValue("MLOPS_STATS_AGGREGATION_DISTINCT_CATEGORY_COUNT", distinctCategoryCount);
        } catch (DRInvalidValue | DRVarNotFound e) {
            throw new DRApiException(e.getMessage());
        }
        return this;
    }

    public MLOps setHistogramBinCount(int histogramBinCount) throws DRApiException {
        validateInputPositiveNum(histogramBinCount, "HistogramBinCount");
        try {
            config.setValue("MLOPS_STATS_AGGREGATION_HISTOGRAM_BIN_COUNT", histogramBinCount);
        } catch (DRInvalidValue | DRVarNotFound e) {
            throw new DRApiException(e.getMessage());
        }
        return this;
    }

    public MLOps setSegmentValueCount(int segmentValueCount) throws DRApiException {
        validateInputPositiveNum(segmentValueCount, "SegmentValueCount");
        try {
            config.setValue("MLOPS_STATS_AGGREGATION_SEGMENT_VALUE_COUNT", segmentValueCount);
        } catch (DRInvalidValue | DRVarNotFound e) {
            throw new DRApiException(e.getMessage());
        }
        return this;
    }

    /**
     * Same positive-number rule as the other aggregation limits.
     */
    public MLOps setAggregationMaxRecords(int aggregationMaxRecords) throws DRApiException {
        validateInputPositiveNum(aggregationMaxRecords, "AggregationMaxRecords");
        try {
            config.setValue("MLOPS_STATS_AGGREGATION_MAX_RECORDS", aggregationMaxRecords);
        } catch (DRInvalidValue | DRVarNotFound e) {
            throw new DRApiException(e.getMessage());
        }
        return this;
    }

    /**
     * Both strings are checked before either is written, so an empty format leaves the column name
     * untouched. If the second write fails, the first has already taken effect.
     */
    public MLOps setPredictionTimestampColumn(String predictionTimestampColumnName,
                                              String predictionTimestampColumnFormat) throws DRApiException {
        validateInputString(predictionTimestampColumnName, "Prediction Timestamp Column Name");
        validateInputString(predictionTimestampColumnFormat, "Prediction Timestamp Column Format");
        try {
            config.setValue("MLOPS_STATS_AGGREGATION_PREDICTION_TS_COLUMN_NAME",
                    predictionTimestampColumnName);

            config.setValue("MLOPS_STATS_AGGREGATION_PREDICTION_TS_COLUMN_FORMAT",
                    predictionTimestampColumnFormat);
        } catch (DRInvalidValue | DRVarNotFound e) {
            throw new DRApiException(e.getMessage());
        }
        return this;
    }

    /**
     * An empty or null value is rejected before it reaches config.
     */
    public MLOps setSegmentAttributes(String segmentAttributes) throws DRApiException {
        validateInputString(segmentAttributes, "Segment Attributes");
        try {
            config.setValue("MLOPS_STATS_AGGREGATION_SEGMENT_ATTRIBUTES", segmentAttributes);
        } catch (DRInvalidValue | DRVarNotFound e) {
            throw new DRApiException(e.getMessage());
        }
        return this;
    }

    public MLOps setModelId(String modelId) throws DRApiException {
        validateInputString(modelId, "ModelId");
        try {
            config.setValue("MLOPS_MODEL_ID", modelId);
        } catch (DRInvalidValue | DRVarNotFound e) {
            throw new DRApiException(e.getMessage());
        }
        return this;
    }

    /**
     * Unlike the other setters, a config failure here is only logged and the instance is still
     * returned, so the caller cannot detect it.
     */
    public MLOps setAsyncReporting() {
        try {
            config.setValue("MLOPS_ASYNC_REPORTING", true);
        } catch (DRInvalidValue | DRVarNotFound e) {
            logger.error("Unable to set asynchronous reporting." + e.getMessage());
        }
        return this;
    }

    public MLOps setSyncReporting() {
        try {
            config.setValue("MLOPS_ASYNC_REPORTING", false);
        } catch (DRInvalidValue | DRVarNotFound e) {
            logger.error("Unable to set synchronous reporting." + e.getMessage());
        }
        return this;
    }

    /**
     * setConfigInternal turns a config error into a DRApiException that names the key or value
     * involved.
     */
    public MLOps setStdoutSpooler() throws DRApiException {
        setConfigInternal("MLOPS_SPOOLER_TYPE", SpoolerType.STDOUT.toString());
        return this;
    }

    public MLOps setNoSpooler() throws DRApiException {
        setConfigInternal("MLOPS_SPOOLER_TYPE", SpoolerType.NONE.toString());
        return this;
    }

    /**
     * The spooler type is written before the directory, so if the directory write fails the type
     * has already switched to FILESYSTEM.
     */
    public MLOps setFilesystemSpooler(String directory) throws DRApiException {
        setConfigInternal("MLOPS_SPOOLER_TYPE", SpoolerType.FILESYSTEM.toString());
        setConfigInternal("MLOPS_FILESYSTEM_DIRECTORY", directory);
        return this;
    }

    /**
     * Writes the type, project and topic in that order; a failure partway through leaves the
     * earlier keys set.
     */
    public MLOps setPubsubSpooler(String projectId, String topicName) throws DRApiException {
        setConfigInternal("MLOPS_SPOOLER_TYPE", SpoolerType.PUBSUB.toString());
        setConfigInternal("MLOPS_PUBSUB_PROJECT_ID", projectId);
        setConfigInternal("MLOPS_PUBSUB_TOPIC_NAME", topicName);
        return this;
    }

    public MLOps setSqsSpooler(String queue) throws DRApiException {
        // A valid URL is stored as the queue URL, anything else as the queue name.
        try {
            // A DRCommonException from this check selects the queue-name branch below; for example
            // a bare name such as "orders" is stored under MLOPS_SQS_QUEUE_NAME.
            MappedConfig.validateUrl(queue);
            setConfigInternal("MLOPS_SQS_QUEUE_URL", queue);
        } catch (DRCommonException e) {
            setConfigInternal("MLOPS_SQS_QUEUE_NAME", queue);
        }
        // The type is written last, so a failed queue write leaves the previous spooler type in
        // place.
        setConfigInternal("MLOPS_SPOOLER_TYPE", SpoolerType.SQS.toString());
        return this;
    }

    public MLOps setKafkaSpooler(String topicName) throws DRApiException {
        setConfigInternal("MLOPS_SPOOLER_TYPE", SpoolerType.KAFKA.toString());
        // The Kafka setup alone also fixes the spooler action to ENQUEUE; each Kafka overload
        // inherits this through delegation.
        setConfigInternal("MLOPS_SPOOLER_ACTION", RecordSpooler.Action.ENQUEUE.toString());
        setConfigInternal("MLOPS_KAFKA_TOPIC_NAME", topicName);
        return this;
    }

    /**
     * Delegates for the type, action and topic, then adds the bootstrap servers.
     */
    public MLOps setKafkaSpooler(String topicName, String bootstrapServers) throws DRApiException {
        setKafkaSpooler(topicName);
        setConfigInternal("MLOPS_KAFKA_BOOTSTRAP_SERVERS", bootstrapServers);
        return this;
    }

    public MLOps setKafkaSpooler(String topicName, String bootstrapServers, String auth) throws DRApiException {
        // The auth argument is currently ignored.
        setKafkaSpooler(topicName);
        setConfigInternal("MLOPS_KAFKA_BOOTSTRAP_SERVERS", bootstrapServers);
        return this;
    }

    /**
     * The SSL overloads below build on this method, so the type, URL and queue name are always
     * written first.
     */
    public MLOps setRabbitmqSpooler(String queueUrl, String queueName) throws DRApiException {
        setConfigInternal("MLOPS_SPOOLER_TYPE", SpoolerType.RABBITMQ.toString());
        setConfigInternal("MLOPS_RABBITMQ_QUEUE_URL", queueUrl);
        setConfigInternal("MLOPS_RABBITMQ_QUEUE_NAME", queueName);
        return this;
    }

    /**
     * Set RabbitMQ spooler. Credentials using SSL/TLS will be provided.
     *
     * @param   queueUrl the url of your rabbitmq queue
     * @param   queueName the name of the queue to connect to
     * @param   caCertificatePath /path/to/ca.crt
     * @param   certificatePath /path/to/server-certificate.pem
     * @param   keyfilePath /path/to/server-key.pem
     * @return  MLOps object
     */
    public MLOps setRabbitmqSpooler(
            String queueUrl, String queueName, String caCertificatePath,
            String certificatePath, String keyfilePath) throws DRApiException {
        // Sets the plain RabbitMQ keys first, then the three certificate paths.
        setRabbitmqSpooler(queueUrl, queueName);
        setConfigInternal("MLOPS_RABBITMQ_SSL_CA_CERTIFICATE_PATH", caCertificatePath);
        setConfigInternal("MLOPS_RABBITMQ_SSL_CERTIFICATE_PATH", certificatePath);
        setConfigInternal("MLOPS_RABBITMQ_SSL_KEYFILE_PATH", keyfilePath);
        return this;
    }

    /**
     * Set RabbitMQ spooler. Credentials using SSL/TLS will be provided.
     *
     * @param   queueUrl the url of your rabbitmq queue
     * @param   queueName the name of the queue to connect to
     * @param   caCertificatePath /path/to/ca.crt
     * @param   certificatePath /path/to/server-certificate.pem
     * @param   keyfilePath /path/to/server-key.pem
     * @param   tlsVersion TLS version
     * @return  MLOps object
     */
    public MLOps setRabbitmqSpooler(
            String queueUrl, String queueName, String caCertificatePath,
            String certificatePath, String keyfilePath, String tlsVersion) throws DRApiException {
        // Extends the five-argument overload with the TLS version key.
        setRabbitmqSpooler(queueUrl, queueName, caCertificatePath, certificatePath, keyfilePath);
        setConfigInternal("MLOPS_RABBITMQ_SSL_TLS_VERSION", tlsVersion);
        return this;
    }

    /**
     * Only positive row counts per message are accepted.
     */
    public MLOps setFeatureDataRowsInOneMessage(int featureDataRowsInOneMessage) throws DRApiException {
        validateInputPositiveNum(featureDataRowsInOneMessage, "FeatureDataRowsInOneMessage");
        try {
            config.setValue("MLOPS_FEATURE_DATA_ROWS_IN_ONE_MESSAGE", featureDataRowsInOneMessage);
        } catch (DRInvalidValue | DRVarNotFound e) {
            throw new DRApiException(e.getMessage());
        }
        return this;
    }

    /**
     * Sets channel configuration to the specified string.
     *
     * @param   channelConfig semi-colon delimited key=value pairs.
     * @return  MLOps object
     */
    public MLOps setChannelConfig(String channelConfig) throws DRApiException, DRInvalidValue, DRVarNotFound {
        // Parses the string into pairs split on ';' and '=', so "a=1;b=2" yields two entries, then
        // logs the resulting config at debug level.
        config.setConfigString(channelConfig, ';', '=');
        logger.debug(config.toString());
        return this;
    }

    /**
     * Sets the value stored with key.
     */
    public MLOps setConfig(String key, String value) throws DRApiException, DRInvalidValue, DRVarNotFound {
        // Config exceptions reach the caller unchanged here, unlike in setConfigInternal.
        config.setValue(key, value);
        return this;
    }

    /**
     * Maps DRVarNotFound to an unknown-key message and DRInvalidValue to an invalid-type message
     * that names both the value and the key.
     */
    private MLOps setConfigInternal(String key, String value) throws DRApiException {
        try {
            setConfig(key, value);
        } catch (DRVarNotFound e) {
            throw new DRApiException("Unknown configuration key `" + key + "`");
        } catch (DRInvalidValue e) {
            throw new DRApiException("Invalid type for value `" + value + "` for field `" + key + "`");
        }
        return this;
    }

    /**
     * Get a value associated with key.
     *
     * @param   key the key to start looking for
     * @return  the found value
     */
    public String getConfig(String key) throws DRVarNotFound {
        // Reads from the same config the setters write; it does not return the defaults captured
        // at init.
        return config.getStringValue(key);
    }

    /**
     * Initialize the MLOps library. Must be called before any other reporting function.
     */
    public MLOps init() throws DRCommonException {
        // The returned value is unused; any exception this lookup throws stops init before the
        // Model is built.
        config.getStringValue("MLOPS_SPOOLER_TYPE");
        SpoolerType spoolerType = config.getSpoolerType();

        // Null when the key is unset; determineDeploymentId then requires an id on every reporting
        // call.
        defaultDeploymentId = config.getValueWithDefault("MLOPS_DEPLOYMENT_ID", null);
        defaultModelId = config.getValueWithDefault("MLOPS_MODEL_ID", null);

        // Passes featureTypes as it stands now, which is null unless setFeatureTypes was called.
        model = new Model(config, spoolerType, featureTypes);
        outputChannel = model.getOutputChannel();
        // Set only after the Model and channel exist, so a failure above leaves the instance
        // uninitialized and every reporting call rejected.
        initialized = true;
        return this;
    }

    /**
     * Throws ClassNotFoundException when the agent class is not on the classpath; both
     * agentIsAvailable and agent() rely on this.
     */
    private static Class<?> getAgentEntryPoint() throws ClassNotFoundException {
        return Class.forName("com.dorralin.mlops.agent.AgentEntryPoint");
    }


    /**
     * Determine whether Java MLOps agent is available to be started.
     */
    public static Boolean agentIsAvailable() {
        // Returns true exactly when the agent class can be loaded; no agent is created or started.
        try {
            getAgentEntryPoint();
        } catch (ClassNotFoundException ignored) {
            return false;
        }
        return true;
    }

    /**
     * Starts the java agent.
     *
     * @param   mlopsServiceUrl to send data to
     * @param   mlopsApiToken to authenticate with service
     * @return  MLOps object
     */
    public MLOps agent(String mlopsServiceUrl, String mlopsApiToken) throws DRCommonException {
        // The directory defaults to null when no filesystem spooler was configured and is passed
        // to the agent as the --spool-dir value.
        String directory = config.getValueWithDefault("MLOPS_FILESYSTEM_DIRECTORY", null);
        String[] args = new String[]{"--mlops-url", mlopsServiceUrl, "--api-token", mlopsApiToken, "--spool-dir",
                directory};

        // A null, empty or whitespace-only URL such as "   " is rejected.
        if (mlopsServiceUrl == null || mlopsServiceUrl.isEmpty() || mlopsServiceUrl.trim().isEmpty()) {
            throw new DRCommonException("'mlopsServiceUrl' parameter must be set when invoking the agent.");
        }

        // This sentinel URL adds --dry-run but is still passed as the --mlops-url value.
        if (mlopsServiceUrl.equals("MLOPS_AGENT_DRYRUN")) {
            args = ArrayUtils.add(args, "--dry-run");
        }

        try {
            // The class and instance are cached, so calling agent() again reuses the same entry
            // point.
            if (agentEntryPointClass == null) {
                agentEntryPointClass = getAgentEntryPoint();
            }

            if (agentEntryPoint == null) {
                agentEntryPoint = agentEntryPointClass.newInstance();
            }

            Method method;
            method = agentEntryPointClass.getMethod("getVersion");
            String agentVersion = (String) method.invoke(agentEntryPoint);

            // This throw sits inside the try, so the outer catch replaces its message with the
            // generic one after printing the stack trace.
            if (!agentVersion.equals(getVersion())) {
                String message = String.format(
                        "Installed Agent version (%s) does not match MLOps version (%s).",
                        agentVersion, getVersion());
                throw new DRCommonException(message);
            }

            method = agentEntryPointClass.getMethod("startAgentCmd", String[].class);
            // Wrapping args in an Object[] makes invoke pass the String[] as the method's single
            // argument instead of spreading it as varargs.
            Object[] methodArgs = {args};
            method.invoke(agentEntryPoint, methodArgs);

            // The loop sleeps before its first check, so startup always waits at least one
            // interval. It stops when isActive returns true or after agentMaxTries sleeps, and an
            // interrupted sleep is only logged.
            method = agentEntryPointClass.getMethod("isActive");
            int numTries = 0;
            do {
                try {
                    Thread.sleep(agentWaitMillisec);
                } catch (InterruptedException ignored) {
                    logger.debug("Thread sleep interrupted.");
                }
                numTries++;
            } while (!(Boolean) method.invoke(agentEntryPoint) && numTries < agentMaxTries);

            // Checks once more after the loop, because the loop can also end by running out of
            // tries.
            if (!(Boolean) method.invoke(agentEntryPoint)) {
                throw new DRCommonException("Unable to start agent.");
            }
        } catch (Exception e) {
            // Any reflection, version or startup failure ends here and is rethrown with one
            // generic message.
            e.printStackTrace();
            throw new DRCommonException("Unable to start agent. Either the agent jar is not included in " +
                    "this SDK or this is an unsupported platform.");
        }
        // Return the instance.
        return this;
    }

    private void stopAgent() throws DRCommonException {
        // The default of -1 means no limit, because both loops apply the limit only when
        // maxWaitSecs is positive.
        int maxWaitSecs = config.getValueWithDefault("MLOPS_AGENT_SHUTDOWN_WAIT_SECS", -1);
        // Accumulates across both loops, so the time limit covers the record drain and the
        // shutdown wait together. For example, with a limit of 10 and 1000 ms sleeps, the check
        // breaks once waitMillisecs reaches 11000 (11 > 10).
        int waitMillisecs = 0;
        int statusFreqMillisec = 5000;

        // Does nothing when this instance never started an agent.
        if (agentEntryPoint != null) {
            try {
                // The agent is considered done once its processed count reaches the number of
                // records spooled successfully so far.
                long recordsSent = MLOpsStats.getInstance().getTotalSuccessfullySpooledRecords();

                logger.info("Waiting for agent to process " + recordsSent + " records.");

                Method method = agentEntryPointClass.getMethod("getNumRecordsProcessed");
                int agentProcessedRecords = (Integer) method.invoke(agentEntryPoint);

                while (agentProcessedRecords < recordsSent) {
                    if (maxWaitSecs > 0 && Math.floor(waitMillisecs / 1000) > maxWaitSecs) {
                        logger.info("Waited maximum time for agent processing.");
                        break;
                    }

                    // With the default 1000 ms step this logs progress at 0, 5000, 10000 ms and so
                    // on.
                    if (waitMillisecs % statusFreqMillisec == 0) {
                        logger.info("Agent has processed " + agentProcessedRecords + " records.");
                    }

                    Thread.sleep(agentWaitMillisec);
                    waitMillisecs += agentWaitMillisec;
                    agentProcessedRecords = (Integer) method.invoke(agentEntryPoint);
                }

                logger.info("Agent has processed " + agentProcessedRecords + " records. Calling agent shutdown.");

                // The agent is asked to shut down only after the drain loop ends, whether all
                // records were processed or the time ran out.
                method = agentEntryPointClass.getMethod("shutdown");
                method.invoke(agentEntryPoint);
                method = agentEntryPointClass.getMethod("isActive");
                Boolean agentIsActive = (Boolean) method.invoke(agentEntryPoint);

                while (agentIsActive) {
                    if (maxWaitSecs > 0 && Math.floor(waitMillisecs / 1000) > maxWaitSecs) {
                        logger.info("Waited maximum time for agent shutdown. Exiting immediately.");
                        break;
                    }

                    logger.debug("Waiting for agent to shutdown.");
                    Thread.sleep(agentWaitMillisec);
                    waitMillisecs += agentWaitMillisec;
                    agentIsActive = (Boolean) method.invoke(agentEntryPoint);
                }

                // After a timeout the agent may still be active; that case is logged as an error,
                // not thrown.
                if (agentIsActive) {
                    logger.error("Agent did not shut down completely.");
                } else {
                    logger.info("Agent is no longer active.");
                }

                // The spool directory is removed only after the agent has stopped or the wait has
                // timed out.
                if (spoolerDirectory != null) {
                    FileUtils.deleteDirectory(spoolerDirectory);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new DRCommonException("Error stopping agent.");
            }
        }
    }

    /**
     * Shutdown MLOps library. Has to be called before application terminates, to flush all spooled messages.
     */
    public void shutdown() {

        try {
            // Aggregated stats are flushed before the Model shuts down and the channel closes, so
            // pending aggregates are sent first.
            validate();
            model.reportAllAggregatedStats();

            model.shutdown();

            if (outputChannel != null) {
                outputChannel.close();
            }

            initialized = false;

            // The agent is stopped last so it can drain records already spooled. This must run
            // before the finally block resets the counters that stopAgent reads.
            stopAgent();
        } catch (DRCommonException e) {
            // Failures are logged, not thrown, so the caller cannot tell whether the flush
            // succeeded.
            logger.error("Failed to shut down MLOps: " + e.getMessage());
        } finally {
            // Runs on every path, so after shutdown the instance rejects reporting until init is
            // called again.
            initialized = false;
            MLOpsStatsInternal.getInstance().reset();
        }
    }

    /**
     * Update Deployment statistics.
     *
     * @param deploymentId     Deployment id
     * @param modelId          Model id
     * @param numPredictions   Number of predictions for this update
     * @param predictionTimeMs Time of predictions for this update
     */
    public boolean reportDeploymentStats(String deploymentId, String modelId, long numPredictions,
                                         double predictionTimeMs) throws DRCommonException {
        validate();
        String did = determineDeploymentId(deploymentId);
        String mid = determineModelId(modelId);
        // Null or empty ids fall back to the defaults captured at init.
        boolean status = model.reportDeploymentStats(did, mid, numPredictions, predictionTimeMs);
        // The counter grows by numPredictions even when the Model reports a false status.
        MLOpsStatsInternal.getInstance().addTotalDeploymentStats(numPredictions);
        return status;
    }

    /**
     * Passing null ids makes both fall back to the defaults captured at init.
     */
    public boolean reportDeploymentStats(long numPredictions, double predictionTimeMs) throws DRCommonException {
        return reportDeploymentStats(null, null, numPredictions, predictionTimeMs);
    }

    /**
     * Reports a single classification prediction for the supplied features.
     *
     * @param   featureData key/value pair of feature names/values for a single example prediction.
     * @param   predictions key/value pair of class names/probabilities.
     */
    public void reportClassificationPredictionsSc(Map<String, ?> featureData, Map<String, Double> predictions)
            throws DRCommonException {
        validate();
        // The single-row variants have no id parameters, so only the defaults captured at init can
        // be used.
        String deploymentId = determineDeploymentId(null);
        String modelId = determineModelId(null);
        model.reportClassificationPredictionsSc(deploymentId, modelId, featureData, predictions);
    }

    /**
     * Reports a single regression prediction for the supplied features.
     *
     * @param   featureData key/value pair of feature names/values for a single example prediction.
     * @param   prediction regression prediction for the provided feature data.
     */
    public void reportRegressionPredictionSc(Map<String, ?> featureData, double prediction) throws DRCommonException {
        // Requires init and the default ids, like the classification variant.
        validate();
        String deploymentId = determineDeploymentId(null);
        String modelId = determineModelId(null);
        model.reportRegressionPredictionSc(deploymentId, modelId, featureData, prediction);
    }

    /**
     * Report batch of prediction data records and their corresponding association ids.
     * Please make sure the same association ids are used for other functions like reportActuals
     * to get accuracy calculations.
     */
    public boolean reportPredictionsData(String deploymentId, String modelId, Map<String, List<Object>> featureData,
                                         List<?> predictions, List<String> associationIds, List<String> classNames)
            throws DRCommonException {
        validate();
        String did = determineDeploymentId(deploymentId);
        String mid = determineModelId(modelId);
        // The first of the three trailing flags is true only on the aggregate path; here all three
        // are false, so drift and accuracy are both tracked.
        boolean status = model.reportPredictionsData(
                did, mid, featureData, predictions, associationIds, classNames, false, false, false);
        // The counters are updated after delegation, whatever status the Model returned.
        updateStats(predictions);
        return status;
    }

    /**
     * Report batch of prediction data records and their corresponding association ids.
     * Please make sure the same association ids are used for other functions like reportActuals
     * to get accuracy calculations.
     */
    public boolean reportPredictionsData(
            String deploymentId,
                String modelId,
                Map<String, List<Object>> featureData,
                List<?> predictions,
                List<String> associationIds,
                List<String> classNames,
                boolean skipDriftTracking,
                boolean skipAccuracyTracking)
                throws DRCommonException {

        validate();
        String did = determineDeploymentId(deploymentId);
        String mid = determineModelId(modelId);
        // Same as the six-argument overload, but the two skip flags are passed through to the
        // Model.
        boolean status = model.reportPredictionsData(
                did, mid, featureData, predictions, associationIds, classNames,
                false, skipDriftTracking, skipAccuracyTracking);
        updateStats(predictions);
        return status;
    }

    /**
     * Report batch of aggregate prediction data records
     */
    public boolean reportAggregatePredictionsData(
            Map<String, List<Object>> featureData, List<?> predictions, List<String> classNames)
            throws DRCommonException {
        return reportAggregatePredictionsData(null, null, featureData, predictions, classNames);
    }


    /**
     * Report batch of aggregate prediction data records
     */
    public boolean reportAggregatePredictionsData(
            String deploymentId,
            String modelId,
            Map<String, List<Object>> featureData,
            List<?> predictions,
            List<String> classNames) throws DRCommonException {

        validate();
        String did = determineDeploymentId(deploymentId);
        String mid = determineModelId(modelId);
        boolean status = model.reportPredictionsData(
                did, mid, featureData, predictions, null, classNames, true, null, null);
        updateStats(predictions);
        return status;
    }

    /**
     * Report batch of aggregated stats
     */
    public boolean reportAggregatedStats(StatsAggregator statsAggregator, String deploymentId, String modelId)
            throws DRCommonException {
        validate();
        String did = determineDeploymentId(deploymentId);
        String mid = determineModelId(modelId);
        // The aggregator is wrapped with the resolved ids; the prediction counters are not updated
        // on this path.
        return model.reportAggregatedStats(new AggregatedStats(did, mid, statsAggregator));
    }

    public boolean reportPredictionsData(
            Map<String, List<Object>> featureData,
            List<?> predictions,
            List<String> associationIds,
            List<String> classNames) throws DRCommonException {
        // Null ids fall back to the defaults captured at init.
        return reportPredictionsData(null, null, featureData, predictions, associationIds, classNames);
    }

    public boolean reportPredictionsData(
            Map<String, List<Object>> featureData,
            List<?> predictions,
            List<String> associationIds,
            List<String> classNames,
            boolean skipDriftTracking,
            boolean skipAccuracyTracking)
            throws DRCommonException {
        return reportPredictionsData(null, null, featureData, predictions, associationIds, classNames,
                skipDriftTracking, skipAccuracyTracking);
    }

    /**
     * Report batch of prediction data records and correspond them
     * to the default deploymentId and modelId.
     */
    public boolean reportPredictionsData(Map<String, List<Object>> featureData, List<?> predictions)
            throws DRCommonException {
        // Also leaves association ids and class names null, so the call resolves down to the
        // default ids.
        return reportPredictionsData(featureData, predictions, null, null);
    }

    public boolean reportPredictionsData(
            Map<String, List<Object>> featureData,
            List<?> predictions,
            boolean skipDriftTracking,
            boolean skipAccuracyTracking)
            throws DRCommonException {
        return reportPredictionsData(featureData, predictions, null, null,
                skipDriftTracking, skipAccuracyTracking);
    }

    /**
     * Report batch of prediction data records.
     * The prediction data are represented using a List<Map<String, Object>>; each list item contains
     * a map of feature names to their corresponding values.
     */
    public boolean reportPredictionsDataList(List<Map<String, Object>> featureData, List<?> predictions)
            throws DRCommonException {
        // Converts the row-oriented maps into one value list per feature name before reporting.
        HashMap<String, List<Object>> compressedFeatures = compressListOfFeatureDicts(featureData);
        return reportPredictionsData(compressedFeatures, predictions);
    }

    public boolean reportPredictionsDataList(
            List<Map<String, Object>> featureData,
            List<?> predictions,
            boolean skipDriftTracking,
            boolean skipAccuracyTracking)
            throws DRCommonException {
        // Same conversion as the two-argument list variant, with the skip flags passed through.
        HashMap<String, List<Object>> compressedFeatures = compressListOfFeatureDicts(featureData);
        return reportPredictionsData(compressedFeatures, predictions, skipDriftTracking, skipAccuracyTracking);
    }

    public boolean reportPredictionsDataList(
            List<Map<String, Object>> featureData,
            List<?> predictions,
            List<String> associationIds,
            List<String> classNames) throws DRCommonException {
        // Converts rows to columns, then reports with the given association ids and class names.
        HashMap<String, List<Object>> compressedFeatures = compressListOfFeatureDicts(featureData);
        return reportPredictionsData(compressedFeatures, predictions, associationIds, classNames);
    }

    public boolean reportPredictionsDataList(
            List<Map<String, Object>> featureData,
            List<?> predictions,
            List<String> associationIds,
            List<String> classNames,
            boolean skipDriftTracking,
            boolean skipAccuracyTracking) throws DRCommonException {
        // Converts rows to columns and forwards every argument to the full column-based overload.
        HashMap<String, List<Object>> compressedFeatures = compressListOfFeatureDicts(featureData);
        return reportPredictionsData(compressedFeatures, predictions, associationIds, classNames,
                skipDriftTracking, skipAccuracyTracking);
    }

    /**
     * Report batch of prediction stats records. The prediction data are represented
     * using a List<Map<String, Object>>; each list item contains
     * a map of feature names to their corresponding values.
     */
    public boolean reportPredictionsStatsList(
            List<Map<String, Object>> featureData, List<?> predictions, List<String> classNames)
            throws DRCommonException {
        // Uses the aggregate path, so no association ids are sent.
        HashMap<String, List<Object>> compressedFeatures = compressListOfFeatureDicts(featureData);
        return reportAggregatePredictionsData(compressedFeatures, predictions, classNames);
    }

    /**
     * Report a batch of actuals corresponding to previously reported prediction association ids.
     *
     * @param   actualsList the actuals to be reported
     */
    public boolean reportActuals(List<Map<String, Object>> actualsList) throws DRCommonException {
        // A null list is rejected before the ids are resolved; only the default ids are used for
        // actuals.
        if (actualsList == null) {
            throw new DRInvalidValue("actualsList argument is null");
        }
        String deploymentId = determineDeploymentId(null);
        String modelId = determineModelId(null);
        return model.reportActuals(deploymentId, modelId, actualsList);
    }

    /**
     * Report a batch of actuals corresponding to previously reported prediction association ids.
     *  @param   actualsList Report a batch of actuals corresponding to previously reported prediction association ids.
     */
    public boolean reportActualsTuples(List<Quartet<String, Object, Boolean, String>> actualsList)
            throws DRCommonException {
        if (actualsList == null) {
            throw new DRInvalidValue("actualsList argument is null");
        }
        String deploymentId = determineDeploymentId(null);
        String modelId = determineModelId(null);
        // Each tuple becomes a map with the four keys built by getActualMap, keeping the list
        // order.
        List<Map<String, Object>> listOfMaps = convertToListOfMaps(actualsList);
        return model.reportActuals(deploymentId, modelId, listOfMaps);
    }

    public boolean reportRawTimeSeriesPredictionsData(MLOpsTimeSeriesPredictionsDataBuilder timeSeriesPredictionsDataBuilder)
            throws DRCommonException {
        validate();
        // The builder is changed in place, so after the call it holds the resolved ids.
        String did = determineDeploymentId(timeSeriesPredictionsDataBuilder.getDeploymentId());
        timeSeriesPredictionsDataBuilder.setDeploymentId(did);
        String mid = determineModelId(timeSeriesPredictionsDataBuilder.getModelId());
        timeSeriesPredictionsDataBuilder.setModelId(mid);
        boolean status = model.reportRawTimeSeriesPredictionsData(timeSeriesPredictionsDataBuilder);
        // Counts predictions taken from the builder, using the same first-element rule as the
        // other prediction paths.
        updateStats(timeSeriesPredictionsDataBuilder.getPredictions());
        return status;
    }

    public boolean reportPredictionStats(PredictionStatsBuilder predictionStatsBuilder)
            throws DRCommonException {
        // The resolved ids are written back into the builder before it is handed to the Model.
        String did = determineDeploymentId(predictionStatsBuilder.getDeploymentId());
        predictionStatsBuilder.setDeploymentId(did);
        String mid = determineModelId(predictionStatsBuilder.getModelId());
        predictionStatsBuilder.setModelId(mid);
        return model.reportPredictionStats(predictionStatsBuilder);
    }

    /**
     * Keeps the input order, one map per tuple.
     */
    private List<Map<String, Object>> convertToListOfMaps(
            List<Quartet<String, Object, Boolean, String>> actualsList) {
        List<Map<String, Object>> actualMaps = new ArrayList<>();
        for (Quartet<String, Object, Boolean, String> actualTuple : actualsList) {
            actualMaps.add(getActualMap(actualTuple));
        }
        return actualMaps;
    }

    /**
     * Every prediction and stats path calls this first, so a call before init fails with a
     * DRApiException.
     */
    private void validate() throws DRApiException {
        if (!initialized) {
            throw new DRApiException("MLOps is not initialized. Make sure to call `init()` function.");
        }
    }

    /**
     * A non-empty argument wins, then a non-empty default. For example, an argument of "" with
     * default "d1" gives "d1", and if both are empty or null the call throws.
     */
    private String determineDeploymentId(String parameterValue) throws DRApiException {
        if (parameterValue != null && !parameterValue.isEmpty()) {
            return parameterValue;
        } else if (defaultDeploymentId != null && !defaultDeploymentId.isEmpty()) {
            return defaultDeploymentId;
        }

        throw new DRApiException("MLOPS_DEPLOYMENT_ID must be set before reporting.");
    }

    /**
     * Same precedence as determineDeploymentId, applied to the model id.
     */
    private String determineModelId(String parameterValue) throws DRApiException {
        if (parameterValue != null && !parameterValue.isEmpty()) {
            return parameterValue;
        } else if (defaultModelId != null && !defaultModelId.isEmpty()) {
            return defaultModelId;
        }

        throw new DRApiException("MLOPS_MODEL_ID must be set before reporting.");
    }

    /**
     * The kind is judged from the first element only. A primitive first value counts the whole
     * list as regression, a List or Map counts it as classification, and any other type is counted
     * nowhere; null or empty input changes nothing.
     */
    private void updateStats(List<?> predictions) {
        if (predictions != null && !predictions.isEmpty()) {
            Object prediction = predictions.get(0);
            if (Model.isPrimitivePrediction(prediction)) {
                MLOpsStatsInternal.getInstance().addTotalRegressionPredictions(predictions.size());
            } else if (prediction instanceof List || prediction instanceof Map) {
                MLOpsStatsInternal.getInstance().addTotalClassificationPredictions(predictions.size());
            }
        }
    }

    /**
     * Zero is rejected along with negative numbers.
     */
    private void validateInputPositiveNum(int num, String fieldName) throws DRApiException {
        if (num > 0) {
            return;
        }

        throw new DRApiException(fieldName + " needs to be a positive number.");
    }

    /**
     * Only null and "" are rejected; a whitespace-only string such as " " passes.
     */
    private void validateInputString(String str, String fieldName) throws DRApiException {
        if (str != null && !str.isEmpty()) {
            return;
        }
        throw new DRApiException(fieldName + " is empty.");
    }

    /**
     * A null input returns null, which is passed on unchanged, and a null row throws
     * NullPointerException.
     */
    private HashMap<String, List<Object>> compressListOfFeatureDicts(List<Map<String, Object>> listOfFeatureDicts) {
        if (listOfFeatureDicts == null) {
            return null;
        }

        HashMap<String, List<Object>> featureData = new HashMap<String, List<Object>>();
        // Example: rows [{a:1,b:2},{a:3}] become {a:[1,3], b:[2]}. A key missing from a row leaves
        // its list shorter, so list positions stop matching row positions.
        for (Map<String, Object> sample : listOfFeatureDicts) {
            for (Map.Entry<String, Object> entry : sample.entrySet()) {
                List<Object> featureValues = featureData.get(entry.getKey());
                if (featureValues == null) {
                    featureValues = new ArrayList<Object>();
                    featureData.put(entry.getKey(), featureValues);
                }

                featureValues.add(entry.getValue());
            }
        }
        return featureData;
    }

    /**
     * Helper to construct a map that can be passed to actual APIs.
     *
     * @param   associationId the identifier used to match this batch of actuals with previously reported predictions.
     * @param   value the value of the actual data.
     * @param   actOn indicates if an action was taken on the prediction. Optional - may be null.
     * @param   timeStamp the timestamp of the actual. Optional - may be null.
     * @return  the resulting Java Map
     */
    public static Map<String, Object> getActualMap(String associationId, Object value, Boolean actOn, String timeStamp) {
        Map<String, Object> actualMap = new HashMap<>();
        actualMap.put("associationId", associationId);
        actualMap.put("actualValue", value);
        actualMap.put("wasActedOn", actOn);
        actualMap.put("timestamp", timeStamp);
        return actualMap;
    }

    /**
     * Tuple positions 0 to 3 map to the association id, actual value, acted-on flag and timestamp.
     */
    private static Map<String, Object> getActualMap(Quartet<String, Object, Boolean, String> actualTuple) {
        return getActualMap(actualTuple.getValue0(),
                actualTuple.getValue1(), actualTuple.getValue2(), actualTuple.getValue3());
    }
}
