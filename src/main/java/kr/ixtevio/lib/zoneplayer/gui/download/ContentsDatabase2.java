/*
 * Stores the downloaded contents in one SQLite database with three tables. course_info lists
 * courses, download_req queues files being fetched, and file_info keeps finished ones. A file goes
 * through insertDownloadReq, then updateDownloadProgress while it is fetched, then
 * completeDownload, which copies its shared columns into file_info and drops the queue row in one
 * transaction. The subtitles, bookmark and index lists travel as JSON text written by writeList
 * and parsed back by readList. One helper is shared per application context.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.IndexData;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;

/**
 * Downloaded contents: courses (course_info), finished files (file_info) and files still
 * downloading (download_req). A download_req row carries the same file columns as file_info, so a
 * finished download moves over as it is. A file's subtitles, bookmark and index lists are kept with
 * it as JSON.
 */
public class ContentsDatabase2 extends SQLiteOpenHelper {

    /**
     * Direction for getDownloadedItem's file_id ordering.
     */
    public enum ORDER { ASC, DESC }

    private static final String DB_NAME = "zone_contents2.db";
    private static final int DB_VERSION = 1;

    /**
     * Shared by both file tables; a column added here appears in both, but completeDownload copies
     * it only when it is also listed in FILE_COLUMN_NAMES.
     */
    private static final String FILE_COLUMNS = "site_id TEXT, site_name TEXT, user_id TEXT, course_id TEXT, course_name TEXT, "
            + "lecture_id TEXT, lecture_name TEXT, file_name TEXT, file_path TEXT, is_cert INTEGER, cert_start_time INTEGER, "
            + "cert_end_time INTEGER, ext_info TEXT, tcd TEXT, drm_url TEXT, drm_time TEXT, lms_url TEXT, lms_time TEXT, "
            + "play_cur_time TEXT, progress_time TEXT, study_time TEXT, study_progress INTEGER, duration_time TEXT, flag TEXT, created INTEGER, "
            + "subtitles_list TEXT, bookmark_list TEXT, index_list TEXT";

    /**
     * Every name must exist in both file_info and download_req, or the INSERT ... SELECT in
     * completeDownload fails. The order only has to match itself, since the same list is used on
     * both sides.
     */
    private static final String FILE_COLUMN_NAMES = "site_id, site_name, user_id, course_id, course_name, lecture_id, lecture_name, "
            + "file_name, file_path, is_cert, cert_start_time, cert_end_time, ext_info, tcd, drm_url, drm_time, lms_url, lms_time, "
            + "play_cur_time, progress_time, study_time, study_progress, duration_time, flag, created, subtitles_list, bookmark_list, index_list";

    /**
     * One mapper serves every read and write; Jackson's ObjectMapper can be shared across threads
     * once configured.
     */
    private static final ObjectMapper LIST_MAPPER = new ObjectMapper();

    private static ContentsDatabase2 instance = null;

    /**
     * The old helper is closed before a new one opens, so two helpers never hold the same file
     * open from this class.
     */
    public static synchronized ContentsDatabase2 getInstance(Context context) {
        // one per application: a new application (process) opens its own
        if (instance == null || instance.mApplicationContext != context.getApplicationContext()) {
            if (instance != null)
                instance.close();
            instance = new ContentsDatabase2(context.getApplicationContext());
        }
        return instance;
    }

    private final Context mApplicationContext;

    private ContentsDatabase2(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mApplicationContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The key (site_id, user_id, course_id) makes a second insert of the same course for the
        // same user a conflict, which insertCourseInfo ignores.
        db.execSQL("CREATE TABLE course_info (site_id TEXT, user_id TEXT, course_id TEXT, course_name TEXT, teacher_name TEXT, "
                + "course_image_path TEXT, course_seq INTEGER, flag TEXT, PRIMARY KEY(site_id, user_id, course_id))");
        // file_id comes from AUTOINCREMENT at completeDownload, so its order is the order
        // downloads finished.
        db.execSQL("CREATE TABLE file_info (file_id INTEGER PRIMARY KEY AUTOINCREMENT, " + FILE_COLUMNS + ")");
        // Only download_req has url, size_offset, size_total and status; these are dropped when
        // the row moves to file_info.
        db.execSQL("CREATE TABLE download_req (download_seq INTEGER PRIMARY KEY AUTOINCREMENT, " + FILE_COLUMNS
                + ", url TEXT, size_offset INTEGER, size_total INTEGER, status INTEGER)");
    }

