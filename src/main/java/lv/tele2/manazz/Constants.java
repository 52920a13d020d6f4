/*
 * Holds shared app-wide constants: a log tag, a widget refresh rate, the Riga time zone, date and
 * time patterns for display and JSON, a default language and an autologin delay.
 */
package lv.tele2.manazz;

import java.util.TimeZone;

public class Constants {
    public static final String    APPTAG                       = "manazzAPP";
    public static final int       DEFAULT_WIDGET_REFRESH_RATE  = 5;
    /**
     * Latvia's local time: +02:00 in winter, +03:00 in summer.
     */
    public static final TimeZone  FORMAT_TIMEZONE              = TimeZone.getTimeZone("Europe/Riga");
    public static final String    DATETIME_FORMAT              = "dd.MM.yyyy HH:mm";
    public static final String    DATE_FORMAT                  = "dd.MM.yyyy";
    /**
     * The quoted 'T' is written literally between the date and the time, and no zone offset is
     * written.
     */
    public static final String    JSON_DATETIME_FORMAT         = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String    JSON_DATE_FORMAT             = "yyyy-MM-dd";
    public static final String    SUMMARY_UPDATED              = "dd.MM.yyyy HH:mm";
    public static final String    DEFAULT_LANGUAGE             = "lv";
    /**
     * In milliseconds: 10 * 60 * 1000 = 600000, which is ten minutes.
     */
    public static final int       ALLOW_AUTOLOGIN_AFTER        = 10 * 60 * 1000;

}
