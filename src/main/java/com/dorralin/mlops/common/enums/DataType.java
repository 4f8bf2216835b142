package com.dorralin.mlops.common.enums;

/**
 * Kind of data a record carries. The ordinal is written into the record header, so the order of
 * the constants must not change.
 */
public enum DataType {
    INVALID,
    DEPLOYMENT_STATS,
    PREDICTIONS_DATA,
    ACTUALS_DATA,
    PREDICTION_STATS,
    EVENT
}
