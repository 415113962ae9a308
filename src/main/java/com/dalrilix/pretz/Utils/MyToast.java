/*
 * Shows short or long toasts through one shared Toast. The first call creates it from the
 * application context, so the static field holds no activity. Later calls reuse it by swapping
 * text and duration, so each message updates that single toast instead of creating another.
 */
package com.dalrilix.pretz.Utils;

import android.content.Context;
import android.widget.Toast;

public class MyToast {
    private static Toast mToast;

    public static void showToastShort(Context context, String msg) {
        if (mToast != null) {
            mToast.setText(msg);
            mToast.setDuration(Toast.LENGTH_SHORT);
        } else {
            mToast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        }
        mToast.show();
    }

    public static void showToastLong(Context context, String msg) {
        if (mToast != null) {
            mToast.setText(msg);
            mToast.setDuration(Toast.LENGTH_LONG);
        } else {
            mToast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG);
        }
        mToast.show();

    }
}
