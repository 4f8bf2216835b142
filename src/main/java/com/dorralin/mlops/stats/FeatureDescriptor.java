/*
 * Describes one input feature for aggregation: its name, its FeatureType and an optional format
 * string, each with a Gson JSON name. StatsAggregator uses the name to find the feature's value
 * list and the type to choose how that list is summarized.
 */
package com.dorralin.mlops.stats;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class FeatureDescriptor implements Serializable {

  @SerializedName(value = "name")
  private String name;

  @SerializedName(value = "feature_type")
  private FeatureType featureType;

  @SerializedName(value = "format")
  private String format;

  public FeatureDescriptor(String name, FeatureType type, String format)
  {
    this.name = name;
    this.featureType = type;
    this.format = format;
  }

  public FeatureDescriptor(String name, FeatureType type)
  {
    // The two-argument form leaves format null, and equals compares format too, so this descriptor
    // never equals one with the same name and type but a non-null format.
    this(name, type, null);
  }

  public String getName() {
    return name;
  }

  public FeatureType getFeatureType() {
    return featureType;
  }

  public String getFormat() {
    return format;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (getClass() != o.getClass()) return false;
    FeatureDescriptor other = (FeatureDescriptor) o;
    return  Objects.equals(name, other.name) &&
            Objects.equals(featureType, other.featureType) &&
            Objects.equals(format, other.format);
  }
}
