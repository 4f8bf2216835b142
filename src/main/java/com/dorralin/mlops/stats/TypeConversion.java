package com.dorralin.mlops.stats;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts the feature types that StatsAggregator does not aggregate itself (date, percentage,
 * currency and length) into numeric features.
 */
public class TypeConversion {
    private static final Map<Character, String> UNIX_TO_JAVA_DATE_FORMAT = new HashMap<>();
    private static final Pattern LENGTH_PATTERN =
            Pattern.compile("^\\s*(?:([-+]?\\d+(?:\\.\\d+)?)\\s*')?\\s*(?:([-+]?\\d+(?:\\.\\d+)?)\\s*\")?\\s*$");

    static {
        UNIX_TO_JAVA_DATE_FORMAT.put('Y', "yyyy");
        UNIX_TO_JAVA_DATE_FORMAT.put('y', "yy");
        UNIX_TO_JAVA_DATE_FORMAT.put('m', "MM");
        UNIX_TO_JAVA_DATE_FORMAT.put('d', "dd");
        UNIX_TO_JAVA_DATE_FORMAT.put('H', "HH");
        UNIX_TO_JAVA_DATE_FORMAT.put('I', "hh");
        UNIX_TO_JAVA_DATE_FORMAT.put('M', "mm");
        UNIX_TO_JAVA_DATE_FORMAT.put('S', "ss");
        UNIX_TO_JAVA_DATE_FORMAT.put('f', "SSSSSS");
        UNIX_TO_JAVA_DATE_FORMAT.put('p', "a");
        UNIX_TO_JAVA_DATE_FORMAT.put('b', "MMM");
        UNIX_TO_JAVA_DATE_FORMAT.put('B', "MMMM");
        UNIX_TO_JAVA_DATE_FORMAT.put('a', "EEE");
        UNIX_TO_JAVA_DATE_FORMAT.put('A', "EEEE");
        UNIX_TO_JAVA_DATE_FORMAT.put('j', "DDD");
        UNIX_TO_JAVA_DATE_FORMAT.put('z', "Z");
        UNIX_TO_JAVA_DATE_FORMAT.put('Z', "z");
        UNIX_TO_JAVA_DATE_FORMAT.put('%', "%");
    }

    /**
     * Features and feature types after conversion; converted features are described as NUMERIC.
     */
    public static class ConvertedFeatureTypes {
        public Map<String, List<Object>> features;
        public List<FeatureDescriptor> featureTypes;

        ConvertedFeatureTypes(Map<String, List<Object>> features, List<FeatureDescriptor> featureTypes) {
            this.features = features;
            this.featureTypes = featureTypes;
        }
    }

    /**
     * Convert date, percentage, currency and length features to numeric ones. Every other feature
     * and type is kept as it is, and every row keeps its place, so the result stays row-aligned
     * with the input. A value that cannot be read becomes null (missing). The inputs are not
     * changed.
     *
     * @param features     feature name to row values; may be null
     * @param featureTypes descriptors of the features; may be null
     * @return the converted features and types (null where the input was null)
     */
    public static ConvertedFeatureTypes convertFeaturesForAggregation(Map<String, List<Object>> features,
                                                                      List<FeatureDescriptor> featureTypes) {
        if (features == null || featureTypes == null) {
            return new ConvertedFeatureTypes(features, featureTypes);
        }
        Map<String, List<Object>> convertedFeatures = new LinkedHashMap<>(features);
        List<FeatureDescriptor> convertedTypes = new ArrayList<>(featureTypes.size());
        for (FeatureDescriptor descriptor : featureTypes) {
            FeatureType featureType = descriptor.getFeatureType();
            List<Object> values = features.get(descriptor.getName());
            if (featureType == FeatureType.DATE || featureType == FeatureType.PERCENTAGE
                    || featureType == FeatureType.CURRENCY || featureType == FeatureType.LENGTH) {
                DateTimeFormatter dateFormatter = featureType == FeatureType.DATE ? dateFormatter(descriptor.getFormat()) : null;
                if (values != null) {
                    List<Object> converted = new ArrayList<>(values.size());
                    for (Object value : values) {
                        converted.add(convertValue(value, featureType, dateFormatter));
                    }
                    convertedFeatures.put(descriptor.getName(), converted);
                }
                convertedTypes.add(new FeatureDescriptor(descriptor.getName(), FeatureType.NUMERIC));
            } else {
                convertedTypes.add(descriptor);
            }
        }
        return new ConvertedFeatureTypes(convertedFeatures, convertedTypes);
    }

