package com.dorralin.mlops;

/**
 * Constants used by MLOps
 */
public class MLOpsConstants
{
    /**
     * JSON key for association id associated with post-prediction feedback, e.g. actuals
     */
    public static final String ACTUALS_ASSOCIATION_ID_KEY = "associationId";

    /**
     * JSON key for boolean indicating weather the prediction was acted on
     */
    public static final String ACTUALS_WAS_ACTED_ON_KEY = "wasActedOn";

    /**
     * JSON key for event timestamp; timestamp should be ISO 8601 formatted, e.g 2018-08-24T13:12:42Z or 2018-08-24T13:12:42.123Z
     */
    public static final String ACTUALS_TIMESTAMP_KEY = "timestamp";

    /**
     * JSON key for the actual value, e.g. the event or revenue amount that was observed; this should be set to a valid
     * numeric or boolean value; set to null if you don't currently have an actual value, and include the association
     * ID so you can update it later
     */
    public static final String ACTUALS_VALUE_KEY = "actualValue";
}
