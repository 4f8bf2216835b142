package com.dorralin.mlops.stats;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.javatuples.Quartet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.tablesaw.api.DoubleColumn;

/**
 * Keeps bucketList sorted by ascending centroid with at most maxLength buckets. push relies on
 * that order for binarySearch.
 */
public class CentroidHistogram {
    private static Logger logger = LoggerFactory.getLogger(CentroidHistogram.class);
    protected int maxLength;
    protected ArrayList<CentroidBucket> bucketList;

    public CentroidHistogram(List<CentroidBucket> buckets, int maxLength) {
        this.maxLength = maxLength;
        if (buckets == null) {
            this.bucketList = new ArrayList<>();
        } else {
            // Copied as given, without sorting or combining.
            this.bucketList = new ArrayList<>(buckets);
        }
    }

    // Create an empty histogram with max_bins.
    public CentroidHistogram(int maxLength) {
        assert (maxLength > 0);
        this.maxLength = maxLength;
        bucketList = new ArrayList<>();
    }

    public CentroidHistogram(List<Double> values, Integer maxLength) {
        // A null maxLength means 100 bins.
        this.maxLength = (maxLength != null) ? maxLength : Constants.DEFAULT_HISTOGRAM_MAX_LENGTH;
        this.bucketList = new ArrayList<>();
        this.push(values);
    }

    //    class constructor methods
    public static CentroidHistogram fromBuckets(List<CentroidBucket> bucketList, int maxLength) {
        CentroidHistogram histogram = new CentroidHistogram(maxLength);
        for (CentroidBucket bucket : bucketList) {
            histogram.push(bucket);
        }
        return histogram;
    }

