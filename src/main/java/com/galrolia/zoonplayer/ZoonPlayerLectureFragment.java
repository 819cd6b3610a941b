/*
 * Reads site, user, cookie, course and flag from the query of the "intent" argument, lists that
 * course's stored files from ContentsDatabase2, and answers the adapter's callbacks. A tap checks
 * the storage and, for certified files, the local certificate's end date, then packs the lecture
 * into JSON and launches it inside this app. Delete first shows a confirmation dialog. The answer
 * comes back in onDialog, which removes the file, its row, and the course row when no file of that
 * course remains.
 */
package com.galrolia.zoonplayer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrolia.R;
import com.galrolia.zoonplayer.component.DividerItemDecoration;
import com.galrolia.zoonplayer.component.ZoonPlayerLectureAdapter;
import com.galrolia.zoonplayer.widget.ZoonPlayerDownloadDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Calendar;

import kr.co.ixtevio.lib.zonedrm.CertificateInfo;
import kr.co.ixtevio.lib.zonedrm.LibZoneDRM;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IndexData;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * The downloaded lectures of one course of the paid box, from the "lecture-list" intent that the
 * archive hands over. A tap plays the file, with its subtitles, bookmarks and index, through the
 * player's download link.
 */
public class ZoonPlayerLectureFragment extends Fragment implements IBackPressedListener, BaseDialogListener, ZoonPlayerLectureAdapter.LectureAdapterListener {

    private ZoonPlayerLectureAdapter mAdapter;

    /**
     * Filled from the argument's query in onCreateView; protected, so subclasses see them too.
     */
    protected String mSiteID;
    protected String mUserID;
    protected String mCourseID;
    protected String mFlag;
    /**
     * Only passed on in each play request; it is never stored with the files.
     */
    private String mCookie;

    public static Fragment getInstance(Bundle args) {
        ZoonPlayerLectureFragment fragment = new ZoonPlayerLectureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.zoonplayer_fragment_lecture, container, false);

        // Without the argument or its data, the header stays empty and no list is loaded.
        Intent intent = getArguments() != null ? (Intent) getArguments().getParcelable("intent") : null;
        Uri data = intent != null ? intent.getData() : null;
        if (data != null) {
            mSiteID = data.getQueryParameter("site-id");
            mUserID = data.getQueryParameter("user-id");
            mCookie = data.getQueryParameter("cookie");
            mCourseID = data.getQueryParameter("course-id");
            mFlag = data.getQueryParameter("flag");
            ((TextView) view.findViewById(R.id.tv_course_name)).setText(data.getQueryParameter("course-name"));
            ((TextView) view.findViewById(R.id.tv_teacher_name)).setText(data.getQueryParameter("teacher-name"));
        }

