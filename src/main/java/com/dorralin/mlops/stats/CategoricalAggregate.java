/*
 * Holds the counts for one categorical feature and combines two such summaries. merge returns a
 * new aggregate and leaves both inputs unchanged: each count field is summed through
 * Accumulator.preserveNull with 0 standing in for a null side, and category counts are summed key
 * by key.
 */
package com.dorralin.mlops.stats;

import java.util.HashMap;
import java.util.Objects;

// This is used to store categorical feature stats.
public class CategoricalAggregate {
    /**
     * Null means no value was recorded. merge keeps a field null only when both sides are null, so
     * 3 and null give 3.
     */
    public Integer count;
    public Integer missingCount;
    public Integer textWordCount;
    public HashMap<String, Integer> categoryCounts;

    public CategoricalAggregate() {
        categoryCounts = new HashMap<>();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        CategoricalAggregate other = (CategoricalAggregate) o;
        return Objects.equals(this.count, other.count)
                && Objects.equals(this.missingCount, other.missingCount)
                && Objects.equals(this.textWordCount, other.textWordCount)
                && Objects.equals(this.categoryCounts, other.categoryCounts);
    }

    @Override
    public String toString() {
        return "CategoricalAggregate{" +
                "count=" + count +
                ", missing_count=" + missingCount +
                ", text_word_count=" + textWordCount +
                ", category_counts=" + categoryCounts +
                '}';
    }

    public CategoricalAggregate merge(CategoricalAggregate o) {
        CategoricalAggregate merged = new CategoricalAggregate();
        merged.missingCount = Accumulator.preserveNull(Accumulator.Operation.ADD, this.missingCount, o.missingCount, 0);
        merged.count = Accumulator.preserveNull(Accumulator.Operation.ADD, this.count, o.count, 0);
        merged.textWordCount = Accumulator.preserveNull(Accumulator.Operation.ADD, this.textWordCount, o.textWordCount, 0);
        merged.categoryCounts.putAll(this.categoryCounts);
        // Example: {a=2} merged with {a=1, b=4} gives {a=3, b=4}. Both o and its map must be
        // non-null.
        o.categoryCounts.forEach((k, v) -> {
            int currentVal = merged.categoryCounts.getOrDefault(k, 0);
            merged.categoryCounts.put(k, currentVal + v);
        });
        return merged;
    }
}
