package kr.ixtevio.lib.zoneplayer.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Helpers shared by the players: logging, toasts, time and rate text, device and network state.
 */
public class Lib {

    private static final String TAG = "ZonePlayer";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void toaster(Context context, String msg) {
        toaster(context, msg, Toast.LENGTH_SHORT);
    }

    public static void toaster(Context context, int resId) {
        toaster(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void toaster(Context context, String msg, int duration) {
        Toast.makeText(context, msg, duration).show();
    }

    /** hh:mm:ss */
    public static String millisToString(long millis) {
        return millisToString(millis, true);
    }

    /** mm:ss, minutes not limited to an hour */
    public static String millisToStringWithoutHour(long millis) {
        return millisToString(millis, false);
    }

    private static String millisToString(long millis, boolean showHours) {
        String sign = millis < 0 ? "-" : "";
        long seconds = Math.abs(millis) / 1000;
        if (showHours) {
            return String.format(Locale.US, "%s%02d:%02d:%02d", sign, seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%s%02d:%02d", sign, seconds / 60, seconds % 60);
    }

    /** Rounds to two decimals. */
    public static float formatFloat(float value) {
        return Math.round(value * 100f) / 100f;
    }

    /** The rate with one decimal, e.g. "1.2". */
    public static String formatRateString(float rate) {
        return String.format(Locale.US, "%.1f", rate);
    }

    /** An id made once per install and kept. */
    public static String getDeviceUUID(Context context) {
        SharedPreferences pref = context.getSharedPreferences("zoneplayer_device", Context.MODE_PRIVATE);
        String uuid = pref.getString("device_uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            pref.edit().putString("device_uuid", uuid).apply();
        }
        return uuid;
    }

    /** True when the installed version name is lower than the required one (dotted numbers). */
    public static boolean isLowerReqVersion(Context context, String reqVersion) {
        String[] current = getAppVersionName(context).split("\\.");
        String[] required = reqVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(current.length, required.length); i++) {
            int cur = i < current.length ? parseVersionPart(current[i]) : 0;
            int req = i < required.length ? parseVersionPart(required[i]) : 0;
            if (cur != req) {
                return cur < req;
            }
        }
        return false;
    }

    private static int parseVersionPart(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isRunningProcess(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.processName != null && info.processName.startsWith(processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }

    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
