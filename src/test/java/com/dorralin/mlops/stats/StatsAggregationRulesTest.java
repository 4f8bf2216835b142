/*
 * Checks two aggregation rules: merging two centroid histograms counts every value of both in a
 * new histogram while leaving the inputs' bucket counts as they were, and a histogram deserialized
 * from JSON with no centroids can still take pushed values. It also checks that a feature column
 * with no values is skipped while the other columns are still aggregated.
 */
package com.dorralin.mlops.stats;

import com.google.gson.GsonBuilder;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StatsAggregationRulesTest {
    @Test
    void histogramsMergeAndGrowWithoutTouchingTheirSources() {
        CentroidHistogram left = new CentroidHistogram(Arrays.asList(1.0, 2.0), 2);
        CentroidHistogram right = new CentroidHistogram(Arrays.asList(1.0, 3.0), 2);
        CentroidHistogram merged = CentroidHistogram.merge(left, right);
        // Each side holds two values, so the merged buckets must count four in all, whichever
        // buckets those values share.
        assertEquals(4, merged.getBucketList().stream().mapToInt(CentroidBucket::getCount).sum());
        // Both inputs hold 1.0, yet left's first bucket still counts one, so merge did not add
        // right's matching value into left's own bucket.
        assertEquals(1, left.getBucketList().get(0).getCount());

        // The histogram comes through the Gson deserializer with empty centroid and count arrays
        // and must still accept pushes afterwards. Pushing two values then gives a current length
        // of two.
        CentroidHistogram empty = new GsonBuilder()
                .registerTypeAdapter(CentroidHistogram.class, new CentroidHistogram.HistogramDeserializer())
                .create().fromJson("{\"centroids\":[],\"counts\":[]}", CentroidHistogram.class);
        empty.push(Arrays.asList(1.0, 2.0));
        assertEquals(2, empty.getCurrLength());
    }

    @Test
    void anEmptyFeatureIsSkippedAndTheRestAggregated() throws Exception {
        Map<String, List<Object>> features = new LinkedHashMap<>();
        // Feature a has no values and b holds 1 and 2, so getting b's sum of 3.0 shows the empty
        // column did not stop the whole call.
        features.put("a", new ArrayList<>());
        features.put("b", Arrays.asList(1, 2));
        StatsAggregator aggregator = new StatsAggregator();
        aggregator.aggregate(features, Arrays.asList(new FeatureDescriptor("a", FeatureType.NUMERIC),
                new FeatureDescriptor("b", FeatureType.NUMERIC)), Collections.emptyMap(), null, null);
        assertEquals(3.0, aggregator.getFeaturesNumericAggregates().get("b").sum);
    }
}
