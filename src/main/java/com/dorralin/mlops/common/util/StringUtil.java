package com.dorralin.mlops.common.util;

import com.dorralin.mlops.common.exceptions.DRInvalidValue;

public class StringUtil {
    /**
     * @param value "true" or "false", in any case
     * @throws DRInvalidValue for any other text
     */
    public static boolean toBoolean(String value) throws DRInvalidValue {
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        throw new DRInvalidValue("Invalid boolean value '" + value + "'");
    }
}
