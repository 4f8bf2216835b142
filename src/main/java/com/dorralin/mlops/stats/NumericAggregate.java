/*
 * Holds the partial statistics of one numeric column (counts, min, max, sum, sum of squares and a
 * histogram), so that each batch can be summarized on its own and the results combined later.
 * StatsAggregator fills one per batch for each numeric feature or prediction class. When an entry
 * already exists under the same key, StatsAggregator stores the result of merge in its place.
 */
package com.dorralin.mlops.stats;

import static com.dorralin.mlops.stats.Accumulator.Operation.ADD;
import static com.dorralin.mlops.stats.Accumulator.Operation.MAX;
import static com.dorralin.mlops.stats.Accumulator.Operation.MIN;
import static com.dorralin.mlops.stats.Accumulator.preserveNull;

import com.google.common.math.DoubleMath;

import java.util.Objects;

/**
 * The type Numeric feature aggregate which is an intermediate result from aggregation of prediction data
 */
public class NumericAggregate {
    /**
     * Fields are public and may be null; StatsAggregator sets min and max to null when a batch has
     * no present values.
     */
    public Integer count;
    public Integer missingCount;
    public Double min;
    public Double max;
    public Double sum;
    public Double sumOfSquares;
    public CentroidHistogram histogram;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        NumericAggregate other = (NumericAggregate) o;
        // Counts must match exactly, while min, max and sum of squares may differ by up to 0.01,
        // so a min of 1.004 equals a min of 1.0.
        return Objects.equals(count, other.count) &&
                Objects.equals(missingCount, other.missingCount) &&
                DoubleMath.fuzzyEquals(min, other.min, 0.01) &&
                DoubleMath.fuzzyEquals(max, other.max, 0.01) &&
                DoubleMath.fuzzyEquals(sumOfSquares, other.sumOfSquares, 0.01) &&
                histogram.equals(other.histogram);
    }

    @Override
    public String toString() {
        return "NumericAggregate{" +
                "count=" + count +
                ", missingCount=" + missingCount +
                ", min=" + min +
                ", max=" + max +
                ", sum=" + sum +
                ", sum_of_squares=" + sumOfSquares +
                ",\n histogram=" + histogram +
                '}';
    }

    /**
     * Merge 'this' NumericAggregate with another NumericAggregate
     * @param o the other NumericAggregate to merge with
     * @return the new merged NumericAggregate
     */
    public NumericAggregate merge(NumericAggregate o) {
        // Returns a new object instead of updating this one. Each field goes through preserveNull
        // with ADD, MAX or MIN and a starting value that leaves that operation's result unchanged:
        // 0 for sums, -Double.MAX_VALUE for max, Double.MAX_VALUE for min. Example: counts 3 and 2
        // give 5, and maxima 7.0 and 9.5 give 9.5.
        NumericAggregate merged = new NumericAggregate();
        merged.missingCount = preserveNull(ADD, missingCount, o.missingCount, 0);
        merged.count = preserveNull(ADD, count, o.count, 0);
        merged.max = preserveNull(MAX, max, o.max, -Double.MAX_VALUE);
        merged.sumOfSquares = preserveNull(ADD, sumOfSquares, o.sumOfSquares, 0.0);
        merged.min = preserveNull(MIN, min, o.min, Double.MAX_VALUE);
        merged.sum = preserveNull(ADD, sum, o.sum, 0.0);
        // Histograms are combined by CentroidHistogram's own merge rather than by preserveNull.
        merged.histogram = CentroidHistogram.merge(histogram, o.histogram);
        return merged;
    }
}
