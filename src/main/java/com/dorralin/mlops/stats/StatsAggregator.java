/*
 * Accumulates summary statistics over batches of model input features and prediction scores, keyed
 * by feature name, prediction class and segment attribute. The public aggregate call validates the
 * batch and fills defaults for unset counts. It then converts features through TypeConversion and
 * summarizes predictions, features and segments, in that order. Numeric columns become
 * NumericAggregate objects, and categorical and text columns become CategoricalAggregate objects.
 * When a result already exists under the same key, the new one is merged into it, so repeated
 * calls on one instance build running totals. The getters return the live maps that hold this
 * state.
 */
package com.dorralin.mlops.stats;

import com.dorralin.mlops.stats.exceptions.StatsAggregationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoublePredicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Row;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;

/**
 * StatsAggregator is a class to aggregate feature and prediction data.
 */
public class StatsAggregator {
    private static Logger logger = LoggerFactory.getLogger(StatsAggregator.class);
    /**
     * Numeric feature results by feature name; only NUMERIC descriptors fill this map.
     */
    private Map<String, NumericAggregate> featuresNumericAggregates;
    private Map<String, CategoricalAggregate> featuresCategoricalAggregates;
    /**
     * LinkedHashMap keeps prediction classes in first-seen order, which gives
     * getPredictionClassNamesList its order.
     */
    private Map<String, NumericAggregate> predictionsAggregatesMap;
    /**
     * One SegmentAggregate per segment attribute name, each holding per-value StatsAggregator
     * instances.
     */
    private Map<String, SegmentAggregate> segmentAggregateMap;

    /** Aggregator constructor */
    public StatsAggregator(){
        this.featuresNumericAggregates = new HashMap<>();
        this.featuresCategoricalAggregates = new HashMap<>();
        this.predictionsAggregatesMap = new LinkedHashMap<>();
        this.segmentAggregateMap = new HashMap<>();
    }

    /**
     * Return list of class names used in prediction aggregation
     *
     * @return prediction class name list
     */
    public List<String> getPredictionClassNamesList() {
        // Copies the keys, so changing the returned list does not touch the aggregate map.
        return new ArrayList<>(predictionsAggregatesMap.keySet());
    }

    /**
     * Wrapper to aggregate numerical feature (and convert from list to DoubleColumn)
     */
    private NumericAggregate aggregateNumericalFeature(List<Double> values, int histogramBinCount) {
        DoubleColumn column = DoubleColumn.create("value", values);
        return aggregateNumericalFeature(column, histogramBinCount);
    }

    /**
     * Aggregate numerical features
     */
    private NumericAggregate aggregateNumericalFeature(DoubleColumn column, int histogramBinCount) {
        NumericAggregate numericAggregate = new NumericAggregate();
        // Tablesaw's DoubleColumn marks missing entries with NaN, so the NaN that
        // convertToListOfDouble produces for unusable values counts as missing here. Example:
        // [1.0, NaN, 3.0] gives missingCount 1 and count 2.
        numericAggregate.missingCount = column.countMissing();
        numericAggregate.count = column.size() - numericAggregate.missingCount;
        // A column with no value has no min or max; the column would give NaN, which JSON cannot
        // hold.
        numericAggregate.max = numericAggregate.count > 0 ? column.max() : null;
        numericAggregate.sumOfSquares = column.sumOfSquares();
        numericAggregate.min = numericAggregate.count > 0 ? column.min() : null;
        numericAggregate.sum = column.sum();
        // Each batch gets a fresh histogram with histogramBinCount bins; histograms from different
        // batches are combined only through NumericAggregate.merge.
        numericAggregate.histogram = new CentroidHistogram(histogramBinCount);
        // NaN entries are filtered out so only present values enter the histogram; the cast
        // selects the DoublePredicate overload of filter.
        numericAggregate.histogram.push(column.filter((DoublePredicate) x -> !Double.isNaN(x)));
        return numericAggregate;
    }

    /**
     * Wrapper to aggregate categorical feature (and convert from list to StringColumn)
     */
    private CategoricalAggregate aggregateCategoricalFeature(List<String> values) {
        StringColumn column = StringColumn.create("category", values);
        return aggregateCategoricalFeature(column);
    }

