/*
 * Keeps at most one long Toast in a static field. showSnack cancels any earlier Toast before
 * showing the new one, and isSnack is true from showSnack until dismissSnack, whether or not the
 * Toast is still visible.
 */
package com.galrolia.zoonplayer.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * A short notice at the bottom of the box. While one is showing, the first back press only
 * takes it away.
 */
public class ZoonPlayerUtil {

    private static Toast mSnack = null;

    public static void showSnack(Context context, String text) {
        dismissSnack();
        // The application context keeps the static field from holding an activity.
        mSnack = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG);
        mSnack.show();
    }

    public static boolean isSnack() {
        return mSnack != null;
    }

    public static void dismissSnack() {
        if (mSnack != null) {
            mSnack.cancel();
            mSnack = null;
        }
    }
}
