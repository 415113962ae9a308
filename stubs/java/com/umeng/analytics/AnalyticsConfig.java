// Stand-in for Umeng analytics' configuration (com.umeng.analytics.AnalyticsConfig): keeps the app key
// and channel it is given.
package com.umeng.analytics;

import android.content.Context;

public class AnalyticsConfig {
    public static String appKey;
    public static String channel;

    public static void setAppkey(Context context, String key) {
        appKey = key;
    }

    public static void setChannel(String name) {
        channel = name;
    }
}