        RecyclerView recyclerView = view.findViewById(R.id.rv_lecture);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new ZoonPlayerLectureAdapter(getContext(), this);
        recyclerView.setAdapter(mAdapter);
        // Loads only when a course id was given. mFlag selects the paid or the free store.
        if (mCourseID != null)
            mAdapter.updateList(ContentsDatabase2.getInstance(getContext()).getFileInfoByCourseID(mSiteID, mUserID, mCourseID, mFlag));
        return view;
    }

    /**
     * Returns to the paid box's course list. The cast needs the paid box as host, which is why the
     * free subclass overrides this.
     */
    @Override
    public void onBackPressed() {
        ((ZoonPlayerMainActivity) getActivity()).switchFragment(ZoonPlayerMainActivity.ID_BOX_COURSE_A, null);
    }

    @Override
    public void onLectureSelected(int position) {
        ZoneDownloadData item = mAdapter.getItem(position);
        // A position the adapter has no item for is ignored.
        if (item == null) return;

        // sd card 있는지 확인.
        ContentFileManager fileManager = ContentFileManager.getInstance(getContext());
        // A file under the external card path is checked against that card; every other file is
        // checked against internal storage. A false result shows a toast and nothing plays.
        String sdcardPath = StringUtil.contains(item.filePath, fileManager.mExtSDCardPath) ? fileManager.mExtSDCardPath : fileManager.mIntSDCardPath;
        if (!fileManager.isAvailSpace(sdcardPath)) {
            Lib.toaster(IMGApplication.getContext(), "sd 카드 없음");
            return;
        }

        // cert 유효기간 확인
        if (item.isCert > 0 && !isValidCert(item.filePath)) {
            // Only files with is-cert above 0 are checked. A missing or expired certificate shows
            // a toast and stops playback.
            Lib.toaster(IMGApplication.getContext(), "유효 기간 만료");
            return;
        }

        if (item.isCert > 0) {
            startPlayIntent(item, "http://localhost:" + IMGApplication.mZoneHttpDPort + item.filePath);
        } else {
            startPlayIntent(item, "file://" + item.filePath);
        }
    }

    @Override
    public void onLectureDeleteSelected(int position) {
        // A negative position is ignored before any dialog opens.
        if (getActivity() == null || position < 0) return;
        // The position travels through the dialog as its target value and comes back to onDialog.
        ZoonPlayerDownloadDialog.getInstance(ZoonPlayerDownloadDialog.DIALOG_DELETE_LECTURE, position, this)
                .show(getActivity().getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    @Override
    public void onDialog(int what, int targetValue, int value) {
        // Acts only on the delete dialog, and only when the answer value is 1.
        if (what != ZoonPlayerDownloadDialog.DIALOG_DELETE_LECTURE || value != 1) return;
        ZoneDownloadData item = mAdapter.getItem(targetValue);
        if (item == null) return;

        ContentsDatabase2 db = ContentsDatabase2.getInstance(getContext());
        // The file is deleted first, then its row. The course row goes only when no file of that
        // course remains, so the course list never keeps an empty course.
        ContentFileManager.getInstance(getContext()).deleteFile(item.filePath);
        db.deleteFileInfoDetail(item);
        if (db.getAllFileSimpleInfoByCourseID(item.siteID, item.userID, item.courseID).size() < 1)
            db.deleteCourseInfo(item.siteID, item.userID, item.courseID);
        // The row leaves the on-screen list only after storage has been updated.
        mAdapter.removeItem(item);
    }

    /**
     * Compared in seconds against local midnight, so a certificate that ends at any time today
     * still counts as valid for the rest of today. With no local certificate, the file is treated
     * as expired.
     */
    private boolean isValidCert(String filePath) {
        CertificateInfo info = new LibZoneDRM(IMGApplication.getContext()).getLocalCertificate(filePath);
        if (info == null)
            return false;
        return getTodayZeroHour() < info.endDate;
    }

    /**
     * Local midnight of today in seconds since the epoch, the same unit as the certificate's
     * endDate in the comparison.
     */
    private long getTodayZeroHour() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Packs the lecture into one JSON object, URL-encodes it as the entire query of a URI built
     * from the scheme_kg and host_download_play strings, reads that back as an intent and starts
     * it within this app.
     */
    private void startPlayIntent(ZoneDownloadData item, String mrl) {
        String param = null;
        try {
            JSONObject j = new JSONObject();
            j.put("code", "1");
            j.put("site-id", item.siteID);
            j.put("user-id", item.userID);
            j.put("course-id", item.courseID);
            j.put("lecture-id", item.lectureID);
            // Sends the cookie from this screen's argument, not one saved with the file.
            j.put("cookie", mCookie);
            j.put("mrl", mrl);
            j.put("play-title", item.lectureName);
            JSONArray subtitles = new JSONArray();
            // The lists are rebuilt from the item's stored lists; an empty list is still sent, as
            // [].
            for (SubtitlesData subtitlesData : item.arrayListSubtitles)
                subtitles.put(new JSONObject().put("subtitles-url", subtitlesData.subtitlesURL)
                        .put("subtitles-path", subtitlesData.subtitlesPath).put("subtitles-charset", subtitlesData.subtitlesCharSet));
            j.put("subtitles-list", subtitles);
            JSONArray bookmarks = new JSONArray();
            for (BookmarkData bookmarkData : item.arrayListBookmark)
                bookmarks.put(new JSONObject().put("title", bookmarkData.title).put("time", bookmarkData.startTime));
            j.put("bookmark-list", bookmarks);
            JSONArray index = new JSONArray();
            for (IndexData indexData : item.arrayListIndex)
                index.put(new JSONObject().put("title", indexData.title).put("start-time", indexData.startTime).put("end-time", indexData.endTime));
            j.put("index-list", index);
            j.put("lms-url", item.lmsURL);
            j.put("lms-time", item.lmsTime);
            j.put("play-cur-time", item.playCurTime);
            j.put("progress-time", item.progressTime);
            j.put("ext-info", item.extInfo);
            j.put("tcd", item.tcd);
            j.put("drm-url", item.drmURL);
            j.put("drm-time", item.drmTime);
            // fileID is sent as a string, like the other values.
            j.put("file-id", String.valueOf(item.fileID));
            // Encoding makes the JSON a single query value; for example, {"code":"1" becomes
            // %7B%22code%22%3A%221%22.
            param = URLEncoder.encode(j.toString(), "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            // On failure param stays null, and the URI below is built without a query.
            e.printStackTrace();
        }

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getString(R.string.scheme_kg));
        builder.authority(getString(R.string.host_download_play));
        builder.encodedQuery(param);

        Intent intent = null;
        try {
            // On a syntax error the intent stays null, and the method returns without launching
            // anything.
            intent = Intent.parseUri(builder.build().toString(), Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (intent == null) return;

        try {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, IMGApplication.getContext().getPackageName());
            // setPackage limits the launch to this app, and the BROWSABLE category and application
            // id extra go along with it.
            intent.setPackage(IMGApplication.getContext().getPackageName());
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When nothing in this app takes the link, the store page for intent.getPackage() is
            // opened; that is this app's own package, set just above.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_play_store) + intent.getPackage())));
        }
    }
}
