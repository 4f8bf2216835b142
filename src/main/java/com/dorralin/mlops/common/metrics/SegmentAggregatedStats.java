/*
 * Regroups per-segment aggregation results into a two-level map from segment attribute to segment
 * value to the feature and prediction statistics for that value. The constructor reads each
 * SegmentAggregate's map from value to StatsAggregator and stores the numeric, categorical and
 * prediction aggregate maps that the aggregator returns. merge then folds another instance into
 * this one, combining statistics wherever both hold the same attribute and value.
 */
package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.stats.CategoricalAggregate;
import com.dorralin.mlops.stats.NumericAggregate;
import com.dorralin.mlops.stats.SegmentAggregate;
import com.dorralin.mlops.stats.StatsAggregator;

import java.util.HashMap;
import java.util.Map;

public class SegmentAggregatedStats {
    // SegmentAttribute Map<SegmentName, Map<SegmentValue, FeatureAndPredictionStat>>
    public final Map<String, Map<String, FeatureAndPredictionStats>> segmentStatsMap;

    public SegmentAggregatedStats(Map<String, SegmentAggregate> segmentAggregateMap) {
        this.segmentStatsMap = new HashMap<>();
        populateFeatureAndPredictionMap(segmentAggregateMap);
    }

    private void populateFeatureAndPredictionMap(Map<String, SegmentAggregate> segmentAggregateMap) {
        // A null input leaves the map empty, so isEmpty reports true.
        if (segmentAggregateMap == null) return;

        segmentAggregateMap.forEach((segmentAttribute, segmentAggregate) -> {
            Map<String, FeatureAndPredictionStats> featureAndPredictionStatsMap =
                    segmentStatsMap.computeIfAbsent(segmentAttribute, k -> new HashMap<>());

            Map<String, StatsAggregator> segmentValueAggregateMap = segmentAggregate.getSegmentValueAggregateMap();

            segmentValueAggregateMap.forEach((segmentValue, aggregator) -> {
                // The maps are stored exactly as the aggregator returns them, without copying, so
                // later merges into this entry modify those same map objects.
                FeatureAndPredictionStats featureAndPredictionStats = new FeatureAndPredictionStats();
                featureAndPredictionStats.numericAggregateMap = aggregator.getFeaturesNumericAggregates();
                featureAndPredictionStats.categoricalAggregateMap = aggregator.getFeaturesCategoricalAggregates();
                featureAndPredictionStats.predictionAggregateMap = aggregator.getPredictionsAggregates();
                featureAndPredictionStatsMap.put(segmentValue, featureAndPredictionStats);
            });
        });
    }

    public boolean isEmpty(){
        return this.segmentStatsMap.isEmpty();
    }

    /**
     * Folds the argument into this instance. A known attribute and value pair has its statistics
     * merged; an unseen value or attribute is added by reference, so the argument's maps become
     * shared with this instance. Example: if this holds region -> {east} and the argument holds
     * region -> {east, west}, east is merged and west is added.
     */
    public void merge(SegmentAggregatedStats segmentStats){
        segmentStats.segmentStatsMap.forEach((segmentAttribute, segmentStatsMap) -> {
            if(this.segmentStatsMap.containsKey(segmentAttribute)){
                Map<String, FeatureAndPredictionStats> currentSegmentMap = this.segmentStatsMap.get(segmentAttribute);
                segmentStatsMap.forEach((segmentValue, featureAndPredictionStat) -> {
                    if (currentSegmentMap.containsKey(segmentValue)){
                        FeatureAndPredictionStats stat = currentSegmentMap.get(segmentValue);
                        stat.merge(featureAndPredictionStat);
                    }else{
                        currentSegmentMap.put(segmentValue, featureAndPredictionStat);
                    }
                });
            }else{
                this.segmentStatsMap.put(segmentAttribute, segmentStatsMap);
            }
        });
    }

    /**
     * Statistics for one segment value: the feature maps are keyed by feature name and the
     * prediction map by class name. The outer class sets the fields directly.
     */
    public static class FeatureAndPredictionStats {
        private Map<String, NumericAggregate> numericAggregateMap;
        private Map<String, CategoricalAggregate> categoricalAggregateMap;
        private Map<String, NumericAggregate> predictionAggregateMap;

        public Map<String, NumericAggregate> getNumericAggregateMap() {
            return numericAggregateMap;
        }

        public Map<String, CategoricalAggregate> getCategoricalAggregateMap() {
            return categoricalAggregateMap;
        }

        public Map<String, NumericAggregate> getPredictionAggregateMap() {
            return predictionAggregateMap;
        }

        /**
         * For each key in the other instance, stores the result of merging it with this instance's
         * aggregate, or stores the other's aggregate itself when this instance has none. Keys held
         * only by this instance are left alone, and a null map on the other side is skipped.
         */
        public void merge(FeatureAndPredictionStats featureAndPredictionStats){

            if (featureAndPredictionStats.numericAggregateMap != null) {
                featureAndPredictionStats.numericAggregateMap.forEach((featureName, numericAggregate) -> {

                    NumericAggregate current = numericAggregateMap.get(featureName);
                    NumericAggregate insert = (current != null)? current.merge(numericAggregate) : numericAggregate;

                    numericAggregateMap.put(featureName, insert);
                });
            }

            if (featureAndPredictionStats.categoricalAggregateMap != null) {
                featureAndPredictionStats.categoricalAggregateMap.forEach((featureName, categoricalAggregate) -> {

                    CategoricalAggregate current = categoricalAggregateMap.get(featureName);
                    CategoricalAggregate insert = (current != null) ? current.merge(categoricalAggregate) : categoricalAggregate;

                    categoricalAggregateMap.put(featureName, insert);
                });
            }

            if (featureAndPredictionStats.predictionAggregateMap != null) {
                featureAndPredictionStats.predictionAggregateMap.forEach((className, predictionAggregate) -> {

                    NumericAggregate current = predictionAggregateMap.get(className);
                    NumericAggregate insert = (current != null) ? current.merge(predictionAggregate) : predictionAggregate;

                    predictionAggregateMap.put(className, insert);
                });
            }
        }
    }
}
