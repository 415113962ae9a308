/*
 * Formats time spans for display. format(String) parses a UTC timestamp and returns whole days
 * until it. format(int) and formatHour(int) split a second count into days, hours, minutes and,
 * for format, seconds.
 */
package com.dalrilix.pretz.Utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFormat {
    public static String format(String end_time) {
        Date endtime = stringToDate(end_time);
        long lasttime = endtime.getTime();
        long nowtime = System.currentTimeMillis();
        long diff = (lasttime - nowtime) / 1000;

        int dd = (int) diff / (24 * 3600);
        // Whole days, truncated; an end time already past gives a negative count, shown as 0天.
        // E.g. 90000 seconds ahead gives 1.
        if (dd < 0) dd = 0;
        return String.format("%d天", dd);
    }

    public static String format(int lasttime) {
        int ss = lasttime % 60;
        int mm = lasttime / 60 % 60;
        int hh = lasttime / 60 / 60 % 24;
        int dd = lasttime / 60 / 60 / 24;

        // E.g. 93784 seconds gives 1天2小时3分4秒.
        return String.format("%d天%d小时%d分%d秒", dd, hh, mm, ss);
    }

    public static String formatHour(int lasttime) {
        int ss = lasttime % 60;
        int mm = lasttime / 60 % 60;
        int hh = lasttime / 60 / 60 % 24;
        int dd = lasttime / 60 / 60 / 24;

        return String.format("%d天%d小时%d分", dd, hh, mm, ss);
    }

    public static Date stringToDate(String strTime) {

        // Locale.US lets English day and month names parse on any device, and the UTC zone means
        // the text is read as UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = sdf.parse(strTime);
            Log.i("endtime", date.toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Null when the text doesn't match the pattern.
        return date;

    }
}