    /**
     * Aggregate categorical feature data
     */
    private CategoricalAggregate aggregateCategoricalFeature(StringColumn column) {
        //need to keep missing and blank so we remove them manually
        CategoricalAggregate categoricalAggregate = new CategoricalAggregate();
        categoricalAggregate.missingCount = column.countMissing();
        categoricalAggregate.count = column.size() - categoricalAggregate.missingCount;
        categoricalAggregate.textWordCount = null;

        // Dropping empty strings means nulls, which convertToListOfString turns into "", never
        // become a category, while count still comes from the unfiltered column. Example: ["a",
        // null, "a", "b"] gives categoryCounts {a=2, b=1}.
        StringColumn filtered = column.filter(x -> !x.isEmpty()); //blank are not missing but set to empty string
        // countByCategory builds a table whose "Category" and "Count" columns the loop below reads
        // by name.
        Table countByCategory = filtered.countByCategory();

        for(Row row: countByCategory){
            String category = row.getString("Category");
            int count = row.getInt("Count");
            categoricalAggregate.categoryCounts.put(category, count);
        }
        return categoricalAggregate;
    }

    /**
     * Aggregate categorical feature text statistics
     */
    private CategoricalAggregate aggregateTextStatsFeature(List<Object> objList, FeatureType featureType) {
        // Nulls become "", then digits are removed and the text is lowercased, so "Item42" and
        // "item7" both count as "item".
        List<String> stringList = objList.stream().map(e -> e == null ? "" : e).map(String::valueOf).map(s -> s.replaceAll("\\d","").toLowerCase()).collect(Collectors.toList());
        StringColumn featureCount = StringColumn.create("category", stringList);

        CategoricalAggregate categoricalAggregate = new CategoricalAggregate();
        categoricalAggregate.missingCount = featureCount.countMissing();
        categoricalAggregate.count = featureCount.size() - categoricalAggregate.missingCount;

        StringColumn words = StringColumn.create("category");
        stringList.forEach(sentence -> {
            List<String> splitStr;
            // TEXT_WORDS splits on runs of non-word characters. TEXT_CHARS splits into single
            // characters, spaces and punctuation included.
            if (featureType == FeatureType.TEXT_WORDS) {
                splitStr = Arrays.asList(sentence.split("\\W+"));
            }
            else {
                splitStr = Arrays.asList(sentence.split(""));
            }
            // Deduplicating within a row makes each count the number of rows that contain the
            // token, not the number of occurrences. Example: rows "ab ab" and "ab" give ab=2, not
            // 3.
            HashSet<String> uniqueWords = new HashSet<>(splitStr);
            words.addAll(new ArrayList<>(uniqueWords));
        });

        // An empty row, or a row starting with a separator, yields an empty token from split;
        // those tokens are removed here.
        StringColumn filtered = words.filter(x -> !x.isEmpty()); //blank are not missing but set to empty string
        Table countByCategory = filtered.countByCategory();

        // textWordCount is the sum over rows of distinct tokens, which is 2 for the two rows in
        // the example above.
        categoricalAggregate.textWordCount = filtered.size() - filtered.countMissing();
        for(Row row: countByCategory){
            String category = row.getString("Category");
            int count = row.getInt("Count");
            categoricalAggregate.categoryCounts.put(category, count);
        }

        return categoricalAggregate;
    }

    /**
     * Each class's score list becomes a NumericAggregate that is merged into any earlier one for
     * that class. Classes absent from this batch keep their previous values.
     */
    protected void aggregatePredictions(Map<String, List<Double>> predictionsMap,
                                        int histogramBinCount) {
        predictionsMap.forEach((className, predictions) -> {
            NumericAggregate aggregate = aggregateNumericalFeature(predictions, histogramBinCount);
            NumericAggregate current = predictionsAggregatesMap.get(className);
            NumericAggregate insert = (current != null) ? current.merge(aggregate) : aggregate;
            predictionsAggregatesMap.put(className, insert);
        });
    }

