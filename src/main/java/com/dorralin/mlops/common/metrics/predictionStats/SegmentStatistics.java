/*
 * Holds per-segment statistics. Each SegmentStat names a segment and lists SegmentAttributeStats,
 * one per attribute value, each with feature and/or prediction statistics. The two add methods
 * validate an entry and drop it with a warning if invalid. They do not apply the count limits,
 * which only isValid checks, along with every nested entry again. The Gson adapters write the
 * segments as a JSON array and read them back through addSegmentStat, so invalid segments in the
 * input are dropped on read.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegmentStatistics implements StatisticsValidator
{
    private static final Logger logger = LoggerFactory.getLogger(SegmentStatistics.class);
    /**
     * isValid rejects more than this many segments; addSegmentStat does not enforce it.
     */
    public static final int MAX_SEGMENT_STATISTICS = 10;
    /**
     * Created on the first addSegmentStat call, even if that stat is then rejected. Until then it
     * is null.
     */
    private List<SegmentStat> segments;

    /**
     * A stat whose isValid returns a message is logged and skipped. Valid stats are appended
     * without any count check.
     */
    public void addSegmentStat(SegmentStat stat)
    {
        if (segments == null) {
            segments = new ArrayList<>();
        }

        String validationError = stat.isValid();
        if (validationError != null) {
            logger.warn("Invalid segment statistics for the segment \'" + stat.getName() + "\': "+
                    "\'" + validationError + "\' not adding it for reporting");
            return;
        }

        segments.add(stat);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SegmentStatistics that = (SegmentStatistics) o;
        return Objects.equals(segments, that.segments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(segments);
    }

    @Override
    public String isValid() {
        // The count check runs first, so 11 segments report the count even if some are also
        // invalid.
        if (segments != null && segments.size() > MAX_SEGMENT_STATISTICS) {
            return "API currently supports posting only "+ MAX_SEGMENT_STATISTICS +
                    " number of segment statistics, input has " + segments.size() + " total segment statistics";
        }

        // An attached but empty instance is an error. The record validator only calls this when
        // segments is non-null, so an empty one fails the whole record.
        if (isEmpty())
        {
            return "Empty segment statistics";
        }

        // Reports the first invalid segment with its index and name.
        for (int index = 0; index < segments.size(); index++) {
            SegmentStat segmentStat = segments.get(index);
            String validationError = segmentStat.isValid();
            if (validationError != null) {
                return "Index: " + index + " Segment: \'" + segmentStat.getName() +
                        "\' " + validationError;
            }

        }
        return null;
    }

    public List<SegmentStat> getSegments() {
        return segments;
    }

    public boolean isEmpty(){
        return segments == null || segments.isEmpty();
    }

    public static class SegmentStatisticsSerializer implements JsonSerializer
    {
        @Override
        public JsonElement serialize(Object segmentStatsObj, Type type, JsonSerializationContext ctx) {
            if (!(segmentStatsObj instanceof SegmentStatistics)) {
                logger.warn("Received instance of type " + segmentStatsObj.getClass() +
                        " to serialize instead of SegmentStatistics, ignoring it");
                return null;
            }
            SegmentStatistics segmentStatistics = (SegmentStatistics) segmentStatsObj;
            // The array is written even when the list is empty or null, keeping the field's JSON
            // shape an array.
            JsonArray segmentStatList = new JsonArray();

            // An instance with no segment ever added writes an empty array.
            if (segmentStatistics.segments != null) {
                for (SegmentStatistics.SegmentStat segmentStat : segmentStatistics.segments) {
                    segmentStatList.add(ctx.serialize(segmentStat));
                }
            }
            return segmentStatList;
        }
    }

    /**
     * Expects a JSON array. An empty array leaves segments null, and an array of only invalid
     * segments gives an empty instance; both fail isValid.
     */
    public static class SegmentStatisticsDeserializer implements JsonDeserializer
    {
        @Override
        public Object deserialize(JsonElement jsonElement,
                                  Type type,
                                  JsonDeserializationContext jsonDeserializationContext)
                throws JsonParseException
        {
            SegmentStatistics segmentStatistics = new SegmentStatistics();

            JsonArray jsonSegmentStatList = jsonElement.getAsJsonArray();

            for (JsonElement jsonSegmentStat : jsonSegmentStatList)
            {
                segmentStatistics.addSegmentStat(jsonDeserializationContext.
                        deserialize(jsonSegmentStat, SegmentStat.class));
            }
            return segmentStatistics;
        }
    }

    /**
     * Fields are public and have no custom adapter, so Gson reads and writes name and data by
     * reflection.
     */
    public static class SegmentStat{
        /**
         * isValid rejects more than this many attribute entries; addSegmentAttributeStatistics
         * does not enforce it.
         */
        public static final int MAX_SEGMENT_ATTRIBUTE_STATISTICS = 10000;
        public String name;
        public List<SegmentAttributeStats> data;

        public SegmentStat(String name, List<SegmentAttributeStats> data)
        {
            this.name = name;
            this.data = data;
        }

        public String getName() {
            return name;
        }

        /**
         * Starts with an empty mutable list so attributes can be added one by one.
         */
        public SegmentStat(String name)
        {
            this.name = name;
            this.data = new ArrayList<>();
        }

        /**
         * An attribute whose isValid returns a message is logged and skipped; valid ones are
         * appended without any count check.
         */
        public void addSegmentAttributeStatistics(SegmentAttributeStats segmentAttributeStats)
        {
            String validationError = segmentAttributeStats.isValid();
            if (validationError != null) {
                logger.warn("Invalid segment attribute statistics for the segment attribute'"
                        + segmentAttributeStats.getValue() + "': "+
                        "\'" + validationError + "\' not adding it for reporting");
                return;
            }

            this.data.add(segmentAttributeStats);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SegmentStat that = (SegmentStat) o;
            // Calls equals on name and data directly, so both must be non-null.
            return name.equals(that.name) &&
                    data.equals(that.data);
        }

        public boolean isEmpty() {
            return data == null || data.isEmpty();
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, data);
        }

        /**
         * Checks in order: name, non-empty data, the 10000 limit, then each attribute.
         * data.isEmpty is called directly, so data must be non-null here, unlike isEmpty, which
         * allows null.
         */
        public String isValid() {
            if (name == null || name.isEmpty()) {
                return "Segment name is null or empty string";
            }

            if (data.isEmpty()) {
                return "Empty segment attribute statistics";
            }

            if (data.size() > MAX_SEGMENT_ATTRIBUTE_STATISTICS) {
                return "API currently supports posting only "+MAX_SEGMENT_ATTRIBUTE_STATISTICS
                        +" number of segment attribute statistics, input has " + data.size() +
                        " total segment attribute statistics";
            }

            for (int index = 0; index < data.size(); index++) {
                SegmentAttributeStats segmentAttributeStats = data.get(index);
                String validationError = segmentAttributeStats.isValid();
                if (validationError != null) {
                    return "Index: " + index + " Segment Attribute: \'" + segmentAttributeStats.getValue() +
                            "\' " + validationError;
                }

            }
            return null;
        }
    }

    /**
     * Statistics for one value of a segment attribute. Either features or predictions may be
     * absent, but not both.
     */
    public static class SegmentAttributeStats
    {
        public String value;
        private FeatureStatistics features;
        private PredictionStatistics predictions;

        public SegmentAttributeStats(String value, FeatureStatistics features,
                                     PredictionStatistics predictions)
        {
            this.value = value;
            this.features = features;
            this.predictions = predictions;
        }

        public String getValue() { return value; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SegmentAttributeStats that = (SegmentAttributeStats) o;
            // Calls value.equals directly, so value must be non-null.
            return value.equals(that.value) &&
                    Objects.equals(features, that.features) &&
                    Objects.equals(predictions, that.predictions);
        }

        @Override
        public int hashCode() {
            return Objects.hash(value, features, predictions);
        }

        /**
         * A value is required. Empty or null features with null predictions fail. Non-empty
         * features are validated, while empty ones are skipped. Predictions, when present, decide
         * the result and their message is returned unprefixed; for example, empty features with
         * valid predictions return null.
         */
        public String isValid(){
            if (value == null || value.isEmpty()) {
                return "Segment attribute value is null or empty string";
            }

            if (features == null || features.isEmpty()) {
                if (predictions == null)
                {
                    return "Both feature and prediction statistics missing for segment attribute " + value;
                }
            }
            else
            {
                String validationError = features.isValid();
                if (validationError != null) {
                    return validationError;
                }
            }

            if (predictions != null)
            {
                return predictions.isValid();
            }
            return null;
        }
    }
}
