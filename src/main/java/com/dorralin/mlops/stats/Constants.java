/*
 * Default limits for the stats package; CentroidHistogram falls back to
 * DEFAULT_HISTOGRAM_MAX_LENGTH when it is given no length or no buckets.
 */
package com.dorralin.mlops.stats;

// Constants used by the mlops.stats package.
public class Constants {
    public static final int DEFAULT_HISTOGRAM_BIN_COUNT = 100;
    public static final int DEFAULT_DISTINCT_CATEGORY_COUNT = 10000;
    public static final int DEFAULT_HISTOGRAM_MAX_LENGTH = 100;
    public static final int DEFAULT_DISTINCT_SEGMENT_VALUE_COUNT = 10000;
}
