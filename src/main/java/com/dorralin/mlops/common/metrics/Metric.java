/*
 * Base for metrics: holds a timestamp, model id, deployment id, data type and size estimate, and
 * converts instances to and from JSON with Gson. Deployment id, data type and estimate are
 * transient, so JSON carries only the timestamp, the model id and subclass fields, and fromJson
 * does not read those three back. After Gson parses an object, fromJson calls the subclass's
 * convertDoubleToInt hook.
 */
package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public abstract class Metric {

    private String timestamp;
    private String modelId;
    private transient String deploymentId;
    private transient DataType dataType;
    protected transient long estimateSize;

    protected Metric(String deploymentId, String modelId, DataType dataType, long estimateSize) {
        this(deploymentId, modelId, dataType, null, estimateSize);
    }

    protected Metric(String deploymentId, String modelId, DataType dataType, String timestamp, long estimateSize) {
        if (timestamp != null) {
            this.timestamp = timestamp;
        } else {
            this.timestamp = DateUtil.currentDate();
        }
        this.deploymentId = deploymentId;
        this.modelId = modelId;
        this.estimateSize = estimateSize;
        this.dataType = dataType;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public String getModelId() {
        return modelId;
    }

    public Metric setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
        return this;
    }

    public Metric setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return String.format("type: %s modelId: %s deploymentId: %s", dataType, modelId, deploymentId);
    }

    /**
     * type must be a Metric subclass, or the cast throws ClassCastException after parsing has
     * already run.
     */
    public static <T> T fromJson(Gson gson, String json, Class<T> type) throws JsonSyntaxException {
        T metric = gson.fromJson(json, type);
        ((Metric)metric).convertDoubleToInt();
        return metric;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Encodes the JSON with the platform default charset.
     */
    public byte[] toByteArr() {
        final String jsonStr = toJson();
        return jsonStr.getBytes();
    }

    public abstract void convertDoubleToInt();

    public long getEstimateSize() {
        return estimateSize;
    }
}
