/*
 * Shows a swipeable list of the user's downloaded courses for one site and user. It reads course
 * and file rows from the local content database, using the query parameters of a launch intent.
 * initList fills mListCourse and a parallel mLectureList, then takes the certification end date
 * and remaining days for each course from that course's first file. A tap either opens the
 * lecture-list screen at once, or first asks the request URL for a fresh end time in
 * RequestAsyncTask. A delete goes through a confirmation dialog and DeleteItemAsyncTask, and
 * onPause stores the current row order as courseSeq.
 */
package com.galrolia.zoonplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrolia.R;
import com.galrolia.common.FragmentModelActivity;
import com.galrolia.zoonplayer.component.DividerItemDecoration;
import com.galrolia.zoonplayer.component.ItemTouchHelperCallback;
import com.galrolia.zoonplayer.component.SuppCourseAdapter;
import com.galrolia.zoonplayer.widget.ZoonPlayerDownloadDialog;
import com.galrolia.zoonplayer.widget.ZoonPlayerProgressingDialog;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.itemtouchhelper.ItemTouchHelperExtension;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeCourseFragment extends Fragment implements IBackPressedListener, IntentDataDefine, BaseInterface, BaseDialogListener, SuppCourseAdapter.CourseAdapterListener {

    /**
     * The one fragment that getInstance hands out, so its fields and lists live on across calls.
     */
    private static FreeCourseFragment instance = null;

    private RecyclerView mCourseRecyclerView;
    private SuppCourseAdapter mAdapter;

    private ItemTouchHelperExtension.Callback mHelperCallback;
    private ItemTouchHelperExtension mItemTouchHelper;
    private ContentsDatabase2 mDB;

    private Intent mIntent = null;

    private ZoonPlayerProgressingDialog mProgressingDialog;

    /**
     * Reuses the shared fragment and drops any earlier launch intent, so unless a bundle supplies
     * a new one, initList returns early.
     */
    public static FreeCourseFragment getInstance() {
        if (instance == null)
            instance = new FreeCourseFragment();
        else
            instance.mIntent = null;

        return instance;
    }

    /**
     * Stores the "intent" parcelable from the bundle. If the view already exists (the adapter is
     * set), the list is cleared and rebuilt at once; otherwise initView builds it on first
     * creation.
     */
    public static FreeCourseFragment getInstance(Bundle bundle) {

        instance = FreeCourseFragment.getInstance();
        if (bundle != null)
            instance.mIntent = bundle.getParcelable("intent");

        if (instance.mAdapter != null) {
            instance.mListCourse.clear();
            instance.mAdapter.notifyDataSetChanged();
            instance.initList();
        }

        return instance;
    }

    /**
     * The adapter holds this same list through setCourseList, so it is cleared and refilled in
     * place, never replaced.
     */
    private ArrayList<CourseInfoData> mListCourse = new ArrayList<>();
    /**
     * Kept in step with mListCourse: entry i holds the file rows of the course at adapter position
     * i, and both async tasks look it up by that position.
     */
    public ArrayList<ArrayList<ZoneDownloadData>> mLectureList = new ArrayList<>();

    /**
     * Taken from the launch URI query in initList; while it is blank, a tap never starts the
     * server refresh.
     */
    private String mRequestURL;

    private String mSiteID;
    private String mUserID;
    private String mFlag;
    private String cookie;
    private String mDeleteURL;

    public FreeCourseFragment() {
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must be set before initView, because initView calls initList, which queries the
        // database.
        mDB = ContentsDatabase2.getInstance(getContext());
        setHasOptionsMenu(true);

        return initView(inflater, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        // initList only appends, so both lists are emptied before the rebuild that runs on every
        // resume; otherwise the rows would show twice.
        if (mLectureList != null)
            mLectureList.clear();
        if (mListCourse != null)
            mListCourse.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            initList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the current adapter order in the background; this needs mAdapter, which initView
        // sets during onCreateView.
        new UpdateItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{
                mAdapter.getCourseList()
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mListCourse != null)
            mListCourse.clear();
        if (mAdapter != null)
            mAdapter = null;
    }

    /**
     * Writes each course's list position into courseSeq and saves it, so the third row is stored
     * with courseSeq 2.
     */
    private class UpdateItemAsyncTask extends AsyncTask<ArrayList<CourseInfoData>, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(ArrayList<CourseInfoData>... args) {
            if (args != null) {
                if (args[0] != null) {
                    // Iterates over a shallow copy, so changes to the adapter's list on the UI
                    // thread don't disturb the loop; the CourseInfoData objects themselves are
                    // still shared.
                    ArrayList<CourseInfoData> copiedData = (ArrayList<CourseInfoData>) args[0].clone();

                    int i = 0;
                    for (CourseInfoData courseInfo : copiedData) {
                        courseInfo.courseSeq = i;
                        mDB.updateCourseInfo(courseInfo);
                        i++;
                    }
                }
            }
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        ((FragmentModelActivity) getActivity()).finishApplicationProcess();
    }

    /**
     * Only the delete-course dialog is handled. Deletion runs only when value is 1, and
     * targetValue is the adapter position given to the dialog in dialogDeleteItem.
     */
    @Override
    public void onDialog(int what, int targetValue, int value) {
        switch (what) {
            case ZoonPlayerDownloadDialog.DIALOG_DELETE_COURSE:
                if (value == 1)
                    new DeleteItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targetValue);
                break;
        }
    }

    @Override
    public void onItemSelectedListener(int position, boolean checking, int flag) {

        // With a request URL, a checked tap and a flag below 1, the server is asked first and
        // RequestAsyncTask opens the course afterwards. A flag of 1 or more opens it straight from
        // cached data. Any other case, such as flag 0 with no request URL, does nothing.
        if (StringUtil.isNotBlank(mRequestURL) && checking && flag < 1) {
            new RequestAsyncTask().execute(position);
        } else if (flag >= 1) {
            CourseInfoData courseInfoData = mAdapter.getItem(position);
            if (courseInfoData != null) {
                Bundle bundle = new Bundle();

                bundle.putParcelable("intent", makeContentIntent(mSiteID, mUserID, cookie,
                        courseInfoData.courseID, courseInfoData.teacherName, courseInfoData.courseName,
                        courseInfoData.isCert, courseInfoData.endTime, courseInfoData.remainTime,
                        courseInfoData.courseImagePath, mFlag));

                // Any exception while switching, including a null activity in the cast, is printed
                // and the tap is dropped.
                try {
                    ((FragmentModelActivity) getActivity()).switchFragmentDelay(30, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDeleteSelectedListener(int position) {
        dialogDeleteItem(position);
    }

    /**
     * Inflates the list, wires this fragment as the adapter's listener and hands the adapter
     * mListCourse by reference before initList fills it.
     */
    private View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_box, container, false);
        mCourseRecyclerView = view.findViewById(R.id.rv_course);
        mCourseRecyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        mCourseRecyclerView.setHasFixedSize(true);

        mAdapter = new SuppCourseAdapter(getContext());
        mAdapter.setOnSelectedListener(this);
        mCourseRecyclerView.setAdapter(mAdapter);
        mCourseRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mCourseRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The same swipe helper is attached to the view and given to the adapter, which uses it
        // for swipe-to-delete rows.
        mHelperCallback = new ItemTouchHelperCallback();
        mItemTouchHelper = new ItemTouchHelperExtension(mHelperCallback);
        mItemTouchHelper.attachToRecyclerView(mCourseRecyclerView);

        mAdapter.setItemTouchHelperExtension(mItemTouchHelper);
        mAdapter.setCourseList(mListCourse);

        initList();
        return view;
    }

    /**
     * Reads the query parameters of the stored intent's data URI, then loads the user's courses
     * for mFlag and each course's files. Courses without files are dropped. Returns without change
     * when there is no intent or no data URI.
     */
    public void initList() {
        if (mIntent == null) return;

        if (mListCourse == null) return;

        Uri data = mIntent.getData();

        if (data == null) return;

        mSiteID = data.getQueryParameter("site-id");
        mUserID = data.getQueryParameter("user-id");
        cookie = data.getQueryParameter("cookie");
        mRequestURL = data.getQueryParameter("request-url");
        mDeleteURL = data.getQueryParameter("delete-url");
        mFlag = data.getQueryParameter("flag");

        ArrayList<CourseInfoData> courseInfoList = mDB.getCourseInfoDataBySiteID_UserID(mSiteID, mUserID, mFlag);

        // i counts only the courses that are kept, so mLectureList.get(i) is the entry just added.
        // When a course has no files, its empty entry is removed and the course is skipped, which
        // keeps both lists aligned.
        int i = 0;
        for (CourseInfoData courseInfo : courseInfoList) {
            mLectureList.add(mDB.getFileInfoByCourseID(mSiteID, mUserID, courseInfo.courseID, mFlag));
            if (mLectureList == null || mLectureList.size() == 0) {
                courseInfo.endTime = "";
                courseInfo.remainTime = "";
            } else {
                if (mLectureList.get(i).size() == 0) {
                    mLectureList.remove(i);
                    continue;
                }
                // The first file's certificate data stands for the whole course.
                ZoneDownloadData fileInfo = mLectureList.get(i).get(0);
                courseInfo.isCert = fileInfo.isCert > 0;
                courseInfo.endTime = getFormatDate(fileInfo.certEndTime);
                courseInfo.intRemainTime = getIntRemainTime(fileInfo.certEndTime);
                courseInfo.remainTime = getRemainTime(fileInfo.certEndTime);
                i++;
            }
            mListCourse.add(courseInfo);
        }
        mAdapter.updateList(mListCourse);
    }

    /**
     * certEndTime is in seconds, so it is multiplied by 1000 for Calendar and formatted in the
     * device time zone as year.month.day. Calendar.MONTH counts from zero, hence the +1: a March
     * date has MONTH 2 and prints as "03".
     */
    private String getFormatDate(long endTime) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(endTime * 1000L);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DATE);

        return String.format("%04d.%02d.%02d", year, month + 1, date);
    }

    /**
     * Whole days left, with one added before truncation: an end 1.5 days ahead gives 2, an end
     * exactly now gives 1, and an end 0.5 days past gives 0. Callers treat a value above 0 as not
     * expired.
     */
    private int getIntRemainTime(long endTime) {
        return (int) ((endTime - System.currentTimeMillis() / 1000.0) / 86400.0 + 1.0);
    }

    /**
     * Same formula as getIntRemainTime, returned as text for display.
     */
    private String getRemainTime(long endTime) {
        return Long.toString((long) ((endTime - System.currentTimeMillis() / 1000.0) / 86400.0 + 1.0));
    }


    /**
     * For an adapter position, asks the server about the course's first file. If the end time has
     * changed, the new value is stored for every file of the course and the row's fields are
     * recomputed. It then opens the course if days remain; otherwise it shows an expired toast.
     */
    private class RequestAsyncTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogWaiting();
        }

        @Override
        protected Integer doInBackground(Integer... integers) {

            // Uses the adapter position as the index into mLectureList, which relies on the
            // alignment set up in initList.
            ArrayList<ZoneDownloadData> fileInfoList = mLectureList.get(integers[0]);

            ZoneDownloadData file = fileInfoList.get(0);
            String res = requestLectureInfo(file);
            ZoneDownloadData result = parseRequestLectureInfo(res);

            // A null result (blank or unparsable reply, code "0", no "file-name") leaves the
            // stored data alone, and the cached values decide below.
            if (result != null && file.certEndTime != result.certEndTime) {
                for (ZoneDownloadData fileInfo : fileInfoList) {
                    fileInfo.certEndTime = result.certEndTime;
                    mDB.updateFileCertEndTime(fileInfo);
                }

                // Puts the updated list back at the same index, so the order stays as it was.
                mLectureList.remove(integers[0].intValue());
                mLectureList.add(integers[0], fileInfoList);

                // The row is changed on the background thread; the adapter is refreshed only in
                // onPostExecute.
                CourseInfoData courseInfoData = mListCourse.get(integers[0]);
                courseInfoData.isCert = result.isCert > 0;
                courseInfoData.endTime = getFormatDate(result.certEndTime);
                courseInfoData.intRemainTime = getIntRemainTime(result.certEndTime);
                courseInfoData.remainTime = getRemainTime(result.certEndTime);
            }

            return integers[0];
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            dismissWaiting();

            mAdapter.updateList(mListCourse);
            mAdapter.notifyDataSetChanged();

            CourseInfoData courseInfoData = mAdapter.getItem(integer);
            if (courseInfoData == null) return;

            // Both branches act alike, so only intRemainTime chooses between opening the course
            // and the expired toast.
            if (courseInfoData.isCert) {
                if (courseInfoData.intRemainTime > 0) {
                    Bundle bundle = new Bundle();

                    bundle.putParcelable("intent", makeContentIntent(mSiteID, mUserID, cookie,
                            courseInfoData.courseID, courseInfoData.teacherName, courseInfoData.courseName,
                            courseInfoData.isCert, courseInfoData.endTime, courseInfoData.remainTime,
                            courseInfoData.courseImagePath, mFlag));

                    ((FragmentModelActivity) getActivity()).switchFragmentDelay(30, bundle);
                } else {
                    Lib.toaster(IMGApplication.getContext(), R.string.expired);
                }
            } else {
                if (courseInfoData.intRemainTime > 0) {
                    Bundle bundle = new Bundle();

                    bundle.putParcelable("intent", makeContentIntent(mSiteID, mUserID, cookie,
                            courseInfoData.courseID, courseInfoData.teacherName, courseInfoData.courseName,
                            courseInfoData.isCert, courseInfoData.endTime, courseInfoData.remainTime,
                            courseInfoData.courseImagePath, mFlag));

                    ((FragmentModelActivity) getActivity()).switchFragmentDelay(30, bundle);
                } else {
                    Lib.toaster(IMGApplication.getContext(), R.string.expired);
                }
            }
        }
    }

    /**
     * 테스트용 코드
     */
    private void testList() {

        // Fills the list with four fixed sample courses, ids "0" to "3", using bundled drawables
        // instead of database rows, then refreshes the adapter.
        if (mListCourse == null) return;

        for (int i = 0; i < 4; i++) {
            CourseInfoData data = new CourseInfoData();

            data.courseID = Integer.toString(i);

            switch (i) {
                case 0:
                    data.courseImageResID = R.drawable.c_362_0017;
                    data.courseName = "[2018] 원하는 것 보다 더! 1+ 期[기]특한 사회문화 문제풀이";
                    data.teacherName = "사회/김민지";
                    break;
                case 1:
                    data.courseImageResID = R.drawable.c_455_0017;
                    data.courseName = "2018 물리Ⅰ 실전 모의고사 [진검승부] Vol.1";
                    data.teacherName = "물리/박도현";
                    break;
                case 2:
                    data.courseImageResID = R.drawable.c_531_0017;
                    data.courseName = "[2018] 파이널 패키지 [그럼에도 불구하고 + 실전모의고사 1]";
                    data.teacherName = "영어/최서윤";
                    break;
                case 3:
                    data.courseImageResID = R.drawable.c_935_0017;
                    data.courseName = "[2018] 화학Ⅱ同形 모의고사 Season 1";
                    data.teacherName = "화학/정하람";
                    break;
                default:
                    break;
            }

            mListCourse.add(data);
        }

        mAdapter.updateList(mListCourse);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Puts the course details into query parameters of a URI with the app's scheme and the
     * authority "lecture-list", with is-cert as "1" or "0". The result goes into the bundle under
     * "intent" for switchFragmentDelay. Returns null if the URI cannot be parsed.
     */
    private Intent makeContentIntent(String siteID, String userID, String cookie, String courseID, String teacherName, String courseName, boolean isCert, String endTime, String remainTime, String courseImagePath, String flag) {

        Uri.Builder builder = new Uri.Builder().scheme(getString(R.string.scheme_kg)).
                authority("lecture-list").
                appendQueryParameter("site-id", siteID).
                appendQueryParameter("user-id", userID).
                appendQueryParameter("cookie", cookie).
                appendQueryParameter("course-id", courseID).
                appendQueryParameter("teacher-name", teacherName).
                appendQueryParameter("course-name", courseName).
                appendQueryParameter("is-cert", isCert ? "1" : "0").
                appendQueryParameter("end-time", endTime).
                appendQueryParameter("remain-time", remainTime).
                appendQueryParameter("course-image", courseImagePath).
                appendQueryParameter("flag", flag);

        Intent result = null;
        try {
            // Parsing with URI_INTENT_SCHEME and then calling setPackage limits the intent to this
            // app's own package.
            result = Intent.parseUri(builder.toString(), Intent.URI_INTENT_SCHEME);
            result.addCategory(Intent.CATEGORY_BROWSABLE);
            result.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
            result.setPackage(getActivity().getPackageName());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reports one removed file to the delete URL; nothing is sent when no delete URL was given. It
     * is called from DeleteItemAsyncTask's background thread.
     */
    private void sendDeleteInfo(ZoneDownloadData fileInfo) {
        if (StringUtil.isBlank(mDeleteURL)) return;

        String enc = "";
        try {
            enc = URLEncoder.encode(fileInfo.extInfo, "EUC-KR");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder param = new StringBuilder();
        // If the EUC-KR encoding failed, ext-info goes out empty; the user id is appended
        // unencoded.
        param.append("?").append("user-id").append("=").append(mUserID).append("&").
                append("ext-info").append("=").append(enc);

        new NetworkManager(getContext()).httpGet(mDeleteURL + param, cookie);
    }

    /**
     * Deletes the course's files for the given flag from storage and from the database, and
     * reports each one to the server. It returns how many files remain from the second query,
     * which takes no flag. With 5 files there and 3 deleted it returns 2; a result below 1 lets
     * the caller drop the course row.
     */
    private int deleteAllFileInfoInCourse(CourseInfoData databasesCourse, String flag) {

        ArrayList<ZoneDownloadData> fileInfoList = ContentsDatabase2.getInstance(getActivity()).getFileInfoByCourseID(databasesCourse.siteID, databasesCourse.userID, databasesCourse.courseID, flag);
        ArrayList<ZoneDownloadData> availableFileInfoList = ContentsDatabase2.getInstance(getActivity()).getAllFileSimpleInfoByCourseID(databasesCourse.siteID, databasesCourse.userID, databasesCourse.courseID);
        //  초기화하는 것과 다른 점은 이미 다운로드된 모든 강좌를 삭제한다는 부분과 목록에서 삭제한다는 부분이 다르다.
        //  일단 다운로드 된 강좌를 삭제하는 부분까지 끝내고, 강좌 데이터베이스를 삭제하여 완료한다.

        for (ZoneDownloadData fileInfo : fileInfoList) {
            ContentFileManager.getInstance(getActivity()).deleteFile(fileInfo.filePath);
            ContentsDatabase2.getInstance(getActivity()).deleteFileInfoDetail(fileInfo);

            sendDeleteInfo(fileInfo);
            try {
                // Sleeps 400 ms between server reports on the background thread, so deleting n
                // files takes at least n × 0.4 seconds.
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Both lists were read before any deletion, so this is the total count minus the deleted
        // count.
        return availableFileInfoList.size() - fileInfoList.size();
    }


    /**
     * Deletes the course at the given position on a background thread, and removes its row from
     * the adapter on the UI thread once done.
     */
    private class DeleteItemAsyncTask extends AsyncTask<Integer, Void, ArrayList<CourseInfoData>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogWaiting();
        }

        @Override
        protected ArrayList<CourseInfoData> doInBackground(Integer... integers) {

            ArrayList<CourseInfoData> resultList = new ArrayList<>();

            // The adapter is read from the background thread using the position passed in from
            // onDialog.
            CourseInfoData courseInfoData = mAdapter.getItem(integers[0]);

            if (courseInfoData != null) {
                // 해당 강좌의 모든 해당 강좌파일을 삭제한다. !!!
                if (deleteAllFileInfoInCourse(courseInfoData, mFlag) < 1) {      // 남아있는 파일이 없나를 확인한다.
                    // The course row is removed only when no files of it remain; otherwise it
                    // stays in the database.
                    ContentsDatabase2.getInstance(getActivity()).deleteCourseInfo(courseInfoData.siteID, courseInfoData.userID, courseInfoData.courseID);
                }

                resultList.add(courseInfoData);
                try {
                    // Removes the matching file list so mLectureList stays aligned with the
                    // adapter; an index error is printed and ignored.
                    mLectureList.remove(integers[0].intValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return resultList;
        }

        @Override
        protected void onPostExecute(ArrayList<CourseInfoData> courseInfoDataList) {
            super.onPostExecute(courseInfoDataList);

            // The returned list holds at most the one deleted course, and it is empty when the
            // position had no item.
            if (courseInfoDataList != null)
                for (CourseInfoData courseInfoData : courseInfoDataList)
                    mAdapter.removeItem(courseInfoData);

            dismissWaiting();
        }
    }


    /**
     * The dialog sends the position back as targetValue in onDialog, and does nothing if the
     * fragment is detached.
     */
    private void dialogDeleteItem(int position) {
        if (getActivity() == null) return;
        final ZoonPlayerDownloadDialog dialog = ZoonPlayerDownloadDialog.getInstance(ZoonPlayerDownloadDialog.DIALOG_DELETE_COURSE, position, this);
        dialog.show(getActivity().getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Keeps a single progress dialog in mProgressingDialog, which dismissWaiting closes and
     * clears.
     */
    private void dialogWaiting() {
        if (getActivity() == null) return;
        mProgressingDialog = ZoonPlayerProgressingDialog.getInstance(0);
        mProgressingDialog.show(getActivity().getSupportFragmentManager(), "progressdialog");
    }

    /**
     * When detached, this returns early, so mProgressingDialog stays set until the next call.
     */
    private void dismissWaiting() {
        if (getActivity() == null) return;
        if (mProgressingDialog != null) {
            mProgressingDialog.dismiss();
            mProgressingDialog = null;
        }
    }

    /**
     * Builds a ZoneDownloadData from the first element of "contents" in the server JSON. It
     * returns null for blank or unparsable text, code "0", no "contents", an empty array, a
     * missing "file-name" or any other JSON error.
     */
    private ZoneDownloadData parseRequestLectureInfo(String jsonStr) {
        if (StringUtil.isBlank(jsonStr))
            return null;

        JSONObject json = null;
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return null;
        }

        try {
            // A code of "0" yields null, so the caller keeps its stored data.
            String retCode = json.has("code") ? json.getString("code") : null;
            if (StringUtil.equals("0", retCode)) {
                String message = json.has("message") ? json.getString("message") : null;
                return null;
            }

            String siteID = json.has("site-id") ? json.getString("site-id") : null;
            String userID = json.has("user-id") ? json.getString("user-id") : null;
            String siteName = json.has("site-name") ? json.getString("site-name") : null;
            JSONArray contents = json.has("contents") ? json.getJSONArray("contents") : null;

            ZoneDownloadData fileInfo = null;
            if (contents != null) {
                // only the first entry is read; an empty array throws and yields null
                for (int i = 0; i < 1; i++) {
                    fileInfo = new ZoneDownloadData();
                    fileInfo.siteID = siteID;
                    fileInfo.userID = userID;
                    fileInfo.siteName = siteName;

                    JSONObject content = contents.getJSONObject(i);

                    if (content.has("file-name"))
                        fileInfo.fileName = content.getString("file-name");
                    else
                        return null;

                    // Cert times are read only when "is-cert" is present. An unparsable is-cert
                    // becomes 0, and an unparsable time leaves that field at its default.
                    if (content.has("is-cert")) {
                        try {
                            fileInfo.isCert = Byte.parseByte(content.getString("is-cert"));
                        } catch (NumberFormatException | org.json.JSONException e) {
                            e.printStackTrace();
                            fileInfo.isCert = 0;
                        }

                        try {
                            if (content.has("cert-start-time"))
                                fileInfo.certStartTime = Long.parseLong(content.getString("cert-start-time"));
                        } catch (NumberFormatException | org.json.JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            if (content.has("cert-end-time"))
                                fileInfo.certEndTime = Long.parseLong(content.getString("cert-end-time"));
                        } catch (NumberFormatException | org.json.JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        fileInfo.isCert = 0;
                    }

                    // These optional fields are copied only when present, and they don't affect
                    // whether a result is returned.
                    if (content.has("course-id"))
                        fileInfo.courseID = content.getString("course-id");
                    if (content.has("course-name"))
                        fileInfo.courseName = content.getString("course-name");
                    if (content.has("lecture-id"))
                        fileInfo.lectureID = content.getString("lecture-id");
                    if (content.has("lecture-name"))
                        fileInfo.lectureName = content.getString("lecture-name");
                }

            }
            return fileInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends a GET to the request URL with the file's own userID and its EUC-KR-encoded extInfo,
     * and returns the reply text for parseRequestLectureInfo. It runs on RequestAsyncTask's
     * background thread.
     */
    private String requestLectureInfo(ZoneDownloadData fileInfo) {
        String enc = "";
        try {
            enc = URLEncoder.encode(fileInfo.extInfo, "EUC-KR");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder param = new StringBuilder();
        param.append("?").append("user-id").append("=").append(fileInfo.userID).append("&").
                append("ext-info").append("=").append(enc);

        return new NetworkManager(getContext()).httpGet(mRequestURL + param, cookie);
    }
}
