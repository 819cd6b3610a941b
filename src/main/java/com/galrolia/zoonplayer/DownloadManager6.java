/*
 * Runs downloads in two stages on two single-thread executors, with the database as the hand-off
 * between them. queueDownloads fetches the file list and writes course rows and download rows into
 * ContentsDatabase2. downloadQueue then keeps taking the first row of the downloading list until
 * the list is empty, writing progress back to the database. The tab never talks to the threads
 * directly. It redraws from that same list whenever refreshTab posts to the main thread, and a
 * cancel reaches the worker only through the static CANCELLED set and sDownloadingSeq. getInstance
 * must store the request before startDownloadManager runs, which uses it up.
 */
package com.galrolia.zoonplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.galrolia.R;
import com.galrolia.common.CUser;
import com.galrolia.zoonplayer.widget.ZoonPlayerUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * The "download in progress" tab and the downloads themselves. startDownloadManager() takes the
 * request (<scheme_kg>://<host_download>?site-id&info-url&cookie&data) in the "intent" argument,
 * asks info-url for the files, queues each file that is neither downloaded nor downloading, and
 * downloads the queue one file at a time, each with its subtitles files, with a notification that
 * opens this tab. It needs no screen: the detail screens call it without showing the tab.
 */
public class DownloadManager6 extends Fragment implements IBackPressedListener {

    /** Set when the box is opened from the download notification or link; the box starts on this tab. */
    public static boolean noticlick = false;

    private static final String CHANNEL_ID = "zoonplayer_download";
    /**
     * Every call to showNotification uses this one ID, so the done notification replaces the
     * working one instead of adding a second.
     */
    private static final int NOTIFICATION_ID = 6006;

    /**
     * One thread, so requests are parsed and queued one at a time, in the order they were
     * submitted.
     */
    private static final ExecutorService REQUEST_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * One thread, so at most one file transfers at a time. A run re-reads the database on each
     * pass, so rows queued by a later request while it runs are downloaded in that same run; the
     * later task then finds an empty list and only posts the done notification.
     */
    private static final ExecutorService DOWNLOAD_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Toasts and list refreshes are started from the worker threads but must run on the main
     * thread, so they are posted through this handler.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Holds the sequence numbers the user cancelled while they were transferring. The main thread
     * writes it and the download thread reads it, hence the synchronized set. downloadQueue
     * removes an entry once the cancel has been handled.
     */
    private static final Set<Integer> CANCELLED = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Sequence of the row being transferred, or -1 between files. It is volatile so the cancel
     * button on the main thread sees the download thread's latest write.
     */
    private static volatile int sDownloadingSeq = -1;

    /**
     * Shared by getInstance, which reuses it, and by refreshTab, which redraws its list when it
     * has a view.
     */
    private static DownloadManager6 instance = null;

    /**
     * The pending request. startDownloadManager reads it and clears it, so a request runs at most
     * once.
     */
    private Intent mIntent = null;
    private DownloadListAdapter mAdapter;
    private TextView mEmptyView;

    /**
     * Creates the instance on the first call and reuses it afterwards. Each call replaces the
     * pending request with the "intent" parcelable from args, or null when args is null, and
     * clears noticlick.
     */
    public static DownloadManager6 getInstance(Bundle args) {
        if (instance == null)
            instance = new DownloadManager6();
        instance.mIntent = args != null ? (Intent) args.getParcelable("intent") : null;
        noticlick = false;
        return instance;
    }

    public DownloadManager6() {
    }

    /**
     * Takes the pending request and clears it at once, so a second call, such as the one made from
     * onCreateView, does nothing unless getInstance has supplied a new request in between.
     */
    public void startDownloadManager() {
        final Intent intent = mIntent;
        mIntent = null;
        if (intent == null || intent.getData() == null)
            return;

        final Uri request = intent.getData();
        // The network call and database writes run off the main thread. The application context is
        // used because this fragment may have no view or context of its own when called.
        REQUEST_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                queueDownloads(IMGApplication.getContext(), request);
            }
        });
    }

    // ---------------------------------------------------------------- queue and download

    /** "a" for the paid box, "b" for the free box, from the endpoint that describes the files. */
    static String getFlag(String infoURL) {
        // For example, an info-url containing "_free_" anywhere gives "b"; any other gives "a".
        // The same value picks the box and the database store for every row of the request.
        return StringUtil.contains(infoURL, "_free_") ? "b" : "a";
    }

    /**
     * Calls info-url once with the cookie. For each listed file that is neither stored nor queued,
     * it records the course and a download row. The notification and the download run start only
     * if at least one row was added.
     */
    private static void queueDownloads(final Context context, Uri request) {
        String infoURL = request.getQueryParameter("info-url");
        String cookie = request.getQueryParameter("cookie");
        String flag = getFlag(infoURL);

        String siteID = request.getQueryParameter("site-id");
        String data = request.getQueryParameter("data");
        String url;
        try {
            // site-id and data are URL-encoded, and a missing value is sent as empty; for example,
            // data "a b" is sent as "a+b". info-url itself is used exactly as given.
            url = infoURL + "?site-id=" + URLEncoder.encode(siteID != null ? siteID : "", "UTF-8")
                    + "&data=" + URLEncoder.encode(data != null ? data : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }
        // The response is parsed as a JSON object below; one that cannot be parsed ends in the
        // catch, which shows the request-failed toast.
        String response = new NetworkManager(context).httpGet(url, cookie);

        ContentsDatabase2 db = ContentsDatabase2.getInstance(context);
        int queued = 0;
        try {
            JSONObject json = new JSONObject(response);
            // optString gives "" when there is no code, so only an explicit "0" stops here: the
            // reply's message is shown and nothing is queued.
            if (StringUtil.equals("0", json.optString("code"))) {
                toast(context, json.optString("message"));
                return;
            }
            // getJSONArray and the getString calls below throw when a key is missing. That ends
            // the loop early; rows already inserted for earlier files stay queued, but no download
            // run is started for them here.
            JSONArray contents = json.getJSONArray("contents");
            for (int i = 0; i < contents.length(); i++) {
                JSONObject content = contents.getJSONObject(i);
                ZoneDownloadData f = new ZoneDownloadData();
                // site-id, site-name and user-id come from the top level of the reply and are
                // shared by every file, not read from each content entry.
                f.siteID = json.optString("site-id");
                f.siteName = json.optString("site-name");
                f.userID = json.optString("user-id");
                f.courseID = content.getString("course-id");
                f.courseName = content.optString("course-name");
                f.lectureID = content.getString("lecture-id");
                f.lectureName = content.optString("lecture-name");
                f.fileName = content.getString("file-name");
                // is-cert and both cert times default to 0 when absent. The lecture screen later
                // checks the certificate, and plays through the local server, only when is-cert is
                // above 0.
                f.isCert = content.optInt("is-cert", 0);
                f.certStartTime = content.optLong("cert-start-time", 0);
                f.certEndTime = content.optLong("cert-end-time", 0);
                f.extInfo = content.optString("ext-info");
                f.tcd = content.optString("tcd");
                f.drmURL = content.optString("drm-url");
                f.drmTime = content.optString("drm-time");
                f.lmsURL = content.optString("lms-url");
                f.lmsTime = content.optString("lms-time");
                f.playCurTime = content.optString("play-cur-time");
                f.progressTime = content.optString("progress-time");

                // A lecture already stored, or already in the queue, is skipped, matched on site,
                // course and lecture id. Each skipped file shows its own toast, so a request made
                // entirely of duplicates shows one toast per file.
                if (db.getFileInfoDetail(f.siteID, f.courseID, f.lectureID) != null
                        || db.getDownloadingItem(f.siteID, f.courseID, f.lectureID) != null) {
                    toast(context, R.string.dialog_already_exist);
                    continue;
                }

                CourseInfoData course = new CourseInfoData();
                course.siteID = f.siteID;
                course.userID = f.userID;
                course.courseID = f.courseID;
                course.courseName = f.courseName;
                course.teacherName = content.optString("teacher-name");
                course.courseImagePath = content.optString("course-image");
                // courseSeq is the number of courses this site and user already have under the
                // flag; with 3 stored courses, the new one gets 3.
                course.courseSeq = db.getCourseInfoDataBySiteID_UserID(f.siteID, f.userID, flag).size();
                db.insertCourseInfo(course, flag);

                // The target path depends on CUser.isExternal, the course id and the file name.
                // The subtitles paths below are derived from it, so it must be set first.
                f.filePath = ContentFileManager.getInstance(context).getContentFilePath(CUser.isExternal, f.courseID, f.fileName);
                // each subtitles file is kept beside the video: "<video name>_<n>.smi"
                IntentDataParser.readLists(content, f.arrayListSubtitles, f.arrayListBookmark, f.arrayListIndex);
                for (int s = 0; s < f.arrayListSubtitles.size(); s++)
                    f.arrayListSubtitles.get(s).subtitlesPath = f.filePath.replaceFirst("(\\.\\w+)?$", "_" + s + ".smi");
                // download-url is required. The row stores the file's data and URL under the flag,
                // and it is exactly what downloadQueue and the tab's list read back.
                db.insertDownloadReq(f, content.getString("download-url"), flag);
                queued++;
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            toast(context, R.string.download_request_failed);
            return;
        }

        // If every file was a duplicate or the list was empty, queued stays 0 and neither the
        // notification nor a download run starts.
        if (queued > 0) {
            showNotification(context, flag, true);
            refreshTab();
            final String requestCookie = cookie;
            final String requestFlag = flag;
            // Handed to the download executor so this thread is free to parse the next request
            // while files transfer.
            DOWNLOAD_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    downloadQueue(context, requestFlag, requestCookie);
                }
            });
        }
    }

    /**
     * Takes the first row of a freshly read list on each pass. This picks up rows queued meanwhile
     * and drops rows the tab removed. Every pass either completes or deletes the row it took, so
     * the list shrinks and the loop ends.
     */
    private static void downloadQueue(Context context, String flag, String cookie) {
        ContentsDatabase2 db = ContentsDatabase2.getInstance(context);
        ArrayList<ZoneDownloadReqData> queue;
        while ((queue = db.getDownloadingList()).size() > 0) {
            ZoneDownloadReqData req = queue.get(0);
            // Set before the transfer starts, so a cancel tap on this row marks CANCELLED instead
            // of deleting a row that is in use.
            sDownloadingSeq = req.downloadSeq;
            // Subtitles are fetched only after the video succeeded, and the row is completed
            // whatever happens to them.
            if (downloadFile(db, req, cookie)) {
                for (SubtitlesData subtitles : req.arrayListSubtitles)
                    new SubtitlesFileManager(context).getSubtitlesFile(subtitles.subtitlesURL, new File(subtitles.subtitlesPath));
                db.completeDownload(req.downloadSeq);
            } else {
                // After a failure or a cancel, the partial file and its row are both removed, so a
                // repeated request queues the lecture again instead of treating it as a duplicate.
                new File(req.filePath).delete();
                db.deleteDownloadReq(req.downloadSeq);
                // remove returns true only for a user cancel. That skips the failure toast and
                // clears the mark in the same step.
                if (!CANCELLED.remove(req.downloadSeq))
                    toast(context, R.string.download_failed);
            }
            // Reset before the refresh, so the tab's cancel buttons treat every remaining row as
            // waiting.
            sDownloadingSeq = -1;
            refreshTab();
        }
        // Runs only once the list is empty, switching the notification to its finished, tappable
        // state.
        showNotification(context, flag, false);
    }

    /**
     * Returns true only when the body was read to its end and, if the server sent a length,
     * exactly that many bytes arrived. An HTTP status of 400 or more, an IOException or a cancel
     * returns false and leaves all cleanup to downloadQueue.
     */
    private static boolean downloadFile(ContentsDatabase2 db, ZoneDownloadReqData req, String cookie) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(req.url).openConnection();
            if (StringUtil.isNotBlank(cookie))
                connection.setRequestProperty("Cookie", cookie);
            // getResponseCode sends the request; any status from 400 up fails the file without
            // reading a body.
            if (connection.getResponseCode() >= 400)
                return false;

            // This is -1 when the server sends no length; the progress percentage then stays 0 and
            // any clean end of stream counts as success.
            long total = connection.getContentLengthLong();
            long offset = 0;
            long lastUpdate = 0;
            File file = new File(req.filePath);
            // Creates the folder if it is missing. FileOutputStream then truncates any file
            // already at this path, so a retry starts from zero.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked once per block, so a cancel takes effect within one 16 KB read.
                    // Try-with-resources closes both streams, and the finally still disconnects.
                    if (CANCELLED.contains(req.downloadSeq))
                        return false;
                    out.write(buffer, 0, read);
                    offset += read;
                    // Progress is written at most once per 256 KB and again at the last byte. With
                    // full 16 KB reads, a 1,000,000-byte file is updated at 262,144, 524,288,
                    // 786,432 and 1,000,000 bytes.
                    if (offset - lastUpdate >= 256 * 1024 || offset == total) {
                        lastUpdate = offset;
                        db.updateDownloadProgress(req.downloadSeq, offset, total);
                        refreshTab();
                    }
                }
            }
            // A stream that ends short of the announced length counts as failed; with no announced
            // length, any clean end counts as done.
            return total < 0 || offset == total;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** While working it stays; once done, a tap opens the box and takes it away. */
    private static void showNotification(Context context, String flag, boolean working) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26). Creating the same channel
        // again does not add a second one, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.download_notification_channel), NotificationManager.IMPORTANCE_LOW));

        Intent intent = new Intent(context, DownloadRequestActivity.class);
        // A tap opens DownloadRequestActivity with the working host and this run's flag, which
        // sends it to the paid or the free box.
        intent.setData(Uri.parse(context.getString(R.string.scheme_kg) + "://" + context.getString(R.string.host_download_working) + "?flag=" + flag));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for pending intents when targeting Android 12 or later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ico_downing)
                .setContentTitle(context.getString(R.string.download_notification_title))
                .setContentText(context.getString(working ? R.string.download_notification_working : R.string.download_notification_done))
                .setContentIntent(pendingIntent)
                .setOngoing(working)
                .setAutoCancel(!working)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * message must be an Integer resource id or a String, because the posted runnable casts it to
     * one of the two.
     */
    private static void toast(final Context context, final Object message) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (message instanceof Integer)
                    Lib.toaster(context, (Integer) message);
                else
                    Lib.toaster(context, (String) message);
            }
        });
    }

    /**
     * Callable from the worker threads: it posts to the main thread, and updateList does nothing
     * while the tab has no view.
     */
    private static void refreshTab() {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (instance != null)
                    instance.updateList();
            }
        });
    }

    // ---------------------------------------------------------------- the tab

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.zoonplayer_fragment_download, container, false);
        ListView listView = view.findViewById(R.id.list_download);
        mEmptyView = view.findViewById(R.id.tv_download_empty);
        mAdapter = new DownloadListAdapter();
        listView.setAdapter(mAdapter);
        // Shows the current list before a new request adds rows to it.
        updateList();
        // a request handed over by the box (download link) starts once the tab shows
        startDownloadManager();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With these cleared, refreshTab posts that arrive after the view is gone stop at
        // updateList's null check, while the static field keeps the fragment object itself.
        mAdapter = null;
        mEmptyView = null;
    }

    private void updateList() {
        // getContext is null once the fragment is detached; either check skips the redraw.
        if (mAdapter == null || getContext() == null)
            return;
        // Reads the whole downloading list on every redraw, so the rows show whatever progress the
        // download thread last wrote.
        mAdapter.setList(ContentsDatabase2.getInstance(getContext()).getDownloadingList());
        mEmptyView.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back on this tab ends the whole player through the host. Any host other than the free
        // box is cast to the paid one.
        if (getActivity() instanceof ZoonPlayerFreeMainActivity)
            ((ZoonPlayerFreeMainActivity) getActivity()).finishApplicationProcess();
        else
            ((ZoonPlayerMainActivity) getActivity()).finishApplicationProcess();
    }

    private class DownloadListAdapter extends BaseAdapter {
        private ArrayList<ZoneDownloadReqData> mList = new ArrayList<>();

        void setList(ArrayList<ZoneDownloadReqData> list) {
            // Keeps the given list itself rather than copying it, then redraws.
            mList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public ZoneDownloadReqData getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The download sequence doubles as the row id.
            return mList.get(position).downloadSeq;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.zoonplayer_download_item, parent, false);
            final ZoneDownloadReqData req = getItem(position);
            // For example, 524,288 of 1,048,576 bytes gives 50. An unknown or zero size shows 0%.
            int percent = req.fileSize > 0 ? (int) (req.sizeOffset * 100 / req.fileSize) : 0;
            ((TextView) convertView.findViewById(R.id.tv_download_title)).setText(ContentsDatabase2.getInstance(parent.getContext()).getDownloadingLectureName(req.downloadSeq));
            ((ProgressBar) convertView.findViewById(R.id.pb_download)).setProgress(percent);
            ((TextView) convertView.findViewById(R.id.tv_download_progress)).setText(percent + "%");
            ((Button) convertView.findViewById(R.id.btn_download_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the file being downloaded stops at its next block; one still waiting leaves the queue now
                    if (req.downloadSeq == sDownloadingSeq) {
                        // Only marked here: downloadFile notices the mark at its next block, and
                        // downloadQueue then deletes the file and the row.
                        CANCELLED.add(req.downloadSeq);
                    } else {
                        // A waiting row is removed now, together with any file at its path, so
                        // downloadQueue's next read will not pick it up.
                        ContentsDatabase2.getInstance(v.getContext()).deleteDownloadReq(req.downloadSeq);
                        new File(req.filePath).delete();
                        updateList();
                    }
                    // The snackbar shows at once in both cases, even though a running download
                    // only stops at its next block.
                    ZoonPlayerUtil.showSnack(v.getContext(), v.getContext().getString(R.string.download_cancelled));
                }
            });
            return convertView;
        }
    }
}
