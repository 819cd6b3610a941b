/*
 * Holds progress reports that could not be sent, in a database of their own, until a later send
 * succeeds. Callers store an LMSDTO with insert, read the queue back oldest first with getAll
 * (which also gives each report its lms_id), and call delete with a report from getAll once it has
 * been sent. One helper is shared per application context.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.LMSDTO;

/**
 * Progress reports that could not be sent, kept until a later send succeeds.
 */
public class LMSDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "zone_lms.db";
    private static final int DB_VERSION = 1;

    private static LMSDBHelper instance = null;

    /**
     * Closes the previous helper before opening one for a new application context, so two helpers
     * never hold this database open at once.
     */
    public static synchronized LMSDBHelper with(Context context) {
        // one per application: a new application (process) opens its own
        if (instance == null || instance.mApplicationContext != context.getApplicationContext()) {
            if (instance != null)
                instance.close();
            instance = new LMSDBHelper(context.getApplicationContext());
        }
        return instance;
    }

    private final Context mApplicationContext;

    private LMSDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mApplicationContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Times are INTEGER columns while lms_time stays TEXT; play_cur_time holds LMSDTO's
        // currentTime.
        db.execSQL("CREATE TABLE lms (lms_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, course_id TEXT, lecture_id TEXT, "
                + "lms_url TEXT, lms_time TEXT, ext_info TEXT, duration_time INTEGER, play_cur_time INTEGER, progress_time INTEGER, "
                + "normal_time INTEGER, rate_time INTEGER, bookmark_list TEXT, device_info TEXT, mode TEXT, send_time INTEGER)");
    }

    /**
     * Does nothing, so raising DB_VERSION alone leaves an existing lms table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Returns the new lms_id, or -1. */
    public int insert(LMSDTO dto) {
        // lmsID is not written; AUTOINCREMENT assigns lms_id, and the passed object keeps its old
        // id, so read the row back with getAll before deleting it.
        ContentValues values = new ContentValues();
        values.put("user_id", dto.getUserID());
        values.put("course_id", dto.getCourseID());
        values.put("lecture_id", dto.getLectureID());
        values.put("lms_url", dto.getLmsURL());
        values.put("lms_time", dto.getLmsTime());
        values.put("ext_info", dto.getExtInfo());
        values.put("duration_time", dto.getDurationTime());
        values.put("play_cur_time", dto.getCurrentTime());
        values.put("progress_time", dto.getProgressTime());
        values.put("normal_time", dto.getNormalTime());
        values.put("rate_time", dto.getRateTime());
        values.put("bookmark_list", dto.getBookmarkList());
        values.put("device_info", dto.getDeviceInfo());
        values.put("mode", dto.getMode());
        values.put("send_time", dto.getSendTime());
        return (int) getWritableDatabase().insert("lms", null, values);
    }

    /** Returns the number of rows removed. */
    public int delete(LMSDTO dto) {
        // Matches on lmsID only, so a report that was never read back (lmsID -1) removes 0 rows.
        return getWritableDatabase().delete("lms", "lms_id=?", new String[]{String.valueOf(dto.getLmsID())});
    }

    public ArrayList<LMSDTO> getAll() {
        ArrayList<LMSDTO> result = new ArrayList<>();
        // The getters below read by position, so the column order in this SELECT must match their
        // indexes.
        Cursor c = getReadableDatabase().rawQuery("SELECT lms_id, user_id, course_id, lecture_id, lms_url, lms_time, ext_info, duration_time, "
                + "play_cur_time, progress_time, normal_time, rate_time, bookmark_list, device_info, mode, send_time FROM lms ORDER BY lms_id", null);
        try {
            while (c.moveToNext()) {
                LMSDTO dto = new LMSDTO();
                dto.setLmsID(c.getInt(0));
                dto.setUserID(c.getString(1));
                dto.setCourseID(c.getString(2));
                dto.setLectureID(c.getString(3));
                dto.setLmsURL(c.getString(4));
                dto.setLmsTime(c.getString(5));
                dto.setExtInfo(c.getString(6));
                dto.setDurationTime(c.getInt(7));
                dto.setCurrentTime(c.getInt(8));
                dto.setProgressTime(c.getInt(9));
                dto.setNormalTime(c.getInt(10));
                dto.setRateTime(c.getInt(11));
                dto.setBookmarkList(c.getString(12));
                dto.setDeviceInfo(c.getString(13));
                dto.setMode(c.getString(14));
                dto.setSendTime(c.getLong(15));
                result.add(dto);
            }
        } finally {
            c.close();
        }
        return result;
    }
}
