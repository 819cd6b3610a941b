/*
 * Static wrappers for two calls added in Android O: Context.registerReceiver with a flags
 * argument, and the NotificationChannel constructor. The overloads differ only in the context
 * type, so the caller's static type picks one. Each passes its arguments through unchanged and
 * returns what the platform returns. MyClassFragment uses the FragmentActivity overload only after
 * checking SDK_INT >= O.
 */
package com.galrolia;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.FragmentActivity;

import com.galrolia.common.WebViewActivity;

public final class ApiHelper {
    /**
     * Private so the class is used only through its static methods.
     */
    private ApiHelper() {
    }

    /**
     * exported takes the receiver flags, such as Context.RECEIVER_NOT_EXPORTED. The result is the
     * first sticky intent that matches the filter, or null.
     */
    public static Intent registerReceiver(final FragmentActivity context, final BroadcastReceiver broadcastReceiver,
                                   final IntentFilter intentFilter, final int exported) {
        return context.registerReceiver(broadcastReceiver, intentFilter, exported);
    }

    public static Intent registerReceiver(final WebViewActivity context, final BroadcastReceiver broadcastReceiver,
                                   final IntentFilter intentFilter, final int exported) {
        return context.registerReceiver(broadcastReceiver, intentFilter, exported);
    }

    public static Intent registerReceiver(final LectureDetailActivity context, final BroadcastReceiver broadcastReceiver,
                                   final IntentFilter intentFilter, final int exported) {
        return context.registerReceiver(broadcastReceiver, intentFilter, exported);
    }

    public static Intent registerReceiver(final FreeLectureDetailActivity context, final BroadcastReceiver broadcastReceiver,
                                   final IntentFilter intentFilter, final int exported) {
        return context.registerReceiver(broadcastReceiver, intentFilter, exported);
    }

    public static NotificationChannel createNotificationChannel(final String id, final CharSequence name, final int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
