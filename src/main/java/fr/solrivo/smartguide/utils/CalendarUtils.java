/*
 * Static helpers that turn date strings into Date objects and back, and that format millisecond
 * counts as a timer. parseDate tries each pattern in dateFormats in order and returns the first
 * successful parse, or null. The string overload of getFormattedDateString builds on it.
 */
package fr.solrivo.smartguide.utils;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CalendarUtils {
    private static String TAG = "DateUtils";

    /**
     * Order matters because DateFormat.parse may accept just a leading part of the string, so the
     * bare date pattern sits last where it cannot cut off longer inputs.
     */
    static final String[] dateFormats = {
        "EEE, dd MMM yyyy HH:mm:ss z",
        "EEE, dd MMM yyyy HH:mm zzzz",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ss.SSSzzzz",//Note the Z represents time zone
        "yyyy-MM-dd'T'HH:mm:sszzzz",
        "yyyy-MM-dd'T'HH:mm:ss z",
        "yyyy-MM-dd'T'HH:mm:ssz",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HHmmss.SSSz",
        "yyyy-MM-dd"};


    public static Date parseDate(String dateStr) {
        for (String parse : dateFormats) {
            Date date = parseDate(dateStr, parse);
            if (date != null)
                return date;
        }

        Log.e(TAG, "date format doesn't belongs to our dateFormats");
        return null;
    }

    public static Date parseDate(String dateStr, String format) {
        // Web dates carry English day and month names, so they are read in English whatever the
        // device's language.
        DateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.ENGLISH);

        try {
            return simpleDateFormat.parse(dateStr);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getFormattedDateString(Date date, String format) {
        // Output uses the device's default locale, unlike parsing, which is fixed to English.
        DateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(date);
    }

    public static String getFormattedDateString(String dateStr, String format) {
        // An unparseable string yields a null date, and null is returned, as parseDate does.
        Date date = parseDate(dateStr);
        if (date == null)
            return null;
        DateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(date);
    }

    /**
     * Takes milliseconds: 125000 gives 2 minutes and 5 seconds, shown as "02:05". Minutes are not
     * capped, so 6000000 gives "100:00".
     */
    public static String getFormattedTimeRemaining(int time)  {
        int seconds = (time % 60000) / 1000;
        int minutes = time / 60000;

        String timerMinutes = ((minutes < 10) ? "0" + minutes : "" + minutes);
        String timerSeconds = ((seconds < 10) ? "0" + seconds : "" + seconds);

        return timerMinutes + ":" + timerSeconds;
    }
}
