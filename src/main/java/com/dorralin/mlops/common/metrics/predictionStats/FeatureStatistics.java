/*
 * Holds the list of per-feature statistics sent as the featureStatistics JSON array, together with
 * its validation and Gson conversion. Each FeatureStat pairs a name with either
 * NumericFeatureStats or CategoricalFeatureStats, and both extend FeatureStats for the shared
 * missingCount. addFeatureStatistic validates each entry as it arrives and drops, with a warning,
 * any that fail; isValid then checks the whole list against the feature cap and re-checks every
 * entry. The deserializer builds an instance from a JSON array through addFeatureStatistic, and
 * the serializer writes the features back out as an array. Every isValid here returns null for
 * valid input and a message naming the first problem otherwise.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object corresponding to featureStatistics JSON object which contains list of name-statistics pairs
 * that is posted in the JSON body to the mlops-prediction-api.
 **/

public class FeatureStatistics implements StatisticsValidator {

    /**
     * Static, so the nested serializer logs through it as well as addFeatureStatistic.
     */
    private static final Logger logger = LoggerFactory.getLogger(FeatureStatistics.class);

    /**
     * Upper bound on list size, checked only by isValid: 300 entries pass, while 301 yield the
     * 'supports posting only' message.
     */
    public static final int PREDICTION_API_POST_MAX_FEATURES = 300;

    /**
     * Stays null until the first addFeatureStatistic call, so isEmpty and the serializer must
     * treat null and an empty list alike.
     */
    private List<FeatureStat> features;

    /**
     * Creates the list before validating, so even a call whose entry is rejected leaves an empty
     * list rather than null. Entries keep call order, and the feature cap is not enforced here.
     */
    public void addFeatureStatistic(FeatureStat featureStat) {
        if (features == null) {
            features = new ArrayList<>();
        }
        // A non-null result is the reason the entry is invalid; such entries are logged and
        // skipped rather than thrown.
        final String validationError = featureStat.isValid();
        if (validationError != null) {
            logger.warn("Invalid feature statistics for the feature '"
                    + featureStat.getName() + "': '" + validationError + "' not adding it for reporting");
        } else {
            features.add(featureStat);
        }
    }

    /**
     * Compares only the features lists, so order matters: the same entries added in a different
     * order are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FeatureStatistics that = (FeatureStatistics) o;
        return Objects.equals(features, that.features);
    }

    @Override
    public int hashCode() {
        return Objects.hash(features);
    }

    /**
     * Checks run in order: count over the cap, emptiness, then each entry, returning at the first
     * failure. Entries can also reach the list through getFeatures, so each one is validated again
     * here; a bad second entry named x gives "Index: 1 Feature: 'x' " followed by that entry's own
     * message.
     */
    @Override
    public String isValid() {
        if (features != null && features.size() > PREDICTION_API_POST_MAX_FEATURES) {
            return "API currently supports posting only " + PREDICTION_API_POST_MAX_FEATURES +
                    " number of features, input has " + features.size() + " total features";
        }
        if (isEmpty()) {
            return "Empty feature statistics";
        }
        for (int index = 0; index < features.size(); index++) {
            FeatureStat featureStat = features.get(index);
            final String validationError = featureStat.isValid();
            if (validationError != null) {
                return "Index: " + index + " Feature: '" + featureStat.getName() +
                        "' " + validationError;
            }
        }
        return null;
    }

    /**
     * True both for a list never created and for one left empty because every added entry was
     * rejected.
     */
    public boolean isEmpty() {
        return this.features == null || this.features.isEmpty();
    }

    /**
     * Returns the list itself, or null if nothing was ever added; changes made through it bypass
     * the checks in addFeatureStatistic.
     */
    public List<FeatureStat> getFeatures() {
        return features;
    }

