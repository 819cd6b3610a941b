/*
 * Picks the directories that downloaded videos are written to and builds their file names. The
 * primary volume's app directory is always set, while the card's is set only when the system
 * reports a second volume. One instance is shared per application context.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.Context;

import java.io.File;

/**
 * Where downloaded contents are kept: the app's directory on the primary volume
 * (mIntSDCardPath) or on the removable card (mExtSDCardPath, null without one).
 */
public class ContentFileManager {

    private static ContentFileManager instance = null;

    public String mIntSDCardPath;
    public String mExtSDCardPath;

    /**
     * Replaced when called with a different application context, so the paths always belong to the
     * current application.
     */
    public static synchronized ContentFileManager getInstance(Context context) {
        // one per application: a new application (process) opens its own
        if (instance == null || instance.mApplicationContext != context.getApplicationContext())
            instance = new ContentFileManager(context.getApplicationContext());
        return instance;
    }

    private final Context mApplicationContext;

    private ContentFileManager(Context context) {
        mApplicationContext = context;
        // Index 0 is the primary volume and index 1 the first removable one; an entry is null
        // while that volume is not mounted.
        File[] dirs = context.getExternalFilesDirs(null);
        File internal = context.getExternalFilesDir(null);
        // Falls back to internal storage when the primary external directory is unavailable, so
        // mIntSDCardPath is never null.
        mIntSDCardPath = internal != null ? internal.getAbsolutePath() : context.getFilesDir().getAbsolutePath();
        mExtSDCardPath = (dirs != null && dirs.length > 1 && dirs[1] != null) ? dirs[1].getAbsolutePath() : null;
    }

    /** The path a downloaded file is written to, on the card when useExtSDCard and a card is present. */
    public String getContentFilePath(boolean useExtSDCard, String courseID, String fileName) {
        // Asking for the card without one present quietly gives the primary path instead.
        String dir = (useExtSDCard && mExtSDCardPath != null) ? mExtSDCardPath : mIntSDCardPath;
        // Only the last name of fileName is kept, prefixed with the course: courseID "C1" and
        // fileName "v/lec3.mp4" give dir + "/C1_lec3.mp4".
        return dir + "/" + courseID + "_" + new File(fileName).getName();
    }

    /** True when the volume of the given path is there and has room left. */
    public boolean isAvailSpace(String path) {
        if (path == null)
            return false;
        File dir = new File(path);
        // Any free byte counts as room; the size of the file about to be written is not checked.
        return dir.isDirectory() && dir.getUsableSpace() > 0;
    }

    public boolean deleteFile(String path) {
        if (path == null)
            return false;
        File file = new File(path);
        // False for a null path, a missing file, or a delete that fails, so callers cannot tell
        // these apart.
        return file.exists() && file.delete();
    }
}
