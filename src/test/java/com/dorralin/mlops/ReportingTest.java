/*
 * Drives the report methods of MLOps into a spool and reads the written records back through
 * SpoolReader to check counts, order and JSON payloads. SpoolReader.writer(dir) gives an MLOps
 * that is not yet started. init() must run before any report, and shutdown() must run before the
 * spool is read so that queued records are written. The tests cover one record per report call,
 * row chunking, async draining, recovery after overflow and failed sends, the no-spooler mode, and
 * refused input that leaves the spool empty.
 */
package com.dorralin.mlops;

import com.dorralin.mlops.common.MLOpsTimeSeriesPredictionsDataBuilder;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.predictionStats.NumericStats;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatsBuilder;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.testutil.SpoolReader;
import com.google.gson.JsonObject;
import org.javatuples.Quartet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReportingTest {
    /**
     * JUnit supplies a fresh directory for each test, so one test's spool never holds another
     * test's records.
     */
    @TempDir
    File dir;

    /**
     * Builds a single column "x" holding 0 to rows-1; for example, features(3) gives x=[0,1,2].
     * The LinkedHashMap keeps column order fixed.
     */
    private static Map<String, List<Object>> features(int rows) {
        Map<String, List<Object>> features = new LinkedHashMap<>();
        List<Object> x = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            x.add(i);
        }
        features.put("x", x);
        return features;
    }

    /**
     * Keeps spool order and keeps only records whose header has the given type. Each kept record
     * must also carry deployment id "dep", so a wrong header fails the test here.
     */
    private static List<JsonObject> dataOfType(List<Record> records, DataType type) throws Exception {
        List<JsonObject> data = new ArrayList<>();
        for (Record record : records) {
            if (record.getHeader().getDataType() == type) {
                assertEquals("dep", record.getHeader().getDeploymentId());
                data.add(SpoolReader.data(record));
            }
        }
        return data;
    }

    @Test
    void everyReportReachesTheSpool() throws Exception {
        MLOps mlops = SpoolReader.writer(dir).init();
        mlops.reportDeploymentStats(3, 9.5);
        mlops.reportPredictionsData(null, null, features(2), Arrays.asList(1.5, 2.5),
                Arrays.asList("a1", "a2"), null, true, false);
        // Passes class probabilities per row with their class names; this becomes predictions
        // record 1.
        mlops.reportPredictionsData(features(2), Arrays.asList(Arrays.asList(0.2, 0.8), Arrays.asList(0.6, 0.4)), null,
                Arrays.asList("no", "yes"));
        Map<String, Double> labeled = new HashMap<>();
        labeled.put("yes", 0.7);
        labeled.put("no", 0.3);
        // Passes one row as a label-to-probability map. With class names [yes, no], the map
        // {yes:0.7, no:0.3} is written in that order as [[0.7,0.3]], as checked below.
        mlops.reportPredictionsData(null, null, features(1), Collections.singletonList(labeled), null,
                Arrays.asList("yes", "no"));
        Map<String, Object> row = new HashMap<>();
        row.put("x", 7);
        mlops.reportPredictionsDataList(Collections.singletonList(row), Collections.singletonList(4.0));
        // Each single-row call writes one record: the list call becomes index 3, classification
        // index 4 and regression index 5.
        mlops.reportClassificationPredictionsSc(row, labeled);
        mlops.reportRegressionPredictionSc(row, 8.0);
        mlops.reportActuals(Collections.singletonList(MLOps.getActualMap("a1", 1.0, true, "2026-01-01")));
        mlops.reportActualsTuples(Collections.singletonList(new Quartet<>("a2", (Object) "yes", null, null)));

        Map<String, Object> requestParameters = new HashMap<>();
        requestParameters.put("forecast_point", "2026-01-01");
        requestParameters.put("relax_kia_check", true);
        // The snake-case request parameters come out under camelCase names: forecast_point becomes
        // forecastPoint and relax_kia_check becomes relaxKnownInAdvanceFeaturesCheck.
        mlops.reportRawTimeSeriesPredictionsData(new MLOpsTimeSeriesPredictionsDataBuilder()
                .setFeatures(features(2)).setPredictions(Arrays.asList(1.0, 2.0))
                .setForecastDistance(Arrays.asList(1, 2)).setRowIndex(Arrays.asList(0, 1))
                .setPartition(Arrays.asList("p", "p")).setRequestParameters(requestParameters));
        // An empty predictions list still writes a record that carries the features; this is index
        // 7.
        mlops.reportPredictionsData(features(2), Collections.emptyList());

        NumericStats stats = new NumericStats.NumericStatsBuilder().setCount(2L).setMin(1.0).setMax(2.0).setSum(3.0)
                .setSumOfSquares(5.0).setHistogram(new NumericStats.MLOpsStatsHistogram(
                        Arrays.asList(1.0, 2.0), Arrays.asList(1L, 1L))).build();
        mlops.reportPredictionStats(new PredictionStatsBuilder().setPredictions(new PredictionStatistics(stats)));
        Map<String, Long> counters = MLOpsStats.getInstance().getAllStats();
        mlops.shutdown();

        assertEquals(0L, counters.get("TotalBufferDrops"));
        // The 12 records are 1 deployment stats, 8 predictions data, 2 actuals and 1 prediction
        // stats.
        assertEquals(12L, counters.get("TotalSuccessfullySpooledRecords"));
        List<Record> records = SpoolReader.readAll(dir);
        assertEquals(12, records.size());
        assertEquals(3, dataOfType(records, DataType.DEPLOYMENT_STATS).get(0).get("numPredictions").getAsInt());

        // The eight predictions records follow call order: 0 regression with association ids, 1
        // class probabilities, 2 labeled map, 3 row list, 4 classification, 5 regression, 6 time
        // series, 7 features only.
        List<JsonObject> predictions = dataOfType(records, DataType.PREDICTIONS_DATA);
        assertEquals(8, predictions.size());
        assertEquals("[1.5,2.5]", predictions.get(0).get("predictions").toString());
        assertEquals("[\"a1\",\"a2\"]", predictions.get(0).get("associationIds").toString());
        assertTrue(predictions.get(0).get("skipDriftTracking").getAsBoolean());
        assertEquals("[[0.2,0.8],[0.6,0.4]]", predictions.get(1).get("predictions").toString());
        assertEquals("[\"no\",\"yes\"]", predictions.get(1).get("classNames").toString());
        assertEquals("[[0.7,0.3]]", predictions.get(2).get("predictions").toString());
        assertEquals("[4.0]", predictions.get(3).get("predictions").toString());
        assertEquals("[8.0]", predictions.get(5).get("predictions").toString());
        JsonObject timeSeries = predictions.get(6);
        assertEquals("2026-01-01", timeSeries.getAsJsonObject("requestParameters").get("forecastPoint").getAsString());
        assertTrue(timeSeries.getAsJsonObject("requestParameters").get("relaxKnownInAdvanceFeaturesCheck").getAsBoolean());
        assertEquals("[0,1]", predictions.get(7).getAsJsonObject("features").get("x").toString());

        List<JsonObject> actuals = dataOfType(records, DataType.ACTUALS_DATA);
        assertEquals(2, actuals.size());
        assertTrue(actuals.get(0).toString().contains("\"a1\""), actuals.get(0).toString());
        assertTrue(actuals.get(1).toString().contains("\"a2\""), actuals.get(1).toString());
        assertEquals(1, dataOfType(records, DataType.PREDICTION_STATS).size());
    }

    @Test
    void rowsAreChunkedByRowsPerMessage() throws Exception {
        // With 100 rows per message, 250 rows split as 100, 100 and 50. The third chunk starts at
        // row 200, so its first prediction is 200.0.
        MLOps mlops = SpoolReader.writer(dir).setFeatureDataRowsInOneMessage(100).init();
        List<Object> predictions = new ArrayList<>();
        for (int i = 0; i < 250; i++) {
            predictions.add((double) i);
        }
        mlops.reportPredictionsData(features(250), predictions);
        mlops.shutdown();

        List<JsonObject> records = dataOfType(SpoolReader.readAll(dir), DataType.PREDICTIONS_DATA);
        assertEquals(3, records.size());
        assertEquals(100, records.get(0).getAsJsonArray("predictions").size());
        assertEquals(50, records.get(2).getAsJsonArray("predictions").size());
        assertEquals(200.0, records.get(2).getAsJsonArray("predictions").get(0).getAsDouble());
    }

    @Test
    void asyncReportingDrainsAtShutdown() throws Exception {
        // Async mode queues the reports for a worker. shutdown drains the queue, so all 20 are
        // written before the spool is read.
        MLOps mlops = SpoolReader.writer(dir).setAsyncReporting().init();
        for (int i = 0; i < 20; i++) {
            mlops.reportDeploymentStats(i, 1.0);
        }
        mlops.shutdown();
        assertEquals(20, SpoolReader.readAll(dir).size());
    }

    @Test
    void asyncQueueOutlivesDroppedListsAndFailedSends() throws Exception {
        // Caps the queue at 100 entries in a single one-entry list, so the burst of 200 reports
        // outruns it. The test then checks that new reports are accepted again, that failing sends
        // do not stop the worker, and that shutdown still finishes.
        MLOps mlops = SpoolReader.writer(dir).setAsyncReporting().setConfig("MLOPS_REPORT_QUEUE_MAX_SIZE", "100")
                .setConfig("MLOPS_REPORT_QUEUE_NUM_LISTS", "1").setConfig("MLOPS_REPORT_QUEUE_LIST_SIZE", "1").init();
        for (int i = 0; i < 200; i++) {
            mlops.reportDeploymentStats(i, 1.0);
        }
        // Gives the worker time to empty the queue before the next reports must be accepted.
        Thread.sleep(1500);
        assertTrue(mlops.reportDeploymentStats(1, 1.0));
        assertTrue(mlops.reportDeploymentStats(2, 1.0));
        // NaN cannot be written as JSON, so sending these fails on the worker.
        Map<String, List<Object>> notANumber = new HashMap<>();
        notANumber.put("x", Collections.singletonList(Double.NaN));
        for (int i = 0; i < 2; i++) {
            mlops.reportPredictionsData(notANumber, Collections.singletonList(1.0));
            // Pauses so the worker can attempt each failing send before the next one arrives.
            Thread.sleep(500);
        }
        mlops.reportDeploymentStats(7, 1.0);
        // Runs shutdown on another thread and fails after 30 seconds, so a stuck worker fails the
        // test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(30), mlops::shutdown);
        List<JsonObject> stats = dataOfType(SpoolReader.readAll(dir), DataType.DEPLOYMENT_STATS);
        // The last deployment-stats record must be the one with 7, which shows the worker still
        // sent after the failures.
        assertEquals(7, stats.get(stats.size() - 1).get("numPredictions").getAsInt());
    }

    @Test
    void noSpoolerTakesNoReports() throws Exception {
        // init succeeds without a spooler, but any report is then refused.
        MLOps none = MLOps.getInstance().setNoSpooler().setDeploymentId("dep").setModelId("m").init();
        assertThrows(DRApiException.class, () -> none.reportDeploymentStats(1, 1.0));
        none.shutdown();
    }

    @Test
    void mistakesAreRefused() throws Exception {
        // Never initialized, so reporting is refused.
        MLOps notInitialized = SpoolReader.writer(dir);
        assertThrows(DRApiException.class, () -> notInitialized.reportDeploymentStats(1, 1.0));

        MLOps mlops = SpoolReader.writer(dir).init();
        // 3 feature rows against 2 predictions.
        assertThrows(DRApiException.class, () -> mlops.reportPredictionsData(features(3), Arrays.asList(1.0, 2.0)));
        // Duplicate association ids are refused with DRCommonException.
        assertThrows(DRCommonException.class, () -> mlops.reportPredictionsData(null, null, features(2),
                Arrays.asList(1.0, 2.0), Arrays.asList("same", "same"), null));
        Map<String, Object> noAssociation = MLOps.getActualMap(null, 1.0, null, null);
        // Removes the key outright, so the actual has no association id at all.
        noAssociation.remove("associationId");
        assertThrows(DRApiException.class, () -> mlops.reportActuals(Collections.singletonList(noAssociation)));
        // A probability row of 1.2 and -0.2 is refused even though it sums to 1.
        assertThrows(DRApiException.class, () -> mlops.reportPredictionsData(features(1),
                Collections.singletonList(Arrays.asList(1.2, -0.2)), null, Arrays.asList("a", "b")));
        mlops.shutdown();
        // None of the refused calls wrote a record.
        assertEquals(0, SpoolReader.readAll(dir).size());
    }
}
