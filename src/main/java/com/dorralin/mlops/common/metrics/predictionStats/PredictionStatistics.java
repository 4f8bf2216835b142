/*
 * Holds the prediction statistics of one record in one of two shapes: a single NumericStats for
 * regression, or a list of NumericStats with one entry per class for binary and multiclass. The
 * predictionsType field says which shape is in use. The constructors set it from the argument. The
 * Gson deserializer derives it from the JSON shape, and the serializer writes the matching object
 * or array back. isValid checks the shape and each element, using the class limits from
 * StatisticsValidator. getNumPredictions reads the count from the single stats or from the first
 * class.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.PredictionsType;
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

public class PredictionStatistics implements StatisticsValidator
{
    private static final Logger logger = LoggerFactory.getLogger(PredictionStatistics.class);
    /**
     * Declared as Object because it holds either a NumericStats or a List of them. setPredictions
     * accepts any value, which is why isValid and the serializer check the runtime type.
     */
    private Object predictions;
    /**
     * Gson skips transient fields, so the type never appears in the JSON and is rebuilt from the
     * shape on read. The no-arg constructor leaves it null, and isValid and the serializer both
     * switch on it, so set it before calling either.
     */
    private transient PredictionsType predictionsType;

    public PredictionStatistics()
    {
    }

    /**
     * The list is stored by reference. The type follows from its size: 3 or more entries gives
     * MULTICLASS, and 2 (or fewer) gives BINARY.
     */
    public PredictionStatistics(List<NumericStats> predictions)
    {
        this.predictions = predictions;
        if (predictions.size() > 2) {
            predictionsType = PredictionsType.MULTICLASS;
        } else {
            predictionsType = PredictionsType.BINARY;
        }
    }

    public PredictionStatistics(NumericStats predictions)
    {
        this.predictions = predictions;
        predictionsType = PredictionsType.REGRESSION;
    }

    public void setPredictionsType(PredictionsType predictionsType) { this.predictionsType = predictionsType; }

    public void setPredictions(Object predictions) { this.predictions = predictions; }

    public Object getPredictions() { return predictions; }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PredictionStatistics that = (PredictionStatistics) o;
        // The type takes part in equality, so two instances with the same list but different types
        // are not equal.
        return Objects.equals(predictions, that.predictions) &&
                predictionsType == that.predictionsType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(predictions, predictionsType);
    }

    @Override
    public String isValid() {
        // Returns null when valid and otherwise the first error found. Any type other than
        // REGRESSION, including INVALID, goes through the classification checks.
        switch(predictionsType)
        {
            case REGRESSION:
            {
                if (predictions instanceof NumericStats) {
                    String validationError = ((NumericStats) predictions).isValid();
                    if (validationError != null) {
                        return "Regression Prediction: " + validationError;
                    }
                } else {
                    // Reached, for example, when a list was stored while the type says REGRESSION.
                    return "Regression prediction is of type '"+ predictions.getClass() +"' expected numeric stats";
                }
                break;
            }

            // binary and multiclass
            default:
            {
                if (!(predictions instanceof List)){
                    return "Classification prediction is of type '"
                            + predictions.getClass() + "' expected list of numeric stats";
                }
                List<?> classStatsList = (List<?>) predictions;
                // MIN_CLASSES is 2 and MAX_CLASSES is 10, so a list of 1 or 11 entries is rejected
                // before any element is inspected.
                if (classStatsList != null &&
                        (classStatsList.size() < MIN_CLASSES || classStatsList.size() > MAX_CLASSES)) {
                    return "Invalid class count in the input " +classStatsList.size()+ ", API supports  Min: "+ MIN_CLASSES +" Max: "+
                            MAX_CLASSES +" classes";
                }
                // validate all class statistics
                for (int index = 0; index < classStatsList.size(); index++) {
                    Object classStat = classStatsList.get(index);
                    if (classStat instanceof NumericStats) {
                        String validationError = ((NumericStats) classStat).isValid();
                        if (validationError != null) {
                            return "Classification Prediction at index " + index + ": " + validationError;
                        }
                    } else {
                        return "Prediction at index " + index + " is of type \'"+ classStat.getClass() +
                                "\', expected numeric stats";
                    }
                }

            }

        }
        return null;
    }

    /**
     * Classification reads the count from index 0 only, so call this after isValid has passed;
     * that guarantees at least MIN_CLASSES elements. An unset type throws DRCommonException.
     */
    public Long getNumPredictions() throws DRCommonException
    {
        if (predictionsType == PredictionsType.REGRESSION)
        {
            NumericStats metric =  (NumericStats) predictions;
            return metric.getPredictions();
        }
        else if (predictionsType == PredictionsType.MULTICLASS || predictionsType == PredictionsType.BINARY)
        {
            List<?> classStatsList = (List<?>) predictions;
            NumericStats metric =  (NumericStats) classStatsList.get(0);
            return metric.getPredictions();
        }
        else
        {
            // Only INVALID or an unset type is left here.
            throw new DRCommonException("Prediction type " + predictionsType + " not supported");
        }
    }

    public PredictionsType getPredictionsType() { return predictionsType; }

    /**
     * Regression is written as one JSON object and classification as a JSON array. The shape is
     * the only record of the type, so the deserializer depends on it. Non-NumericStats list
     * elements are logged and left out, so the array can be shorter than the list.
     */
    public static class PredictionStatisticsSerializer implements JsonSerializer
    {
        @Override
        public JsonElement serialize(Object predictionStatsObj, Type type, JsonSerializationContext ctx)
        {
            if (!(predictionStatsObj instanceof PredictionStatistics)) {
                logger.warn("Received instance of type " + predictionStatsObj.getClass() +
                        " to serialize instead of PredictionStatistics, ignoring it");
                return null;
            }
            PredictionStatistics predictionStatistics = (PredictionStatistics) predictionStatsObj;

            switch(predictionStatistics.predictionsType)
            {
                case REGRESSION:
                    NumericStats numericStats = (NumericStats) predictionStatistics.predictions;
                    return ctx.serialize(numericStats);
                // binary and multiclass
                default:
                    if (!(predictionStatistics.predictions instanceof List)) {
                        logger.error("Predictions should be list of Numeric Stats, found: " +
                                predictionStatistics.predictions.getClass());
                        return null;
                    }

                    List<?> predictionsList = (List<?>) predictionStatistics.predictions;
                    JsonArray predictionStatsObject = new JsonArray();
                    for (Object classStats : predictionsList) {
                        if (!(classStats instanceof NumericStats)) {
                            logger.warn("Found non numeric prediction: " + classStats.toString() +
                                    " Ignoring it");
                            continue;
                        }
                        predictionStatsObject.add(ctx.serialize(classStats));
                    }
                    return predictionStatsObject;
            }
        }
    }

    /**
     * A JSON object becomes REGRESSION. Anything else is read with getAsJsonArray, which Gson
     * rejects when the element is not an array. An array of exactly 2 becomes BINARY, and any
     * other size becomes MULTICLASS, for example 3, or even 1 or 0.
     */
    public static class PredictionStatisticsDeserializer implements JsonDeserializer
    {
        @Override
        public Object deserialize(JsonElement jsonElement,
                                  Type type,
                                  JsonDeserializationContext jsonDeserializationContext) throws JsonParseException
        {
            PredictionStatistics predictionStatistics = new PredictionStatistics();

            if (jsonElement.isJsonObject())
            {
                predictionStatistics.setPredictionsType(PredictionsType.REGRESSION);
                predictionStatistics.setPredictions(jsonDeserializationContext.
                        deserialize(jsonElement.getAsJsonObject(), NumericStats.class));
            }
            else
            {
                JsonArray jsonPredictionStatObjects = jsonElement.getAsJsonArray();
                if (jsonPredictionStatObjects.size() == 2)
                {
                    predictionStatistics.setPredictionsType(PredictionsType.BINARY);
                }
                else
                {
                    predictionStatistics.setPredictionsType(PredictionsType.MULTICLASS);
                }
                List<NumericStats> classStats = new ArrayList<>();
                for (JsonElement jsonPredictionStat : jsonPredictionStatObjects)
                {
                    NumericStats classStat = jsonDeserializationContext.
                            deserialize(jsonPredictionStat.getAsJsonObject(), NumericStats.class);
                    classStats.add(classStat);
                }
                predictionStatistics.setPredictions(classStats);
            }
            return predictionStatistics;
        }
    }

}
