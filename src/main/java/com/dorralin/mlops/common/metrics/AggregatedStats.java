/*
 * Holds per-feature numeric and categorical aggregates, per-prediction aggregates, class names and
 * segment stats as a PREDICTION_STATS metric. Instances come either from a StatsAggregator, whose
 * size is estimated by sampling one aggregate of each kind and multiplying by the entry count, or
 * from AggregatedStatsBuilder, which sets the estimate to 0. merge folds another instance into
 * this one's maps in place, and convertToPredictionStats turns the result into a PredictionStats
 * through StatsAggregationUtils. Row counts are read from a single aggregate and taken as the
 * count for all of them.
 */
package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.metrics.predictionStats.FeatureStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStats;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatsBuilder;
import com.dorralin.mlops.common.metrics.predictionStats.SegmentStatistics;
import com.dorralin.mlops.stats.CategoricalAggregate;
import com.dorralin.mlops.stats.NumericAggregate;
import com.dorralin.mlops.stats.SegmentAggregate;
import com.dorralin.mlops.stats.StatsAggregator;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Data holder for aggregated prediction stats.
 */
public class AggregatedStats extends Metric {
    /**
     * Keyed by feature name; merge puts entries into it in place, so it must be mutable and
     * non-null when merge or isEmpty runs.
     */
    private Map<String, NumericAggregate> numericAggregateMap;
    private Map<String, CategoricalAggregate> categoricalAggregateMap;
    /**
     * Keyed by prediction or class name; the first value's count plus missingCount is what
     * getNumPredictions reports.
     */
    private Map<String, NumericAggregate> predictionAggregateMap;
    private List<String> classNames;
    private SegmentAggregatedStats segmentAttributesAggregatedStats;

    /**
     * Stores whatever maps the aggregator's getters return; the size estimate is computed from the
     * same aggregator inside the super call, before these fields are set.
     */
    public AggregatedStats(String deploymentId, String modelId, String predictionTimestamp, StatsAggregator aggregator) {
        super(deploymentId, modelId, DataType.PREDICTION_STATS, predictionTimestamp, calculateEstimateSize(aggregator));

        numericAggregateMap = aggregator.getFeaturesNumericAggregates();
        categoricalAggregateMap = aggregator.getFeaturesCategoricalAggregates();
        predictionAggregateMap = aggregator.getPredictionsAggregates();
        classNames = aggregator.getPredictionClassNamesList();
        segmentAttributesAggregatedStats = new SegmentAggregatedStats(aggregator.getSegmentAggregateMap());
    }