    /**
     * Raw JsonDeserializer that reads a JSON array of objects with 'name' and 'stats' keys into a
     * FeatureStatistics.
     */
    public static class FeatureStatisticsDeserializer implements
            JsonDeserializer{

        private static final String FEATURE_STAT_NAME_ATTRIBUTE = "name";
        private static final String FEATURE_STAT_STATS_ATTRIBUTE = "stats";
        private static final String FEATURE_STAT_CATEGORIES_ATTRIBUTE = "categories";

        @Override
        @SuppressWarnings("rawtypes")
        public Object deserialize(
                JsonElement jsonElement,
                Type type,
                JsonDeserializationContext jsonDeserializationContext)
                throws JsonParseException {
            FeatureStatistics featureStatistics = new FeatureStatistics();
            JsonArray jsonFeatureStatList = jsonElement.getAsJsonArray();
            for (JsonElement jsonStat: jsonFeatureStatList) {
                JsonObject jsonFeatureStat = jsonStat.getAsJsonObject();
                String name = jsonFeatureStat.get(FEATURE_STAT_NAME_ATTRIBUTE).getAsString();
                JsonObject statsObject = jsonFeatureStat.get(FEATURE_STAT_STATS_ATTRIBUTE).getAsJsonObject();
                FeatureStats featureStat;
                // The presence of a 'categories' key inside stats is the only thing that selects
                // categorical stats; a stats object without it, such as one holding just
                // 'missingCount' and 'numericStats', is read as numeric.
                if (statsObject.get(FEATURE_STAT_CATEGORIES_ATTRIBUTE) == null) {
                    featureStat = jsonDeserializationContext.deserialize(statsObject, NumericFeatureStats.class);
                } else {
                    featureStat = jsonDeserializationContext.deserialize(statsObject, CategoricalFeatureStats.class);
                }

                // Goes through addFeatureStatistic, so entries that fail validation are dropped
                // with a warning instead of failing the whole parse; an empty input array yields
                // an instance whose list is still null.
                featureStatistics.addFeatureStatistic(
                        new FeatureStat(name, featureStat)
                );
            }
            return featureStatistics;
        }
    }

    /**
     * Writes the features as a JSON array, serializing each FeatureStat through the context.
     */
    public static class FeatureStatisticsSerializer implements JsonSerializer {
        @Override
        public JsonElement serialize(Object featureStatsObj, Type type,
                                     JsonSerializationContext ctx) {
            // Returning null lets a value of the wrong type pass with only a warning instead of
            // throwing.
            if (! (featureStatsObj instanceof FeatureStatistics)) {
                logger.warn("Received instance of type " + featureStatsObj.getClass() +
                        " to serialize instead of FeatureStatistics, ignoring it");
                return null;
            }
            FeatureStatistics featureStatistics = (FeatureStatistics) featureStatsObj;
            JsonArray featureStatList = new JsonArray();
            // An instance with no features added writes an empty array.
            if (featureStatistics.features != null) {
                for (FeatureStat featureStat : featureStatistics.features) {
                    featureStatList.add(ctx.serialize(featureStat));
                }
            }
            return featureStatList;
        }
    }

    /**
     * One named entry; the runtime subtype of stats decides whether it is numeric or categorical.
     */
    public static class FeatureStat {
        public String name;
        public FeatureStats stats;

        public FeatureStat(String name, FeatureStats stats) {
            this.name = name;
            this.stats = stats;
        }

        public FeatureStats getStats() {
            return stats;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setStats(FeatureStats stats) {
            this.stats = stats;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            FeatureStat that = (FeatureStat) o;
            return name.equals(that.name) && stats.equals(that.stats);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, stats);
        }

        /**
         * Checks the name first, then delegates to the stats subtype's own isValid.
         */
        public String isValid() {
            if (name == null || name.isEmpty()) {
                return "Feature name is null or empty string";
            }
            return stats.isValid();
        }
    }

    /**
     * Base for both stats kinds, holding the shared missingCount and the non-negative check that
     * each subclass runs before its own checks.
     */
    public abstract static class FeatureStats {

        /**
         * The number of missing values in the FeatureStat entry.
         **/
        public Long missingCount;

