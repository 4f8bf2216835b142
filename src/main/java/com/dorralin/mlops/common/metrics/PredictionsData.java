/*
 * Holds one batch of prediction records for a deployment and model: per-feature value columns, the
 * predictions, class names and association ids, plus time-series extras (request parameters,
 * forecast distances, row indexes, partitions, series ids) when built from
 * MLOpsTimeSeriesPredictionsDataBuilder. Each constructor first estimates a byte size for the
 * batch and passes it, with the PREDICTIONS_DATA type, to Metric, then stores copies of the
 * incoming collections, so the caller's later edits to its lists do not reach this object. The two
 * flags mark records to leave out of drift or accuracy tracking. After construction,
 * convertDoubleToInt can turn whole-number Double feature columns into Long columns in place.
 */
package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.MLOpsTimeSeriesPredictionsDataBuilder;
import com.dorralin.mlops.common.enums.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredictionsData extends Metric {
    /**
     * Maps each feature name to its column of values, one value per record; convertDoubleToInt may
     * replace a column with a converted list.
     */
    private Map<String, List<Object>> features;
    private List<?> predictions;
    private List<String> classNames;
    private List<String> associationIds;
    private Map<String, Object> requestParameters;
    /**
     * This field, the fields below it and requestParameters are set only by the builder
     * constructor and stay null when another constructor is used.
     */
    private List<Integer> forecastDistance;
    private List<Integer> rowIndex;
    private List<String> partition;
    private List<String> seriesId;

    // When the skipDriftTracking is true, this record should not contribute to drift tracking
    private boolean skipDriftTracking;

    // When the skipAccuracyTracking is true, this record should not contribute to accuracy tracking
    private boolean skipAccuracyTracking;

    private static final Logger logger = LoggerFactory.getLogger(PredictionsData.class);

    /**
     * Tracks drift and accuracy for every record, since both skip flags are false, and passes a
     * null timestamp on to Metric.
     */
    public PredictionsData(String deploymentId, String modelId,
                           Map<String, List<Object>> featureData,
                           List<?> predictions,
                           List<String> classNames,
                           List<String> associationIds){
        this(deploymentId, modelId, featureData, predictions, classNames, associationIds,
                null, false, false);
    }

    public PredictionsData(String deploymentId, String modelId,
                           Map<String, List<Object>> featureData,
                           List<?> predictions,
                           List<String> classNames,
                           List<String> associationIds,
                           boolean skipDriftTracking,
                           boolean skipAccuracyTracking){
        this(deploymentId, modelId, featureData, predictions, classNames, associationIds,
                null, skipDriftTracking, skipAccuracyTracking);
    }

    // This is for internal use.
    private PredictionsData(String deploymentId, String modelId,
                            Map<String, List<Object>> featureData,
                            List<?> predictions,
                            List<String> classNames,
                            List<String> associationIds,
                            String timestamp,
                            boolean skipDriftTracking,
                            boolean skipAccuracyTracking){
        // The size is estimated from the caller's collections before the copies below are made; a
        // null argument adds nothing to the estimate and is stored as null.
        super(deploymentId, modelId, DataType.PREDICTIONS_DATA, timestamp,
                calculateEstimateSize(featureData, predictions, classNames, associationIds));
        this.features = mapCopy(featureData);
        this.predictions = listCopy(predictions);
        this.classNames = listCopy(classNames);
        this.associationIds = listCopy(associationIds);

        this.skipDriftTracking = skipDriftTracking;
        this.skipAccuracyTracking = skipAccuracyTracking;
    }

    /**
     * Unlike the other constructors, takes its timestamp from the builder and also copies the
     * time-series fields; the request parameters map is copied one level deep, so its values are
     * shared with the builder.
     */
    public PredictionsData(MLOpsTimeSeriesPredictionsDataBuilder predictionDataBuilder) {
        super(predictionDataBuilder.getDeploymentId(),
                predictionDataBuilder.getModelId(),
                DataType.PREDICTIONS_DATA,
                predictionDataBuilder.getTimestamp(),
                calculateEstimateSize(predictionDataBuilder));

        this.features = mapCopy(predictionDataBuilder.getFeatures());
        this.predictions = listCopy(predictionDataBuilder.getPredictions());
        this.classNames = listCopy(predictionDataBuilder.getClassNames());
        this.associationIds = listCopy(predictionDataBuilder.getAssociationIds());

        this.requestParameters = new HashMap<>(predictionDataBuilder.getRequestParameters());
        this.forecastDistance = listCopy(predictionDataBuilder.getForecastDistance());
        this.rowIndex = listCopy(predictionDataBuilder.getRowIndex());
        this.partition = listCopy(predictionDataBuilder.getPartition());
        this.seriesId = listCopy(predictionDataBuilder.getSeriesId());

        this.skipDriftTracking = predictionDataBuilder.isDriftTrackingSkipped();
        this.skipAccuracyTracking = predictionDataBuilder.isAccuracyTrackingSkipped();
    }

    /**
     * Sums a rough byte count: 8 per feature cell, taking every column to have as many rows as the
     * first one the map returns, 8 per prediction, and one per character of each class name and
     * association id. Example: 3 features of 10 rows, 10 predictions, class names "yes" and "no"
     * and no association ids give 3*10*8 + 10*8 + 5 = 325.
     */
    private static long calculateEstimateSize(Map<String, List<Object>> featureData, List<?> predictions,
                                              List<String> classNames, List<String> associationIds){
        long estimateSize = 0;
        if(featureData != null && !featureData.isEmpty()){
            // assume the size of all the feature is the same
            int numRecords = featureData.entrySet().iterator().next().getValue().size();
            int numFeatures = featureData.size();
            // assume it is a double or long or a short string
            estimateSize += numFeatures * numRecords * 8;
        }

        if(predictions != null && !predictions.isEmpty()){
            estimateSize += predictions.size() * 8;
        }

        if(classNames != null && !classNames.isEmpty()){
            for(String name : classNames){
                estimateSize += name.length();
            }
        }

        if(associationIds != null && !associationIds.isEmpty()){
            for(String associationId : associationIds){
                estimateSize += associationId.length();
            }
        }

        return estimateSize;
    }

    /**
     * Counts the same parts as the overload above, using long arithmetic. It also adds one per
     * character of each series id and partition, 4 per forecast distance and row index, and, for
     * each request parameter, its string length or 4 for a non-string value. Example: series ids
     * "a1" and "b22" plus 2 row indexes add 5 + 8 = 13.
     */
    private static long calculateEstimateSize(MLOpsTimeSeriesPredictionsDataBuilder predictionDataBuilder){
        long estimateSize = 0;
        Map<String, List<Object>> featureData = predictionDataBuilder.getFeatures();
        if(featureData != null && !featureData.isEmpty()){
            // assume the size of all the feature is the same
            int numRecords = featureData.entrySet().iterator().next().getValue().size();
            int numFeatures = featureData.size();
            // assume it is a double or long or a short string
            estimateSize += (long) numFeatures * numRecords * 8L;
        }

        if(predictionDataBuilder.getPredictions() != null && !predictionDataBuilder.getPredictions().isEmpty()){
            estimateSize += predictionDataBuilder.getPredictions().size() * 8L;
        }

        if(predictionDataBuilder.getClassNames() != null && !predictionDataBuilder.getClassNames().isEmpty()){
            for(String name : predictionDataBuilder.getClassNames()){
                estimateSize += name.length();
            }
        }

        if(predictionDataBuilder.getAssociationIds() != null && !predictionDataBuilder.getAssociationIds().isEmpty()){
            for(String associationId : predictionDataBuilder.getAssociationIds()){
                estimateSize += associationId.length();
            }
        }

        if(predictionDataBuilder.getSeriesId() != null && !predictionDataBuilder.getSeriesId().isEmpty()){
            for(String seriesId : predictionDataBuilder.getSeriesId()){
                estimateSize += seriesId.length();
            }
        }

        if(predictionDataBuilder.getPartition() != null && !predictionDataBuilder.getPartition().isEmpty()){
            for(String partition : predictionDataBuilder.getPartition()){
                estimateSize += partition.length();
            }
        }

        if(predictionDataBuilder.getForecastDistance() != null && !predictionDataBuilder.getForecastDistance().isEmpty()){
            estimateSize += predictionDataBuilder.getForecastDistance().size() * 4L;
        }

        if(predictionDataBuilder.getRowIndex() != null && !predictionDataBuilder.getRowIndex().isEmpty()){
            estimateSize += predictionDataBuilder.getRowIndex().size() * 4L;
        }

        if(predictionDataBuilder.getRequestParameters() != null && !predictionDataBuilder.getRequestParameters().isEmpty()) {
            for(Map.Entry<String, Object> entry : predictionDataBuilder.getRequestParameters().entrySet()){
                if (entry.getValue() instanceof String) {
                    estimateSize += ((String) entry.getValue()).length();
                }else {
                    // non-string values count as a fixed size
                    estimateSize += 4;
                }
            }
        }

        return estimateSize;
    }

    /**
     * Makes a new list whose elements are shared with the source; null stays null, so an absent
     * field remains absent.
     */
    private static <T> List<T> listCopy(List<? extends T> src) {
        return src == null ? null : new ArrayList<>(src);
    }

    /**
     * Copies the map and each column list, so adding or removing values in the caller's lists
     * leaves this object unchanged; a null column stays null.
     */
    private static Map<String, List<Object>> mapCopy(Map<String, List<Object>> map) {
        if (map == null) {
            return null;
        }
        Map<String, List<Object>> copy = new HashMap<>();
        for (Map.Entry<String, List<Object>> entry: map.entrySet()) {
            copy.put(entry.getKey(), listCopy(entry.getValue()));
        }
        return copy;
    }

    /**
     * The getters return the stored collections themselves, so changes made through them alter
     * this object.
     */
    public Map<String, List<Object>> getFeatures(){ return this.features; }
    public List<?> getPredictions(){ return this.predictions; }
    public List<String> getClassNames(){ return this.classNames; }
    public List<Integer> getForecastDistance() {return this.forecastDistance;}
    public List<String> getSeriesId() {return this.seriesId;}
    public List<Integer> getRowIndex() {return this.rowIndex;}
    public List<String> getPartition() {return this.partition;}
    public Map<String, Object> getRequestParameters() {return this.requestParameters;}
    public List<String> getAssociationIds(){ return this.associationIds; }

    /**
     * Works all or nothing. It returns a new list only if every non-null value is a whole-number
     * Double, turning each into a Long and keeping nulls in place. The first fractional value or
     * non-Double element makes it return the input list unchanged. Example: [1.0, null, 3.0]
     * becomes [1, null, 3] as Longs, while [1.0, 2.5] comes back as the same input list.
     */
    private List<Object> convertToInt(List<Object> input) {
        List<Object> longList = new ArrayList<>();
        try {
            for (Object val: input) {
                if (val == null) {
                    longList.add(null);
                    continue;
                }
                Double doubleVal = (Double) val;
                long longVal = doubleVal.longValue();
                // A whole number is unchanged by the round trip through long, which is how
                // fractional values are caught; 2.5 truncates to 2, which differs from 2.5.
                if (doubleVal != null && longVal == doubleVal){
                    longList.add(longVal);
                } else {
                    return input;
                }
            }
        } catch (ClassCastException e) {
            return input;
        }
        return longList;
    }

    @Override
    public void convertDoubleToInt(){
        if (this.features != null) {
            for (Map.Entry<String, List<Object>> entry: this.features.entrySet()) {
                // Only the first element decides whether to try conversion; an empty column, or
                // one whose first value is null, is skipped. Replacing the value of an existing
                // key while iterating does not change the map's structure, so the iteration stays
                // valid.
                if (!entry.getValue().isEmpty() && entry.getValue().get(0) instanceof Double){
                    List<Object> valList = convertToInt(entry.getValue());
                    this.features.put(entry.getKey(), valList);
                }
            }
        }
    }

    public boolean isDriftTrackingSkipped(){
        return skipDriftTracking;
    }

    public boolean isAccuracyTrackingSkipped() {
        return skipAccuracyTracking;
    }
}
