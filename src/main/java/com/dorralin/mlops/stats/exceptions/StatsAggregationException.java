package com.dorralin.mlops.stats.exceptions;

/**
 * The statistics aggregation was given input it cannot aggregate.
 */
public class StatsAggregationException extends Exception {
    public StatsAggregationException(String message) {
        super(message);
    }
}
