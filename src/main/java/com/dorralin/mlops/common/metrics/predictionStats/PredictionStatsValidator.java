/*
 * Checks a whole prediction-stats record, taken either from a built PredictionStats or from its
 * builder. The constructors capture the four parts and precompute whether features and predictions
 * are present. isValid then runs the record-level rules and delegates to each part's own isValid.
 * The first failing message is kept for getValidationError, so call isValid before reading it.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import java.util.List;

public class PredictionStatsValidator
{
    private FeatureStatistics features;
    private PredictionStatistics predictions;
    private SegmentStatistics segments;
    private List<String> classNames;

    private boolean featureStatsPresent;
    private boolean predictionStatsPresent;
    /**
     * Null until a check fails. It is never reset, so after a failure a later call keeps the old
     * message.
     */
    private String validationErrorString;

    public PredictionStatsValidator(PredictionStats predictionStats)
    {
        features = predictionStats.getFeatureStatistics();
        predictions = predictionStats.getPredictionStatistics();
        segments = predictionStats.getSegmentStatistics();
        classNames = predictionStats.getClassNames();
        featureStatsPresent = PredictionStats.featuresPresent(features);
        predictionStatsPresent = PredictionStats.predictionsPresent(predictions);
    }

    public PredictionStatsValidator(PredictionStatsBuilder predictionStatsBuilder) {
        features = predictionStatsBuilder.getFeatures();
        predictions = predictionStatsBuilder.getPredictions();
        segments = predictionStatsBuilder.getSegments();
        classNames = predictionStatsBuilder.getClassNames();
        featureStatsPresent = PredictionStats.featuresPresent(features);
        predictionStatsPresent = PredictionStats.predictionsPresent(predictions);
    }

    /**
     * A null part is optional and passes. Otherwise the part's message, if any, is recorded and
     * the result is false.
     */
    private boolean validateStatsObject(StatisticsValidator statsObject)
    {
        if (statsObject == null) {
            return true;
        } else {
            String validationError = statsObject.isValid();
            if (validationError != null) {
                validationErrorString = validationError;
                return false;
            }
        }
        return true;
    }

    public boolean isValid()
    {
        // Segments alone do not make a record valid; it needs features or predictions.
        if (!featureStatsPresent && !predictionStatsPresent)
        {
            validationErrorString = "Couldn't find `features` or `predictions` in the record, skipping it";
            return false;
        }

        // Class names are optional. When given, their count must lie between 2 and 10, so a single
        // name fails.
        if (classNames != null) {
            if (classNames.size() < StatisticsValidator.MIN_CLASSES ||
                    classNames.size() > StatisticsValidator.MAX_CLASSES) {
                validationErrorString = "Invalid class count in the input" +classNames.size()+ ", API supports  Min: "+
                        StatisticsValidator.MIN_CLASSES +" Max: "+
                        StatisticsValidator.MAX_CLASSES +" classes";
                return false;
            }

            // if prediction statistics posted for classification check if
            // number of classes are consistent
            if (predictionStatsPresent) {

                // With class names, the predictions must be a list of the same length. For
                // example, 3 names with 2 class stats fail, and a regression NumericStats fails
                // outright.
                Object predictionStats = predictions.getPredictions();
                if (!(predictionStats instanceof List)) {
                    validationErrorString = "Regression prediction statistics posted with class names";
                    return false;
                }
                List<?> classStatsList = (List<?>) predictionStats;
                if (classStatsList.size() != classNames.size()) {
                    validationErrorString = "Number of classes "+ classNames.size() +
                            " are different than number of prediction statistics " + classStatsList.size();
                    return false;
                }
            }

        }

        // Short-circuits in the order features, predictions, segments, so only the first failing
        // part's message is stored.
        if (!validateStatsObject(features) ||
            !validateStatsObject(predictions) ||
            !validateStatsObject(segments))
        {
            return false;
        }

        return true;
    }

    public String getValidationError()
    {
        return validationErrorString;
    }
}
