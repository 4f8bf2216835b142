/*
 * Checks configuration on the shared MLOps instance. Values set one by one or through a
 * semicolon-separated channel string read back by name, and a boolean such as "TRUE" reads back
 * lowercased. Unknown names, non-integer sizes, non-boolean flags and reads of a key with no value
 * are refused with typed exceptions.
 */
package com.dorralin.mlops;

import com.dorralin.mlops.common.exceptions.DRInvalidValue;
import com.dorralin.mlops.common.exceptions.DRVarNotFound;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ConfigTest {
    @Test
    void configRoundTripAndRefusals() throws Exception {
        MLOps mlops = MLOps.getInstance()
                .setConfig("MLOPS_SPOOLER_TYPE", "stdout")
                .setConfig("MLOPS_ASYNC_REPORTING", "TRUE")
                .setChannelConfig("MLOPS_DEPLOYMENT_ID=d1; MLOPS_MODEL_ID=m=1;MLOPS_REPORT_QUEUE_MAX_SIZE=7");
        assertEquals("stdout", mlops.getConfig("MLOPS_SPOOLER_TYPE"));
        assertEquals("true", mlops.getConfig("MLOPS_ASYNC_REPORTING"));
        assertEquals("d1", mlops.getConfig("MLOPS_DEPLOYMENT_ID"));
        assertEquals("m=1", mlops.getConfig("MLOPS_MODEL_ID"));
        assertEquals("7", mlops.getConfig("MLOPS_REPORT_QUEUE_MAX_SIZE"));

        assertThrows(DRVarNotFound.class, () -> mlops.setConfig("MLOPS_NO_SUCH_KEY", "x"));
        assertThrows(DRInvalidValue.class, () -> mlops.setConfig("MLOPS_REPORT_QUEUE_MAX_SIZE", "12a"));
        assertThrows(DRInvalidValue.class, () -> mlops.setConfig("MLOPS_SPOOLER_CHECKSUM", "yes"));
        // A key that has no value set throws rather than returning null.
        assertThrows(DRVarNotFound.class, () -> mlops.getConfig("MLOPS_SQS_QUEUE_URL"));
    }
}