    /**
     * The result gets the larger maxLength. Every bucket of both inputs is pushed one at a time,
     * so the result is re-sorted and combined.
     */
    public static CentroidHistogram merge(CentroidHistogram histogram, CentroidHistogram other) {
        List<CentroidBucket> bucketList = new ArrayList<>();

        int maxLength = Math.max(histogram.maxLength, other.maxLength);
        bucketList.addAll(histogram.bucketList);
        bucketList.addAll(other.bucketList);
        return CentroidHistogram.fromBuckets(bucketList, maxLength);
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    public int getCurrLength() {
        return this.bucketList.size();
    }

    public ArrayList<CentroidBucket> getBucketList() {
        // Returns the live list, not a copy. Edits must keep the centroid order.
        return this.bucketList;
    }

    @Override
    public String toString() {
        return "CentroidHistogram{" +
                "maxLength=" + maxLength +
                ", bucketList=" + bucketList +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        CentroidHistogram other = (CentroidHistogram) o;
        // maxLength is not compared, only the buckets in order.
        if (this.bucketList.size() != other.bucketList.size()) {
            return false;
        }
        Iterator<CentroidBucket> thisIterator = this.bucketList.iterator();
        Iterator<CentroidBucket> otherIterator = other.bucketList.iterator();
        while (thisIterator.hasNext() && otherIterator.hasNext()) {
            if (thisIterator.next().ne(otherIterator.next())) {
                return false;
            }
        }
        return true;
    }

    public boolean ne(CentroidHistogram other) {
        return !this.equals(other);
    }

    //    add a new centroid bucket. If the number of histogram bins is greater
//    than max_length, then combine two bins to make room.
    public void push(CentroidBucket bucket) {
        Comparator<CentroidBucket> c = new Comparator<CentroidBucket>() {
            @Override
            public int compare(CentroidBucket b1, CentroidBucket b2) {
                return Double.compare(b1.getCentroid(), b2.getCentroid());
            }
        };

        // A negative result encodes the insertion point as -(point) - 1. Converting it back keeps
        // the list sorted.
        int index = Collections.binarySearch(bucketList, bucket, c);
        // An exact centroid match is folded into the existing bucket only when the list is already
        // full. Otherwise the bucket is inserted next to the match. The fold makes a new bucket,
        // since the one in the list may belong to a histogram being merged.
        if (index >= 0 && this.bucketList.size() >= this.maxLength) {
            this.bucketList.set(index, new CentroidBucket(this.bucketList.get(index), bucket));
        } else {
            int indexToAdd = (index < 0) ? -1 * index - 1 : index;
            this.bucketList.add(indexToAdd, bucket);
        }

        // Done adding value
        if (this.bucketList.size() > this.maxLength) {
            this.combine();
        }
    }

    //    add a new value to centroid histogram
    void push(double value) {
        this.push(new CentroidBucket(value, 1));
    }

    // add a list of values to centroid histogram.
    void push(List<Double> values) {
        for (Double value : values) {
            this.push(value.doubleValue());
        }
    }

    void push(DoubleColumn column) {
        for (Double value : column) {
            this.push(value.doubleValue());
        }
    }

    private void combine() {
        // Find the adjacent pair of buckets with the smallest centroid difference.
        // Ties are broken by the smaller combined count, then the smaller left centroid,
        // then the rightmost pair; tuples give this ordering through compareTo.
        int mergeIndex = 0;
        // Requires at least two buckets. That holds here because size exceeds maxLength, which is
        // at least 1.
        CentroidBucket b0 = this.bucketList.get(0);
        CentroidBucket b1 = this.bucketList.get(1);
        Quartet<Double, Integer, Double, Integer> mergeTuple = Quartet.with(
                b1.getCentroid() - b0.getCentroid(),
                b1.getCount() + b0.getCount(),
                b0.getCentroid(),
                0);
        for (int i = 2; i < this.bucketList.size(); i++) {
            CentroidBucket bi = this.bucketList.get(i);
            CentroidBucket biPrev = this.bucketList.get(i - 1);
            Quartet<Double, Integer, Double, Integer> candidateTuple = Quartet.with(
                    bi.getCentroid() - biPrev.getCentroid(),
                    bi.getCount() + biPrev.getCount(),
                    biPrev.getCentroid(),
                    -(i - 1));
            int compareValue = candidateTuple.compareTo(mergeTuple);
            if (compareValue < 0) {
                mergeTuple = candidateTuple;
                mergeIndex = i - 1;
            }
        }

        // Assign values returned in weighted average to the left value.
        // Delete old values and buckets, that we just merged.
        this.bucketList.set(mergeIndex,
                new CentroidBucket(this.bucketList.get(mergeIndex), this.bucketList.get(mergeIndex + 1)));
        this.bucketList.remove(mergeIndex + 1);
    }

    public static class HistogramDeserializer implements JsonDeserializer<CentroidHistogram> {
        @Override
        public CentroidHistogram deserialize(JsonElement jsonElement,
                                             Type type,
                                             JsonDeserializationContext jsonDeserializationContext)
                throws JsonParseException {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // Deserialize centroid values
            Type doubleListType = new TypeToken<ArrayList<Double>>() {
            }.getType();
            List<Double> centroidList =
                    new Gson().fromJson(jsonObject.get("centroids"), doubleListType);

            // Deserialize bucket counts
            Type intListType = new TypeToken<ArrayList<Integer>>() {
            }.getType();
            // "counts_java" takes precedence over "counts" when both are present.
            JsonElement countJson = jsonObject.has("counts_java") ?
                    jsonObject.get("counts_java") :
                    jsonObject.get("counts");
            List<Integer> countList = new Gson().fromJson(countJson, intListType);

            List<CentroidBucket> buckets = new ArrayList<>();
            Iterator<Double> iterCentroid = centroidList.iterator();
            Iterator<Integer> iterCount = countList.iterator();
            // Pairs stop at the shorter list, and extra centroids or counts are dropped.
            while (iterCentroid.hasNext() && iterCount.hasNext()) {
                buckets.add(new CentroidBucket(iterCentroid.next().doubleValue(), iterCount.next().intValue()));
            }

            // maxLength equals the bucket count, so the histogram starts full and the next new
            // centroid triggers a combine; a histogram without buckets gets the default length.
            return new CentroidHistogram(buckets,
                    buckets.isEmpty() ? Constants.DEFAULT_HISTOGRAM_MAX_LENGTH : buckets.size());
        }
    }
}
