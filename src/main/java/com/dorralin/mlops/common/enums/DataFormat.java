package com.dorralin.mlops.common.enums;

/**
 * Format in which a record's data is spooled. The ordinal is written into the record header, so
 * the order of the constants must not change.
 */
public enum DataFormat {
    INVALID,
    JSON,
    BYTE_ARRAY;

    /**
     * @param name a constant's name, in any case
     * @return the matching constant, INVALID for any other text, or null for null
     */
    public static DataFormat fromString(String name) {
        if (name == null) {
            return null;
        }
        for (DataFormat dataFormat : values()) {
            if (dataFormat.name().equalsIgnoreCase(name)) {
                return dataFormat;
            }
        }
        return INVALID;
    }
}