    public AggregatedStats(String deploymentId, String modelId, StatsAggregator aggregator) {
        // Stamps the current time in the JVM default time zone, with milliseconds and a numeric
        // offset such as +0000.
        this(deploymentId, modelId, DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSSZ"), aggregator);
    }

    public AggregatedStats(AggregatedStatsBuilder builder) {
        // Builder-made instances carry no size estimate, so getEstimateSize returns 0 for them.
        super(builder.getDeploymentId(), builder.getModelId(), DataType.PREDICTION_STATS, builder.getTimestamp(), 0L);

        numericAggregateMap = builder.getNumericAggregateMap();
        categoricalAggregateMap = builder.getCategoricalAggregateMap();
        predictionAggregateMap = builder.getPredictionAggregateMap();
        classNames = builder.getClassNames();
        segmentAttributesAggregatedStats = builder.getSegmentAggregatedStats();
    }

    public Map<String, NumericAggregate> getNumericAggregateMap() {
        return numericAggregateMap;
    }

    public Map<String, CategoricalAggregate> getCategoricalAggregateMap() {
        return categoricalAggregateMap;
    }

    public Map<String, NumericAggregate> getPredictionAggregateMap() {
        return predictionAggregateMap;
    }

    public List<String> getClassNames() {
        return classNames;
    }

    public SegmentAggregatedStats getSegmentAttributesAggregatedStats() {
        return segmentAttributesAggregatedStats;
    }

    /*
     * Estimates the size for the incoming StatsAggregator. This calculation does not compute an exact memory
     * usage number; it extrapolates from one sample aggregate of each kind.
     */
    private static long calculateEstimateSize(StatsAggregator aggregator) {
        long estimateSize = 0;

        Map<String, NumericAggregate> numericAggregateMap = aggregator.getFeaturesNumericAggregates();
        Map<String, CategoricalAggregate> categoricalAggregateMap = aggregator.getFeaturesCategoricalAggregates();
        Map<String, NumericAggregate> predictionAggregateMap = aggregator.getPredictionsAggregates();
        Map<String, SegmentAggregate> segmentAggregateMap = aggregator.getSegmentAggregateMap();

        int numNumericFeatures = aggregator.getFeaturesNumericAggregates().size();
        int numCategoricalFeatures = aggregator.getFeaturesCategoricalAggregates().size();
        int numPredictions = predictionAggregateMap.size();

        // Calculate single numeric aggregate size then multiply by num numeric features
        Optional<NumericAggregate> numericAggregate = numericAggregateMap.values().stream().findAny();
        if (numericAggregate.isPresent()) {
            // With 5 numeric features and a sampled histogram of 10 buckets this adds 5 * (8 + 32
            // + 120) = 800; it matches reality only when every feature has as many buckets as the
            // sample.
            estimateSize += numNumericFeatures * calculateEstimateSize(numericAggregate.get());
        }

        // Calculate single categorical aggregate size then multiply by num categorical features
        Optional<CategoricalAggregate> categoricalAggregate = categoricalAggregateMap.values().stream().findAny();
        if (categoricalAggregate.isPresent()) {
            // With 4 categorical features and a sample holding 3 categories this adds 4 * (12 + 32
            // + 36) = 320.
            estimateSize += numCategoricalFeatures * calculateEstimateSize(categoricalAggregate.get());
        }

        // Calculate single prediction aggregate size then multiply by num predictions
        Optional<NumericAggregate> predictionAggregate = predictionAggregateMap.values().stream().findAny();
        if (predictionAggregate.isPresent()) {
            estimateSize += numPredictions * calculateEstimateSize(predictionAggregate.get());
        }

        // Calculate single segment aggregate size then multiply by num segments
        Optional<SegmentAggregate> segmentAggregate = segmentAggregateMap.values().stream().findAny();
        if (segmentAggregate.isPresent()) {
            // A segment's estimate is the sum over its values' nested aggregators, so this
            // recurses through the StatsAggregator overload; an empty map at any level adds
            // nothing.
            estimateSize += segmentAggregateMap.size()  * calculateEstimateSize(segmentAggregate.get());
        }

        return estimateSize;
    }

    /**
     * Sums the full estimate of each per-value aggregator, and a null value map gives 0; a segment
     * with two values whose aggregators estimate 800 and 320 gives 1120.
     */
    private static long calculateEstimateSize(SegmentAggregate segmentAggregate) {
        Map<String, StatsAggregator> statsAggregatorMap =  segmentAggregate.getSegmentValueAggregateMap();
        long estimateSize = 0;
        if (statsAggregatorMap != null) {
            for (StatsAggregator segmentAggregator : statsAggregatorMap.values()) {
                estimateSize += calculateEstimateSize(segmentAggregator);
            }
        }

        return estimateSize;
    }

    /**
     * With 3 categories the result is 12 + 32 + 3 * 12 = 80.
     */
    private static long calculateEstimateSize(CategoricalAggregate categoricalAggregate) {
        // Add sizes of global counters
        long estimateSize = 12;

        // Add sizes of object overhead and key set
        estimateSize += 8 + 24;

        // Add a fixed estimate per category
        estimateSize += categoricalAggregate.categoryCounts.size() * 12L;

        return estimateSize;
    }

    /**
     * With 10 histogram buckets the result is 8 + 32 + 10 * 12 = 160.
     */
    private static long calculateEstimateSize(NumericAggregate numericAggregate) {
        // Add sizes of global counters
        long estimateSize = 8;

        // Add sizes of object overhead and key set
        estimateSize += 8 + 24;

        // Add a fixed estimate per histogram bucket
        estimateSize += numericAggregate.histogram.getBucketList().size() * 12L;

        return estimateSize;
    }

    @Override
    public void convertDoubleToInt() {
    }

    /**
     * True only when all three maps and the segment stats are empty; each must be non-null here,
     * or a NullPointerException is thrown.
     */
    public boolean isEmpty() {
        return numericAggregateMap.isEmpty() &&
            categoricalAggregateMap.isEmpty() &&
            predictionAggregateMap.isEmpty() &&
            segmentAttributesAggregatedStats.isEmpty();
    }

    /**
     * For a key on both sides the result of current.merge(other) is stored; a key found only in
     * the other instance is inserted as the other's own aggregate object, which both instances
     * then share. Null maps on the other side are skipped.
     */
    public void merge(AggregatedStats singleAggregatedStat) {
        if (singleAggregatedStat.numericAggregateMap != null) {
            singleAggregatedStat.numericAggregateMap.forEach((featureName, numericAggregate) -> {
                NumericAggregate current = numericAggregateMap.get(featureName);
                NumericAggregate insert = current != null ? current.merge(numericAggregate) : numericAggregate;
                numericAggregateMap.put(featureName, insert);
            });
        }
        if (singleAggregatedStat.categoricalAggregateMap != null) {
            singleAggregatedStat.categoricalAggregateMap.forEach((featureName, categoricalAggregate) -> {
                CategoricalAggregate current = categoricalAggregateMap.get(featureName);
                CategoricalAggregate insert = current != null ? current.merge(categoricalAggregate) : categoricalAggregate;
                categoricalAggregateMap.put(featureName, insert);
            });
        }
        if (singleAggregatedStat.predictionAggregateMap != null) {
            singleAggregatedStat.predictionAggregateMap.forEach((className, predictionAggregate) -> {
                NumericAggregate current = predictionAggregateMap.get(className);
                NumericAggregate insert = current != null ? current.merge(predictionAggregate) : predictionAggregate;
                predictionAggregateMap.put(className, insert);
            });
        }
        if (singleAggregatedStat.segmentAttributesAggregatedStats != null) {
            // With no segment stats yet, this instance takes the other's object itself instead of
            // a copy.
            if (segmentAttributesAggregatedStats == null) {
                segmentAttributesAggregatedStats = singleAggregatedStat.segmentAttributesAggregatedStats;
            } else {
                segmentAttributesAggregatedStats.merge(singleAggregatedStat.segmentAttributesAggregatedStats);
            }
        }
    }

    /**
     * Sets classNames to null when it has fewer than two names, so a missing or single-class list
     * is left out of the result; segments are attached only when the built segment statistics are
     * non-empty.
     */
    public PredictionStats convertToPredictionStats(String deploymentId, String modelId) {
        if (classNames == null || classNames.isEmpty() || classNames.size() == 1){
            // keep class names only when there are several
            classNames = null;
        }

        PredictionStatistics predictionStatistics = StatsAggregationUtils.buildPredictionStatistics(predictionAggregateMap);
        FeatureStatistics featureStatistics = StatsAggregationUtils.buildFeatureStatistics(numericAggregateMap, categoricalAggregateMap);
        SegmentStatistics segmentStats = StatsAggregationUtils.buildSegmentStatistics(segmentAttributesAggregatedStats);
        PredictionStatsBuilder predictionStatsBuilder = new PredictionStatsBuilder()
            .setPredictions(predictionStatistics)
            .setClassNames(classNames)
            .setModelId(modelId)
            .setDeploymentId(deploymentId)
            .setFeatures(featureStatistics)
            .setSegments(segmentStats.isEmpty() ? null : segmentStats);

        return predictionStatsBuilder.build();
    }

    /**
     * Returns count plus missingCount of whichever prediction aggregate the iterator yields first,
     * so count 90 and missingCount 10 give 100; a null or empty map gives 0.
     */
    public int getNumPredictions() {
        if (predictionAggregateMap == null || predictionAggregateMap.isEmpty()) {
            return 0;
        }
        NumericAggregate stat = predictionAggregateMap.values().iterator().next();
        return stat.count.intValue() + stat.missingCount.intValue();
    }

    /**
     * Prefers a numeric feature's aggregate, then a categorical one, and returns its count plus
     * missingCount; 0 when neither map has entries.
     */
    public int getNumRowPerFeature() {
        if (numericAggregateMap != null && !numericAggregateMap.isEmpty()) {
            NumericAggregate stat = numericAggregateMap.values().iterator().next();
            return stat.count.intValue() + stat.missingCount.intValue();
        }
        if (categoricalAggregateMap != null && !categoricalAggregateMap.isEmpty()) {
            CategoricalAggregate stat = categoricalAggregateMap.values().iterator().next();
            return stat.count.intValue() + stat.missingCount.intValue();
        }
        return 0;
    }

    /**
     * Mutable holder for the builder constructor's fields; every setter except
     * setSegmentAggregatedStats returns the builder for chaining, and any field never set stays
     * null in the built object.
     */
    public static class AggregatedStatsBuilder {
        private Map<String, NumericAggregate> numericAggregateMap;
        private Map<String, CategoricalAggregate> categoricalAggregateMap;
        private Map<String, NumericAggregate> predictionAggregateMap;
        private List<String> classNames;
        public SegmentAggregatedStats segmentAggregatedStats;
        private String timestamp;
        private String modelId;
        private String deploymentId;

        /**
         * Each call makes a new AggregatedStats holding the same map references as this builder.
         */
        public AggregatedStats build() {
            return new AggregatedStats(this);
        }

        public Map<String, NumericAggregate> getNumericAggregateMap() {
            return numericAggregateMap;
        }

        public Map<String, CategoricalAggregate> getCategoricalAggregateMap() {
            return categoricalAggregateMap;
        }

        public Map<String, NumericAggregate> getPredictionAggregateMap() {
            return predictionAggregateMap;
        }

        public List<String> getClassNames() {
            return classNames;
        }

        public SegmentAggregatedStats getSegmentAggregatedStats() {
            return segmentAggregatedStats;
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

        public AggregatedStatsBuilder setNumericAggregateMap(Map<String, NumericAggregate> numericAggregateMap) {
            this.numericAggregateMap = numericAggregateMap;
            return this;
        }

        public AggregatedStatsBuilder setCategoricalAggregateMap(Map<String, CategoricalAggregate> categoricalAggregateMap) {
            this.categoricalAggregateMap = categoricalAggregateMap;
            return this;
        }

        public AggregatedStatsBuilder setPredictionAggregateMap(Map<String, NumericAggregate> predictionAggregateMap) {
            this.predictionAggregateMap = predictionAggregateMap;
            return this;
        }

        public AggregatedStatsBuilder setClassNames(List<String> classNames) {
            this.classNames = classNames;
            return this;
        }

        /**
         * Returns void, so it can't sit inside a setter chain; call it on its own, or assign the
         * public field, before build.
         */
        public void setSegmentAggregatedStats(SegmentAggregatedStats segmentAggregatedStats) {
            this.segmentAggregatedStats = segmentAggregatedStats;
        }

        public AggregatedStatsBuilder setTimestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public AggregatedStatsBuilder setModelId(String modelId) {
            this.modelId = modelId;
            return this;
        }

        public AggregatedStatsBuilder setDeploymentId(String deploymentId) {
            this.deploymentId = deploymentId;
            return this;
        }
    }
}
