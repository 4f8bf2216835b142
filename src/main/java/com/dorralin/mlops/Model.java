/*
 * Validates prediction, actuals, deployment and aggregated-statistics reports and turns them into
 * records for a report queue that wraps an output channel built from the configuration. The
 * constructor picks a synchronous or asynchronous queue, the record data format, the feature
 * descriptors and the aggregation limits. Predictions either go straight to the queue, cut into
 * row chunks sized by the channel, or are folded into per-key StatsAggregator objects. Those are
 * kept in two maps sharing one key of deployment, model and optional hour, and are flushed when a
 * row threshold is reached or when reportAllAggregatedStats is called. Before building a record,
 * each reporting path checks that a channel exists and that the queue has room; a full queue means
 * the data is dropped and counted rather than submitted.
 */
package com.dorralin.mlops;

import com.dorralin.mlops.channel.IOutputChannel;
import com.dorralin.mlops.channel.OutputChannelFactory;
import com.dorralin.mlops.channel.OutputChannelQueue;
import com.dorralin.mlops.channel.OutputChannelQueueAsync;
import com.dorralin.mlops.channel.OutputChannelQueueSync;
import com.dorralin.mlops.common.MLOpsTimeSeriesPredictionsDataBuilder;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRInvalidValue;
import com.dorralin.mlops.common.exceptions.DRUnsupportedType;
import com.dorralin.mlops.common.metrics.ActualsData;
import com.dorralin.mlops.common.metrics.AggregatedStats;
import com.dorralin.mlops.common.metrics.DeploymentStats;
import com.dorralin.mlops.common.metrics.PredictionsData;
import com.dorralin.mlops.common.metrics.StatsAggregationUtils;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStats;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatsBuilder;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatsValidator;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.util.DateUtil;
import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.StatsAggregator;
import com.dorralin.mlops.stats.TypeConversion;
import com.dorralin.mlops.stats.exceptions.StatsAggregationException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metrics reporting interface.
 */
@SuppressWarnings({"PMD.TooManyMethods", "PMD.ExcessiveClassLength"})
class Model {
    // Shared by every instance; used only to log failures while flushing the remaining
    // aggregators.
    private static final Logger logger = LoggerFactory.getLogger(Model.class);
    // Upper bound on the number of prediction rows accepted by one raw time-series call; a larger
    // list is rejected with DRApiException.
    private static final int MAX_TS_PREDICTIONS = 10000;
    // Upper bound on the row count of a raw time-series feature map, measured on whichever column
    // the map's iterator yields first.
    private static final int MAX_TS_FEATURES = 10000;
    
    // from the config
    private IOutputChannel<Record> outputChannel;
    // Every record built here is submitted through this queue, which the constructor creates
    // around outputChannel, so the channel must exist before the queue does.
    private OutputChannelQueue reportQueue;
    // Handed to each StatsAggregator.aggregate call; it comes from configuration when a file or
    // JSON is set, otherwise from the constructor argument, which may itself be null.
    private List<FeatureDescriptor> featureTypes;
    
    // stats aggregation
    private Integer histogramBinCount;
    // Aggregation settings read once in the constructor and passed unchanged to every aggregate
    // call; the boxed Integer values come from the config with the defaults below as fallback.
    private Integer distinctCategoryCount;
    private Integer segmentValuePerAttrCount;
    // Row count per aggregator key at which the accumulated statistics are sent and the aggregator
    // for that key is replaced by a fresh one.
    private Integer statsAggregationMax;
    // Hourly bucketing happens only when this name and the format below are both non-empty and the
    // feature map actually contains a column with this name.
    private String predictionTimestampColumnName;
    private String predictionTimestampColumnFormat;
    // Stays null when the config value is absent or empty; otherwise holds the comma-separated
    // attribute names, each trimmed.
    private List<String> segmentAttributeList;
    // Keyed by buildStatsAggregatorKey; an entry is created on first use and replaced after each
    // threshold flush.
    private final Map<String, StatsAggregator> statsAggregatorMap;
    // Rows aggregated per key since the last flush; it uses exactly the same keys as
    // statsAggregatorMap, and both maps are cleared together.
    private final Map<String, Integer> statsAggregationCounterMap;

    // defaults and constants
    private final boolean DEFAULT_ASYNC_REPORTING_QUEUE = false;
    private final String DEFAULT_SPOOLER_DATA_FORMAT = DataFormat.JSON.toString();
    // Separates deployment id, model id and epoch seconds in aggregator keys;
    // reportAllAggregatedStats splits keys on it to recover those three parts.
    private static final String KEY_SEPARATOR = ";";
    private final int DEFAULT_HISTOGRAM_BIN_COUNT = 10;
    private final int DEFAULT_DISTINCT_CATEGORY_COUNT = 10;
    private final int DEFAULT_SEGMENT_VALUE_ATTR_COUNT = 10_000;
    private final int DEFAULT_AGGREGATION_MAX_RECORDS = 1000;
    // Maps snake_case time-series request parameter names to camelCase; updateRequestParameters
    // accepts a key found on either side of this map and drops every other key.
    private static final Map<String, String> requestParametersMapping = new HashMap<String, String>() {{
        put("forecast_point", "forecastPoint");
        put("predictions_start_date", "predictionsStartDate");
        put("predictions_end_date", "predictionsEndDate");
        put("relax_kia_check", "relaxKnownInAdvanceFeaturesCheck");
        put("relax_seen_cross_series_check", "relaxSeenCrossSeriesCheck");
        put("relax_insufficient_history_check", "relaxInsufficientHistoryCheck");
        put("autoexpansion_allowed", "autoExpansionAllowed");
    }};

