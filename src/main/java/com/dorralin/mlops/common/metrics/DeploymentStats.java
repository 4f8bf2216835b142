/*
 * Records a prediction count and an execution time in milliseconds for one deployment as a
 * DEPLOYMENT_STATS metric, with a fixed 12-byte size estimate for every instance and nothing to
 * convert after Gson reads it.
 */
package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.enums.DataType;

public class DeploymentStats extends Metric {
  private long numPredictions;
  private double executionTime;
  private static final transient long estimateSize = 12L;

  public DeploymentStats(String deploymentId, String modelId, long numPredictions, double predictionTimeMs) {
    super(deploymentId, modelId, DataType.DEPLOYMENT_STATS, estimateSize);
    this.numPredictions = numPredictions;
    this.executionTime = predictionTimeMs;
  }

  public long getNumPredictions() {
    return numPredictions;
  }

  public double getExecutionTime() {
    return executionTime;
  }

  @Override
  public void convertDoubleToInt() {
  }
}
