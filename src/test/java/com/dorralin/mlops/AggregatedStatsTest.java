package com.dorralin.mlops;

import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.metrics.AggregatedStats;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStats;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatsValidator;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.FeatureType;
import com.dorralin.mlops.stats.StatsAggregator;
import com.dorralin.mlops.testutil.SpoolReader;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AggregatedStatsTest {
    @TempDir
    File dir;

    private List<JsonObject> aggregates() throws Exception {
        List<JsonObject> aggregates = new ArrayList<>();
        for (Record record : SpoolReader.readAll(dir)) {
            assertEquals(DataType.PREDICTION_STATS, record.getHeader().getDataType());
            aggregates.add(SpoolReader.data(record));
        }
        aggregates.sort((a, b) -> a.get("timestamp").getAsString().compareTo(b.get("timestamp").getAsString()));
        return aggregates;
    }

    private static Map<String, List<Object>> columns(Object[][] columns) {
        Map<String, List<Object>> map = new LinkedHashMap<>();
        for (Object[] column : columns) {
            map.put((String) column[0], new ArrayList<>(Arrays.asList(column).subList(1, column.length)));
        }
        return map;
    }

    @Test
    void featuresAreAggregatedPerHourWithSegments() throws Exception {
        MLOps mlops = SpoolReader.writer(dir)
                .setFeatureTypes(Arrays.asList(
                        new FeatureDescriptor("age", FeatureType.NUMERIC),
                        new FeatureDescriptor("city", FeatureType.CATEGORY),
                        new FeatureDescriptor("note", FeatureType.TEXT_WORDS),
                        new FeatureDescriptor("born", FeatureType.DATE, "%Y-%m-%d"),
                        new FeatureDescriptor("rate", FeatureType.PERCENTAGE),
                        new FeatureDescriptor("price", FeatureType.CURRENCY),
                        new FeatureDescriptor("height", FeatureType.LENGTH)))
                .setSegmentAttributes("city")
                .setPredictionTimestampColumn("ts", "%Y-%m-%d %H:%M:%S")
                .init();
        mlops.reportAggregatePredictionsData(columns(new Object[][]{
                {"age", 30, 40, 50, 60},
                {"city", "rome", "oslo", "rome", "oslo"},
                {"note", "good day", "bad day", "good", "day"},
                {"born", "1970-01-02", "1970-01-03", "bad", "1970-01-05"},
                {"rate", "10%", "20%", "30%", "40%"},
                {"price", "$1,000.00", "$2", "$3", "$4"},
                {"height", "5' 3\"", "6'", "5'", "1\""},
                {"ts", "2026-01-01 10:05:00", "2026-01-01 10:59:00", "2026-01-01 11:00:00", "2026-01-01 11:30:00"}}),
                Arrays.asList(1.0, 2.0, 3.0, 4.0), null);
        mlops.shutdown();

        List<JsonObject> aggregates = aggregates();
        assertEquals(2, aggregates.size());
        JsonObject first = aggregates.get(0);
        assertTrue(first.get("timestamp").getAsString().startsWith("2026-01-01 10:00:00"), first.toString());
        JsonObject numeric = first.getAsJsonObject("numericAggregateMap");
        assertEquals(2, numeric.getAsJsonObject("age").get("count").getAsInt());
        assertEquals(70.0, numeric.getAsJsonObject("age").get("sum").getAsDouble());
        assertEquals(3 * 86400.0, numeric.getAsJsonObject("born").get("sum").getAsDouble());
        assertEquals(30.0, numeric.getAsJsonObject("rate").get("sum").getAsDouble());
        assertEquals(1002.0, numeric.getAsJsonObject("price").get("sum").getAsDouble());
        assertEquals(63.0 + 72.0, numeric.getAsJsonObject("height").get("sum").getAsDouble());
        JsonObject categorical = first.getAsJsonObject("categoricalAggregateMap");
        assertEquals("{\"rome\":1,\"oslo\":1}".length(), categorical.getAsJsonObject("city").get("categoryCounts").toString().length());
        assertEquals(2, categorical.getAsJsonObject("note").getAsJsonObject("categoryCounts").get("day").getAsInt());
        assertEquals(3.0, first.getAsJsonObject("predictionAggregateMap").getAsJsonObject("0").get("sum").getAsDouble());

        JsonObject second = aggregates.get(1);
        assertEquals(1, second.getAsJsonObject("numericAggregateMap").getAsJsonObject("born").get("missingCount").getAsInt());
        assertTrue(second.getAsJsonObject("segmentAttributesAggregatedStats").toString().contains("oslo"));
    }

    @Test
    void predictionsAloneAggregateWithoutTheTimestampColumn() throws Exception {
        MLOps mlops = SpoolReader.writer(dir).setPredictionTimestampColumn("ts", "%Y-%m-%d %H:%M:%S").init();
        mlops.reportAggregatePredictionsData(null, Arrays.asList(1.0, 2.0), null);
        mlops.shutdown();
        JsonObject aggregate = SpoolReader.data(SpoolReader.readAll(dir).get(0));
        assertEquals(3.0, aggregate.getAsJsonObject("predictionAggregateMap").getAsJsonObject("0").get("sum").getAsDouble());
    }

    @Test
    void classificationFlushLimitsAndMissingValues() throws Exception {
        MLOps mlops = SpoolReader.writer(dir)
                .setFeatureTypesJson("[{\"name\":\"c\",\"feature_type\":\"category\"},"
                        + "{\"name\":\"n\",\"feature_type\":\"numeric\"}]")
                .setDistinctCategoryCount(1)
                .setAggregationMaxRecords(3)
                .setAsyncReporting()
                .init();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String c : Arrays.asList("x", "y", "x")) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("c", c);
            row.put("n", null);
            rows.add(row);
        }
        mlops.reportPredictionsStatsList(rows, Arrays.asList(Arrays.asList(0.5f, 0.5f), Arrays.asList(0.1f, 0.9f),
                Arrays.asList(0.2f, 0.8f)), Arrays.asList("n", "y"));
        mlops.reportAggregatePredictionsData(columns(new Object[][]{{"c", "z"}, {"n", 5L}}),
                Collections.singletonList(Arrays.asList(1.0, 0.0)), Arrays.asList("n", "y"));
        assertTimeoutPreemptively(Duration.ofSeconds(30), mlops::shutdown);

        List<JsonObject> aggregates = aggregates();
        assertEquals(2, aggregates.size());
        for (JsonObject aggregate : aggregates) {
            assertEquals("[\"n\",\"y\"]", aggregate.get("classNames").toString());
        }
        JsonObject full = aggregates.stream().filter(a -> a.toString().contains("\"x\"")).findFirst().get();
        assertEquals("{\"x\":2}", full.getAsJsonObject("categoricalAggregateMap").getAsJsonObject("c")
                .get("categoryCounts").toString());
        JsonObject allMissing = full.getAsJsonObject("numericAggregateMap").getAsJsonObject("n");
        assertEquals(3, allMissing.get("missingCount").getAsInt());
        assertNull(allMissing.get("min"));
        assertEquals(0.9 + 0.8 + 0.5, full.getAsJsonObject("predictionAggregateMap").getAsJsonObject("y")
                .get("sum").getAsDouble(), 1e-6);

        StatsAggregator merged = new StatsAggregator();
        merged.aggregate(columns(new Object[][]{{"n", null, null}}),
                Collections.singletonList(new FeatureDescriptor("n", FeatureType.NUMERIC)), null, null, null);
        merged.aggregate(columns(new Object[][]{{"n", 2L, 7L}}),
                Collections.singletonList(new FeatureDescriptor("n", FeatureType.NUMERIC)), null, null, null);
        assertEquals(2.0, merged.getFeaturesNumericAggregates().get("n").min);
        assertEquals(7.0, merged.getFeaturesNumericAggregates().get("n").max);
    }

    @Test
    void callersOwnAggregatorAndConversionToPredictionStats() throws Exception {
        File types = new File(dir, "types.json");
        Files.write(types.toPath(), "[{\"name\":\"a\",\"feature_type\":\"numeric\"}]".getBytes(StandardCharsets.UTF_8));
        StatsAggregator aggregator = new StatsAggregator();
        aggregator.aggregate(columns(new Object[][]{{"a", 1, 2, 3}}),
                Collections.singletonList(new FeatureDescriptor("a", FeatureType.NUMERIC)),
                Collections.singletonMap("0", Arrays.asList(1.0, 1.5, 2.0)), 5, 5);

        MLOps mlops = SpoolReader.writer(dir).setFeatureTypesFilename(types.getAbsolutePath()).init();
        assertTrue(mlops.reportAggregatedStats(aggregator, null, null));
        assertThrows(DRApiException.class, () -> mlops.reportAggregatePredictionsData(
                columns(new Object[][]{{"b", 1}}), Collections.singletonList(1.0), null));
        mlops.shutdown();
        List<JsonObject> aggregates = aggregates();
        assertEquals(1, aggregates.size());
        assertEquals(6.0, aggregates.get(0).getAsJsonObject("numericAggregateMap").getAsJsonObject("a")
                .get("sum").getAsDouble());

        PredictionStats stats = new AggregatedStats("dep", "model", aggregator).convertToPredictionStats("dep", "model");
        PredictionStatsValidator validator = new PredictionStatsValidator(stats);
        assertTrue(validator.isValid(), validator.getValidationError());
        assertFalse(stats.toJson().contains("segments"));
    }
}