    // The argument featureTypes is used only when neither MLOPS_FEATURE_TYPES_FILENAME nor
    // MLOPS_FEATURE_TYPES_JSON is configured.
    Model(MappedConfig config, SpoolerType spoolerType, List<FeatureDescriptor> featureTypes)
            throws DRCommonException {

        outputChannel = OutputChannelFactory.create(config, spoolerType);

        // Only a true value selects OutputChannelQueueAsync; the default false keeps submissions
        // on the synchronous queue.
        boolean isAsync = config.getValueWithDefault("MLOPS_ASYNC_REPORTING", DEFAULT_ASYNC_REPORTING_QUEUE);

        // Spoolers other than FILESYSTEM always get JSON; only the filesystem spooler reads
        // MLOPS_SPOOLER_DATA_FORMAT, still defaulting to JSON.
        DataFormat configuredDataFormat = DataFormat.JSON;
        if (spoolerType == SpoolerType.FILESYSTEM) {
            configuredDataFormat = DataFormat.fromString(
                config.getValueWithDefault("MLOPS_SPOOLER_DATA_FORMAT", DEFAULT_SPOOLER_DATA_FORMAT));
        }

        if (isAsync) {
            reportQueue = new OutputChannelQueueAsync(config, configuredDataFormat, outputChannel);
        } else {
            reportQueue = new OutputChannelQueueSync(config, configuredDataFormat, outputChannel);
        }

        // Either variable alone switches to loading descriptors from config; setting both makes
        // buildFeatureTypesFromVars throw, so construction fails.
        String featureTypesFilename = config.getValueWithDefault("MLOPS_FEATURE_TYPES_FILENAME", null);
        String featureTypesJson = config.getValueWithDefault("MLOPS_FEATURE_TYPES_JSON", null);
        if (featureTypesJson != null || featureTypesFilename != null) {
            this.featureTypes = buildFeatureTypesFromVars(featureTypesFilename, featureTypesJson);
        } else {
            this.featureTypes = featureTypes;
        }


        // Each limit falls back to its default when its key is absent; for example, without any of
        // these keys the aggregator uses 10 histogram bins, 10 distinct categories, 10000 values
        // per segment attribute and a 1000-row flush threshold.
        this.distinctCategoryCount = config.getValueWithDefault(
                "MLOPS_STATS_AGGREGATION_DISTINCT_CATEGORY_COUNT", DEFAULT_DISTINCT_CATEGORY_COUNT);
        this.histogramBinCount =  config.getValueWithDefault(
                "MLOPS_STATS_AGGREGATION_HISTOGRAM_BIN_COUNT", DEFAULT_HISTOGRAM_BIN_COUNT);
        this.segmentValuePerAttrCount =  config.getValueWithDefault(
                "MLOPS_STATS_AGGREGATION_SEGMENT_VALUE_COUNT", DEFAULT_SEGMENT_VALUE_ATTR_COUNT);
        this.statsAggregationMax = config.getValueWithDefault(
                "MLOPS_STATS_AGGREGATION_MAX_RECORDS", DEFAULT_AGGREGATION_MAX_RECORDS);

        this.predictionTimestampColumnName = config.getValueWithDefault(
                "MLOPS_STATS_AGGREGATION_PREDICTION_TS_COLUMN_NAME", null);
        this.predictionTimestampColumnFormat = config.getValueWithDefault(
                "MLOPS_STATS_AGGREGATION_PREDICTION_TS_COLUMN_FORMAT", null);

        // An absent or empty value leaves segmentAttributeList null, which is passed as is to the
        // aggregator.
        String segmentAttributeStr = config.getValueWithDefault(
                "MLOPS_STATS_AGGREGATION_SEGMENT_ATTRIBUTES", null);
        if (segmentAttributeStr != null && !segmentAttributeStr.isEmpty()) {
            // String.split drops trailing empty pieces and trim removes spaces, so "region, store
            // ," becomes ["region", "store"].
            segmentAttributeList = Arrays.stream(segmentAttributeStr.split(","))
                    .map(String::trim)
                    .collect(Collectors.toList());
        }
        // Both maps are created empty here and filled lazily by reportAggregatedStats, so no
        // aggregator exists until the first aggregated report.
        this.statsAggregatorMap = new HashMap<>();
        this.statsAggregationCounterMap = new HashMap<>();
    }

