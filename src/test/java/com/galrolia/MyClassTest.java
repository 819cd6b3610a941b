/*
 * Exercises the my class tab against StandInServer. This covers the package list in MainActivity,
 * a course's LectureDetailActivity, its info and files screens, player links, continue watching,
 * and download mode backed by ContentsDatabase2. Before each test, logIn starts the server, writes
 * member 1001's login with Steps.logIn, inserts an appinfo row and blanks CUser.userid. The
 * helpers build on each other: myClass waits for the package adapter, courseScreen expands the
 * first package and opens its first course, and files opens that course's file list. Every helper
 * waits with Steps.await because the lists fill from server replies.
 */
package com.galrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galrolia.adapter.Adapter;
import com.galrolia.adapter.PackageAdapter;
import com.galrolia.container.PackageItem;
import com.galrolia.common.CUser;
import com.galrolia.zoonplayer.ZoonPlayerMainActivity;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The first tab, my class: packages, courses, lectures, course info, files, continue, download mode. */
@RunWith(GalroliaTestRunner.class)
public class MyClassTest {
	/**
	 * This is used for resource strings, the download database and the external files directory.
	 */
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() {
		// Tests for another account call logIn again after this, with their own member number and
		// user id.
		logIn("1001", "test01");
	}

	static void logIn(String mno, String userid) {
		Application app = RuntimeEnvironment.getApplication();
		StandInServer.start();
		Steps.logIn(app, mno, userid);
		Steps.sql(app, "insert into appinfo (isfirst, version, notice) values (?, ?, ?)", 0, "5.29", 0);
		CUser.userid = "";
	}

