/*
 * Carries a message, org id, deployment id, event type and request payload as an EVENT metric with
 * no model id. Its size estimate is the character count of the four strings plus the length of the
 * payload rendered as JSON by Gson.
 */
package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.enums.DataType;
import com.google.gson.Gson;

import java.util.Map;

public class Event extends Metric {

    private String message;
    private String orgId;
    /**
     * Shadows Metric's transient deploymentId with the same value, so this copy is written to JSON
     * and returned by the overriding getDeploymentId.
     */
    private String deploymentId;
    private String eventType;
    private Map<String, Object> predictionRequestData;

    public Event(String timestamp, String message, String orgId, String deploymentId, String eventType, Map<String, Object> predictionRequestData) {
        super(deploymentId, null, DataType.EVENT, timestamp, calculateEstimateSize(message, orgId, deploymentId, eventType, predictionRequestData));
        this.message = message;
        this.orgId = orgId;
        this.deploymentId = deploymentId;
        this.eventType = eventType;
        this.predictionRequestData = predictionRequestData;
    }

    /**
     * All four strings must be non-null, while a null payload serializes to the text null; string
     * lengths 5, 3, 4 and 2 with payload {"a":1} give 14 + 7 = 21.
     */
    private static long calculateEstimateSize(
        String message,
        String orgId,
        String deploymentId,
        String eventType,
        Map<String, Object> predictionRequestData) {
            long estimateSize = message.length() + orgId.length() + deploymentId.length() + eventType.length();

            // Convert predictionRequestData to a JSON string to represent the set of variable length
            // key and values
            Gson gson = new Gson();
            String predictionRequestDataJson = gson.toJson(predictionRequestData);
            estimateSize += predictionRequestDataJson.length();
            return estimateSize;
    }

    public String getMessage() {
        return message;
    }

    public String getOrgId() {
        return orgId;
    }

    @Override
    public String getDeploymentId() {
        return deploymentId;
    }

    @Override
    public void convertDoubleToInt() {
    }

    public String getEventType() {
        return eventType;
    }

    public Map<String, Object> getpPredictionRequestData() { return predictionRequestData; }
}
