/*
 * Checks how typed feature columns are turned into numbers before aggregation. Dates become
 * seconds since the epoch, and percentages, currency and lengths become plain doubles.
 * Unparseable, empty or null entries become null, and category columns pass through unchanged. It
 * also checks that the input map is left as it was, that the five converted descriptors report
 * NUMERIC in their original order, that a null feature map yields null features, and how
 * strftime-style date formats are rewritten as Java patterns.
 */
package com.dorralin.mlops.stats;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class TypeConversionTest {
    @Test
    void convertsEachTypeToNumericAndKeepsTheRest() {
        Map<String, List<Object>> features = new HashMap<>();
        features.put("when", Arrays.asList("1970-01-02 00:00:10", "bad date", null));
        features.put("day", Arrays.asList("03/Jan/1970", "04/Jan/1970", "x"));
        features.put("pct", Arrays.asList("12.5%", "3", "n/a"));
        features.put("price", Arrays.asList("$1,234.50", 7, ""));
        features.put("height", Arrays.asList("5' 3\"", "6'", "tall"));
        features.put("city", Arrays.asList("a", "b", "c"));
        List<FeatureDescriptor> types = Arrays.asList(
                new FeatureDescriptor("when", FeatureType.DATE, "%Y-%m-%d %H:%M:%S"),
                new FeatureDescriptor("day", FeatureType.DATE, "dd/MMM/yyyy"),
                new FeatureDescriptor("pct", FeatureType.PERCENTAGE),
                new FeatureDescriptor("price", FeatureType.CURRENCY),
                new FeatureDescriptor("height", FeatureType.LENGTH),
                new FeatureDescriptor("city", FeatureType.CATEGORY));
        List<Object> cityBefore = new ArrayList<>(features.get("city"));

        TypeConversion.ConvertedFeatureTypes converted = TypeConversion.convertFeaturesForAggregation(features, types);

        // 1970-01-02 00:00:10 is one day and ten seconds after the epoch, 86400 + 10 = 86410, so
        // the string is read as UTC. The unparseable string and the null both give null.
        assertEquals(Arrays.asList(86410.0, null, null), converted.features.get("when"));
        // 03/Jan/1970 is two whole days after the epoch, 2 * 86400 = 172800 seconds, and "x" gives
        // null.
        assertEquals(Arrays.asList(2 * 86400.0, 3 * 86400.0, null), converted.features.get("day"));
        // The percent sign is dropped without dividing by 100, a bare number string is accepted,
        // and "n/a" gives null.
        assertEquals(Arrays.asList(12.5, 3.0, null), converted.features.get("pct"));
        // The dollar sign and the thousands comma are stripped, the Integer 7 becomes 7.0, and an
        // empty string gives null.
        assertEquals(Arrays.asList(1234.5, 7.0, null), converted.features.get("price"));
        // Feet and inches become inches: 5' 3" is 5 * 12 + 3 = 63, and 6' alone is 72.
        assertEquals(Arrays.asList(63.0, 72.0, null), converted.features.get("height"));
        assertEquals(cityBefore, converted.features.get("city"));
        // The caller's list still holds the raw string, so conversion writes new lists instead of
        // replacing values in place.
        assertEquals("12.5%", features.get("pct").get(0));
        for (int i = 0; i < 5; i++) {
            assertEquals(FeatureType.NUMERIC, converted.featureTypes.get(i).getFeatureType());
        }
        assertEquals(types.get(5), converted.featureTypes.get(5));

        TypeConversion.ConvertedFeatureTypes none = TypeConversion.convertFeaturesForAggregation(null, types);
        assertNull(none.features);
    }

    @Test
    void strftimeFormatBecomesJavaPattern() {
        // %f maps to six S digits for microseconds, and the literal T is quoted so the pattern
        // does not read it as a letter.
        assertEquals("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", TypeConversion.convertFormatDateUnixToJava("%Y-%m-%dT%H:%M:%S.%f"));
        assertEquals("hh a, EEE dd MMM yy, DDD % Z", TypeConversion.convertFormatDateUnixToJava("%I %p, %a %d %b %y, %j %% %z"));
        // Literal text is wrapped in single quotes, with its own apostrophe doubled, as Java date
        // patterns require.
        assertEquals("'o''clock' HH", TypeConversion.convertFormatDateUnixToJava("o'clock %H"));
    }
}
