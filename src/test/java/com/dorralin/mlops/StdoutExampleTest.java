/*
 * Runs StdoutExample.main with System.out swapped for a UTF-8 buffer. It checks that the printed
 * output holds a deployment-stats record for example-deployment and prediction data with the
 * example's three predictions.
 */
package com.dorralin.mlops;

import com.dorralin.mlops.examples.StdoutExample;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertTrue;

class StdoutExampleTest {
    @Test
    void exampleRecordsReachStdout() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            StdoutExample.main(new String[0]);
        } finally {
            // Restored in finally, so later output goes to the real stdout even if main throws.
            System.setOut(stdout);
        }
        String out = captured.toString(StandardCharsets.UTF_8.name());
        assertTrue(out.contains("Deployment: example-deployment, Type: DEPLOYMENT_STATS"), out);
        assertTrue(out.contains("\"numPredictions\":3"), out);
        assertTrue(out.contains("Type: PREDICTIONS_DATA"), out);
        assertTrue(out.contains("\"predictions\":[1.5,2.25,3.0]"), out);
    }
}
