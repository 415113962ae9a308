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
        if (dd < 0) dd = 0;
        String str = String.format("%d天", dd);
        return str;
    }

    public static String format(int lasttime) {
        int ss = 0;
        int mm = 0;
        int hh = 0;
        int dd = 0;
        ss = lasttime % 60;
        mm = lasttime / 60 % 60;
        hh = lasttime / 60 / 60 % 24;
        dd = lasttime / 60 / 60 / 24;

        String str = String.format("%d天%d小时%d分%d秒", dd, hh, mm, ss);
        return str;
    }

    public static String formatHour(int lasttime) {
        int ss = 0;
        int mm = 0;
        int hh = 0;
        int dd = 0;
        ss = lasttime % 60;
        mm = lasttime / 60 % 60;
        hh = lasttime / 60 / 60 % 24;
        dd = lasttime / 60 / 60 / 24;

        String str = String.format("%d天%d小时%d分", dd, hh, mm, ss);
        return str;
    }

    public static Date stringToDate(String strTime) {

        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        Date date2 = null;
        try {
            date2 = (Date) sdf.parse(strTime);
            Log.i("endtime", date2.toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date2;

    }
}
