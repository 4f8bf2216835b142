/*
 * Splits each batch by the value of one segment attribute and keeps a separate StatsAggregator for
 * each of the most frequent values, so feature and prediction statistics exist per segment. Rows
 * are matched by position: row i of every feature and prediction list belongs to the segment value
 * at index i of the segment list. The per-value aggregators persist across calls, so later batches
 * merge into the same results.
 */
package com.dorralin.mlops.stats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SegmentAggregate {
    /**
     * Keyed by segment value. Within this class entries are only added, so a value tracked in an
     * earlier batch stays even after it falls out of the top values.
     */
    private final Map<String, StatsAggregator> segmentValueAggregateMap;

    public SegmentAggregate() {
        this.segmentValueAggregateMap = new HashMap<>();
    }

    public Map<String, StatsAggregator> getSegmentValueAggregateMap() {
        return segmentValueAggregateMap;
    }

    public StatsAggregator getAggregatorByValue(String segmentValue) {
        return this.segmentValueAggregateMap.get(segmentValue);
    }

    /**
     * Regroups column lists by segment value. Example: segments [a, b, a] and {x=[1, 2, 3]} give
     * {a={x=[1, 3]}, b={x=[2]}}. A null map yields an empty map.
     */
    private <T> Map<String, Map<String, List<T>>> filterBySegments(List<String> segmentFeature, Map<String, List<T>> mapToFilter) {
        if (mapToFilter == null) {
            return new HashMap<>();
        }
        Map<String, Map<String, List<T>>> segmentFilterByValueMap = new HashMap<>();
        // Every list in mapToFilter must be at least as long as segmentFeature, or get(finalIdx)
        // throws.
        for (int idx = 0; idx < segmentFeature.size(); idx++) {
            String segmentValue = segmentFeature.get(idx);
            int finalIdx = idx;
            Map<String, List<T>> segmentFilterMap = segmentFilterByValueMap.computeIfAbsent(segmentValue, k -> new HashMap<>());
            mapToFilter.forEach((featureName, objectList) -> {
                List<T> segmentList = segmentFilterMap.computeIfAbsent(featureName, k -> new ArrayList<>());
                segmentList.add(objectList.get(finalIdx));
            });
        }
        return segmentFilterByValueMap;
    }

    public void aggregate(List<String> segmentFeature, CategoricalAggregate categoricalAggregate, Map<String, List<Object>> features, List<FeatureDescriptor> featureTypes, Map<String, List<Double>> predictions, int histogramBinCount, int segValPerAttrCount) {
        List<String> segmentValues = new ArrayList<>();
        // Sorts the category counts highest first and keeps at most segValPerAttrCount values.
        // Example: {us=5, fr=3, de=1} with a limit of 2 tracks us and fr. Empty strings were
        // dropped when these counts were built, so null segment values are never tracked.
        categoricalAggregate.categoryCounts
                .entrySet()
                .stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
                .forEachOrdered(catCount -> {
                    if (segmentValues.size() < segValPerAttrCount) {
                        segmentValues.add(catCount.getKey());
                    }
                });
        // With no categories there is nothing to track, so state stays unchanged.
        if (segmentValues.isEmpty()) {
            return;
        }
        Map<String, Map<String, List<Object>>> featureSegmented = filterBySegments(segmentFeature, features);
        Map<String, Map<String, List<Double>>> predictionSegmented = filterBySegments(segmentFeature, predictions);
        for (String segmentValue : segmentValues) {
            Map<String, List<Object>> featuresSegment = featureSegmented.get(segmentValue);
            Map<String, List<Double>> predictionsSegment = predictionSegmented.get(segmentValue);
            StatsAggregator aggregator = segmentValueAggregateMap.computeIfAbsent(segmentValue, k -> new StatsAggregator());
            // filterBySegments returns an empty map for null input, so these lookups give null and
            // that side is skipped.
            if (predictionsSegment != null) {
                aggregator.aggregatePredictions(predictionsSegment, histogramBinCount);
            }
            if (featuresSegment != null) {
                aggregator.aggregateFeatures(featuresSegment, featureTypes, histogramBinCount);
            }
        }
    }
}
