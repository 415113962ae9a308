/*
 * Reads the UMENG_CHANNEL entry from this app's manifest meta-data. It falls back to
 * defaultChannel when that entry is absent or reading the package info fails.
 */
package com.dalrilix.pretz.Utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ChannelUtil {

    /**
     * The channel the build names in the manifest's UMENG_CHANNEL meta-data, else defaultChannel.
     */
    public static String getChannel(Context context, String defaultChannel) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // ApplicationInfo.metaData is null when the manifest declares no meta-data, so it is
            // checked before getString. A key that is present but not a string also yields null
            // and falls through to the default.
            if (info.metaData != null && info.metaData.getString("UMENG_CHANNEL") != null) {
                return info.metaData.getString("UMENG_CHANNEL");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultChannel;
    }
}
