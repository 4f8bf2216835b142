/*
 * Formats and parses timestamps with one pattern: milliseconds plus a numeric offset such as
 * -0700, printed in the JVM default zone read once when the class loads. Each call builds its own
 * SimpleDateFormat because that class is not thread-safe.
 */
package com.dorralin.mlops.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {
    private static final TimeZone tz = TimeZone.getDefault(); // local time zone.
    private static final String datePattern = "yyyy-MM-dd HH:mm:ss.SSSZ";

    public static String currentDate() {
        return dateAsStr(null);
    }

    public static String dateAsStr(Date date) {
        DateFormat df = new SimpleDateFormat(datePattern);
        df.setTimeZone(DateUtil.tz);
        return df.format(date == null ? new Date() : date);
    }

    public static String localDateTimeAsStr(LocalDateTime localDateTime, ZoneOffset offset) {
        if (localDateTime == null) {
            return null;
        }
        // The date-time is read at the given offset, then printed in the default zone, so the
        // printed offset can differ from the argument.
        Date date = Date.from(localDateTime.toInstant(offset));
        return dateAsStr(date);
    }

    public static Date parseDate(String dateStr) throws ParseException {
        return new SimpleDateFormat(datePattern).parse(dateStr);
    }
}
