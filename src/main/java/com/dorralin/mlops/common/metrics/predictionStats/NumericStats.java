/*
 * Holds count, min, max, sum, sum of squares and a centroid histogram for one numeric column,
 * copied from a NumericStatsBuilder by the constructor. isValid checks the required fields and
 * then hands off to MLOpsStatsHistogram.isValid, returning null when everything passes and a
 * message for the first failure otherwise.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import java.util.List;
import java.util.Objects;

public class NumericStats {
  private Long count;
  private Double min;
  private Double max;
  private Double sum;
  private Double sumOfSquares;
  private MLOpsStatsHistogram histogram;

  /**
   * Returns count under a different name; the class has no getter called getCount.
   */
  public Long getPredictions() {
    return count;
  }

  /**
   * Copies the builder's current values, so later setter calls on that builder do not change this
   * instance.
   */
  public NumericStats(NumericStatsBuilder numericStatsBuilder) {
    this.count = numericStatsBuilder.count;
    this.min = numericStatsBuilder.min;
    this.max = numericStatsBuilder.max;
    this.sum = numericStatsBuilder.sum;
    this.sumOfSquares = numericStatsBuilder.sumOfSquares;
    this.histogram = numericStatsBuilder.histogram;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    NumericStats that = (NumericStats) o;
    return count.equals(that.count)
        && min.equals(that.min)
        && max.equals(that.max)
        && sum.equals(that.sum)
        && sumOfSquares.equals(that.sumOfSquares)
        && histogram.equals(that.histogram);
  }

  @Override
  public int hashCode() {
    return Objects.hash(count, min, max, sum, sumOfSquares, histogram);
  }

  /**
   * Only count, sumOfSquares and histogram must be set; the null check comes first, so the
   * comparisons below never unbox null.
   */
  public String isValid() {
    // min, max and sum are not checked at all.
    if (count == null || sumOfSquares == null || histogram == null) {
      return "'count', 'sumOfSquares' and 'histogram' are required for the numeric stats";
    }
    if (count < 0) {
      return "'count' for the numeric stats cannot be < 0";
    }
    if (sumOfSquares < 0) {
      return "'sumOfSquares' for the numeric stats cannot be < 0";
    }
    return histogram.isValid();
  }

  /**
   * Centroids and counts are paired by index, one bin per position.
   */
  public static class MLOpsStatsHistogram {
    public static final int MAX_HISTOGRAM_BINS = 500;

    private List<Double> centroids;
    private List<Long> counts;

    public MLOpsStatsHistogram(List<Double> centroids, List<Long> counts) {
      this.centroids = centroids;
      this.counts = counts;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      MLOpsStatsHistogram histogram = (MLOpsStatsHistogram) o;
      return centroids.equals(histogram.centroids) && counts.equals(histogram.counts);
    }

    @Override
    public int hashCode() {
      return Objects.hash(centroids, counts);
    }

    /**
     * Accepts 1 to 500 bins with non-negative counts; for centroids [1.0, 2.0] and counts [3, -1]
     * it returns 'Index 1: Histogram value count is < 0'. Centroid values themselves are not
     * checked.
     */
    public String isValid() {
      if (centroids.size() != counts.size()) {
        return "Centroid count "
            + centroids.size()
            + " are not equal to corresponding "
            + "count entries: "
            + counts.size();
      }
      if (centroids.size() == 0) {
        return "Empty Histogram";
      }
      if (centroids.size() > MAX_HISTOGRAM_BINS) {
        return "API currently supports only "
            + MAX_HISTOGRAM_BINS
            + " number of histogram bins, "
            + "Input histogram has "
            + centroids.size()
            + " bins";
      }
      for (int index = 0; index < centroids.size(); index++) {
        if (counts.get(index) < 0) {
          return "Index " + index + ": Histogram value count is < 0";
        }
      }
      return null;
    }
  }

  /**
   * Fluent setters each return this; any field left unset stays null, which makes isValid fail if
   * that field is count, sumOfSquares or histogram.
   */
  public static class NumericStatsBuilder {
    private Long count;
    private Double min;
    private Double max;
    private Double sum;
    private Double sumOfSquares;
    private MLOpsStatsHistogram histogram;

    public NumericStatsBuilder setCount(Long count) {
      this.count = count;
      return this;
    }

    public NumericStatsBuilder setHistogram(MLOpsStatsHistogram histogram) {
      this.histogram = histogram;
      return this;
    }

    public NumericStatsBuilder setMax(Double max) {
      this.max = max;
      return this;
    }

    public NumericStatsBuilder setMin(Double min) {
      this.min = min;
      return this;
    }

    public NumericStatsBuilder setSum(Double sum) {
      this.sum = sum;
      return this;
    }

    public NumericStatsBuilder setSumOfSquares(Double sumOfSquares) {
      this.sumOfSquares = sumOfSquares;
      return this;
    }

    /**
     * Each call makes a new NumericStats from the values set so far, so one builder can produce
     * several instances.
     */
    public NumericStats build() {
      return new NumericStats(this);
    }
  }
}
