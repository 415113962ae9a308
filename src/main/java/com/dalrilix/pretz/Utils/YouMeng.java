/*
 * Thin wrappers over the analytics agent: session timing through onResume/onPause with a context,
 * page counting by name through onPageStart/onPageEnd, and error reporting. Start and stop calls
 * come in matching pairs for the same context or name.
 */
package com.dalrilix.pretz.Utils;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class YouMeng {

    public static void dataTimeStart(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void dataTimeStop(Context context) {
        MobclickAgent.onPause(context);
    }

    public static void dataCountStart(String activityName) {
        MobclickAgent.onPageStart(activityName);
    }

    public static void dataCountStop(String activityName) {
        MobclickAgent.onPageEnd(activityName);
    }

    public static void errorReport(Context activity, Exception e) {
        MobclickAgent.reportError(activity, e);
    }

}
