// Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent): nothing is sent anywhere; it
// keeps what it is told, in order, so that a run can be inspected.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
    public static final List<String> events = new ArrayList<>();
    public static final List<Throwable> errors = new ArrayList<>();

    public static void onResume(Context context) {
        events.add("resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        events.add("pause " + context.getClass().getSimpleName());
    }

    public static void onPageStart(String page) {
        events.add("pageStart " + page);
    }

    public static void onPageEnd(String page) {
        events.add("pageEnd " + page);
    }

    public static void reportError(Context context, Throwable e) {
        errors.add(e);
    }

    public static void openActivityDurationTrack(boolean track) {
        events.add("durationTrack " + track);
    }

    public static void updateOnlineConfig(Context context) {
    }
}
