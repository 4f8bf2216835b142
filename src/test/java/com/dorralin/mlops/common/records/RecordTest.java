/*
 * Round-trips Record through serialize and deserialize for JSON text and for a byte-array payload.
 * It checks the metric string, the toString ending, equals and hashCode.
 */
package com.dorralin.mlops.common.records;

import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.DataType;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RecordTest {
    /**
     * Builds a deployment-stats record for deployment "dep" with the given payload and format.
     */
    private static Record record(Object data, DataFormat format) throws Exception {
        return new Record.Builder().setDeploymentId("dep").setDataType(DataType.DEPLOYMENT_STATS)
                .setDataFormat(format).setData(data).build();
    }

    @Test
    void serializedRecordsReadBackEqual() throws Exception {
        // The text holds characters that take several bytes in UTF-8, so any change of encoding
        // would alter the read-back string.
        String json = "{\"city\":\"Zürich €\"}";
        Record jsonCopy = Record.deserialize(record(json, DataFormat.JSON).serialize());
        assertEquals(json, jsonCopy.getMetricString());
        assertTrue(jsonCopy.toString().endsWith("Data: " + json));

        Record bytes = record("{\"n\":1}".getBytes(StandardCharsets.US_ASCII), DataFormat.BYTE_ARRAY);
        Record bytesCopy = Record.deserialize(bytes.serialize());
        assertEquals(bytes, bytesCopy);
        assertEquals(bytes.hashCode(), bytesCopy.hashCode());
    }
}
