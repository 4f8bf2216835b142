package com.dorralin.mlops.stats;

public class Accumulator {
    public enum Operation {
        ADD,
        MIN,
        MAX
    }

    /**
     * Returns null only when both inputs are null. Otherwise a null side is replaced by
     * defaultValue, which then also takes part in MIN and MAX. For example, MIN(null, 5, 0) gives
     * 0. ADD wraps on int overflow.
     */
    public static Integer preserveNull(Operation op, Integer x, Integer y, int defaultValue) {
        if (x == null && y == null) {
            return null;
        }
        int xVal = (x != null) ? x : defaultValue;
        int yVal = (y != null) ? y : defaultValue;
        switch (op) {
            case ADD:
                return xVal + yVal;
            case MIN:
                return Math.min(xVal, yVal);
            case MAX:
                return Math.max(xVal, yVal);
        }
        // Should not reach here with proper op argument.
        return null;
    }

    /**
     * No null check here: two nulls give op(defaultValue, defaultValue). For example, ADD(null,
     * null, 0.0) gives 0.0.
     */
    public static Double preserveNull(Operation op, Double x, Double y, double defaultValue) {
        double xVal = (x != null) ? x : defaultValue;
        double yVal = (y != null) ? y : defaultValue;
        switch (op) {
            case ADD:
                return xVal + yVal;
            case MIN:
                return Math.min(xVal, yVal);
            case MAX:
                return Math.max(xVal, yVal);
        }
        // Should not reach here with proper op argument.
        return null;
    }
}
