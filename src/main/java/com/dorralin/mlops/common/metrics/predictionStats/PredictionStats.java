/*
 * Carries one PREDICTION_STATS metric record: class names plus feature, prediction and segment
 * statistics, built from a PredictionStatsBuilder. toJson and fromJson each create a new Gson with
 * custom adapters registered for FeatureStatistics, PredictionStatistics and SegmentStatistics.
 * Those three fields therefore use the shapes defined in their own classes, while the rest are
 * handled by reflection. The static presence checks are shared with PredictionStatsValidator, so a
 * builder can be checked before build.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.metrics.Metric;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Objects;

/**
 * Structure for prediction stats reporting
 * This is serialized to JSON using the registered type adapters
 */
public class PredictionStats extends Metric {
    private List<String> classNames;
    private FeatureStatistics features;
    private PredictionStatistics predictions;
    private SegmentStatistics segments;

    /**
     * Copies every field from the builder. The estimated size passed to Metric comes from the
     * builder, which returns 0.
     */
    public PredictionStats(PredictionStatsBuilder predictionStatsBuilder) {
        super(predictionStatsBuilder.getDeploymentId(), predictionStatsBuilder.getModelId(),
                DataType.PREDICTION_STATS, predictionStatsBuilder.getTimestamp(),
                predictionStatsBuilder.getEstimateSize()
        );
        this.classNames = predictionStatsBuilder.getClassNames();
        this.features = predictionStatsBuilder.getFeatures();
        this.predictions = predictionStatsBuilder.getPredictions();
        this.segments = predictionStatsBuilder.getSegments();
    }

    /**
     * Serializer and deserializer adapters are registered on separate builders. A Gson built with
     * only one of the two sets falls back to reflection for these three types in the other
     * direction.
     */
    public static GsonBuilder registerSerializationAdapters(GsonBuilder gsonBuilder)
    {
        FeatureStatistics.FeatureStatisticsSerializer featureStatsSerializer =
                new FeatureStatistics.FeatureStatisticsSerializer();
        PredictionStatistics.PredictionStatisticsSerializer predictionStatsSerializer =
                new PredictionStatistics.PredictionStatisticsSerializer();
        SegmentStatistics.SegmentStatisticsSerializer segmentStatisticsSerializer =
                new  SegmentStatistics.SegmentStatisticsSerializer();
        gsonBuilder.registerTypeAdapter(FeatureStatistics.class, featureStatsSerializer);
        gsonBuilder.registerTypeAdapter(PredictionStatistics.class, predictionStatsSerializer);
        gsonBuilder.registerTypeAdapter(SegmentStatistics.class, segmentStatisticsSerializer);

        return gsonBuilder;
    }

    /**
     * Mirror of registerSerializationAdapters for reading. fromJson relies on it to restore the
     * types of the prediction statistics from the JSON shape.
     */
    public static GsonBuilder registerDeserializationAdapters(GsonBuilder gsonBuilder)
    {
        FeatureStatistics.FeatureStatisticsDeserializer featureStatisticsDeserializer =
                new FeatureStatistics.FeatureStatisticsDeserializer();
        PredictionStatistics.PredictionStatisticsDeserializer predictionStatisticsDeserializer =
                new PredictionStatistics.PredictionStatisticsDeserializer();
        SegmentStatistics.SegmentStatisticsDeserializer segmentStatisticsDeserializer =
                new  SegmentStatistics.SegmentStatisticsDeserializer();
        gsonBuilder.registerTypeAdapter(FeatureStatistics.class, featureStatisticsDeserializer);
        gsonBuilder.registerTypeAdapter(PredictionStatistics.class, predictionStatisticsDeserializer);
        gsonBuilder.registerTypeAdapter(SegmentStatistics.class, segmentStatisticsDeserializer);

        return gsonBuilder;
    }

    @Override
    public String toJson()
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder = registerSerializationAdapters(gsonBuilder);
        Gson gson = gsonBuilder.create();
        // The three statistics fields go through the registered adapters; classNames and the
        // remaining fields are written by reflection.
        return gson.toJson(this);
    }

    public static PredictionStats fromJson(String jsonStr)
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder = registerDeserializationAdapters(gsonBuilder);
        Gson gson = gsonBuilder.create();
        return gson.fromJson(jsonStr, PredictionStats.class);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PredictionStats that = (PredictionStats) o;
        // Compares only the four fields declared here and does not call super.equals, so records
        // that differ only in the Metric base values are equal.
        return Objects.equals(classNames, that.classNames) &&
                Objects.equals(features, that.features) &&
                Objects.equals(predictions, that.predictions) &&
                Objects.equals(segments, that.segments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(classNames, features, predictions, segments);
    }

    /**
     * Left empty, so calling it changes nothing for this metric.
     */
    @Override
    public void convertDoubleToInt()
    {

    }

    public List<String> getClassNames() { return classNames; }
    public FeatureStatistics getFeatureStatistics() { return features; }
    public PredictionStatistics getPredictionStatistics() { return predictions; }
    public SegmentStatistics getSegmentStatistics() { return segments; }

    /**
     * Static so the validator can apply it to a builder's features. Absent means null, null
     * contents, or zero features.
     */
    public static boolean featuresPresent(FeatureStatistics features){
        return features != null && features.getFeatures() != null && features.getFeatures().size() > 0;
    }

    public boolean featuresPresent(){
        return featuresPresent(features);
    }

    /**
     * A non-list value, as with regression, counts as present whenever it is non-null. A list
     * needs at least one entry, so an empty class list gives false.
     */
    public static boolean predictionsPresent(PredictionStatistics predictions){
        if (predictions == null || predictions.getPredictions() == null) {
            return false;
        }
        Object predictionList = predictions.getPredictions();
        if (predictionList instanceof List) {
            return ((List<?>) predictionList).size() > 0;
        }
        return true;
    }

    public boolean predictionsPresent(){
        return predictionsPresent(predictions);
    }

    /**
     * Same rule for segments: null, null contents, or an empty list means absent.
     */
    public boolean segmentsPresent(){
        return segments != null && segments.getSegments() != null && !segments.getSegments().isEmpty();
    }
}
