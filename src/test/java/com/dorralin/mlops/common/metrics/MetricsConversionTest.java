/*
 * Checks value conversion for aggregation and stats parsing. GsonUtil.extractMap turns JSON
 * numbers and booleans into doubles and leaves out the nested object.
 * convertPredictionsForAggregation turns per-row maps of integer scores into per-class lists of
 * doubles. PredictionStats.fromJson reads stats back, and PredictionStatsValidator accepts
 * complete stats and names a missing count.
 */
package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.metrics.predictionStats.PredictionStats;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatsValidator;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetricsConversionTest {
    @Test
    void wholeNumbersAndBooleansBecomeDoubles() throws Exception {
        Map<String, ?> map = GsonUtil.extractMap(new JsonParser().parse("{\"a\":\"x\",\"b\":2,\"c\":true,\"d\":{}}"));
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("a", "x");
        expected.put("b", 2.0);
        // true becomes 1.0, and "d":{} is absent from the expected map, so nested objects are left
        // out.
        expected.put("c", 1.0);
        assertEquals(expected, map);

        Map<String, Object> prediction = new LinkedHashMap<>();
        prediction.put("n", 0);
        prediction.put("y", 1);
        Map<String, List<Double>> converted = StatsAggregationUtils.convertPredictionsForAggregation(
                Collections.singletonList(prediction), Arrays.asList("n", "y"));
        assertEquals(Collections.singletonList(0.0), converted.get("n"));
        assertEquals(Collections.singletonList(1.0), converted.get("y"));
    }

    @Test
    void predictionStatisticsReadBackAreCountedAndChecked() throws Exception {
        String stats = "{\"count\":4,\"min\":0.1,\"max\":0.9,\"sum\":2.0,\"sumOfSquares\":1.2,"
                + "\"histogram\":{\"centroids\":[0.5],\"counts\":[4]}}";
        // Two per-class entries each have count 4, yet getNumPredictions gives 4 rather than 8.
        PredictionStats binary = PredictionStats.fromJson("{\"predictions\":[" + stats + "," + stats + "]}");
        assertEquals(4L, binary.getPredictionStatistics().getNumPredictions());
        assertTrue(new PredictionStatsValidator(binary).isValid());

        PredictionStatsValidator incomplete = new PredictionStatsValidator(
                PredictionStats.fromJson("{\"predictions\":{\"min\":1.0}}"));
        assertFalse(incomplete.isValid());
        assertTrue(incomplete.getValidationError().contains("'count'"), incomplete.getValidationError());
    }
}
