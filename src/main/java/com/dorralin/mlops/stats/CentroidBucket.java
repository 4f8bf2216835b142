/*
 * Represents a histogram bin as a centroid plus the number of values it stands for, and merges
 * bins by their count-weighted mean. The two-bucket constructor returns a new bin, while
 * mergeWithBucket changes this one in place, and mergeBuckets folds a whole list into one bin.
 */
package com.dorralin.mlops.stats;

import com.google.common.math.DoubleMath;

import java.util.List;

public class CentroidBucket {
    private double centroid;
    private int count;

    public CentroidBucket(double centroid, int count) {
        this.centroid = centroid;
        this.count = count;
    }

    public double getCentroid() {
        return this.centroid;
    }

    public int getCount() {
        return this.count;
    }

    public CentroidBucket(CentroidBucket lhs, CentroidBucket rhs) {
        this.count = lhs.count + rhs.count;
        // Example: 2 values at 1.0 and 1 value at 4.0 give count 3 and centroid (2.0 + 4.0) / 3 =
        // 2.0. Two zero counts give NaN.
        this.centroid = ((lhs.count * lhs.centroid) + (rhs.count * rhs.centroid)) / this.count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        CentroidBucket other = (CentroidBucket) o;
        // Centroids within 0.01 of each other count as equal, but the counts must match exactly.
        return DoubleMath.fuzzyEquals(this.centroid, other.centroid, 0.01)
                && this.count == other.count;
    }

    public boolean ne(CentroidBucket other) {
        return !this.equals(other);
    }

    @Override
    public String toString() {
        return "CentroidBucket{" +
                this.centroid +
                ", " + count +
                "}";
    }

    public void mergeWithBucket(CentroidBucket other) {
        int newCount = this.count + other.count;
        this.centroid = ((this.count * this.centroid) + (other.count * other.centroid)) / newCount;
        this.count = newCount;
    }

    static CentroidBucket mergeBuckets(List<CentroidBucket> buckets) {
        int totalCount = buckets.stream().map(x -> x.count).reduce(0, Integer::sum);
        double newCentroid;
        if (totalCount != 0) {
            newCentroid = buckets.stream().map(x -> x.count * x.centroid).reduce(0.0, Double::sum)
                    / totalCount;
        } else {
            // When all counts are zero the weighted mean would divide by zero, so the plain mean
            // is used instead; an empty list gives count 0 and centroid NaN.
            newCentroid = buckets.stream()
                                 .map(x -> x.centroid)
                                 .reduce(0.0, Double::sum) / buckets.size();
        }
        return new CentroidBucket(newCentroid, totalCount);
    }
}
