package com.dorralin.mlops.common.metrics.predictionStats;

public interface StatisticsValidator {
    /**
     * isValid requires between 2 and 10 entries for classification.
     */
    int MIN_CLASSES = 2; // Minimum classes required for classification
    int MAX_CLASSES = 10; // Maximum classes supported by API

    // return null when valid
    // otherwise return string containing error
    String isValid();
}