    protected void aggregateFeatures(Map<String, List<Object>> features,
                                     List<FeatureDescriptor> featureTypes,
                                     int histogramBinCount) {
        // Null inputs leave every aggregate unchanged.
        if (features == null || featureTypes == null) {
            return;
        }
        // Only features named in featureTypes are aggregated; other keys in the features map are
        // ignored.
        for (FeatureDescriptor featureDesc : featureTypes) {
            String featureName = featureDesc.getName();
            FeatureType featureType = featureDesc.getFeatureType();
            logger.debug("Iterating over: " + featureName + " of type: " + featureType);
            List<Object> objList = features.get(featureName);
            // A descriptor whose list is absent or empty is skipped, so it creates no empty
            // aggregate.
            if (objList == null || objList.isEmpty()) {
                logger.debug("Skipping feature: " + featureName + " not in data");
                continue;
            }
            // Types other than the four handled cases reach the default branch and only produce a
            // warning.
            switch (featureType) {
                case NUMERIC:
                    List<Double> doubleList = convertToListOfDouble(objList);
                    updateNumericAggregate(featureName, aggregateNumericalFeature(doubleList, histogramBinCount));
                    break;
                case CATEGORY:
                    List<String> stringList = convertToListOfString(objList);
                    updateCategoricalAggregate(featureName, aggregateCategoricalFeature(stringList));
                    break;
                case TEXT_WORDS:
                case TEXT_CHARS:
                    updateCategoricalAggregate(featureName, aggregateTextStatsFeature(objList, featureType));
                    break;
                default:
                    logger.warn("Aggregation not implemented for " + featureType);
            }
        }
    }

    /**
     * Merges with any earlier result for this feature, then stores the merged result in place of
     * the old entry.
     */
    private void updateNumericAggregate(String featureName, NumericAggregate aggregate) {
        NumericAggregate current = featuresNumericAggregates.get(featureName);
        NumericAggregate insert = (current != null) ? current.merge(aggregate) : aggregate;
        featuresNumericAggregates.put(featureName, insert);
    }

    private void updateCategoricalAggregate(String featureName, CategoricalAggregate aggregate) {
        CategoricalAggregate current = featuresCategoricalAggregates.get(featureName);
        CategoricalAggregate insert = (current != null) ? current.merge(aggregate) : aggregate;
        featuresCategoricalAggregates.put(featureName, insert);
    }

    /**
     * Keep only the distinctCategoryCount most frequent categories, as SegmentAggregate does for
     * segment values.
     */
    private static void keepMostFrequentCategories(CategoricalAggregate aggregate, int distinctCategoryCount) {
        // Sorts by count, highest first, and keeps the first distinctCategoryCount keys. Calling
        // retainAll on the key set removes the other entries from the map itself. Example: {a=5,
        // b=3, c=1} with a limit of 2 keeps a and b.
        List<String> kept = aggregate.categoryCounts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
                .limit(distinctCategoryCount)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        aggregate.categoryCounts.keySet().retainAll(kept);
    }

    private List<String> convertToListOfString(List<Object> objList) {
        // Nulls are replaced with "" before String.valueOf, so they never become the text "null".
        return objList.stream().map(e -> e == null ? "" : e).map(String::valueOf).collect(Collectors.toList());
    }

    private List<Double> convertToListOfDouble(List<Object> objList) {
        return objList.stream().map(e -> {
            // Strings are parsed and numbers are widened to double. Anything else, including null
            // (which fails both instanceof tests), becomes NaN, which the numeric aggregation
            // counts as missing.
            if (e instanceof String) {
                return parseStringToDouble((String) e);
            } else if (e instanceof Number) {
                return ((Number) e).doubleValue();
            } else {
                return Double.NaN;
            }
        }).collect(Collectors.toList());
    }

