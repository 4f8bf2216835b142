package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.metrics.predictionStats.FeatureStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.FeatureStatistics.CategoricalFeatureStats;
import com.dorralin.mlops.common.metrics.predictionStats.FeatureStatistics.CategoricalFeatureStats.Categories;
import com.dorralin.mlops.common.metrics.predictionStats.FeatureStatistics.FeatureStat;
import com.dorralin.mlops.common.metrics.predictionStats.FeatureStatistics.NumericFeatureStats;
import com.dorralin.mlops.common.metrics.predictionStats.NumericStats;
import com.dorralin.mlops.common.metrics.predictionStats.NumericStats.MLOpsStatsHistogram;
import com.dorralin.mlops.common.metrics.predictionStats.NumericStats.NumericStatsBuilder;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.SegmentStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.SegmentStatistics.SegmentAttributeStats;
import com.dorralin.mlops.common.metrics.predictionStats.SegmentStatistics.SegmentStat;
import com.dorralin.mlops.stats.CategoricalAggregate;
import com.dorralin.mlops.stats.CentroidBucket;
import com.dorralin.mlops.stats.CentroidHistogram;
import com.dorralin.mlops.stats.NumericAggregate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Static helpers that turn aggregates from the stats library into the request objects of the
 * prediction statistics API.
 */
public class StatsAggregationUtils {

    /**
     * Builds {@link FeatureStatistics} from two maps containing
     * feature names to their corresponding aggregated statistics
     * @param numericAggregateMap Numeric feature names map to aggregated {@link NumericAggregate}
     * @param categoricalAggregateMap Categorical feature names maps to aggregated {@link CategoricalAggregate}
     * @return Returns a {@link FeatureStatistics} instance with all the entries in both the maps
     * null is returned if both numericAggregateMap and categoricalAggregateMap are empty or null
     */
    protected static FeatureStatistics buildFeatureStatistics(
            Map<String, NumericAggregate> numericAggregateMap,
            Map<String, CategoricalAggregate> categoricalAggregateMap) {
        // Returning null here, not an empty instance, lets callers leave the feature section out
        // entirely.
        if ((numericAggregateMap == null || numericAggregateMap.isEmpty())
                && (categoricalAggregateMap == null || categoricalAggregateMap.isEmpty())) {
            return null;
        }
        FeatureStatistics featureStatistics = new FeatureStatistics();
        if (numericAggregateMap != null) {
            // Each entry passes through addFeatureStatistic, which drops invalid stats with a
            // warning, so the result may hold fewer features than the maps.
            numericAggregateMap.forEach((featureName, numericAggregate)-> {
                featureStatistics.addFeatureStatistic(buildNumericalFeatureStat(featureName, numericAggregate));
            });
        }
        if (categoricalAggregateMap != null) {
            categoricalAggregateMap.forEach((featureName, categoricalAggregate)-> {
                featureStatistics.addFeatureStatistic(buildCategoricalFeatureStat(featureName, categoricalAggregate));
            });
        }
        return featureStatistics;
    }

    /**
     * Builds {@link PredictionStatistics} instance
     * @param predictionAggregate Map of agg stats of predictions
     *                                             key is the regression label or classification class
     *                                             value is the corresponding aggregate stats
     * @return Returns a PredictionStatistics instance built for the input predictionAggregates.
     * null is returned if predictionAggregates
     * is empty or null
     */
    protected static PredictionStatistics buildPredictionStatistics(
            Map<String, NumericAggregate> predictionAggregate) {
        if (predictionAggregate == null || predictionAggregate.isEmpty()) {
            return null;
        }
        // A single prediction aggregate (regression or one column) uses the single-stat
        // constructor; two or more entries use the list form.
        if (predictionAggregate.size() == 1) {
            NumericAggregate prediction = predictionAggregate.values().stream().findFirst().get();
            return new PredictionStatistics(buildNumericStat(prediction));
        } else {
            List<NumericStats> predictions = new ArrayList<>();
            // List order follows the map's iteration order, so class order is only as stable as
            // the map passed in.
            predictionAggregate.values().forEach(e -> predictions.add(buildNumericStat(e)));
            return new PredictionStatistics(predictions);
        }
    }

