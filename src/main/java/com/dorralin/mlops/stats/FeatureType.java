/*
 * Lists the kinds of feature a descriptor can carry, each with a lowercase label that matches its
 * Gson JSON name. fromString looks a label up case-insensitively and returns null for null or
 * unknown input. StatsAggregator aggregates only NUMERIC, CATEGORY, TEXT_WORDS and TEXT_CHARS and
 * logs the rest.
 */
package com.dorralin.mlops.stats;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public enum FeatureType implements Serializable {
    @SerializedName(value = "date")
    DATE("date"),

    @SerializedName(value = "percentage")
    PERCENTAGE("percentage"),

    @SerializedName(value = "length")
    LENGTH("length"),

    @SerializedName(value = "currency")
    CURRENCY("currency"),

    @SerializedName(value = "numeric")
    NUMERIC("numeric"),

    @SerializedName(value = "category")
    CATEGORY("category"),

    @SerializedName(value = "text-words")
    TEXT_WORDS("text-words"),

    @SerializedName(value = "text-chars")
    TEXT_CHARS("text-chars");

    private final String name;

    FeatureType(String name) {
        this.name = name;
    }

    public static FeatureType fromString(String name) {
        if (name != null) {
            for (FeatureType featureType : FeatureType.values()) {
                // Check if the given string matches the pattern set in the enum
                if (name.equalsIgnoreCase(featureType.name)) {
                    return featureType;
                }
            }
        }
        // If no feature type matches the given string, return null
        return null;
    }
}