    /**
     * Convert a Unix (strftime) date format into a Java DateTimeFormatter pattern, for example
     * "%Y-%m-%d %H:%M:%S" into "yyyy-MM-dd HH:mm:ss". Letters outside directives are quoted.
     */
    public static String convertFormatDateUnixToJava(String unixFormat) {
        StringBuilder javaFormat = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < unixFormat.length(); i++) {
            char c = unixFormat.charAt(i);
            String directive = null;
            if (c == '%' && i + 1 < unixFormat.length()) {
                directive = UNIX_TO_JAVA_DATE_FORMAT.get(unixFormat.charAt(i + 1));
            }
            if (directive != null && !directive.equals("%")) {
                appendLiteral(javaFormat, literal);
                javaFormat.append(directive);
                i++;
            } else {
                literal.append(c);
                if (directive != null) {
                    i++;
                }
            }
        }
        appendLiteral(javaFormat, literal);
        return javaFormat.toString();
    }

    private static void appendLiteral(StringBuilder javaFormat, StringBuilder literal) {
        boolean quoted = false;
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            boolean reserved = Character.isLetter(c) || "'[]{}#".indexOf(c) >= 0;
            if (reserved != quoted) {
                javaFormat.append('\'');
                quoted = reserved;
            }
            javaFormat.append(c == '\'' ? "''" : String.valueOf(c));
        }
        if (quoted) {
            javaFormat.append('\'');
        }
        literal.setLength(0);
    }

    private static DateTimeFormatter dateFormatter(String format) {
        if (format == null || format.isEmpty()) {
            return DateTimeFormatter.ISO_DATE_TIME;
        }
        String javaFormat = format.contains("%") ? convertFormatDateUnixToJava(format) : format;
        try {
            return DateTimeFormatter.ofPattern(javaFormat, Locale.ENGLISH);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Double convertValue(Object value, FeatureType featureType, DateTimeFormatter dateFormatter) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            return null;
        }
        String text = ((String) value).trim();
        switch (featureType) {
            case DATE:
                return dateToEpochSeconds(text, dateFormatter);
            case PERCENTAGE:
                return parseDouble(text.endsWith("%") ? text.substring(0, text.length() - 1) : text);
            case CURRENCY:
                return parseCurrency(text);
            default:
                return lengthToInches(text);
        }
    }

    private static Double dateToEpochSeconds(String text, DateTimeFormatter formatter) {
        if (formatter == null) {
            return null;
        }
        try {
            TemporalAccessor parsed = formatter.parseBest(text, ZonedDateTime::from, LocalDateTime::from,
                    LocalDate::from, LocalTime::from);
            Instant instant;
            if (parsed instanceof ZonedDateTime) {
                instant = ((ZonedDateTime) parsed).toInstant();
            } else if (parsed instanceof LocalDateTime) {
                instant = ((LocalDateTime) parsed).toInstant(ZoneOffset.UTC);
            } else if (parsed instanceof LocalDate) {
                instant = ((LocalDate) parsed).atStartOfDay().toInstant(ZoneOffset.UTC);
            } else {
                return (double) ((LocalTime) parsed).toSecondOfDay();
            }
            return instant.getEpochSecond() + instant.getNano() / 1e9;
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Reads amounts such as "$1,234.50" or "-€5": currency signs and grouping commas are dropped.
     */
    private static Double parseCurrency(String text) {
        return parseDouble(text.replaceAll("[^0-9.eE+-]", ""));
    }

    /**
     * Reads feet and inches such as 5' 3", 5' or 63" (or a plain number of inches) into inches.
     */
    private static Double lengthToInches(String text) {
        Double plain = parseDouble(text);
        if (plain != null) {
            return plain;
        }
        Matcher matcher = LENGTH_PATTERN.matcher(text);
        if (!matcher.matches() || (matcher.group(1) == null && matcher.group(2) == null)) {
            return null;
        }
        double feet = matcher.group(1) == null ? 0 : Double.parseDouble(matcher.group(1));
        double inches = matcher.group(2) == null ? 0 : Double.parseDouble(matcher.group(2));
        return feet * 12 + inches;
    }

    private static Double parseDouble(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