    /**
     * Does nothing, so raising DB_VERSION alone leaves an existing database's tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---------------------------------------------------------------- courses

    /** Adds the course once; a course already stored keeps its row and its order. */
    public void insertCourseInfo(CourseInfoData courseInfo, String flag) {
        ContentValues values = new ContentValues();
        values.put("site_id", courseInfo.siteID);
        values.put("user_id", courseInfo.userID);
        values.put("course_id", courseInfo.courseID);
        values.put("course_name", courseInfo.courseName);
        values.put("teacher_name", courseInfo.teacherName);
        values.put("course_image_path", courseInfo.courseImagePath);
        values.put("course_seq", courseInfo.courseSeq);
        values.put("flag", flag);
        // On a duplicate key the insert returns -1 and the stored name, image and course_seq stay
        // unchanged; only updateCourseInfo changes course_seq.
        getWritableDatabase().insertWithOnConflict("course_info", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public ArrayList<CourseInfoData> getCourseInfoDataBySiteID_UserID(String siteID, String userID, String flag) {
        ArrayList<CourseInfoData> result = new ArrayList<>();
        // Courses with equal course_seq fall back to rowid, so ties keep the order they were first
        // inserted.
        Cursor c = getReadableDatabase().rawQuery("SELECT site_id, user_id, course_id, course_name, teacher_name, course_image_path, course_seq "
                + "FROM course_info WHERE site_id=? AND user_id=? AND flag=? ORDER BY course_seq, rowid", new String[]{siteID, userID, flag});
        try {
            while (c.moveToNext()) {
                CourseInfoData courseInfo = new CourseInfoData();
                courseInfo.siteID = c.getString(0);
                courseInfo.userID = c.getString(1);
                courseInfo.courseID = c.getString(2);
                courseInfo.courseName = c.getString(3);
                courseInfo.teacherName = c.getString(4);
                courseInfo.courseImagePath = c.getString(5);
                courseInfo.courseSeq = c.getInt(6);
                result.add(courseInfo);
            }
        } finally {
            c.close();
        }
        return result;
    }

    public int updateCourseInfo(CourseInfoData courseInfo) {
        ContentValues values = new ContentValues();
        values.put("course_seq", courseInfo.courseSeq);
        // Only course_seq is written; returns 0 when the course is not stored.
        return getWritableDatabase().update("course_info", values, "site_id=? AND user_id=? AND course_id=?",
                new String[]{courseInfo.siteID, courseInfo.userID, courseInfo.courseID});
    }

    public int deleteCourseInfo(String siteID, String userID, String courseID) {
        // Removes the course row only; its file_info and download_req rows remain.
        return getWritableDatabase().delete("course_info", "site_id=? AND user_id=? AND course_id=?", new String[]{siteID, userID, courseID});
    }

    // ---------------------------------------------------------------- downloaded files

    public ArrayList<ZoneDownloadData> getFileInfoByCourseID(String siteID, String userID, String courseID, String flag) {
        // Files come back in file_id order, which is the order their downloads completed.
        return queryFileInfo("site_id=? AND user_id=? AND course_id=? AND flag=?", new String[]{siteID, userID, courseID, flag}, "file_id");
    }

    public ArrayList<ZoneDownloadData> getAllFileSimpleInfoByCourseID(String siteID, String userID, String courseID) {
        // Same as getFileInfoByCourseID but with every flag included.
        return queryFileInfo("site_id=? AND user_id=? AND course_id=?", new String[]{siteID, userID, courseID}, "file_id");
    }

    public ZoneDownloadData getFileInfoDetail(String siteID, String courseID, String lectureID) {
        // The user is not part of the match; when several rows match, the most recently completed
        // file wins.
        ArrayList<ZoneDownloadData> list = queryFileInfo("site_id=? AND course_id=? AND lecture_id=?", new String[]{siteID, courseID, lectureID}, "file_id DESC");
        return list.size() > 0 ? list.get(0) : null;
    }

    public ArrayList<ZoneDownloadData> getDownloadedItem(String siteID, String courseID, String lectureID, ORDER order) {
        return queryFileInfo("site_id=? AND course_id=? AND lecture_id=?", new String[]{siteID, courseID, lectureID},
                order == ORDER.DESC ? "file_id DESC" : "file_id ASC");
    }

    public ZoneDownloadData getFileInfoByFilePath(String filePath) {
        // Newest match first, in case one path was recorded more than once.
        ArrayList<ZoneDownloadData> list = queryFileInfo("file_path=?", new String[]{filePath}, "file_id DESC");
        return list.size() > 0 ? list.get(0) : null;
    }

    public int updateFileCertEndTime(ZoneDownloadData fileInfo) {
        ContentValues values = new ContentValues();
        values.put("cert_end_time", fileInfo.certEndTime);
        // Only cert_end_time changes, matched by fileID alone.
        return getWritableDatabase().update("file_info", values, "file_id=?", new String[]{String.valueOf(fileInfo.fileID)});
    }

    public int deleteFileInfoDetail(ZoneDownloadData fileInfo) {
        return deleteFileInfo("file_id=?", new String[]{String.valueOf(fileInfo.fileID)});
    }

    public int deleteFileInfoDetail(String siteID, String courseID, String lectureID) {
        // Removes the lecture's files for every user of that site and course.
        return deleteFileInfo("site_id=? AND course_id=? AND lecture_id=?", new String[]{siteID, courseID, lectureID});
    }

    /** Deletes the rows and the subtitles files saved with them; the callers delete the videos. */
    private int deleteFileInfo(String selection, String[] args) {
        // Rows are read before the delete because the subtitles paths live only inside them; a
        // subtitles file that cannot be deleted is skipped silently.
        for (ZoneDownloadData fileInfo : queryFileInfo(selection, args, null))
            for (SubtitlesData subtitles : fileInfo.arrayListSubtitles)
                new File(subtitles.subtitlesPath).delete();
        return getWritableDatabase().delete("file_info", selection, args);
    }

    /** The place the player stopped, in seconds, for the next local play of the same lecture. */
    public int addLatestInfo(ZonePlayerData data) {
        // Returns 0 without touching the database when any id is missing. Otherwise every
        // file_info row of that lecture is updated, for all users.
        if (data == null || data.siteID == null || data.courseID == null || data.lectureID == null)
            return 0;
        ContentValues values = new ContentValues();
        values.put("play_cur_time", data.playCurTime);
        values.put("duration_time", data.durationTime);
        return getWritableDatabase().update("file_info", values, "site_id=? AND course_id=? AND lecture_id=?",
                new String[]{data.siteID, data.courseID, data.lectureID});
    }

    public int saveStudyProgress(String fileID, String playCurTime, String studyTime, String maxTime, int progress) {
        ContentValues values = new ContentValues();
        values.put("play_cur_time", playCurTime);
        values.put("study_time", studyTime);
        // A null maxTime leaves the stored progress_time as it is; every other value is always
        // overwritten.
        if (maxTime != null)
            values.put("progress_time", maxTime);
        values.put("study_progress", progress);
        return getWritableDatabase().update("file_info", values, "file_id=?", new String[]{fileID});
    }

    private ArrayList<ZoneDownloadData> queryFileInfo(String selection, String[] args, String orderBy) {
        ArrayList<ZoneDownloadData> result = new ArrayList<>();
        // A null column list selects every column, which readFile needs because it looks each one
        // up by name.
        Cursor c = getReadableDatabase().query("file_info", null, selection, args, null, null, orderBy);
        try {
            while (c.moveToNext()) {
                ZoneDownloadData fileInfo = readFile(c);
                // file_id is read here because readFile reads only the shared file columns.
                fileInfo.fileID = c.getLong(c.getColumnIndexOrThrow("file_id"));
                result.add(fileInfo);
            }
        } finally {
            c.close();
        }
        return result;
    }

    private static ZoneDownloadData readFile(Cursor c) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the
        // cursor must carry all of them. study_time, study_progress, duration_time, flag and
        // created are not read, so those fields keep the values a new ZoneDownloadData has.
        ZoneDownloadData f = new ZoneDownloadData();
        f.siteID = c.getString(c.getColumnIndexOrThrow("site_id"));
        f.siteName = c.getString(c.getColumnIndexOrThrow("site_name"));
        f.userID = c.getString(c.getColumnIndexOrThrow("user_id"));
        f.courseID = c.getString(c.getColumnIndexOrThrow("course_id"));
        f.courseName = c.getString(c.getColumnIndexOrThrow("course_name"));
        f.lectureID = c.getString(c.getColumnIndexOrThrow("lecture_id"));
        f.lectureName = c.getString(c.getColumnIndexOrThrow("lecture_name"));
        f.fileName = c.getString(c.getColumnIndexOrThrow("file_name"));
        f.filePath = c.getString(c.getColumnIndexOrThrow("file_path"));
        f.isCert = c.getInt(c.getColumnIndexOrThrow("is_cert"));
        f.certStartTime = c.getLong(c.getColumnIndexOrThrow("cert_start_time"));
        f.certEndTime = c.getLong(c.getColumnIndexOrThrow("cert_end_time"));
        f.extInfo = c.getString(c.getColumnIndexOrThrow("ext_info"));
        f.tcd = c.getString(c.getColumnIndexOrThrow("tcd"));
        f.drmURL = c.getString(c.getColumnIndexOrThrow("drm_url"));
        f.drmTime = c.getString(c.getColumnIndexOrThrow("drm_time"));
        f.lmsURL = c.getString(c.getColumnIndexOrThrow("lms_url"));
        f.lmsTime = c.getString(c.getColumnIndexOrThrow("lms_time"));
        f.playCurTime = c.getString(c.getColumnIndexOrThrow("play_cur_time"));
        f.progressTime = c.getString(c.getColumnIndexOrThrow("progress_time"));
        f.arrayListSubtitles = readList(c, "subtitles_list", SubtitlesData.class);
        f.arrayListBookmark = readList(c, "bookmark_list", BookmarkData.class);
        f.arrayListIndex = readList(c, "index_list", IndexData.class);
        return f;
    }

    private static String writeList(ArrayList<?> list) {
        try {
            // A null list is written as the JSON text null.
            return LIST_MAPPER.writeValueAsString(list);
        } catch (JsonProcessingException e) {
            // Serialization errors surface unchecked, so insertDownloadReq stops before inserting
            // anything.
            throw new IllegalArgumentException(e);
        }
    }

    private static <T> ArrayList<T> readList(Cursor c, String column, Class<T> type) {
        try {
            // Passing the element class makes Jackson build ArrayList<T> of real objects rather
            // than maps. JSON text null gives back a null list.
            return LIST_MAPPER.readValue(c.getString(c.getColumnIndexOrThrow(column)), LIST_MAPPER.getTypeFactory().constructCollectionType(ArrayList.class, type));
        } catch (JsonProcessingException e) {
            // Unparsable stored JSON aborts the whole query with an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- downloads in progress

    /** Queues one file; returns its download_seq. */
    public int insertDownloadReq(ZoneDownloadData f, String url, String flag) {
        // study_time, study_progress and duration_time are not written, so they start null and are
        // copied to file_info that way by completeDownload.
        ContentValues values = new ContentValues();
        values.put("site_id", f.siteID);
        values.put("site_name", f.siteName);
        values.put("user_id", f.userID);
        values.put("course_id", f.courseID);
        values.put("course_name", f.courseName);
        values.put("lecture_id", f.lectureID);
        values.put("lecture_name", f.lectureName);
        values.put("file_name", f.fileName);
        values.put("file_path", f.filePath);
        values.put("is_cert", f.isCert);
        values.put("cert_start_time", f.certStartTime);
        values.put("cert_end_time", f.certEndTime);
        values.put("ext_info", f.extInfo);
        values.put("tcd", f.tcd);
        values.put("drm_url", f.drmURL);
        values.put("drm_time", f.drmTime);
        values.put("lms_url", f.lmsURL);
        values.put("lms_time", f.lmsTime);
        values.put("play_cur_time", f.playCurTime);
        values.put("progress_time", f.progressTime);
        values.put("subtitles_list", writeList(f.arrayListSubtitles));
        values.put("bookmark_list", writeList(f.arrayListBookmark));
        values.put("index_list", writeList(f.arrayListIndex));
        values.put("flag", flag);
        // created is epoch milliseconds at queue time and carries over unchanged into file_info.
        values.put("created", System.currentTimeMillis());
        values.put("url", url);
        // Progress and status start at zero; only updateDownloadProgress changes the sizes, and
        // nothing shown here changes status.
        values.put("size_offset", 0);
        values.put("size_total", 0);
        values.put("status", 0);
        // SQLiteDatabase.insert returns -1 on failure, which survives the cast to int.
        return (int) getWritableDatabase().insert("download_req", null, values);
    }

    public ZoneDownloadReqData getDownloadingItem(String siteID, String courseID, String lectureID) {
        // The lowest download_seq wins, so the oldest queued copy of a lecture is returned; the
        // user is not matched.
        ArrayList<ZoneDownloadReqData> list = queryDownloadReq("site_id=? AND course_id=? AND lecture_id=?", new String[]{siteID, courseID, lectureID});
        return list.size() > 0 ? list.get(0) : null;
    }

    public ArrayList<ZoneDownloadReqData> getDownloadingList() {
        // Every queued download of every user, oldest first.
        return queryDownloadReq(null, null);
    }

    public String getDownloadingLectureName(int downloadSeq) {
        Cursor c = getReadableDatabase().rawQuery("SELECT lecture_name FROM download_req WHERE download_seq=?", new String[]{String.valueOf(downloadSeq)});
        try {
            // null when no row has this download_seq.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public int updateDownloadProgress(int downloadSeq, long sizeOffset, long sizeTotal) {
        ContentValues values = new ContentValues();
        values.put("size_offset", sizeOffset);
        values.put("size_total", sizeTotal);
        // Returns 0 when the download was already completed or removed.
        return getWritableDatabase().update("download_req", values, "download_seq=?", new String[]{String.valueOf(downloadSeq)});
    }

    /** Moves a finished download into file_info; returns the new file_id, or -1. */
    public long completeDownload(int downloadSeq) {
        // The transaction makes the copy and the queue delete one unit: a failure rolls both back,
        // so a file never ends up in both tables or in neither.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("INSERT INTO file_info (" + FILE_COLUMN_NAMES + ") SELECT " + FILE_COLUMN_NAMES
                    + " FROM download_req WHERE download_seq=?", new Object[]{downloadSeq});
            long fileID = -1;
            // changes() counts the rows the INSERT just added and last_insert_rowid() gives the
            // new file_id. For an existing download_seq 7 this reads 1 and, say, 12, and 12 is
            // returned. For an unknown seq it reads 0, and -1 is returned.
            Cursor c = db.rawQuery("SELECT changes(), last_insert_rowid()", null);
            try {
                if (c.moveToFirst() && c.getInt(0) > 0)
                    fileID = c.getLong(1);
            } finally {
                c.close();
            }
            // Runs even when nothing was copied; it then deletes nothing and the transaction still
            // commits.
            db.delete("download_req", "download_seq=?", new String[]{String.valueOf(downloadSeq)});
            db.setTransactionSuccessful();
            return fileID;
        } finally {
            db.endTransaction();
        }
    }

    public int deleteDownloadReq(int downloadSeq) {
        // Only the queue row goes; a partly written file at file_path stays on disk.
        return getWritableDatabase().delete("download_req", "download_seq=?", new String[]{String.valueOf(downloadSeq)});
    }

    private ArrayList<ZoneDownloadReqData> queryDownloadReq(String selection, String[] args) {
        ArrayList<ZoneDownloadReqData> result = new ArrayList<>();
        // Ordered by download_seq, so queue order is preserved. Only the columns a download needs
        // are read; names and the bookmark and index lists are not.
        Cursor c = getReadableDatabase().query("download_req", null, selection, args, null, null, "download_seq");
        try {
            while (c.moveToNext()) {
                ZoneDownloadReqData req = new ZoneDownloadReqData();
                req.downloadSeq = c.getInt(c.getColumnIndexOrThrow("download_seq"));
                req.siteID = c.getString(c.getColumnIndexOrThrow("site_id"));
                req.userID = c.getString(c.getColumnIndexOrThrow("user_id"));
                req.courseID = c.getString(c.getColumnIndexOrThrow("course_id"));
                req.lectureID = c.getString(c.getColumnIndexOrThrow("lecture_id"));
                req.filePath = c.getString(c.getColumnIndexOrThrow("file_path"));
                req.url = c.getString(c.getColumnIndexOrThrow("url"));
                req.sizeOffset = c.getLong(c.getColumnIndexOrThrow("size_offset"));
                // size_total is exposed as fileSize; it is 0 until the first
                // updateDownloadProgress.
                req.fileSize = c.getLong(c.getColumnIndexOrThrow("size_total"));
                req.status = c.getInt(c.getColumnIndexOrThrow("status"));
                req.arrayListSubtitles = readList(c, "subtitles_list", SubtitlesData.class);
                result.add(req);
            }
        } finally {
            c.close();
        }
        return result;
    }
}
