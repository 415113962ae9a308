package com.dalrilix.pretz.Utils;

import android.content.Context;

public class VersionInfo {

    /**
     * The versionName of the app's manifest, or "" when the package cannot be read.
     */
    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
