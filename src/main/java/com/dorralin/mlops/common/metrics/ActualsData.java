/*
 * Wraps a list of actual-value records as an ACTUALS_DATA metric, keeping a copy of the list and a
 * rough byte estimate computed from the caller's records. A static helper packs one actual into a
 * four-value tuple, and the double-to-int hook does nothing here.
 */
package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.enums.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.javatuples.Quartet;

public class ActualsData extends Metric {
    private List<Map<String, Object>> actualsList;
    public ActualsData(String deploymentId, String modelId, List<Map<String, Object>> actualsDataList) {
        super(deploymentId, modelId, DataType.ACTUALS_DATA, calculateEstimateSize(actualsDataList));
        // Shallow copy: later changes to the caller's list don't show here, but the maps inside
        // are shared.
        this.actualsList = listCopy(actualsDataList);
    }

    /**
     * Adds each key's character count plus a flat 8 bytes per value, whatever its type; {"id": 7,
     * "label": "x"} gives 2 + 5 + 2 * 8 = 23. A null or empty list gives 0.
     */
    private static long calculateEstimateSize(List<Map<String, Object>> actualsDataList) {
        long estimateSize = 0;
        if (actualsDataList == null || actualsDataList.isEmpty()) return estimateSize;
        for (final Map<String, Object> actualsData : actualsDataList) {
            for (final String key : actualsData.keySet()) {
                estimateSize += key.length();
            }
            estimateSize += actualsData.values().size() * Double.BYTES;
        }
        return estimateSize;
    }

    private static <T> List<T> listCopy(List<? extends T> src) {
        return (src == null) ? null : new ArrayList<>(src);
    }

    private static Map<String, List<Object>> mapCopy(Map<String, List<Object>> map) {
        if (map == null) {
            return null;
        }
        Map<String, List <Object> >copy = new HashMap<String, List<Object>>();
        for (Map.Entry<String, List<Object>> entry : map.entrySet()) {
            copy.put(entry.getKey(), listCopy(entry.getValue()));
        }
        return copy;
    }

    public List<Map<String, Object>> getActuals() {
        return actualsList;
    }

    public static Quartet<String, Object, Boolean, String> getActualTuple(String associationId, Object value, Boolean actOn, String timeStamp) {
        return Quartet.with(associationId, value, actOn, timeStamp);
    }

    @Override
    public void convertDoubleToInt() {}

}
