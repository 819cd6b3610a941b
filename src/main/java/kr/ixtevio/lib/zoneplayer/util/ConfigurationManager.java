package kr.ixtevio.lib.zoneplayer.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's settings, kept in the library's shared preferences.
 */
public class ConfigurationManager {

    private static final String PREF_NAME = "zoneplayer_config";

    private static boolean mChangeMediaButton = false;
    private static boolean mBackgroundClose = false;

    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static boolean getBoolean(Context context, String key, boolean defValue) {
        return pref(context).getBoolean(key, defValue);
    }

    private static void setBoolean(Context context, String key, boolean value) {
        pref(context).edit().putBoolean(key, value).apply();
    }

    private static int getInt(Context context, String key, int defValue) {
        return pref(context).getInt(key, defValue);
    }

    private static void setInt(Context context, String key, int value) {
        pref(context).edit().putInt(key, value).apply();
    }

    private static float getFloat(Context context, String key, float defValue) {
        return pref(context).getFloat(key, defValue);
    }

    private static void setFloat(Context context, String key, float value) {
        pref(context).edit().putFloat(key, value).apply();
    }

    /** Next/previous media buttons act as fast forward/rewind. */
    public static boolean getChangeMediaButton() {
        return mChangeMediaButton;
    }

    public static void setChangeMediaButton(boolean change) {
        mChangeMediaButton = change;
    }

    /** Close the player when it goes to the background. */
    public static boolean getBackgroundClose() {
        return mBackgroundClose;
    }

    public static boolean getAllowCapture(Context context) {
        return getBoolean(context, "allow_capture", false);
    }

    public static void setAllowCapture(Context context, boolean allow) {
        setBoolean(context, "allow_capture", allow);
    }

    public static boolean getAllowMiracast(Context context) {
        return getBoolean(context, "allow_miracast", false);
    }

    public static boolean getAllowRate4x(Context context) {
        return getBoolean(context, "allow_rate_4x", false);
    }

    public static boolean getDebug(Context context) {
        return getBoolean(context, "debug", false);
    }

    public static void setDebug(Context context, boolean debug) {
        setBoolean(context, "debug", debug);
    }

    public static boolean getHeadsetDetect(Context context) {
        return getBoolean(context, "headset_detect", true);
    }

    public static boolean getIsPlayEndAlert(Context context) {
        return getBoolean(context, "play_end_alert", true);
    }

    public static boolean getPlayRateUse(Context context) {
        return getBoolean(context, "play_rate_use", false);
    }

    public static void setPlayRateUse(Context context, boolean use) {
        setBoolean(context, "play_rate_use", use);
    }

    public static boolean getRestoreHardwareSettings(Context context) {
        return getBoolean(context, "restore_hardware_settings", true);
    }

    public static boolean getSavePlayRate(Context context) {
        return getBoolean(context, "save_play_rate", true);
    }

    /** True: the system brightness is used; false: the player keeps its own brightness. */
    public static boolean getUseBrightness(Context context) {
        return getBoolean(context, "use_brightness", false);
    }

    public static boolean getUsePopupPlayer(Context context) {
        return getBoolean(context, "use_popup_player", true);
    }

    public static boolean getUseRepeatButton(Context context) {
        return getBoolean(context, "use_repeat_button", true);
    }

    public static boolean getUseSubtitles(Context context) {
        return getBoolean(context, "use_subtitles", true);
    }

    public static void setUseSubtitles(Context context, boolean use) {
        setBoolean(context, "use_subtitles", use);
    }

    public static boolean getWiFiOnly(Context context) {
        return getBoolean(context, "wifi_only", false);
    }

    /** Simple mode: the popup player shows the window player. */
    public static boolean getWindowPlayer(Context context) {
        return getBoolean(context, "window_player", false);
    }

    public static void setWindowPlayer(Context context, boolean window) {
        setBoolean(context, "window_player", window);
    }

    /** Index into IMGApplication.decoderModeName. */
    public static int getDecoderMode(Context context) {
        return getInt(context, "decoder_mode", 0);
    }

    public static void setDecoderMode(Context context, int mode) {
        setInt(context, "decoder_mode", mode);
    }

    /** Seconds of one skip. */
    public static int getFastSeekTime(Context context) {
        return getInt(context, "fast_seek_time", 10);
    }

    public static void setFastSeekTime(Context context, int seconds) {
        setInt(context, "fast_seek_time", seconds);
    }

    /** 0 sensor, 1 landscape, 2 portrait. */
    public static int getRotation(Context context) {
        return getInt(context, "rotation", 0);
    }

    public static void setRotation(Context context, int rotation) {
        setInt(context, "rotation", rotation);
    }

    /** Seconds. */
    public static long getPauseProgress(Context context) {
        return pref(context).getLong("pause_progress", 0L);
    }

    public static void setPauseProgress(Context context, long seconds) {
        pref(context).edit().putLong("pause_progress", seconds).apply();
    }

    public static float getPlayRate(Context context) {
        return getFloat(context, "play_rate", 1.0f);
    }

    public static void setPlayRate(Context context, float rate) {
        setFloat(context, "play_rate", rate);
    }

    public static float getPlayerBrightness(Context context, float defValue) {
        return getFloat(context, "player_brightness", defValue);
    }

    public static void setPlayerBrightness(Context context, float brightness) {
        setFloat(context, "player_brightness", brightness);
    }
}
