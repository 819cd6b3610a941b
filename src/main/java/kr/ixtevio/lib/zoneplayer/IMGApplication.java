/*
 * At process start, stores the application context for static access through getContext and starts
 * the local ZoneHttpD server. The port the server returns is kept in place of the requested
 * default.
 */
package kr.ixtevio.lib.zoneplayer;

import android.app.Application;
import android.content.Context;

import kr.co.ixtevio.lib.zonedrm.ZoneHttpD;

/**
 * The application of the player library. It keeps the application context for the library's
 * static helpers and the values the players share.
 */
public class IMGApplication extends Application {

    private static Context mContext;

    /** Port of the local HTTP server that serves protected downloaded files. */
    public static int mZoneHttpDPort = 18080;

    /** Names of the decoder modes; the stored decoder mode is an index into this array. */
    public static String[] decoderModeName = {"MediaPlayer", "ExoPlayer"};

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext returns null until this line has run.
        mContext = getApplicationContext();
        // Code that reads mZoneHttpDPort must run after onCreate, or it sees the default 18080.
        mZoneHttpDPort = ZoneHttpD.start(mZoneHttpDPort);
    }

    public static Context getContext() {
        return mContext;
    }
}
