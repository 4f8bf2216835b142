/*
 * Collects the fields of a time series predictions payload through chainable setters, each
 * returning the same builder. build then passes the builder itself to the PredictionsData
 * constructor, which can read the values through the getters. Nothing is checked here: lists and
 * maps are stored as given, unset fields stay null, and the two skip flags default to false.
 * Callers set whatever subset they need before calling build, so the order of the setters does not
 * matter.
 */
package com.dorralin.mlops.common;

import com.dorralin.mlops.common.metrics.PredictionsData;

import java.util.List;
import java.util.Map;

/**
 * Builder class for time series predictions data
 */

public class MLOpsTimeSeriesPredictionsDataBuilder {

    /**
     * Identifies the deployment the predictions belong to; it is stored as given and null until
     * set.
     */
    private String deploymentId;

    private String modelId;

    /**
     * Kept as a plain string; no format is checked or parsed here.
     */
    private String timestamp;

    /**
     * Feature values keyed by feature name, each with a list of values; no length is checked
     * against the predictions here.
     */
    private Map<String, List<Object>> features;

    /**
     * Predictions of shape (num_rows,) for regression or (num_rows, num_classes) for classification
     */
    private List<?> predictions;

    /**
     * List of names for classes
     */
    private List<String> classNames;

    /**
     * List of association IDs, one per prediction.
     */
    private List<String> associationIds;

    /**
     * Free-form parameters keyed by name, stored as given with no check of keys or values.
     */
    private Map<String, Object> requestParameters;

    /**
     * List of nonnegative integers showing how many periods in the future this prediction is forecasting for
     */
    private List<Integer> forecastDistance;

    /**
     * List of row indexes
     */
    private List<Integer> rowIndex;

    /**
     * List of partitions
     */
    private List<String> partition;

    /**
     * List of series id
     */
    private List<String> seriesId;

    /**
     * if true, drift data for the associated process is not tracked
     */
    private boolean skipDriftTracking;

    /**
     * if true, accuracy data for the associated process is not tracked
     */
    private boolean skipAccuracyTracking;

    public MLOpsTimeSeriesPredictionsDataBuilder setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    public MLOpsTimeSeriesPredictionsDataBuilder setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
        return this;
    }

    public MLOpsTimeSeriesPredictionsDataBuilder setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public MLOpsTimeSeriesPredictionsDataBuilder setFeatures(Map<String, List<Object>> features) {
        this.features = features;
        return this;
    }

    public MLOpsTimeSeriesPredictionsDataBuilder setAssociationIds(List<String> associationIds) {
        this.associationIds = associationIds;
        return this;
    }

    public MLOpsTimeSeriesPredictionsDataBuilder setClassNames(List<String> classNames) {
        this.classNames = classNames;
        return this;
    }

    public MLOpsTimeSeriesPredictionsDataBuilder setForecastDistance(List<Integer> forecastDistance) {
        this.forecastDistance = forecastDistance;
        return this;
    }

    public MLOpsTimeSeriesPredictionsDataBuilder setPartition(List<String> partition) {
        this.partition = partition;
        return this;
    }

    public MLOpsTimeSeriesPredictionsDataBuilder setRequestParameters(Map<String,Object> requestParameters) {
        this.requestParameters = requestParameters;
        return this;
    }

    public MLOpsTimeSeriesPredictionsDataBuilder setRowIndex(List<Integer> rowIndex) {
        this.rowIndex = rowIndex;
        return this;
    }

    public MLOpsTimeSeriesPredictionsDataBuilder setPredictions(List<?> predictions) {
        this.predictions = predictions;
        return this;
    }

    public MLOpsTimeSeriesPredictionsDataBuilder setSeriesId(List<String> seriesId) {
        this.seriesId = seriesId;
        return this;
    }

    /**
     * Setter for the drift flag; the getter that reads it is isDriftTrackingSkipped.
     */
    public MLOpsTimeSeriesPredictionsDataBuilder skipDriftTracking(boolean skipDriftTracking) {
        this.skipDriftTracking = skipDriftTracking;
        return this;
    }

    /**
     * Setter for the accuracy flag; the getter that reads it is isAccuracyTrackingSkipped.
     */
    public MLOpsTimeSeriesPredictionsDataBuilder skipAccuracyTracking(boolean skipAccuracyTracking) {
        this.skipAccuracyTracking = skipAccuracyTracking;
        return this;
    }

    /**
     * Each call constructs a new PredictionsData from the builder's current values, so build may
     * be called again after further setter calls.
     */
    public PredictionsData build() {
        return new PredictionsData(this);
    }

    /**
     * The getters return the stored references unchanged, giving null for any field never set and
     * false for flags never set.
     */
    public String getDeploymentId() { return deploymentId; }

    public List<String> getPartition() { return partition; }

    public List<Integer> getRowIndex() { return rowIndex; }

    public List<String> getSeriesId() { return seriesId; }

    public List<Integer> getForecastDistance() { return forecastDistance; }

    public List<?> getPredictions() { return predictions; }

    public List<String> getAssociationIds() { return associationIds; }

    public List<String> getClassNames() { return classNames; }

    public Map<String, List<Object>> getFeatures() { return features; }

    public Map<String, Object> getRequestParameters() { return requestParameters; }

    public String getModelId() { return modelId; }

    public String getTimestamp() { return timestamp; }

    public boolean isDriftTrackingSkipped() { return skipDriftTracking; }

    public boolean isAccuracyTrackingSkipped() { return skipAccuracyTracking; }
}
