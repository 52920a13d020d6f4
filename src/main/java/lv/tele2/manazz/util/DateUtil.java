/*
 * Formats and parses dates for JSON transport, display and notifications through shared static
 * SimpleDateFormat instances built from Constants patterns. The deserialize methods swallow parse
 * errors and return a caller-supplied default, while parseNotifDate lets ParseException reach the
 * caller. isExpiredData compares a timestamp's age with a lifetime given in minutes.
 */
package lv.tele2.manazz.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import lv.tele2.manazz.Constants;

/**
 * Date serialization/deserialization
 */
public class DateUtil
{
    private static final String DATE_UTIL_TAG = "dateUtil";
    private static final SimpleDateFormat jsonDateFormat;
    private static final SimpleDateFormat jsonDateTimeFormat;
    /**
     * Display formatters, used only by formatDate and formatDateTime.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT);
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(Constants.DATETIME_FORMAT);
    /**
     * Same pattern as jsonDateTimeFormat but set to Constants.FORMAT_TIMEZONE instead of the
     * device default zone, so the two can render one instant differently.
     */
    private static SimpleDateFormat notifParser = new SimpleDateFormat(Constants.JSON_DATETIME_FORMAT);

    static {
        jsonDateFormat = new SimpleDateFormat(Constants.JSON_DATE_FORMAT);
        jsonDateTimeFormat = new SimpleDateFormat(Constants.JSON_DATETIME_FORMAT);
        notifParser.setTimeZone(Constants.FORMAT_TIMEZONE);
    }

    /**
     * Any failure, including null or malformed text, is logged and yields def, so the caller picks
     * the fallback; JsonDateDeserializer passes null.
     */
    public static Date deserializeDate(String text, Date def)
    {
        Date result;
        try {
            result = jsonDateFormat.parse(text);
        } catch (Exception ex) {
            Log.e(DATE_UTIL_TAG, String.format("String '%s' cannot be parsed with date format '%s'.", text, jsonDateFormat.toString()));
            result = def;
        }

        return result;
    }

    public static Date deserializeDateTime(String text, Date def)
    {
        Date result;
        try {
            result = jsonDateTimeFormat.parse(text);
        } catch (Exception ex) {
            Log.e(DATE_UTIL_TAG, String.format("String '%s' cannot be parsed with date/time format '%s'.", text, jsonDateTimeFormat.toString()));
            result = def;
        }

        return result;
    }

    public static String serializeDate(Date value)
    {
        return jsonDateFormat.format(value);
    }

    public static String serializeDateTime(Date value)
    {
        return jsonDateTimeFormat.format(value);
    }

    public static boolean isExpiredData(Date value, int expire){
        // Minutes to milliseconds: expire 5 gives 300000, so with the margin, data older than
        // 290000 ms counts as expired.
        long exp  = expire * 60 * 1000;
        // 10 seconds margin, so data counts as expired slightly early
        return  exp < (new Date().getTime() - value.getTime() + 10 * 1000L);
    }

    public static String formatDate(Date date){
        // A null date formats as an empty string rather than throwing.
        return date != null ? dateFormat.format(date) : "";
    }

    public static String formatDateTime(Date date){
        return date != null ? dateTimeFormat.format(date) : "";
    }

    public static String formatNotifDate(Date date){
        return notifParser.format(date);
    }

    public static Date  parseNotifDate(String date) throws ParseException {
        return notifParser.parse(date);
    }

    /**
     * Returns the current date from a calendar set to the application time zone.
     */
    public static  Date currentDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(Constants.FORMAT_TIMEZONE);
        return cal.getTime();
    }
}
