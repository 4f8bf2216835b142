/*
 * Holds the string field names used when serializing metrics, grouped by kind of metric in nested
 * classes.
 */
package com.dorralin.mlops.common.metrics;

public final class SerializationConstants {
    public static final class MetricStatsConstants{
        public static final String TIMESTAMP_FIELD_NAME = "timestamp";
        public static final String MODEL_ID_FIELD_NAME = "modelId";
    }

    public static final class DeploymentStatsConstants{
        public static final String NUM_PREDICTIONS_FIELD_NAME = "numPredictions";
        public static final String EXECUTION_TIME_FIELD_NAME = "executionTime";
    }

    public static final class PredictionsStatsConstants{
        public static final String PREDICTIONS_FIELD_NAME = "predictions";
        public static final String CLASS_NAMES_FIELD_NAME = "classNames";
        public static final String RESULTS_FIELD_NAME = "results";
        public static final String ASSOCIATION_IDS_FIELD_NAME = "associationIds";
    }

    /**
     * Its PREDICTIONS_FIELD_NAME is singular, unlike the one in PredictionsStatsConstants, so each
     * reference must go through the intended nested class.
     */
    public static final class PredictionsStatsScConstants{
        public static final String FEATURE_FIELD_NAME = "featureData";
        public static final String PREDICTIONS_FIELD_NAME = "prediction";
    }
}
