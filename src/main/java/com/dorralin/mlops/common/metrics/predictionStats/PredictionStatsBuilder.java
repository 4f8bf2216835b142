/*
 * Fluent collector for the values of a PredictionStats. Each setter stores its argument and
 * returns the same builder for chaining. build hands the builder itself to the PredictionStats
 * constructor, which reads everything back through the getters. No setter validates, and unset
 * fields stay null. PredictionStatsValidator can also take a builder, so a record can be checked
 * before it is built.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import java.util.List;

public class PredictionStatsBuilder {
    private List<String> classNames;
    private FeatureStatistics features;
    private PredictionStatistics predictions;
    private SegmentStatistics segments;
    private String timestamp;
    private String modelId;
    private String deploymentId;

    public PredictionStatsBuilder setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
        return this;
    }

    public PredictionStatsBuilder setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    public PredictionStatsBuilder setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public PredictionStatsBuilder setClassNames(List<String> classNames) {
        this.classNames = classNames;
        return this;
    }

    public PredictionStatsBuilder setFeatures(FeatureStatistics features) {
        this.features = features;
        return this;
    }

    public PredictionStatsBuilder setSegments(SegmentStatistics segments) {
        this.segments = segments;
        return this;
    }

    public PredictionStatsBuilder setPredictions(PredictionStatistics predictions) {
        this.predictions = predictions;
        return this;
    }

    /**
     * Does not validate. Each call creates a new PredictionStats that shares the same referenced
     * statistics objects and list.
     */
    public PredictionStats build() {
        return new PredictionStats(this);
    }

    public List<String> getClassNames() {
        return classNames;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getModelId() {
        return modelId;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public PredictionStatistics getPredictions() {
        return predictions;
    }

    public FeatureStatistics getFeatures() {
        return features;
    }

    public SegmentStatistics getSegments() {
        return segments;
    }

    /**
     * Constant 0, passed on as the Metric size estimate; no setter changes it.
     */
    public long getEstimateSize() {
        return 0L;
    }

}
