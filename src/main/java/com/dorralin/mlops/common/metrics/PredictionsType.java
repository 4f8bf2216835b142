/*
 * Names the kind of model output (regression, binary or multiclass), with INVALID for anything
 * unrecognized, and converts between the enum and its text.
 */
package com.dorralin.mlops.common.metrics;

import com.google.gson.annotations.SerializedName;

public enum PredictionsType {
    @SerializedName("Regression") REGRESSION("Regression"),
    @SerializedName("Binary") BINARY("Binary"),
    @SerializedName("Multiclass") MULTICLASS("Multiclass"),
    INVALID("Invalid");

    @SerializedName("predictionsType")
    private String name;

    PredictionsType(String name){
        this.name = name;
    }

    /**
     * Matches the display name without regard to case; null or unknown text gives INVALID.
     */
    public static PredictionsType fromString(String name){
        if(name != null) {
            for(PredictionsType format : PredictionsType.values()) {
                if(name.equalsIgnoreCase(format.name)) {
                    return format;
                }
            }
        }
        return INVALID;
    }

    @Override
    public String toString() {
        // Lowercased, so BINARY prints as "binary".
        return name.toLowerCase();
    }
}
