package com.dorralin.mlops.examples;

import com.dorralin.mlops.MLOps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports deployment stats and a three-row regression batch to standard output.
 */
public class StdoutExample {
    public static void main(String[] args) throws Exception {
        MLOps mlops = MLOps.getInstance()
                .setStdoutSpooler()
                .setDeploymentId("example-deployment")
                .setModelId("example-model")
                .init();

        mlops.reportDeploymentStats(3, 12.5);

        Map<String, List<Object>> features = new HashMap<>();
        features.put("age", Arrays.asList(31, 45, 27));
        features.put("city", Arrays.asList("Boston", "Denver", "Austin"));
        mlops.reportPredictionsData(features, Arrays.asList(1.5, 2.25, 3.0));

        mlops.shutdown();
    }
}