    /**
     * Builds {@link SegmentStatistics} from SegmentAggregatedStats containing a map of segment attribute name to their
     * values which then maps to map of their aggregated feature stats map
     * @param segmentAggregatedStats is of type SegmentAggregatedStats, see
     *                               {@link SegmentAggregatedStats#segmentStatsMap} for details about Params
     * @return Returns a SegmentStatistics instance built for the input segmentStatsMap.
     * Depending on the sizes of Maps the return value can be an empty instance of {@link SegmentStatistics}.
     * Return value will never be null
     */
    protected static SegmentStatistics buildSegmentStatistics(
            SegmentAggregatedStats segmentAggregatedStats) {
        // Built before the null checks so the method never returns null, only an empty instance.
        SegmentStatistics segmentStats = new SegmentStatistics();
        if (segmentAggregatedStats == null || segmentAggregatedStats.segmentStatsMap == null) {
            return segmentStats;
        }
        segmentAggregatedStats.segmentStatsMap.forEach((segmentAttribute, segmentStatsMap)-> {
            SegmentStat segment = new SegmentStat(segmentAttribute);
            segmentStatsMap.forEach((segmentValue, featureAndPredictionStat)-> {
                // Either side may come back null when the segment value has no feature or
                // prediction aggregates; both are passed on as they are.
                FeatureStatistics features = buildFeatureStatistics(featureAndPredictionStat.getNumericAggregateMap(),
                        featureAndPredictionStat.getCategoricalAggregateMap());
                PredictionStatistics predictions =
                        buildPredictionStatistics(featureAndPredictionStat.getPredictionAggregateMap());
                SegmentAttributeStats segmentValueStat =
                        new SegmentAttributeStats(segmentValue, features, predictions);
                segment.addSegmentAttributeStatistics(segmentValueStat);
            });
            segmentStats.addSegmentStat(segment);
        });
        return segmentStats;
    }
    /**
     * Populate predictions map from predictions which can either be
     * a list of Map<String(contains class name), Object(contains prediction value for that class name)>
     * OR
     * a list of numeric predictions
     * OR
     * List<Object> where each Object is a list of predictions
     * @param predictions List of predictions
     * @param classNames List of string for all the classes in order of prediction
     * @return A Map of class name string to array of prediction values corresponding to that class
     * @throws DRApiException If cannot find a suitable parsing rule for predictions object and classNames tuple
     */
    public static Map<String, List<Double>> convertPredictionsForAggregation(
            List<?> predictions, List<String> classNames) throws DRApiException {
        // A null list yields null, but an empty non-null list fails at get(0) with
        // IndexOutOfBoundsException.
        if (predictions == null) {
            return null;
        }
        // Insertion-ordered, so class names reach the aggregator in the order they are given.
        Map<String, List<Double>> predictionsMap = new LinkedHashMap<>();
        boolean classNamesPresent = classNames != null && !classNames.isEmpty();
        // The first element alone decides the parsing rule; later elements are cast on the
        // assumption they share its shape.
        Object firstPrediction = predictions.get(0);

        if (firstPrediction instanceof List) {
            // Nested column predictions
            if (classNamesPresent) {
                // With class names, each nested row must have no more entries than the class list,
                // or classNames.get(idx) throws.
                classNames.forEach(e -> predictionsMap.put(e, new ArrayList<>()));
            } else {
                // Without class names, keys are the column indices as strings, sized from the
                // first row: [[0.2, 0.8], ...] gives keys "0" and "1".
                for (int idx = 0; idx < ((List)firstPrediction).size(); idx ++) {
                    predictionsMap.put(String.valueOf(idx), new ArrayList<>());
                }
            }
            for (Object predictionObj : predictions) {
                // A row whose first element is neither a String nor a Number converts to null, and
                // predictionList.size() then throws.
                List<Double> predictionList = convertToListOfDouble((List)predictionObj);
                for (int idx = 0; idx < predictionList.size(); idx++) {
                    String className = classNamesPresent ? classNames.get(idx) : String.valueOf(idx);
                    // A later row longer than the first, with no class names, finds no list for
                    // the extra index and throws NullPointerException.
                    predictionsMap.get(className).add(predictionList.get(idx));
                }
            }
        } else if (isPrimitivePrediction(firstPrediction)) {
            // Flat column, irrespective of class names
            predictionsMap.put("0", convertToListOfDouble(predictions));
        } else if (firstPrediction instanceof Map) {
            // Label classification case
            if (!classNamesPresent) {
                throw new DRApiException("Label classification prediction requires class names");
            }
            // Keys come from classNames; a prediction map holding a class not in that list hits a
            // null list and throws.
            classNames.forEach(e ->  predictionsMap.put(e, new ArrayList<>()));
            for (Object predictionObj : predictions) {
                Map<String, Object> prediction = (Map)predictionObj;
                prediction.forEach((className, predictionValue)-> {
                    // Any Number is taken as a double; a String value fails this cast with
                    // ClassCastException.
                    predictionsMap.get(className).add(((Number) predictionValue).doubleValue());
                });
            }
        } else {
            // Reached for String, Boolean and any other first-element type; strings are only
            // accepted inside nested rows.
            throw new DRApiException("Invalid prediction class: '" + firstPrediction.getClass() + "'");
        }
        return predictionsMap;
    }