    // Accepts exactly one source: a file path, whose UTF-8 content is read as JSON, or the JSON
    // text itself, which Gson parses as a list of FeatureDescriptor.
    private List<FeatureDescriptor> buildFeatureTypesFromVars(String featureTypesFilename, String featureTypesJson)
            throws DRCommonException {
        Type type;
        // The constructor calls this only when at least one source is set, so after this check
        // exactly one of the two is non-null.
        if ((featureTypesFilename != null) && (featureTypesJson != null)) {
            throw new DRCommonException(
                    "Feature types are provided using file and json, only one is supported");
        }

        if (featureTypesFilename != null) {
            // Any IOException while reading, not only a missing file, is reported with the same
            // "not found" message, and the cause is not attached.
            try {
                featureTypesJson = FileUtils.readFileToString(
                        new File(featureTypesFilename), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new DRCommonException("File provided for feature types not found");
            }
        }

        // An empty file or an empty JSON string is rejected here instead of being passed to Gson.
        if (featureTypesJson == null || featureTypesJson.isEmpty()) {
            throw new DRCommonException("Provided feature types json is empty");
        }

        // A TypeToken subclass is needed so Gson sees the generic element type and builds
        // FeatureDescriptor objects rather than maps.
        type = new TypeToken<List<FeatureDescriptor>>(){}.getType();
        return new Gson().fromJson(featureTypesJson, type);

    }

    // Throws when no channel is set, returns false after counting a drop when the queue is full,
    // and otherwise submits one DeploymentStats record and returns true.
    public boolean reportDeploymentStats(
            String deploymentId,
            String modelId,
            long numPredictions,
            double predictionTimeMs) throws DRCommonException {

        if (outputChannel == null) {
            throw new DRApiException("Output channel is not set.");
        }

        // The stats record is not built when the queue is full, so the caller's only sign of the
        // drop is the false return value.
        if (reportQueue.isMetricQueueFull()) {
            MLOpsStatsInternal.getInstance().incTotalBufferDrops();
            return false;
        }

        DeploymentStats sysStats = new DeploymentStats(deploymentId,
                modelId, numPredictions, predictionTimeMs);
        reportQueue.submit(sysStats);
        return true;
    }

    // Wraps each single value in a one-element list so a single row takes the column-list shape
    // reportPredictionsData expects; {"age": 42} becomes {"age": [42]}.
    private Map<String, List<Object>> convertFeatureDataList(Map<String, ?> featureData) {
        Map<String, List<Object>> featureDataList = new HashMap<>();

        for (Map.Entry<String, ?> entry : featureData.entrySet()) {
            // Collections.singletonList returns an immutable list, so later code may read or
            // sublist these columns but cannot modify them.
            featureDataList.put(entry.getKey(), Collections.singletonList(entry.getValue()));
        }

        return featureDataList;
    }
    /**
     * Report single classification predictions and features to DorraLin MLOps
     *
     * @param deploymentId The deployment id
     * @param modelId The model id
     * @param featureData The feature values
     * @param predictions A classification map for one item
     * @throws DRCommonException If a failure occurred
     */
    void reportClassificationPredictionsSc(
            String deploymentId,
            String modelId,
            Map<String, ?> featureData,
            Map<String, Double> predictions
    ) throws DRCommonException {

        // Unlike reportPredictionsData, which throws in this case, a missing channel makes this
        // method return without reporting anything.
        if (outputChannel == null) {
            //silently return
            return;
        }
        // Checking here avoids building the row before the drop; reportPredictionsData repeats the
        // same check.
        if (reportQueue.isMetricQueueFull()) {
            MLOpsStatsInternal.getInstance().incTotalBufferDrops();
            return;  //silently return
        }

        // Class names and probabilities come from one pass over the map, so they stay in the same
        // order; {"yes": 0.7, "no": 0.3} gives names [yes, no] and one row [0.7, 0.3] in the map's
        // iteration order.
        Map<String, List<Object>> featureDataList = convertFeatureDataList(featureData);
        List<String> classNames = new ArrayList<>();
        List<Double> predictionsList = new ArrayList<>();

        for (Map.Entry<String, Double> entry : predictions.entrySet()) {
            classNames.add(entry.getKey());
            predictionsList.add(entry.getValue());
        }
        // The probabilities form a single row, so predictions is a one-element list of lists;
        // aggregation is off and neither tracking kind is skipped.
        reportPredictionsData(deploymentId, modelId, featureDataList,
                Collections.singletonList(predictionsList), null, classNames, false, false, false);
    }

    /**
     * Report single regression prediction and features to DorraLin MLOps
     *
     * @param deploymentId The deployment id
     * @param modelId The model id
     * @param featureData The feature values
     * @param prediction The prediction value
     * @throws DRCommonException If a failure occurred
     */
    void reportRegressionPredictionSc(
            String deploymentId,
            String modelId,
            Map<String, ?> featureData,
            double prediction
    ) throws DRCommonException {

        // As with the classification variant, a missing channel is ignored silently and a full
        // queue counts a drop without reporting.
        if (outputChannel == null) {
            return;
        }
        if (reportQueue.isMetricQueueFull()) {
            MLOpsStatsInternal.getInstance().incTotalBufferDrops();
            return;
        }

        Map<String, List<Object>> featureDataList = convertFeatureDataList(featureData);
        // The double is boxed and wrapped as a one-row list, with no association ids and no class
        // names, so validation treats it as regression.
        reportPredictionsData(deploymentId, modelId, featureDataList,
                Collections.singletonList(prediction), null, null, false, false, false);
    }

    /**
     * Report of predictions data.
     *
     * @param deploymentId              deploymentId associated with predictions
     * @param modelId                   modelId associated with predictions
     * @param featureData               feature data. key is the feature name and value is a list of the feature
     *                                  values. feature name should match with the training set feature name. cross
     *                                  feature value must match with the order of the prediction.
     * @param predictions               list of prediction values. this can be a list[float] for regression,
     *                                  list[list[float]], where the inner list holds the probability of each class,
     *                                  or list[dict[str, float]], where each map goes from class label to
     *                                  probability.
     * @param associationIds            list of association IDs corresponding to each prediction row. optional, but
     *                                  required for accuracy calculations
     * @param classNames                list of class names.
     * @param statsAggregationEnabled   enable stats aggregation
     * @param skipDriftTracking         flag to skip drift tracking
     * @param skipAccuracyTracking      flag to skip accuracy tracking
     * @return boolean whether the data was submitted
     * @throws DRCommonException error reporting predictions
     */

    @SuppressWarnings({"PMD.ExcessiveMethodLength", "PMD.CyclomaticComplexity", "PMD.NPathComplexity"})
    public boolean reportPredictionsData(String deploymentId,
                                         String modelId,
                                         Map<String, List<Object>> featureData,
                                         List<?> predictions,
                                         List<String> associationIds,
                                         List<String> classNames,
                                         boolean statsAggregationEnabled,
                                         Boolean skipDriftTracking,
                                         Boolean skipAccuracyTracking)
                                    throws DRCommonException {

        // Throws when no channel is set; a full queue returns false before any validation, so
        // invalid input is not reported as an error in that case.
        if (!validChannelAndQueue()) {
            return false;
        }

        // Empty maps and lists count as absent, the same as null.
        boolean featuresPresent = (featureData != null && !featureData.isEmpty());
        boolean predictionsPresent = (predictions != null && !predictions.isEmpty());
        boolean associationIdsPresent = (associationIds != null && !associationIds.isEmpty());

        int numFeatureRecords = 0;
        int numPredictions = 0;
        int numRows = 0;
        if (featuresPresent) {
            // The row count is taken from whichever column the map iterator yields first; the
            // other columns are not checked against it here.
            numFeatureRecords = featureData.entrySet().iterator().next().getValue().size();
            numRows = numFeatureRecords;
        }

        // When both inputs are present this count replaces the feature count, which the check
        // below requires to be equal anyway.
        if (predictionsPresent) {
            numPredictions = predictions.size();
            numRows = numPredictions;
        }

        if (!featuresPresent && !predictionsPresent) {
            throw new DRApiException("One of `featuresData` or `predictions` argument is required");
        } else if (featuresPresent && predictionsPresent) {
            // For example, 3 feature rows with 4 predictions throws here, before any validation or
            // submission.
            if (numFeatureRecords != numPredictions) {
                throw new DRApiException("Number of features (" + numFeatureRecords
                        + ") differ from number of predictions (" + numPredictions + ")");
            }
        }

        // validatePredictions may return a different list (labeled maps become probability lists)
        // and different class names (taken from the first map's keys), so both variables are
        // reassigned.
        if (predictionsPresent) {
            ValidatedInput validatedInput = validatePredictions(predictions, classNames);
            predictions = validatedInput.getPredictions();
            classNames = validatedInput.getClassNames();

            // Association ids are validated only when predictions are present; with features alone
            // they are passed on unchecked.
            if (associationIdsPresent) {
                validateAssociationIds(associationIds, numPredictions);
            }
        }

        // The aggregation path takes neither the association ids nor the two skip flags; only the
        // direct path sends them.
        if (statsAggregationEnabled) {
            aggregateStatsAndReport(deploymentId, modelId, featureData, predictions, classNames, numRows);
        } else {
            splitPredictionDataAndReport(deploymentId, modelId, featureData, predictions, associationIds,
                    classNames, numRows, skipDriftTracking, skipAccuracyTracking);
        }

        return true;
    }


    // Buckets rows by hour only when both timestamp settings are non-empty and the feature map has
    // the configured column; otherwise all rows go to one key with no timestamp.
    private void aggregateStatsAndReport(String deploymentId, String modelId, Map<String, List<Object>> featureData,
                                           List<?> predictions, List<String> classNames, int numStats)
            throws DRCommonException {
        if (this.predictionTimestampColumnName != null && !this.predictionTimestampColumnName.isEmpty()
                && this.predictionTimestampColumnFormat != null && !this.predictionTimestampColumnFormat.isEmpty()
                && featureData != null && featureData.containsKey(this.predictionTimestampColumnName)) {
            aggregateStatsAndReportWithPredictionTimestamp(deploymentId, modelId, featureData, predictions,
                    classNames, numStats);
        } else {
            aggregateStatsAndReportWithoutPredictionTimestamp(deploymentId, modelId, featureData, predictions,
                    classNames, numStats);
        }
    }

    // Parses a timestamp string with a Java pattern and truncates it to the hour. A pattern
    // without "yy" but with "mm" is treated as a time of day on epoch day 0, so "14:37:05" with
    // "HH:mm:ss" gives 14:00 on that day. Without any hour letter, "HH:" and "00:" are prefixed,
    // so "37:05" with "mm:ss" parses as 00:37:05 and becomes 00:00. The checks are case-sensitive:
    // "MM" is month and "mm" is minute.
    private static LocalDateTime convertStringToNearestHour(Object dateStrObj, String format) {
        LocalDate epoch = LocalDate.ofEpochDay(0);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
        // Timestamp column values must be Strings; any other type fails this cast with
        // ClassCastException.
        String dateStr = (String) dateStrObj;
        LocalDateTime date;
        if (!format.contains("yy") && format.contains("mm")) {
            LocalTime localTime;
            if (format.contains("H") || format.contains("h")) {
                localTime = LocalTime.parse(dateStr, formatter);
            } else {
                DateTimeFormatter updateFormatter = DateTimeFormatter.ofPattern("HH:" + format);
                localTime = LocalTime.parse("00:" + dateStr, updateFormatter);
            }
            date = LocalDateTime.of(epoch, localTime);
        } else {
            // A pattern with a year and any time field is parsed as a full date-time.
            if (format.contains("mm") || format.contains("H") || format.contains("h")) {
                date = LocalDateTime.parse(dateStr, formatter);
            } else {
                // A pattern with a year but no time fields is parsed as a date and placed at
                // midnight.
                LocalDate localDate = LocalDate.parse(dateStr, formatter);
                date = LocalDateTime.of(localDate, LocalTime.MIDNIGHT);
            }
        }
        return date.truncatedTo(ChronoUnit.HOURS);
    }

    // Cuts the rows into runs of consecutive rows whose timestamps fall in the same hour and
    // aggregates each run under its own hour key. The rows are not sorted, so hours [10, 10, 11,
    // 10] give slices [0,2), [2,3) and [3,4), and the first and third slices add into the same
    // aggregator because their keys match.
    private void aggregateStatsAndReportWithPredictionTimestamp(String deploymentId, String modelId,
                                                                                  Map<String, List<Object>> featureData,
                                                                                  List<?> predictions,
                                                                                  List<String> classNames,
                                                                                  int numStats) throws DRCommonException {
        String javaFormat = null;

        // A "%" marks a strftime-style pattern, which is converted to a Java pattern; any other
        // pattern is used as given.
        if (predictionTimestampColumnFormat.contains("%")) {
            javaFormat = TypeConversion.convertFormatDateUnixToJava(predictionTimestampColumnFormat);
        } else {
            javaFormat = predictionTimestampColumnFormat;
        }

        int startIndex = 0;

        List<Object> timestampList = featureData.get(predictionTimestampColumnName);

        // Reading index 0 requires the timestamp column to have at least one value; the caller
        // checked only that the key exists.
        LocalDateTime currentDate = convertStringToNearestHour(timestampList.get(0), javaFormat);

        // The first iteration compares row 0 with itself and never cuts; a cut happens only where
        // the hour changes.
        for (int idx = 0; idx < timestampList.size(); idx++) {
            LocalDateTime predictionTimestamp = convertStringToNearestHour(timestampList.get(idx), javaFormat);
            if (predictionTimestamp.compareTo(currentDate) != 0) {
                aggregateStatsAndReport(deploymentId, modelId, featureData, startIndex,
                        idx, predictions, classNames, numStats, currentDate);
                startIndex = idx;
                currentDate = predictionTimestamp;
            }
        }

        // The last run is never closed inside the loop, so it is reported here with the end bound
        // set to the column length.
        aggregateStatsAndReport(deploymentId, modelId, featureData, startIndex,
                timestampList.size(), predictions, classNames, numStats, currentDate);

    }

    // Cuts every feature column and the prediction list to [startIndex, endIndex) and aggregates
    // that slice; the row count passed on is the slice length, not numStats.
    private void aggregateStatsAndReport(String deploymentId, String modelId, Map<String,
                                                 List<Object>> featureData, int startIndex, int endIndex, List<?>
                                                 predictions, List<String> classNames, int numStats, LocalDateTime
                                                                predictionTimestamp) throws DRCommonException {

        Map<String, List<Object>> slicedFeatureData = null;
        List<?> slicedPredictions = null;
        if (featureData != null && !featureData.isEmpty()) {
            slicedFeatureData = new HashMap<>();
            for (Map.Entry<String, List<Object>> entry : featureData.entrySet()) {
                // subList returns a view over the caller's list, not a copy, so these slices
                // reflect the original data for as long as it is kept.
                slicedFeatureData.put(entry.getKey(), entry.getValue().subList(startIndex, endIndex));
            }
        }

        if (predictions != null && !predictions.isEmpty()) {
            slicedPredictions = predictions.subList(startIndex, endIndex);
        }

        reportAggregatedStats(deploymentId, modelId, predictionTimestamp, slicedFeatureData, slicedPredictions,
                classNames, endIndex - startIndex);

    }

    // Builds "deployment;model;" followed by the hour's epoch seconds in UTC, or nothing when
    // there is no timestamp. Hour 01:00 on epoch day 0 gives "d1;m1;3600", and the untimed key is
    // "d1;m1;". Splitting the untimed key drops the trailing empty part, which is how
    // reportAllAggregatedStats tells the two forms apart.
    private String buildStatsAggregatorKey(String deploymentId, String modelId, LocalDateTime predictionTimestamp) {
        StringBuilder sb = new StringBuilder();
        sb.append(deploymentId).append(KEY_SEPARATOR).append(modelId).append(KEY_SEPARATOR);
        if (predictionTimestamp != null) {
            sb.append(predictionTimestamp.toEpochSecond(ZoneOffset.UTC));
        }
        return sb.toString();
    }

    @SuppressWarnings({"PMD.ExcessiveParameterList"})
    private void reportAggregatedStats(String deploymentId,
                                       String modelId,
                                       LocalDateTime predictionTimestamp,
                                       Map<String, List<Object>> featureData,
                                       List<?> predictions,
                                       List<String> classNames,
                                       int numStats) throws DRCommonException {
        // One aggregator and one counter exist per key, each created on first use.
        String statsAggregatorKey = buildStatsAggregatorKey(deploymentId, modelId, predictionTimestamp);
        StatsAggregator statsAggregator =
                statsAggregatorMap.computeIfAbsent(statsAggregatorKey, k -> new StatsAggregator());
        int statsAggregationCount =
                statsAggregationCounterMap.computeIfAbsent(statsAggregatorKey, k -> 0);

        try {
            // Predictions are converted into the aggregator's input form using the class names,
            // and every configured limit is passed on each call.
            statsAggregator.aggregate(featureData, featureTypes,
                    StatsAggregationUtils.convertPredictionsForAggregation(predictions, classNames),
                    histogramBinCount, distinctCategoryCount, segmentAttributeList, segmentValuePerAttrCount);
            // numStats is the row count of this call's slice for this key.
            statsAggregationCount = statsAggregationCount + numStats;
            statsAggregationCounterMap.put(statsAggregatorKey, statsAggregationCount);
            // The threshold is checked only after the whole slice is added, so it can be overshot;
            // with a limit of 1000 and slices of 400 rows, the counter goes 400, 800, then 1200,
            // and the stats are sent after the third slice.
            if (statsAggregationCount >= statsAggregationMax) {
                reportAggregatedStats(new AggregatedStats(deploymentId, modelId,
                        DateUtil.localDateTimeAsStr(predictionTimestamp, ZoneOffset.UTC), statsAggregator));
                // Resetting the counter and replacing the aggregator starts a new accumulation for
                // the key, so rows already sent are not counted again.
                statsAggregationCounterMap.put(statsAggregatorKey, 0);
                statsAggregatorMap.put(statsAggregatorKey, new StatsAggregator());
            }
        } catch (StatsAggregationException e) {
            // Only the message of the aggregation error is kept in the DRApiException; the
            // original exception is not attached as the cause.
            throw new DRApiException("Fail to aggregate statistics - " + e.getMessage());
        }
    }

    // With no timestamp, every call for a deployment and model pair shares the key
    // "deployment;model;" and so accumulates into one aggregator.
    private void aggregateStatsAndReportWithoutPredictionTimestamp(String deploymentId,
                                                                   String modelId,
                                                                   Map<String, List<Object>> featureData,
                                                                   List<?> predictions,
                                                                   List<String> classNames,
                                                                   int numStats) throws DRCommonException {
        reportAggregatedStats(deploymentId, modelId, null, featureData, predictions, classNames,
                numStats);
    }

    public void reportAllAggregatedStats() {
        // This sends every aggregator still held, including those with partial counts, and then
        // drops them, so nothing is sent twice.
        statsAggregatorMap.forEach((statsAggregatorKey, statsAggregator) -> {
            // A key with a third part holds epoch seconds, which are turned back into a UTC
            // date-time and then into the same string form that threshold flushes use.
            String[] keys = statsAggregatorKey.split(KEY_SEPARATOR);
            // The ids are recovered by splitting on the separator, so they come back intact only
            // when they contain no semicolon.
            String deploymentId = keys[0];
            String modelId = keys[1];
            String tsString = null;
            if (keys.length > 2) {
                LocalDateTime localDateTime =
                        LocalDateTime.ofEpochSecond(Long.parseLong(keys[2]), 0, ZoneOffset.UTC);
                tsString = DateUtil.localDateTimeAsStr(localDateTime, ZoneOffset.UTC);
            }
            try {
                reportAggregatedStats(new AggregatedStats(deploymentId, modelId, tsString, statsAggregator));
            } catch (DRCommonException e) {
                // A failure for one key is logged and the loop goes on, so the other keys are
                // still sent; the failed aggregator is cleared with the rest below.
                logger.error("Fail to report aggregated stats: " + e.getMessage());
            }
        });
        // Both maps are cleared together after the loop, so the key sets stay in step and the next
        // report starts a new aggregator with a zero count.
        statsAggregatorMap.clear();
        statsAggregationCounterMap.clear();
    }

    // Sends prediction data directly, either as one record or in row chunks, carrying the
    // association ids and both skip flags.
    @SuppressWarnings({"PMD.ExcessiveParameterList"})
    private void splitPredictionDataAndReport(String deploymentId,
                                              String modelId,
                                              Map<String, List<Object>> featureData,
                                              List<?> predictions,
                                              List<String> associationIds,
                                              List<String> classNames,
                                              int numRows,
                                              boolean skipDriftTracking,
                                              boolean skipAccuracyTracking)
            throws DRCommonException {

        int byteLimit = outputChannel.getMessageByteSizeLimit();

        // A byte limit of -1 means the channel takes the whole batch in one record regardless of
        // its row count.
        if (byteLimit == -1) {
            submitMetricToQueue(deploymentId, modelId, featureData, predictions, associationIds,
                                classNames, skipDriftTracking, skipAccuracyTracking);
            return;
        }

        int numRowsInOneMessage = outputChannel.getFeatureDataRowsInOneMessage();
        int startIndex = 0;
        // With 2500 rows and 1000 rows per message, the loop submits [0,1000), [1000,2000) and
        // [2000,2500), then stops because endIndex equals numRows.
        int endIndex =  Math.min(numRowsInOneMessage, numRows);

        // The body always runs at least once, so zero rows still produce one submission with empty
        // slices.
        while (true) {
            submitMetricToQueue(deploymentId, modelId, featureData, predictions, associationIds,
                                classNames, startIndex, endIndex, skipDriftTracking, skipAccuracyTracking);

            if (endIndex == numRows) {
                break;
            }

            startIndex = endIndex;
            endIndex =  Math.min(startIndex + numRowsInOneMessage, numRows);
        }
    }

    // Cuts each present part to [startIndex, endIndex); an absent part becomes an empty map or
    // list instead of null, so every chunk's record gets non-null containers.
    @SuppressWarnings({"PMD.ExcessiveParameterList"})
    private void submitMetricToQueue(String deploymentId,
                                     String modelId,
                                     Map<String, List<Object>> featureData,
                                     List<?> predictions,
                                     List<String> associationIds,
                                     List<String> classNames,
                                     int startIndex,
                                     int endIndex,
                                     boolean skipDriftTracking,
                                     boolean skipAccuracyTracking)
            throws DRCommonException {

        Map<String, List<Object>> currentFeatureDataPerRecord = new HashMap<>();
        List<?> currentPredictionsPerRecord = new ArrayList<>();
        List<String> currentAssociationIdsPerRecord = new ArrayList<>();

        if (featureData != null && !featureData.isEmpty()) {
            for (Map.Entry<String, List<Object>> entry : featureData.entrySet()) {
                String key = entry.getKey();
                List<Object> value = entry.getValue();
                currentFeatureDataPerRecord.put(key, value.subList(startIndex, endIndex));
            }
        }

        if (predictions != null && !predictions.isEmpty()) {
            currentPredictionsPerRecord = predictions.subList(startIndex, endIndex);
        }

        if (associationIds != null && !associationIds.isEmpty()) {
            // Association ids are sliced with the same bounds as the predictions, which relies on
            // them being the same length, as validateAssociationIds checks when predictions are
            // present.
            currentAssociationIdsPerRecord = associationIds.subList(startIndex, endIndex);
        }

        submitMetricToQueue(deploymentId, modelId, currentFeatureDataPerRecord,
                            currentPredictionsPerRecord, currentAssociationIdsPerRecord,
                            classNames, skipDriftTracking, skipAccuracyTracking);
    }

    // Builds one PredictionsData from whatever it receives; the constructor takes the class names
    // before the association ids, unlike this method's parameter order.
    @SuppressWarnings({"PMD.ExcessiveParameterList"})
    private void submitMetricToQueue(String deploymentId,
                                     String modelId,
                                     Map<String, List<Object>> featureData,
                                     List<?> predictions,
                                     List<String> associationIds,
                                     List<String> classNames,
                                     boolean skipDriftTracking,
                                     boolean skipAccuracyTracking)
            throws DRCommonException {
        PredictionsData predictionsData = new PredictionsData(deploymentId,
                                                              modelId,
                                                              featureData,
                                                              predictions,
                                                              classNames,
                                                              associationIds,
                                                              skipDriftTracking,
                                                              skipAccuracyTracking);
        reportQueue.submit(predictionsData);

    }

    /**
     * Report the tuple of association ID and actual value to DorraLin MLOps.
     * @param deploymentId to associate actuals with
     * @param modelId to associate actuals with
     * @param actualsList       list of actual data, i.e. entries in the List.
     *                          The structure of each object in the List is a map
     *                          with the following keys:
     *                          `actualValue`, `associationId` and `timestamp` required.
     *                          `wasActedOn` is optional.
     * @return boolean on if data was successfully submitted
     */
    @SuppressWarnings("PMD.CyclomaticComplexity")
    public boolean reportActuals(String deploymentId, String modelId,
                                 List<Map<String, Object>> actualsList) throws DRCommonException {
        // A null list is rejected before the channel and queue checks, so it throws even when the
        // queue is full.
        if (actualsList == null) {
            throw new DRInvalidValue("actualsList argument is null");
        }

        if (outputChannel == null) {
            throw new DRApiException("Output channel is not set.");
        }

        if (reportQueue.isMetricQueueFull()) {
            MLOpsStatsInternal.getInstance().incTotalBufferDrops();
            return false;
        }

        // The whole list is validated before anything is queued, so one bad entry means no chunk
        // of the batch is sent.
        validateActualsListOfMaps(actualsList);

        int byteLimit = outputChannel.getMessageByteSizeLimit();
        int numRowsInOneMessage = outputChannel.getFeatureDataRowsInOneMessage();

        // Unlike the prediction path, sending everything in one record needs both the byte limit
        // and the row limit to be -1.
        if (byteLimit == -1 && numRowsInOneMessage == -1) {
            submitActualsToQueue(deploymentId, modelId, actualsList);
            return true;
        }

        int numRows = actualsList.size();

        int startIndex = 0;
        // Chunks follow the prediction scheme; with a positive row limit of 100 and 250 entries
        // the sublists are [0,100), [100,200) and [200,250), and an empty list still yields one
        // empty submission.
        int endIndex = Math.min(numRowsInOneMessage, numRows);

        while (true) {
            List<Map<String, Object>> subList = actualsList.subList(startIndex, endIndex);
            submitActualsToQueue(deploymentId, modelId, subList);

            if (endIndex == numRows) {
                break;
            }
            startIndex = endIndex;
            endIndex =  Math.min(startIndex + numRowsInOneMessage, numRows);
        }

        return true;
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    private void validateActualsListOfMaps(List<Map<String, Object>> actualsList) throws DRCommonException {
        // Each entry must have actualValue (string or number), associationId and timestamp;
        // wasActedOn is optional but must be a Boolean when present and not null. The first bad
        // entry stops the whole batch.
        for (Map<String, Object> m: actualsList) {
            // Missing keys and bad values throw different exception types: DRCommonException for a
            // missing actualValue, DRUnsupportedType for its bad type, DRApiException for a
            // missing associationId or timestamp, and DRInvalidValue for a non-Boolean wasActedOn.
            if (!m.containsKey("actualValue")) {
                throw new DRCommonException(String.format("%s key is missing in %s",
                        "actualValue", m.toString()));
            }

            Object actualValue = m.get("actualValue");
            // Strings and the boxed numeric types accepted by isPrimitivePrediction pass; a null
            // value, a Boolean or a BigDecimal is rejected.
            if (actualValue == null || (!(actualValue instanceof String) && !isPrimitivePrediction(actualValue))) {
                throw new DRUnsupportedType(String.format("%s must be either string, int, double, or float, '%s'",
                        "actualValue", actualValue));
            }

            // For associationId and timestamp only the presence of the key is checked, so a null
            // value under either key passes.
            if (!m.containsKey("associationId")) {
                throw new DRApiException(String.format("%s missing in %s",
                        "associationId", m.toString()));
            }

            if (m.get("wasActedOn") != null && !(m.get("wasActedOn") instanceof Boolean)) {
                throw new DRInvalidValue(String.format("%s should be boolean, '%s'",
                        "wasActedOn", m.get("wasActedOn").toString()));

            }

            if (!m.containsKey("timestamp")) {
                throw new DRApiException(String.format("%s is missing in %s",
                        "timestamp", m.toString()));
            }

        }
    }

    private void submitActualsToQueue(String deploymentId, String modelId,
                                      List<Map<String, Object>> actualsList) throws DRCommonException {

        // Each call wraps the given list, or the sublist view passed in, into one ActualsData
        // record.
        ActualsData actualsDataMetric = new ActualsData(deploymentId, modelId, actualsList);
        reportQueue.submit(actualsDataMetric);
    }

    @SuppressWarnings("PMD.SimplifyBooleanReturns")
    public static boolean isPrimitivePrediction(Object prediction) {
        // getClass on an object never returns a primitive class, so in practice only Double,
        // Integer, Long, Short and Float pass; Byte, BigDecimal and Boolean do not, and a null
        // argument throws NullPointerException at getClass.
        if (prediction.getClass().isPrimitive() || prediction instanceof Double
                || prediction instanceof Integer || prediction instanceof Long || prediction instanceof Short
                || prediction instanceof Float) {
            return true;
        }
        return false;

    }

    public void shutdown() throws DRCommonException {
        // Delegates to the queue; any aggregators still in the maps are not flushed here, which
        // reportAllAggregatedStats does when called first.
        reportQueue.shutdown();
    }

    IOutputChannel<Record> getOutputChannel() {
        return outputChannel;
    }

   // Picks the prediction shape from the first element: a List means probability rows, a boxed
   // number means regression, a Map means labeled probabilities. Every element is then checked
   // against that shape. Labeled maps are turned into probability lists ordered by the class
   // names, and the class names are taken from the first map's keys when none were given.
   @SuppressWarnings( { "PMD.CyclomaticComplexity", "PMD.ModifiedCyclomaticComplexity",
                       "PMD.StdCyclomaticComplexity", "PMD.NPathComplexity"})
   private ValidatedInput validatePredictions(List<?> predictions, List<String> classNames) throws DRCommonException {
        boolean likelyLabeledClassificationPredictions = false;
        boolean likelyClassificationPredictions = false;
        boolean likelyRegressionPredictions = false;

        boolean classNamesPresent = (classNames != null && !classNames.isEmpty());
        List<List<Double>> condensedPredictions = new ArrayList<>();
        int numClasses = 0;
        // Supplied class names must number at least two; a single name is rejected even for
        // regression predictions.
        if (classNamesPresent) {
            numClasses = classNames.size();
            if (numClasses < 2) {
                throw new DRApiException("Number of input classes should be at least 2");
            }
        }

        // Only the first element sets the shape, so a later element of a different kind is
        // reported as malformed rather than changing the detected type.
        Object firstPrediction = predictions.get(0);

        if (firstPrediction instanceof List) {
            likelyClassificationPredictions = true;
            // Without class names, the first row's length sets the expected class count for every
            // row; [[0.2, 0.8], [0.1, 0.9]] gives 2.
            if (numClasses == 0) {
                numClasses = ((List<?>) firstPrediction).size();
            }
        } else if (isPrimitivePrediction(firstPrediction)) {
            likelyRegressionPredictions = true;
        } else if (firstPrediction instanceof Map) {
            likelyLabeledClassificationPredictions = true;
            // Names are derived only when classNames is null; an empty list given by the caller is
            // kept as is.
            if (classNames == null) {
                classNames = new ArrayList<>();
                for (Object name : ((Map<?,?>) firstPrediction).keySet()) {
                    if (name instanceof String) {
                        classNames.add((String) name);
                    } else {
                        throw new DRApiException("Invalid prediction class name mapping: '" + name.getClass() + "'");
                    }
                }
            }
        } else {
            throw new DRApiException("Invalid prediction class: '" + firstPrediction.getClass() + "'");
        }
        final String malformedClassificationMessage =
                "Malformed entry for classification predictions, expecting a 'list' of prediction "
                + "probabilities, but got '";

        for (Object prediction : predictions) {
            if (likelyClassificationPredictions) {

                if (!(prediction instanceof List)) {
                    throw new DRApiException(malformedClassificationMessage + prediction.getClass().getName() + "'");
                } else {
                    int numPredictionProbabilities = ((List<?>) prediction).size();
                    // A row with fewer than two probabilities is rejected even if it matches the
                    // class count.
                    if (numPredictionProbabilities < 2) {
                        throw new DRApiException("Prediction probabilities should be at least 2, corresponding to each "
                                + "class of classification deployment");
                    }
                    if (numClasses != numPredictionProbabilities) {
                        throw new DRApiException("Number of classes (" + numClasses
                                + " differ from number of "
                                + " prediction probabilities (" + numPredictionProbabilities + ") for prediction "
                                + prediction);
                    }
                    for (Object probability : (List<?>) prediction) {
                        if (!isPrimitivePrediction(probability)) {
                            throw new DRApiException("Malformed prediction probability for classification "
                                    + " predictions, expecting a Number (float/double), but got '"
                                    + probability.getClass().getName() + "'");
                        } else {
                            // The value is parsed from its string form, so each accepted boxed
                            // number yields a double, which is then checked against the inclusive
                            // range 0.0 to 1.0.
                            double doubleProbability = Double.valueOf(probability.toString());
                            if (doubleProbability < 0.0 || doubleProbability > 1.0) {
                                throw new DRApiException("Probability value needs to be between 0.0 and 1.0, value: " +
                                        doubleProbability);
                            }
                        }
                    }
                }
            } else if (likelyRegressionPredictions) {

                // Regression rows are checked only for type; class names pass through unchanged.
                if (!isPrimitivePrediction(prediction)) {
                    throw new DRApiException("Badly formatted entry for regression predictions.");
                }

            } else if (likelyLabeledClassificationPredictions) {

                if (!(prediction instanceof Map)) {
                    throw new DRApiException("Badly formatted entry for labeled classification predictions.");
                } else {
                    if (classNames == null) {
                        throw new DRApiException("Labeled prediction classes must have classNames set.");
                    }

                    List<Double> predictionProbabilities = new ArrayList<>();
                    // Values are read in class-name order, so {"b": 0.8, "a": 0.2} with names [a,
                    // b] becomes [0.2, 0.8]; keys not named are ignored.
                    for (String className : classNames) {
                        Object value = ((Map<?,?>) prediction).get(className);
                        if (value == null) {
                            throw new DRApiException("Labeled prediction classes missing expected class " + className);
                        }

                        if (!isPrimitivePrediction(value)) {
                            throw new DRApiException("Labeled prediction classes must have numerical values.");
                        }

                        // This cast holds because every type isPrimitivePrediction accepts is a
                        // Number; unlike list rows, labeled values are not checked against the 0.0
                        // to 1.0 range.
                        predictionProbabilities.add(((Number) value).doubleValue());
                    }

                    if (predictionProbabilities.size() != classNames.size()) {
                        throw new DRApiException("Labeled prediction classes missing some classes.");
                    }
                    condensedPredictions.add(predictionProbabilities);
                }

            } else {
                throw new DRApiException("Invalid prediction class: '" + prediction.getClass() + "'");
            }
        }

        // Only labeled input is replaced; list and regression predictions are returned as the same
        // list object that came in.
        if (likelyLabeledClassificationPredictions) {
            predictions = condensedPredictions;
        }

        return new ValidatedInput(predictions, classNames);
    }

    // A missing channel throws, while a full queue counts a drop and returns false, so callers can
    // tell a setup problem from back-pressure.
    private boolean validChannelAndQueue() throws DRApiException {
           if (outputChannel == null) {
               throw new DRApiException("Output channel is not set.");
           }

           if (reportQueue.isMetricQueueFull()) {
               MLOpsStatsInternal.getInstance().incTotalBufferDrops();
               return false;
           }
           return true;
    }

    // Validates a time-series builder, writes the validated predictions, class names and renamed
    // request parameters back into it, and submits one PredictionsData built from it. Unlike
    // reportPredictionsData, nothing is split into chunks and features are not compared with
    // predictions.
    public boolean reportRawTimeSeriesPredictionsData(MLOpsTimeSeriesPredictionsDataBuilder timeSeriesPredictionsDataBuilder)
           throws DRCommonException {

           if (!validChannelAndQueue()) {
               return false;
           }

           Map<String, List<Object>> featureData = timeSeriesPredictionsDataBuilder.getFeatures();
           List<?> predictions = timeSeriesPredictionsDataBuilder.getPredictions();
           List<String> associationIds = timeSeriesPredictionsDataBuilder.getAssociationIds();
           List<String> classNames = timeSeriesPredictionsDataBuilder.getClassNames();

           boolean featuresPresent = (featureData != null && !featureData.isEmpty());
           boolean predictionsPresent = (predictions != null && !predictions.isEmpty());
           boolean associationIdsPresent = (associationIds != null && !associationIds.isEmpty());

           if (!featuresPresent && !predictionsPresent) {
               throw new DRApiException("One of `featuresData` or `predictions` argument is required");
           }

           // Only the first column's length is checked against the limit; other columns are not
           // measured.
           if (featuresPresent) {
               int numFeatureRecords = featureData.entrySet().iterator().next().getValue().size();
               if (numFeatureRecords > MAX_TS_FEATURES) {
                   throw new DRApiException("MLOps library currently supports posting only "
                                            + MAX_TS_FEATURES + " features in a single call");
               }
           }

           if (predictionsPresent) {
               // The count is taken from the list before validation, which is the same length as
               // the validated one, since labeled conversion keeps one row per prediction.
               int numPredictions = predictions.size();

               ValidatedInput validatedInput = validatePredictions(predictions, classNames);
               timeSeriesPredictionsDataBuilder.setPredictions(validatedInput.getPredictions());
               timeSeriesPredictionsDataBuilder.setClassNames(validatedInput.getClassNames());

               // The size check runs after validation, so an oversized list that is also malformed
               // throws the validation error instead.
               if (predictions.size() > MAX_TS_PREDICTIONS) {
                   throw new DRApiException("MLOps library currently supports posting only "
                                            + MAX_TS_PREDICTIONS + " predictions in a single call");
               }

               // This reads the predictions just set on the builder, so the forecast distance, row
               // index, partition and series id counts are compared with the validated list.
               validateTimeSeriesPredictionReport(timeSeriesPredictionsDataBuilder);
               if (associationIdsPresent) {
                   validateAssociationIds(associationIds, numPredictions);
               }

               // Request parameters are renamed only when predictions are present; a features-only
               // report keeps them as given.
               timeSeriesPredictionsDataBuilder.setRequestParameters(updateRequestParameters(
                       timeSeriesPredictionsDataBuilder.getRequestParameters()));
           }

          PredictionsData predictionsData = new PredictionsData(timeSeriesPredictionsDataBuilder);
          reportQueue.submit(predictionsData);

          return true;
    }

    private void validateTimeSeriesPredictionReport(MLOpsTimeSeriesPredictionsDataBuilder timeSeriesPredictionsDataBuilder)
                                                    throws DRCommonException {
        // Request parameters must be non-empty, and forecast distance, row index and partition
        // must each hold one value per prediction; series ids are optional but must match that
        // count when given.
        Map<String, Object> requestParameters = timeSeriesPredictionsDataBuilder.getRequestParameters();
        List<Integer> forecastDistances = timeSeriesPredictionsDataBuilder.getForecastDistance();
        List<Integer> rowIndexes = timeSeriesPredictionsDataBuilder.getRowIndex();
        List<String> partitions = timeSeriesPredictionsDataBuilder.getPartition();
        List<String> seriesIds = timeSeriesPredictionsDataBuilder.getSeriesId();
        boolean seriesIdsPresent = (seriesIds != null && !seriesIds.isEmpty());

        if (requestParameters == null || requestParameters.isEmpty()) {
            throw new DRApiException("'requestParameters' are required to report raw time series predictions");
        }

        int expectedCount = timeSeriesPredictionsDataBuilder.getPredictions().size();
        validateParameter(forecastDistances, "forecast distance", expectedCount);
        validateParameter(rowIndexes, "row index", expectedCount);
        validateParameter(partitions, "partition", expectedCount);

        if (seriesIdsPresent) {
            validateParameter(seriesIds,"series id", expectedCount);
        }
    }

    // A null or empty list counts as missing; otherwise its size must equal expectedCount exactly,
    // so 5 predictions with 4 partitions throws.
    private void validateParameter(List<?> parameter, String paramName, int expectedCount) throws DRCommonException {
        if (parameter == null || parameter.isEmpty()) {
            throw new DRApiException("'" + paramName + "' values are required to report time series predictions");
        } else if (parameter.size() != expectedCount) {
            throw new DRApiException("Number of predictions and '" + paramName + "' values should be the same");
        }
    }

    // Builds a new map with camelCase keys: snake_case names listed in requestParametersMapping
    // are renamed, camelCase names already listed are kept, and all others are dropped. With both
    // "forecast_point" and "forecastPoint" present, both write "forecastPoint" and the input map's
    // iteration order decides which value remains.
    private Map<String, Object> updateRequestParameters(Map<String, Object> requestParameters) {
        Map<String, Object> updatedRequestParameters = new HashMap<>();
        Collection<String> camelCaseValues = requestParametersMapping.values();

        for (Map.Entry<String, Object> param: requestParameters.entrySet())  {
            String key = param.getKey();
            Object value = param.getValue();

            if (requestParametersMapping.containsKey(key)) {
                String newKey = requestParametersMapping.get(key);
                updatedRequestParameters.put(newKey, value);
            } else if (camelCaseValues.contains(key)) {
                updatedRequestParameters.put(key, value);
            }
        }
        return updatedRequestParameters;
    }

    // Requires one id per prediction and no duplicates; ["a", "b", "a"] fails because the set
    // holds 2 values for 3 ids.
    private void validateAssociationIds(List<String> associationIds, int numPredictions) throws DRCommonException {
          validateParameter(associationIds, "association ids", numPredictions);

          Set<String> associationIdSet = new HashSet<>(associationIds);
          if (associationIdSet.size() != associationIds.size()) {
              throw new DRCommonException(("All association ids should be unique, association ids uniquely identify "
                      + "each individual prediction"));
          }
    }

    // The queue check runs before the emptiness check, so with a full queue even empty stats count
    // a drop; empty stats with room in the queue return false without being submitted.
    public boolean reportAggregatedStats(AggregatedStats aggregatedStats) throws DRCommonException {
        if (validChannelAndQueue() && !aggregatedStats.isEmpty()) {
            reportQueue.submit(aggregatedStats);
            return true;
        }
        return false;
    }

    /**
     * Report the prediction stats.
     * @param predictionStatsBuilder prediction stats builder
     * @return boolean whether the data was submitted
     * @throws DRCommonException validation error or channel is not set
     */
    public boolean reportPredictionStats(PredictionStatsBuilder predictionStatsBuilder) throws DRCommonException {
        // Channel and queue are checked first, then the builder is validated, and it is built only
        // when valid, so invalid stats throw DRApiException carrying the validator's message.
        if (!validChannelAndQueue()) {
            return false;
        }
        PredictionStatsValidator predictionStatsValidator = new PredictionStatsValidator(predictionStatsBuilder);
        if (!predictionStatsValidator.isValid()) {
            String validationError = predictionStatsValidator.getValidationError();
            throw new DRApiException("Invalid prediction stats: " + validationError);
        }
        PredictionStats predictionStats = predictionStatsBuilder.build();
        reportQueue.submit(predictionStats);
        return true;
    }

    // Pairs the prediction list and class names returned by validatePredictions; it stores the
    // references it is given, and either may differ from what the caller passed in.
    public static class ValidatedInput {
        private List<?> predictions;
        private List<String> classNames;

        public ValidatedInput(List<?> predictions, List<String> classNames) {
            this.predictions = predictions;
            this.classNames = classNames;
        }

        public List<String> getClassNames() {
            return classNames;
        }

        public List<?> getPredictions() {
            return predictions;
        }

    }

}