        public FeatureStats(Long missingCount) {
            this.missingCount = missingCount;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            FeatureStats that = (FeatureStats) o;
            // Together with the getClass check above, a numeric and a categorical stats object are
            // never equal, even with the same missingCount.
            return missingCount.equals(that.missingCount);
        }

        @Override
        public int hashCode() {
            return Objects.hash(missingCount);
        }

        public String isValid() {
            if (missingCount < 0) {
                return "'missingCount' for the feature cannot be < 0";
            }
            return null;
        }
    }

    public static class NumericFeatureStats extends FeatureStats {

        public NumericStats numericStats;

        public NumericFeatureStats(Long missingCount, NumericStats numericStats) {
            super(missingCount);
            this.numericStats = numericStats;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            if (! super.equals(o)) {
                return false;
            }
            NumericFeatureStats that = (NumericFeatureStats) o;
            return numericStats.equals(that.numericStats);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), numericStats);
        }

        /**
         * A negative missingCount is reported before any problem inside numericStats.
         */
        @Override
        public String isValid() {
            final String validationError = super.isValid();
            if (validationError != null) {
                return validationError;
            }
            return numericStats.isValid();
        }
    }


    public static class CategoricalFeatureStats extends FeatureStats{
        /**
         * The number of values in a categorical FeatureStat entry.
         **/
        public Long count;

        /**
         * The number of words in the values of a text categorical FeatureStat entry.
         **/
        public Long textWordCount;

        public Categories categories;

        public CategoricalFeatureStats(Long missingCount, Long count,
                                       Long textWordCount,
                                       Categories categories) {
            super(missingCount);
            this.count = count;
            this.textWordCount = textWordCount;
            this.categories = categories;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            if (! super.equals(o)) {
                return false;
            }
            CategoricalFeatureStats that = (CategoricalFeatureStats) o;
            return count.equals(that.count) && categories.equals(that.categories);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), count, categories);
        }

        /**
         * Order is missingCount, then count, then the categories lists.
         */
        @Override
        public String isValid() {
            final String validationError = super.isValid();
            if (validationError != null) {
                return validationError;
            }
            if (count < 0) {
                return "'count' for the feature cannot be < 0";
            }
            return categories.isValid();
        }

        /**
         * Parallel lists: values.get(i) is a category and counts.get(i) is its count.
         */
        public static class Categories {
            /**
             * Categories.isValid accepts 1 to 500 entries.
             */
            public static final int MAX_CATEGORIES = 500;

            public List<String> values;
            public List<Long> counts;

            public Categories(List<String> values, List<Long> counts) {
                this.values = values;
                this.counts = counts;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }
                Categories that = (Categories) o;
                return values.equals(that.values) &&
                        counts.equals(that.counts);
            }

            @Override
            public int hashCode() {
                return Objects.hash(values, counts);
            }

            /**
             * Size mismatch, emptiness and the 500 cap are checked before any element. Per-index
             * errors take priority over uniqueness, which compares the set size to the list size
             * after the loop: values [a, b, a] with counts [1, 2, 3] pass every index, leave a set
             * of 2 against 3 values, and yield 'Category values are not unique'.
             */
            public String isValid() {
                if (values.size() != counts.size()) {
                    return "Category values " + values.size() + " are not equal to corresponding " +
                            "count entries: " + counts.size();
                }
                if (values.size() == 0) {
                    return "Empty category values";
                }
                if (values.size() > MAX_CATEGORIES) {
                    return "API currently supports only " +
                            MAX_CATEGORIES + " number of categories, " +
                            "Input has " + values.size() + " categories";
                }
                final Set<String> categoriesSet = new HashSet<>();
                for (int index = 0; index < values.size(); index++) {
                    final String value = values.get(index);
                    if (value == null || value.isEmpty()) {
                        return "Index " + index + ": Category value is empty or null";
                    }
                    if (counts.get(index) < 0) {
                        return "Index " + index + ": Category value count is < 0";
                    }
                    categoriesSet.add(value);
                }
                if (categoriesSet.size() != values.size()) {
                    return "Category values are not unique";
                }
                return null;
            }
        }
    }
}