    /**
     * Parse string to double
     * @param input input to parse
     * @return double
     */
    private Double parseStringToDouble(String input) {
        // This checks only the exact lowercase "nan"; "NaN" still yields NaN through
        // Double.parseDouble.
        if (input == null || input.equals("nan")) {
            return Double.NaN;
        } if (input.equalsIgnoreCase("true")) {
            return 1.0;
        } else if (input.equalsIgnoreCase("false")) {
            return 0.0;
        } else {
            try {
                return Double.parseDouble(input);
            } catch (NumberFormatException e) {
                // Unparsable text such as "abc" becomes NaN instead of failing the batch.
                return Double.NaN;
            }
        }
    }

    private static <T> T getValueOrDefault(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }

    public void aggregate(Map<String, List<Object>> features,
        List<FeatureDescriptor> featureTypes,
        Map<String, List<Double>> predictions,
        Integer histogramBinCount,
        Integer distinctCategoryCount
    ) throws StatsAggregationException {
        // Passes null segment attributes, so no segments are built.
        aggregate(features, featureTypes, predictions, histogramBinCount,
            distinctCategoryCount, null, null);
    }

    /**
     * Aggregate data.
     *  -- Predictions are a map of class name -> List of Numerical (float) Predictions.
     *  -- Features are a map from feature names to lists of values, described by the feature types.
     *
     * @param features actual features
     * @param featureTypes actual feature types
     * @param predictions prediction values
     * @param histogramBinCount number of histogram bins to use for numeric aggregations
     * @param distinctCategoryCount distinct category count; must be positive if specified
     * @param segmentAttributes list of attributes for segmented analysis
     * @param segmentValuePerAttrCount maximum number of segment values to track for each attribute
     */
    public void aggregate(Map<String, List<Object>> features,
                          List<FeatureDescriptor> featureTypes,
                          Map<String, List<Double>> predictions,
                          Integer histogramBinCount,
                          Integer distinctCategoryCount,
                          List<String> segmentAttributes,
                          Integer segmentValuePerAttrCount
                          ) throws StatsAggregationException {
        // Validation checks the raw inputs before any state changes, so a rejected batch leaves
        // earlier aggregates as they were.
        validateInput(features, featureTypes, predictions, histogramBinCount,
            distinctCategoryCount, segmentAttributes);

        // Null settings fall back to the Constants defaults; non-positive bin and category counts
        // were already rejected above.
        int histBinCount = getValueOrDefault(histogramBinCount, Constants.DEFAULT_HISTOGRAM_BIN_COUNT);
        int distCategoryCount = getValueOrDefault(distinctCategoryCount, Constants.DEFAULT_DISTINCT_CATEGORY_COUNT);
        int segValPerAttrCount = getValueOrDefault(segmentValuePerAttrCount, Constants.DEFAULT_DISTINCT_SEGMENT_VALUE_COUNT);

        // Feature aggregation uses the lists and descriptors returned by TypeConversion, not the
        // caller's.
        TypeConversion.ConvertedFeatureTypes convertedFeaturesTypes = TypeConversion.convertFeaturesForAggregation(features, featureTypes);
        Map<String, List<Object>> convertedFeatures = convertedFeaturesTypes.features;
        List<FeatureDescriptor> convertedFeatureTypes = convertedFeaturesTypes.featureTypes;

        if (predictions != null) {
            logger.debug("Aggregating predictions");
            aggregatePredictions(predictions, histBinCount);
        }
        if (convertedFeatures != null) {
            logger.debug("Aggregating features");
            aggregateFeatures(convertedFeatures, convertedFeatureTypes, histBinCount);
            // Trimming covers every stored categorical aggregate, including those from earlier
            // calls, so after this call each holds at most distCategoryCount categories.
            featuresCategoricalAggregates.values()
                    .forEach(aggregate -> keepMostFrequentCategories(aggregate, distCategoryCount));
        }
        if (segmentAttributes != null) {
            for (String segmentAttribute : segmentAttributes) {
                // Segment values come from the unconverted features; validateInput has ensured the
                // key exists. SegmentAggregate gets the converted features but the raw
                // predictions.
                List<String> segmentFeature = convertToListOfString(features.get(segmentAttribute));
                // This batch's category counts decide which segment values SegmentAggregate
                // tracks.
                CategoricalAggregate categoricalAggregate = aggregateCategoricalFeature(segmentFeature);
                SegmentAggregate segmentAggregate = segmentAggregateMap.computeIfAbsent(segmentAttribute, k -> new SegmentAggregate());
                segmentAggregate.aggregate(segmentFeature, categoricalAggregate, convertedFeatures, convertedFeatureTypes, predictions, histBinCount, segValPerAttrCount);
            }
        }
    }

