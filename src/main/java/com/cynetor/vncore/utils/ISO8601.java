package com.cynetor.vncore.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * ISO 8601 date-times with seconds and a "+hh:mm" offset, e.g. "2015-09-13T17:24:16-07:00".
 */
public class ISO8601 {

    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Formats in the calendar's own time zone.
     */
    public static String fromCalendar(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        String text = format.format(calendar.getTime());
        // "+0200" becomes "+02:00".
        return text.substring(0, text.length() - 2) + ":" + text.substring(text.length() - 2);
    }

    public static String now() {
        return fromCalendar(GregorianCalendar.getInstance());
    }

    /**
     * Takes "Z" or an offset with or without a colon, and drops fractional seconds. Throws
     * ParseException for anything else.
     */
    public static Date toDate(String iso8601) throws ParseException {
        String text = iso8601.trim().replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        return new SimpleDateFormat(PATTERN, Locale.US).parse(text);
    }
}