	/** MainActivity with the my class tab loaded. */
	static MainActivity myClass() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling runs the pending fragment work so that list_package is attached before it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		final ExpandableListView list = main.findViewById(R.id.list_package);
		// The adapter is set only when the package reply has been handled, so a non-null adapter
		// marks the list as loaded.
		Steps.await(() -> list.getExpandableListAdapter() != null);
		return main;
	}

	@Test
	public void myClassListsPackagesWithTheirOwnCoursesThenTheNotice() throws Exception {
		MainActivity main = myClass();
		ExpandableListView list = main.findViewById(R.id.list_package);
		// Groups 0 and 1 are packages whose children are only their own courses. Group 2 is a
		// single course whose teacher column shows the teacher's name.
		assertEquals(4, list.getExpandableListAdapter().getGroupCount());
		View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
		assertEquals("행정직 합격 패키지", Steps.text(group, R.id.tv_ptitle));
		assertEquals("패키지", Steps.text(group, R.id.tv_teacher));
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("행정법 기본", Steps.text(list.getExpandableListAdapter().getChildView(0, 0, false, null, list), R.id.tv_pctitle));
		assertEquals("행정학 기본", Steps.text(list.getExpandableListAdapter().getChildView(0, 1, false, null, list), R.id.tv_pctitle));
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
		assertEquals("한국사 능력검정 심화", Steps.text(list.getExpandableListAdapter().getChildView(1, 0, false, null, list), R.id.tv_pctitle));
		group = list.getExpandableListAdapter().getGroupView(2, false, null, list);
		assertEquals("국어 문법 특강", Steps.text(group, R.id.tv_ptitle));
		assertEquals("한지수", Steps.text(group, R.id.tv_teacher));

		// wait for the notice itself: a reply to an earlier test's screen may show its dialog first
		Steps.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "겨울 학기 강의가 열렸습니다.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals("겨울 학기 강의가 열렸습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The lecture screen of the first package's first course, opened from the my class list. */
	static LectureDetailActivity course(MainActivity main) throws InterruptedException {
		return courseScreen(main).get();
	}

	/**
	 * Returns the controller rather than the activity so that a caller can drive the lifecycle
	 * afterwards.
	 */
	static ActivityController<LectureDetailActivity> courseScreen(MainActivity main) throws InterruptedException {
		ExpandableListView list = main.findViewById(R.id.list_package);
		// After group 0 expands, child view 0 is the group row and child view 1 is that package's
		// first course.
		list.expandGroup(0);
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(1), 1, 0);
		// The click only records the intent under Robolectric, so the detail screen is built here
		// from that intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(LectureDetailActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<LectureDetailActivity> detail = Robolectric.buildActivity(LectureDetailActivity.class, intent).setup();
		final ListView lectures = detail.get().findViewById(R.id.list_lecture);
		// The lecture adapter appears once the lecture reply arrives, so callers get a filled
		// list.
		Steps.await(() -> lectures.getAdapter() != null);
		return detail;
	}

	static View row(ListView list, int position) {
		// Builds a fresh row through the adapter, so rows can be checked whether or not the
		// ListView has laid them out.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void courseShowsItsInfoLecturesAndDownloadState() throws Exception {
		MainActivity main = myClass();
		// Queues a download for lecture 9002 before the course opens. Its row must then show
		// ico_downing, while lecture 9001, which was never queued, shows no state icon.
		ZoneDownloadData queued = new ZoneDownloadData();
		queued.siteID = "72";
		queued.courseID = "5001a301";
		queued.lectureID = "9002";
		ContentsDatabase2.getInstance(app).insertDownloadReq(queued, "http://media.example/media/lecture-a.mp4", "a");

		LectureDetailActivity detail = course(main);
		assertEquals("행정법 기본", ((TextView) detail.findViewById(R.id.tv_coursename)).getText().toString());
		// The expected period is today minus 10 days and today plus 110 days, in LocalDate's ISO
		// form joined by " ~ ".
		assertEquals(java.time.LocalDate.now().minusDays(10) + " ~ " + java.time.LocalDate.now().plusDays(110),
				((TextView) detail.findViewById(R.id.tv_period)).getText().toString());
		ListView lectures = detail.findViewById(R.id.list_lecture);
		assertEquals(2, lectures.getAdapter().getCount());
		// Only the prefix is fixed; the rest of the title inside the parentheses is not checked.
		assertTrue(Steps.text(row(lectures, 0), R.id.tv_lectitle).startsWith("행정법 총론 ("));
		assertEquals(View.GONE, row(lectures, 0).findViewById(R.id.iv_downstate).getVisibility());
		ImageView state = row(lectures, 1).findViewById(R.id.iv_downstate);
		assertEquals(View.VISIBLE, state.getVisibility());
		assertEquals(R.drawable.ico_downing, shadowOf(state.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tappingALectureOpensThePlayerLink() throws Exception {
		LectureDetailActivity detail = course(myClass());
		ListView lectures = detail.findViewById(R.id.list_lecture);
		// The player is reached through a link intent with the player scheme and host, not through
		// a component. Its data parameter is a semicolon-terminated list, here for lecture 9001
		// and user test01.
		lectures.performItemClick(row(lectures, 0), 0, 0);
		Uri link = shadowOf(detail).getNextStartedActivity().getData();
		assertEquals(app.getString(R.string.scheme_kg), link.getScheme());
		assertEquals(app.getString(R.string.host_player), link.getHost());
		assertEquals("https://api.lms-host.example/app/V16/zoneplay_play_stream.php", link.getQueryParameter("info-url"));
		assertEquals("9001;301;A1;test01;5001;", link.getQueryParameter("data"));
	}

	@Test
	public void returningFromThePlayerKeepsTheTappedLectureSelected() throws Exception {
		ActivityController<LectureDetailActivity> detail = courseScreen(myClass());
		final ListView lectures = detail.get().findViewById(R.id.list_lecture);
		lectures.performItemClick(row(lectures, 1), 1, 0);
		// Keeps the current adapter so the wait below ends only when the lifecycle round trip has
		// installed a new one. The tapped position must still be selected after that reload.
		final Object played = lectures.getAdapter();
		detail.pause().stop().restart().start().resume();
		Steps.await(() -> lectures.getAdapter() != played);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, lectures.getSelectedItemPosition());
	}

	@Test
	public void packageWithoutItsCourseListExpands() {
		ExpandableListView list = new ExpandableListView(app);
		ArrayList<PackageItem> items = new ArrayList<>();
		// The null argument leaves this package without a course list. Expanding it must still
		// render the group, with ico_2depth_off as its icon.
		items.add(new PackageItem("7", "패키지", "", "", "", 0, 0, "7", "", null, true, ""));
		list.setAdapter(new PackageAdapter(app, list, items));
		list.expandGroup(0);
		ImageView icon = list.getExpandableListAdapter().getGroupView(0, true, null, list).findViewById(R.id.iv_expand);
		assertEquals(R.drawable.ico_2depth_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void courseInfoShowsWhatTheCourseScreenPasses() throws Exception {
		LectureDetailActivity detail = course(myClass());
		// No wait follows the click, so LectureInfoActivity shows only what the course screen put
		// in the intent.
		detail.findViewById(R.id.btn_info).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		LectureInfoActivity info = Robolectric.buildActivity(LectureInfoActivity.class, intent).setup().get();
		assertEquals("박정민", ((TextView) info.findViewById(R.id.tv_prof)).getText().toString());
		assertEquals("행정법 기본", ((TextView) info.findViewById(R.id.tv_course_title)).getText().toString());
		assertEquals(java.time.LocalDate.now().minusDays(10) + " ~ " + java.time.LocalDate.now().plusDays(110),
				((TextView) info.findViewById(R.id.tv_class_period)).getText().toString());
		// This matches the two lectures the course screen listed.
		assertEquals("2", ((TextView) info.findViewById(R.id.tv_class_cnt)).getText().toString());
		assertEquals("행정법", ((TextView) info.findViewById(R.id.tv_class_subject)).getText().toString());
	}

	@Test
	public void eachCourseListsItsOwnFilesThenOneIsFetchedAndOpened() throws Exception {
		MainActivity main = myClass();
		ExpandableListView packages = main.findViewById(R.id.list_package);
		// With nothing expanded, child 2 is group 2, the single course. Its file list is checked
		// first to show it differs from the first course's list.
		packages.performItemClick(packages.getChildAt(2), 2, 0);
		ListView other = files(Robolectric.buildActivity(LectureDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get());
		assertEquals(1, other.getAdapter().getCount());
		assertEquals("품사 정리표.pdf", Steps.text(row(other, 0), R.id.tv_lecdata_title));

		final ListView list = files(course(main));
		// The list's context is the LectureDataActivity built in files. Its shadow is needed below
		// to see the view intent.
		final LectureDataActivity files = (LectureDataActivity) list.getContext();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("행정법 총론 교안.pdf", Steps.text(row(list, 0), R.id.tv_lecdata_title));
		assertEquals("행정행위 판례 정리.pdf", Steps.text(row(list, 1), R.id.tv_lecdata_title));
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.iv_filestate).getVisibility());

		// Tapping a file fetches it into the external files directory before starting the view, so
		// the wait is on the started activity. Afterwards the file must exist, be non-empty and
		// show its stored state in the row.
		list.performItemClick(row(list, 1), 1, 0);
		Steps.await(() -> shadowOf(files).peekNextStartedActivity() != null);
		Intent open = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/pdf", open.getType());
		assertTrue(new java.io.File(app.getExternalFilesDir(null), "행정행위 판례 정리.pdf").length() > 0);
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.iv_filestate).getVisibility());
	}

	/** The files screen that a lecture screen's file button opens, once its list has come. */
	static ListView files(LectureDetailActivity detail) throws InterruptedException {
		final ListView lectures = detail.findViewById(R.id.list_lecture);
		// The course screen is loaded before its file button is clicked.
		Steps.await(() -> lectures.getAdapter() != null);
		detail.findViewById(R.id.btn_lecfile).performClick();
		LectureDataActivity files = Robolectric.buildActivity(LectureDataActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		final ListView list = files.findViewById(R.id.list_lecdata);
		Steps.await(() -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void titleButtonOpensTheDownloadBox() throws Exception {
		MainActivity main = myClass();
		// In the my class title, btn_back opens ZoonPlayerMainActivity instead of going back.
		main.findViewById(R.id.btn_back).performClick();
		assertEquals(ZoonPlayerMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadModeHandsSelectedLecturesToTheDownloadManagerAndDeletesThem() throws Exception {
		final LectureDetailActivity detail = course(myClass());
		final ListView lectures = detail.findViewById(R.id.list_lecture);
		// btn_rightmenu turns on download mode. The tools bar shows, and each row's checkbox, kept
		// as the row's tag under chk_lec, becomes visible.
		detail.findViewById(R.id.btn_rightmenu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_downtools).getVisibility());
		assertEquals(View.VISIBLE, ((View) lectures.getChildAt(0).getTag(R.id.chk_lec)).getVisibility());

		// Trace: row 0 is checked, then select all checks row 1 as well. Unchecking row 1 keeps
		// download enabled through row 0 and brings back the select-all label. Rechecking row 1
		// leaves both lectures selected.
		lectures.performItemClick(lectures.getChildAt(0), 0, 0);
		Button all = detail.findViewById(R.id.btn_allselect);
		assertTrue(detail.findViewById(R.id.btn_download).isEnabled());
		assertEquals("전체선택", all.getText().toString());
		all.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((CheckBox) lectures.getChildAt(1).getTag(R.id.chk_lec)).isChecked());
		lectures.performItemClick(lectures.getChildAt(1), 1, 0);
		assertTrue(detail.findViewById(R.id.btn_download).isEnabled());
		assertEquals("전체선택", all.getText().toString());
		lectures.performItemClick(lectures.getChildAt(1), 1, 0);

		detail.findViewById(R.id.btn_download).performClick();
		// Confirming the dialog closes download mode and hands both lectures to the download
		// manager.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, detail.findViewById(R.id.layout_downtools).getVisibility());
		final ContentsDatabase2 db = ContentsDatabase2.getInstance(app);
		// Downloads finish in the background, so the wait polls until both file records exist.
		// Lecture 9001's file is then checked on disk.
		Steps.await(() -> db.getFileInfoDetail("72", "5001a301", "9001") != null && db.getFileInfoDetail("72", "5001a301", "9002") != null);
		assertTrue(new java.io.File(db.getFileInfoDetail("72", "5001a301", "9001").filePath).length() > 0);

		// Download mode is reopened with only row 0 checked, so deleting removes lecture 9001
		// alone and leaves 9002.
		detail.findViewById(R.id.btn_rightmenu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		lectures.performItemClick(lectures.getChildAt(0), 0, 0);
		detail.findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("선택한 강의가 삭제 되었습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, db.getFileInfoDetail("72", "5001a301", "9001"));
		assertNotNull(db.getFileInfoDetail("72", "5001a301", "9002"));

		// Row 1, lecture 9002, is still downloaded, so downloading it again is refused with the
		// dialog_already_exist toast.
		detail.findViewById(R.id.btn_rightmenu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		lectures.performItemClick(lectures.getChildAt(1), 1, 0);
		detail.findViewById(R.id.btn_download).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.dialog_already_exist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void continueWatchingPlaysTheLastLectureAndItIsMarked() throws Exception {
		MainActivity main = myClass();
		final Object[] saved = new Object[1];
		// Records a play status for lecture 9002 and waits for the reply, so the server has a last
		// played lecture before continue watching is pressed.
		new Adapter().playStatus("1", "9002", "0", "30", app, (api, result) -> saved[0] = result);
		Steps.await(() -> saved[0] != null);

		// On the main screen, btn_rightmenu is continue watching. Its link must point at lecture
		// 9002 from the saved status.
		main.findViewById(R.id.btn_rightmenu).performClick();
		Steps.await(() -> shadowOf(main).peekNextStartedActivity() != null);
		Uri link = shadowOf(main).getNextStartedActivity().getData();
		assertEquals(app.getString(R.string.host_player), link.getHost());
		assertEquals("https://api.service.example/app/V16/zoneplay_play_stream.php", link.getQueryParameter("info-url"));
		assertEquals("9002;301;A2;test01;5001;", link.getQueryParameter("data"));

		ListView lectures = course(main).findViewById(R.id.list_lecture);
		// The course list marks the last played lecture, row 1, with iv_lastlec. Other rows keep
		// the icon invisible rather than gone.
		assertEquals(View.INVISIBLE, row(lectures, 0).findViewById(R.id.iv_lastlec).getVisibility());
		assertEquals(View.VISIBLE, row(lectures, 1).findViewById(R.id.iv_lastlec).getVisibility());
	}

	@Test
	public void continueWatchingWithoutHistoryShowsTheToast() throws Exception {
		// Member 1003 has no play history, so the button shows a toast and starts nothing.
		logIn("1003", "test03");
		MainActivity main = myClass();
		main.findViewById(R.id.btn_rightmenu).performClick();
		Steps.await(() -> ShadowToast.getTextOfLatestToast() != null);
		// Only the end of the message is fixed; text before it is allowed.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("최근 재생 강의 이력이 없습니다."));
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void guestHasNoContinueButton() throws Exception {
		// The mobileguest login with member 0 hides the continue button entirely.
		logIn("0", "mobileguest");
		assertEquals(View.GONE, myClass().findViewById(R.id.btn_rightmenu).getVisibility());
	}
}
