/*
 * Opens MainActivity on the time tab for a saved user and checks the course list and its search
 * and sort buttons. It also covers a course's lecture screen with play and download, the download
 * box for time lectures, and the coupon screen. Data come from StandInServer: test01 has three
 * courses and coupons, test02 none. loadedTimeTab waits until the list and the usage line are
 * filled. column reads one field from each adapter item so the list compares as strings. Some
 * tests seed rows straight through db.
 */
package com.galrolia;

import static com.galrolia.DicTabTest.follow;
import static com.galrolia.Steps.await;
import static com.galrolia.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.galrolia.adapter.DBmanager;
import com.galrolia.common.StaticVars;
import com.galrolia.common.Util;
import com.galrolia.container.CouponItem;
import com.galrolia.container.CouponUsedItem;
import com.galrolia.container.DownloadItem;
import com.galrolia.container.LecDetailItem;
import com.galrolia.container.TimeCourseItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import standin.StandInServer;

/**
 * The time tab as MainActivity shows it, against the stand-in server (time courses and coupons
 * of test01 in stubs/standin-data.json; test02 has none).
 */
@RunWith(GalroliaTestRunner.class)
public class TimeTabTest {

    /**
     * A writable handle on UserInfo.db, opened anew before each test and used to seed rows.
     */
    SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        db = new DBmanager(RuntimeEnvironment.getApplication(), "UserInfo.db").getWritableDatabase();
    }

    MainActivity timeTab(String userid, String mno) {
        // Seeds the saved user first, then builds MainActivity and switches its bottom bar to the
        // time tab.
        Steps.logIn(RuntimeEnvironment.getApplication(), mno, userid);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationBar) main.findViewById(R.id.navigation)).selectTab(MainActivity.TAB_TIME);
        return main;
    }

    MainActivity loadedTimeTab() throws InterruptedException {
        final MainActivity main = timeTab("test01", "1001");
        // Waits for both the three titles and a non-empty usage line, since the tests read both.
        await(() -> column(main, TimeCourseItem::getTitle).size() == 3 && text(main.getWindow().getDecorView(), R.id.tv_usetime).length() > 0);
        return main;
    }

    static List<String> column(MainActivity main, Function<TimeCourseItem, String> field) {
        ListView list = (ListView) main.findViewById(R.id.list_time);
        List<String> values = new ArrayList<String>();
        // A missing list or adapter yields an empty list instead of an exception, so tests can
        // check a tab with nothing loaded.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            values.add(field.apply((TimeCourseItem) list.getAdapter().getItem(i)));
        }
        return values;
    }

    @Test
    public void timeCoursesAreListedWithTheCouponBalance() throws Exception {
        MainActivity main = loadedTimeTab();
        assertEquals("시간제강의", text(main.getWindow().getDecorView(), R.id.tv_apptitle));
        assertEquals(List.of("경제학 원론", "회계학 입문", "세법 기초"), column(main, TimeCourseItem::getTitle));
        // Worked number: 111600 s / 3600 = 31 hours, the figure tv_hourtime shows; the usage line
        // is 100800 s (28 h) over that same 111600 s.
        assertEquals("31시간", text(main.getWindow().getDecorView(), R.id.tv_hourtime));
        assertEquals(Util.secondToTime(100800) + "/" + Util.secondToTime(111600), text(main.getWindow().getDecorView(), R.id.tv_usetime));
        // Visible for test01, while the empty-list test expects GONE for test02.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_timenext).getVisibility());
    }

    @Test
    public void searchFindsTitleOrTeacher() throws Exception {
        MainActivity main = loadedTimeTab();
        // The right menu button opens the search bar.
        main.findViewById(R.id.btn_rightmenu).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_search).getVisibility());
        EditText search = (EditText) main.findViewById(R.id.edit_search);

        // A word in one title finds just that course.
        search.setText("입문");
        main.findViewById(R.id.btn_t_search).performClick();
        assertEquals(List.of("회계학 입문"), column(main, TimeCourseItem::getTitle));

        // A teacher's name finds that teacher's course even though no title contains it.
        search.setText("정민호");
        main.findViewById(R.id.btn_t_search).performClick();
        assertEquals(List.of("경제학 원론"), column(main, TimeCourseItem::getTitle));

        // No match leaves the list empty.
        search.setText("없는 강의");
        main.findViewById(R.id.btn_t_search).performClick();
        assertEquals(0, column(main, TimeCourseItem::getTitle).size());
    }

    @Test
    public void eachSortOrdersTheList() throws Exception {
        MainActivity main = loadedTimeTab();
        main.findViewById(R.id.btn_timetab_lecture).performClick();
        // Each button sorts by its own field (subject, category, teacher), and the all button
        // brings back the order the list loaded in.
        assertEquals(List.of("경제학", "세법", "회계학"), column(main, TimeCourseItem::getSubject));
        main.findViewById(R.id.btn_timetab_position).performClick();
        assertEquals(List.of("개념", "경제", "회계"), column(main, TimeCourseItem::getCategory));
        main.findViewById(R.id.btn_timetab_professor).performClick();
        assertEquals(List.of("윤서진", "정민호", "한지우"), column(main, TimeCourseItem::getTeacher));
        main.findViewById(R.id.btn_timetab_all).performClick();
        assertEquals(List.of("경제학 원론", "회계학 입문", "세법 기초"), column(main, TimeCourseItem::getTitle));
    }

    @Test
    public void sortsAndSearchWorkBeforeTheListLoadsAndOnAnEmptyList() throws Exception {
        // test02 has no time courses and no coupons; the first clicks come before any reply, in a
        // new process that holds no course list of an earlier user
        StaticVars.timecourseItems.clear();
        final MainActivity main = timeTab("test02", "1002");
        // Idle runs only tasks already posted, so the first round of clicks comes before the
        // server's reply; the second round runs on the loaded empty list.
        shadowOf(Looper.getMainLooper()).idle();
        for (int round = 0; round < 2; round++) {
            main.findViewById(R.id.btn_timetab_lecture).performClick();
            main.findViewById(R.id.btn_timetab_position).performClick();
            main.findViewById(R.id.btn_timetab_professor).performClick();
            main.findViewById(R.id.btn_timetab_all).performClick();
            main.findViewById(R.id.btn_t_search).performClick();
            assertEquals(0, column(main, TimeCourseItem::getTitle).size());
            // Each round waits for the text tv_hourtime shows when there is nothing to count.
            await(() -> text(main.getWindow().getDecorView(), R.id.tv_hourtime).equals("이 없습니다."));
        }
        assertEquals(View.GONE, main.findViewById(R.id.iv_timenext).getVisibility());
    }

    @Test
    public void timeCourseListsItsLecturesPlaysOneAndDownloadsTheChosen() throws Exception {
        MainActivity main = loadedTimeTab();
        // Clicking the first course opens TimeLectureDetailActivity, which follow returns.
        shadowOf((ListView) main.findViewById(R.id.list_time)).performItemClick(0);
        final TimeLectureDetailActivity detail = follow(main, TimeLectureDetailActivity.class);
        assertEquals("경제학 원론", text(detail.getWindow().getDecorView(), R.id.tv_coursename));
        assertEquals("정민호", text(detail.getWindow().getDecorView(), R.id.tv_teacher));
        final ListView lectures = (ListView) detail.findViewById(R.id.list_lecture);
        await(() -> lectures.getAdapter() != null && lectures.getAdapter().getCount() == 2);
        LecDetailItem first = (LecDetailItem) lectures.getAdapter().getItem(0);
        assertEquals("경제학 원론 1강", first.getTitle());

        shadowOf(lectures).performItemClick(0);
        Uri play = shadowOf(detail).getNextStartedActivity().getData();
        assertEquals(detail.getString(R.string.host_player), play.getHost());
        // The play data starts with the lecture uid, then 701, the course id that the download row
        // and the file name also use.
        assertTrue(play.getQueryParameter("data").startsWith(first.getUid() + ";701;"));

        detail.findViewById(R.id.btn_rightmenu).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_downtools).getVisibility());
        // populateItems creates the item views, so the next click selects the row in download
        // mode.
        shadowOf(lectures).populateItems();
        shadowOf(lectures).performItemClick(0);
        // The selection is kept on the item object itself.
        assertTrue(first.isSelected());
        // on mobile data the download is asked about first
        shadowOf((ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Wi-Fi was just set disconnected, so the download asks about mobile data first.
        detail.findViewById(R.id.btn_download).performClick();
        AlertDialog mobile = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(mobile.isShowing());
        assertEquals("3G/LTE 다운로드", shadowOf(mobile).getTitle().toString());
        mobile.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download runs in the background; a time_download row for course 701 marks it done.
        await(() -> Steps.count(detail, "select count(*) from time_download where courseid=?", "701") == 1);
        // The file name is courseId_uid.mp4 under Util.getFilePath.
        assertTrue(new File(Util.getFilePath(detail, "701_" + first.getUid() + ".mp4")).length() > 0);
        assertEquals(1, first.getIsDown());
        // A finished download leaves download mode.
        assertEquals(View.GONE, detail.findViewById(R.id.layout_downtools).getVisibility());
    }

    @Test
    public void downloadBoxPlaysAndDeletesATimeLecture() throws Exception {
        MainActivity main = loadedTimeTab();
        // An empty file for lecture 9101 of course 701, named the way downloads are, with a
        // matching time_download row.
        File file = new File(Util.getFilePath(main, "701_9101.mp4"));
        new FileOutputStream(file).close();
        ContentValues row = new ContentValues();
        row.put("lecture", "9101");
        row.put("courseid", "701");
        row.put("course_title", "경제학 원론");
        row.put("title", "경제학 원론 1강");
        row.put("filename", file.getPath());
        db.insert("time_download", null, row);

        main.findViewById(R.id.btn_back).performClick();
        // The back button opens the box in timeclass mode, checked with peek before follow takes
        // the intent.
        assertEquals("timeclass", shadowOf(main).peekNextStartedActivity().getStringExtra("mode"));
        DownLectureActivity box = follow(main, DownLectureActivity.class);
        ListView list = (ListView) box.findViewById(R.id.list_down);
        assertEquals("경제학 원론 1강", ((DownloadItem) list.getAdapter().getItem(0)).getTitle());

        shadowOf(list).performItemClick(0);
        Intent play = shadowOf(box).getNextStartedActivity();
        assertEquals(box.getString(R.string.host_download_play), play.getData().getHost());
        // The query holds JSON in which each slash is written as \/, so the expected mrl escapes
        // the path's slashes the same way: /a/b becomes \/a\/b.
        assertTrue(Uri.decode(play.getData().getEncodedQuery()).contains("\"mrl\":\"file:\\/\\/" + file.getPath().replace("/", "\\/")));

        // The right menu switches the box to delete mode; the items are populated again before the
        // first row is selected.
        box.findViewById(R.id.btn_rightmenu).performClick();
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        box.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle runs what the confirm click posted before the file, the row and the list are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(0, Steps.count(box, "select count(*) from time_download"));
        assertEquals(0, ((ListView) box.findViewById(R.id.list_down)).getAdapter().getCount());
    }

    @Test
    public void couponsAreGroupedEachWithItsOwnUsage() throws Exception {
        MainActivity main = loadedTimeTab();
        main.findViewById(R.id.layout_timeinfo).performClick();
        final TimeDetailActivity coupons = follow(main, TimeDetailActivity.class);
        final ExpandableListView list = (ExpandableListView) coupons.findViewById(R.id.list_package);
        // The coupon reply arrives in the background, so the test waits for the adapter.
        await(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();

        // each coupon keeps its own usage rows
        assertEquals(2, adapter.getGroupCount());
        // Groups come in the server's order: the 30-hour coupon first with two usage rows, then
        // the trial coupon with one.
        assertEquals("시간제 30시간", ((CouponItem) adapter.getGroup(0)).getCouponName());
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals("경제학 원론 1강", ((CouponUsedItem) adapter.getChild(0, 0)).getLectureTitle());
        assertEquals("시간제 체험 1시간", ((CouponItem) adapter.getGroup(1)).getCouponName());
        assertEquals(1, adapter.getChildrenCount(1));
        assertEquals("경제학 원론 2강", ((CouponUsedItem) adapter.getChild(1, 0)).getLectureTitle());

        // The group title is name(used / total): 100800 s used of 108000 s, that is 28 h of 30 h.
        View group = adapter.getGroupView(0, false, null, list);
        assertEquals("시간제 30시간(" + Util.secondToTime(100800) + " / " + Util.secondToTime(108000) + ")",
                ((TextView) group.findViewById(R.id.tv_coupontitle)).getText().toString());
    }
}