    private static FeatureStat buildCategoricalFeatureStat(String name, CategoricalAggregate categoricalAggregate) {
        return new FeatureStat(name, new CategoricalFeatureStats(
                convertToLong(categoricalAggregate.missingCount),
                convertToLong(categoricalAggregate.count),
                convertToLong(categoricalAggregate.textWordCount),
                buildCategories(categoricalAggregate.categoryCounts)
        ));
    }

    /**
     * Keeps null as null rather than unboxing, so a missing count stays missing in the output.
     */
    private static Long convertToLong(Integer number) {
        return (number != null) ?  number.longValue() : null;
    }

    /**
     * Values and counts are filled in the same pass, so index i of both lists refers to the same
     * category.
     */
    private static Categories buildCategories(HashMap<String, Integer> categoryCounts) {
        List<String> values = new ArrayList<>();
        List<Long> counts = new ArrayList<>();
        categoryCounts.forEach((key, value)-> {
            values.add(key);
            counts.add(value.longValue());
        });
        return new Categories(values, counts);
    }

    private static FeatureStat buildNumericalFeatureStat(String name, NumericAggregate numericAggregate) {
        // missingCount is unboxed here and must not be null, unlike the categorical path which
        // keeps nulls.
        return new FeatureStat(name, new NumericFeatureStats(
                numericAggregate.missingCount.longValue(),
                buildNumericStat(numericAggregate)
        ));
    }

    private static NumericStats buildNumericStat(NumericAggregate numericAggregate) {
        return new NumericStatsBuilder()
                .setCount(numericAggregate.count.longValue())
                .setMax(numericAggregate.max)
                .setMin(numericAggregate.min)
                .setSum(numericAggregate.sum)
                .setSumOfSquares(numericAggregate.sumOfSquares)
                .setHistogram(buildMLOpsStatsHistogram(numericAggregate.histogram))
                .build();
    }

    private static MLOpsStatsHistogram buildMLOpsStatsHistogram(CentroidHistogram histogram) {
        List<Double> centroids = new ArrayList<>();
        List<Long> counts = new ArrayList<>();
        // Centroid and count lists stay index-aligned, which MLOpsStatsHistogram.isValid checks.
        for(CentroidBucket bucket: histogram.getBucketList()) {
            centroids.add(bucket.getCentroid());
            counts.add((long) bucket.getCount());
        }
        return new MLOpsStatsHistogram(centroids, counts);
    }

    private static List<Double> convertToListOfDouble(List<?> objList) {
        List<Double> listDouble;
        // An empty list throws here; the type of the first element picks the conversion for the
        // whole list.
        Object firstElement = objList.get(0);
        if (firstElement instanceof String) {
            listDouble = objList.stream().map(e -> parseStringToDouble((String)e)).collect(Collectors.toList());
        } else if (firstElement instanceof Number) {
            // Any Number start takes this path; nulls are kept as null entries.
            listDouble = objList.stream().map(e -> e == null ? null : ((Number)e).doubleValue())
                    .collect(Collectors.toList());
        } else {
            listDouble = null;
        }
        return listDouble;
    }

    private static double parseStringToDouble(String input) {
        final double output;
        // Only lowercase "nan" is matched here; other spellings go to Double.parseDouble, which
        // accepts "NaN" but not "nan".
        if (input == null || input.equals("nan")) {
            output = Double.NaN;
        } else if (input.equalsIgnoreCase("true")) {
            output = 1.0;
        } else if (input.equalsIgnoreCase("false")) {
            output = 0.0;
        } else {
            output = Double.parseDouble(input);
        }
        return output;
    }

    private static boolean isPrimitivePrediction(Object prediction) {
        // Boxed values are never primitive classes, so only the instanceof checks can match.
        if (prediction.getClass().isPrimitive()
                || prediction instanceof Double
                || prediction instanceof Integer
                || prediction instanceof Long
                || prediction instanceof Short
                || prediction instanceof Float) {
            return true;
        }
        return false;
    }

}