    private void validateInput(Map<String, List<Object>> featureData,
                               List<FeatureDescriptor> featureTypes,
                               Map<String, List<Double>> predictions,
                               Integer histogramBinCount,
                               Integer distinctCategoryCount,
                               List<String> segmentAttributes) throws StatsAggregationException {
        // extract for sake of code readability
        boolean featuresPresent = featureData != null && !featureData.isEmpty();
        boolean featureTypesPresent = featureTypes != null && !featureTypes.isEmpty();
        boolean predictionsPresent = predictions != null && !predictions.isEmpty();
        boolean segmentAttPresent = segmentAttributes != null && !segmentAttributes.isEmpty();

        // extract the first array length from features, and the first array length from predictions
        int numFeatureRecords = 0;
        int numPredictions = 0;
        if (featuresPresent) {
            // Only the first entry of each map is measured, so the lengths of the other lists are
            // not compared here.
            numFeatureRecords = featureData.entrySet().iterator().next().getValue().size();
        }
        if (predictionsPresent) {
            numPredictions = predictions.entrySet().iterator().next().getValue().size();
        }
        // verify that if both features and predictions are specified, they had the same number of entries
        if (featuresPresent && predictionsPresent && numFeatureRecords != numPredictions) {
            throw new StatsAggregationException("Different numbers of rows for features and predictions specified");
        }
        // check for null values in the predictions
        if (predictionsPresent) {
            for (List<Double> predictionList : predictions.values()) {
                // Predictions may not contain nulls, unlike features, which are converted to NaN
                // or "".
                if (predictionList.contains(null)) {
                    throw new StatsAggregationException("Missing values are not permitted in predictions");
                }
            }
        }
        // verify that features are set if feature types are set
        if (featureTypesPresent) {
            if (!featuresPresent) {
                throw new StatsAggregationException("Features must be specified when FeatureTypes are specified");
            }
            // verify that every feature type has a matching feature
            if (!featureTypes.stream().allMatch(types -> featureData.containsKey(types.getName()))) {
                throw new StatsAggregationException("All features types must be specified in features");
            }
        }
        if (segmentAttPresent) {
            if (!featuresPresent) {
                throw new StatsAggregationException("Features must be specified when segment attributes are specified");
            }
            // verify that every segment attribute has a matching feature
            if (!segmentAttributes.stream().allMatch(featureData::containsKey)) {
                throw new StatsAggregationException("All segment attributes must be specified in features");
            }
        }
        // verify that histogram_bin_count and distinct_category_count are positive if they exist
        if (histogramBinCount != null && histogramBinCount <= 0) {
            throw new StatsAggregationException("If specified, histogram_bin_count must be a positive integer");
        }
        if (distinctCategoryCount != null && distinctCategoryCount <= 0) {
            throw new StatsAggregationException("If specified, distinct_category_count must be a positive integer");
        }
    }

    /**
     * Retrieves the Prediction Aggregate map.
     * @return Prediction Aggregate Map
     */
    public Map<String, NumericAggregate> getPredictionsAggregates(){
        // Returns the live map, so changes made by the caller alter this aggregator's state.
        return predictionsAggregatesMap;
    }

    /**
     * Retrieves the numerical feature aggregate map.
     * @return Features Aggregate Map
     */
    public Map<String, NumericAggregate> getFeaturesNumericAggregates() {
        return featuresNumericAggregates;
    }
    /**
     * Retrieves the categorical feature aggregate map.
     * @return Features Aggregate Map
     */
    public Map<String, CategoricalAggregate> getFeaturesCategoricalAggregates() {
        return featuresCategoricalAggregates;
    }

    public Map<String, SegmentAggregate> getSegmentAggregateMap() {
        return segmentAggregateMap;
    }
}
