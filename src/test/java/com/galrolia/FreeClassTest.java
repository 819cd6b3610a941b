/*
 * Covers the free lectures tab of MainActivity and the FreeLectureDetailActivity opened from it,
 * with requests answered by StandInServer. freeTab and lecture are shared helpers: the first opens
 * the tab and waits for the package list adapter, and the second opens the first lecture of the
 * first package and waits for its parts adapter. Tests then check list contents, the player link a
 * part builds, download mode with its selection and deletion, and the title button. loggedIn logs
 * in, inserts an appinfo row and then sets CUser.userid to empty before each test.
 */
package com.galrolia;

import static com.galrolia.MyClassTest.row;
import static com.galrolia.Steps.await;
import static com.galrolia.Steps.text;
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
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.galrolia.common.CUser;
import com.galrolia.zoonplayer.ZoonPlayerFreeMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import standin.StandInServer;

/** The free lectures tab: the list, a lecture's parts, playing, downloading and the free download box. */
@RunWith(GalroliaTestRunner.class)
public class FreeClassTest {
	/**
	 * Application shared by the login, SQL and database calls and by the string lookups in
	 * assertions.
	 */
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() {
		StandInServer.start();
		// Logs in as user 1001 / test01 before MainActivity is built by any test.
		Steps.logIn(app, "1001", "test01");
		Steps.sql(app, "insert into appinfo (isfirst, version, notice) values (?, ?, ?)", 0, "5.29", 20261201);
		// Set to empty after login and before any activity starts.
		CUser.userid = "";
	}

	/** MainActivity switched to the free lectures tab, its list loaded. */
	static MainActivity freeTab() throws InterruptedException {
		// Built with no intent; the tab is switched by selecting it on the bottom bar, and idling
		// lets the fragment change commit.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((BottomNavigationBar) main.findViewById(R.id.navigation)).selectTab(MainActivity.TAB_FREECLASS);
		shadowOf(Looper.getMainLooper()).idle();
		final ExpandableListView list = main.findViewById(R.id.list_package);
		// The package list loads asynchronously, so callers receive the activity only after its
		// adapter is set.
		await(() -> list.getExpandableListAdapter() != null);
		return main;
	}

	/** The first free lecture's parts, opened from the free list. */
	static FreeLectureDetailActivity lecture(MainActivity main) throws InterruptedException {
		ExpandableListView list = main.findViewById(R.id.list_package);
		// Expanding group 0 puts its children into the flat list, so flat position 0 is the
		// package header and position 1 is its first lecture.
		list.expandGroup(0);
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(1), 1, 0);
		// The click only records an intent under Robolectric, so the detail activity is built from
		// that intent by hand.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FreeLectureDetailActivity.class.getName(), intent.getComponent().getClassName());
		FreeLectureDetailActivity detail = Robolectric.buildActivity(FreeLectureDetailActivity.class, intent).setup().get();
		final ListView parts = detail.findViewById(R.id.list_lecture);
		// Lecture parts load asynchronously, like the package list.
		await(() -> parts.getAdapter() != null);
		return detail;
	}

	@Test
	public void freeListShowsCoursesWithTheirLectures() throws Exception {
		ExpandableListView list = freeTab().findViewById(R.id.list_package);
		assertEquals("무료특강", text(list.getRootView(), R.id.tv_apptitle));
		// One package with two lectures; the second lecture's title is read from child position 1.
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals("합격 전략 무료특강", text(list.getExpandableListAdapter().getGroupView(0, false, null, list), R.id.tv_free_package));
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("합격 수기", text(list.getExpandableListAdapter().getChildView(0, 1, false, null, list), R.id.tv_free_course));
	}

	@Test
	public void lectureShowsItsPartsMarkedWhenDownloaded() throws Exception {
		MainActivity main = freeTab();
		ZoneDownloadData done = new ZoneDownloadData();
		done.siteID = "72";
		done.courseID = "freeb12";
		done.lectureID = "1202";
		ContentsDatabase2 db = ContentsDatabase2.getInstance(app);
		// A finished download row for part 1202 is written before the list opens, so only that
		// part should show the downloaded icon.
		db.completeDownload(db.insertDownloadReq(done, "http://media.example/media/lecture-a.mp4", "b"));

		ListView parts = lecture(main).findViewById(R.id.list_lecture);
		assertEquals(2, parts.getAdapter().getCount());
		assertEquals("1강 시험 과목과 일정", text(row(parts, 0), R.id.tv_lectitle));
		assertEquals(View.GONE, row(parts, 0).findViewById(R.id.iv_downstate).getVisibility());
		ImageView state = row(parts, 1).findViewById(R.id.iv_downstate);
		assertEquals(View.VISIBLE, state.getVisibility());
		// Checks that the icon was created from ico_downok, not only that it is visible.
		assertEquals(R.drawable.ico_downok, shadowOf(state.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tappingAPartOpensThePlayerLinkAndWarnsOnMobileData() throws Exception {
		FreeLectureDetailActivity detail = lecture(freeTab());
		ListView parts = detail.findViewById(R.id.list_lecture);
		// Outside download mode a click plays the part and starts a link in the app's own scheme
		// and player host.
		parts.performItemClick(row(parts, 0), 0, 0);
		Uri link = shadowOf(detail).getNextStartedActivity().getData();
		assertEquals(app.getString(R.string.scheme_kg), link.getScheme());
		assertEquals(app.getString(R.string.host_player), link.getHost());
		assertEquals("https://api.lecture.example/app/V16/zoneplay_free_stream.php", link.getQueryParameter("info-url"));
		assertEquals("F100;12;1201;", link.getQueryParameter("data"));
		// A warning about mobile data is shown when playback starts.
		assertEquals(app.getString(R.string.video_3g_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void downloadModeHandsSelectedPartsToTheDownloadManagerAndDeletesThem() throws Exception {
		FreeLectureDetailActivity detail = lecture(freeTab());
		ListView parts = detail.findViewById(R.id.list_lecture);
		detail.findViewById(R.id.btn_rightmenu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_downtools).getVisibility());
		// Selecting one part must enable the download button, while the select-all button keeps
		// its label.
		parts.performItemClick(parts.getChildAt(0), 0, 0);
		assertTrue(detail.findViewById(R.id.btn_down).isEnabled());
		assertEquals("전체선택", ((android.widget.Button) detail.findViewById(R.id.btn_allselect)).getText().toString());
		detail.findViewById(R.id.btn_allselect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Select all checks every part, including row 1.
		assertTrue(((CheckBox) parts.getChildAt(1).getTag(R.id.chk_lec)).isChecked());
		// Clicking row 1 toggles it off and then on again, so both parts are still selected when
		// the download starts.
		parts.performItemClick(parts.getChildAt(1), 1, 0);
		assertTrue(detail.findViewById(R.id.btn_down).isEnabled());
		assertEquals("전체선택", ((android.widget.Button) detail.findViewById(R.id.btn_allselect)).getText().toString());
		parts.performItemClick(parts.getChildAt(1), 1, 0);

		detail.findViewById(R.id.btn_down).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final ContentsDatabase2 db = ContentsDatabase2.getInstance(app);
		// Both parts are downloaded in the background; the test waits until both file rows exist.
		await(() -> db.getFileInfoDetail("72", "freeb12", "1201") != null && db.getFileInfoDetail("72", "freeb12", "1202") != null);

		// Download mode is entered again so that part 0 alone can be selected and deleted.
		detail.findViewById(R.id.btn_rightmenu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		parts.performItemClick(parts.getChildAt(0), 0, 0);
		detail.findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("선택한 강의가 삭제 되었습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, db.getFileInfoDetail("72", "freeb12", "1201"));
		// Only the selected part's row is deleted; part 1202 keeps its row.
		assertNotNull(db.getFileInfoDetail("72", "freeb12", "1202"));
	}

	@Test
	public void partDownloadedBeforeTheListOpenedIsDownloadedAgainAfterItsDeletion() throws Exception {
		MainActivity main = freeTab();
		ZoneDownloadData done = new ZoneDownloadData();
		done.siteID = "72";
		done.courseID = "freeb12";
		done.lectureID = "1202";
		final ContentsDatabase2 db = ContentsDatabase2.getInstance(app);
		db.completeDownload(db.insertDownloadReq(done, "http://media.example/media/lecture-a.mp4", "b"));
		FreeLectureDetailActivity detail = lecture(main);
		ListView parts = detail.findViewById(R.id.list_lecture);
		// Deletes part 1202, which was downloaded before the list opened, then downloads it again
		// in a second round of the same steps.
		for (int button : new int[] {R.id.btn_delete, R.id.btn_down}) {
			detail.findViewById(R.id.btn_rightmenu).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			parts.performItemClick(parts.getChildAt(1), 1, 0);
			detail.findViewById(button).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The row must come back, so the deletion must have cleared the part's downloaded state in
		// the open list.
		await(() -> db.getFileInfoDetail("72", "freeb12", "1202") != null);
	}

	@Test
	public void titleButtonOpensTheFreeDownloadBox() throws Exception {
		MainActivity main = freeTab();
		// On the free tab the title's back button opens the free download box instead of going
		// back.
		main.findViewById(R.id.btn_back).performClick();
		assertEquals(ZoonPlayerFreeMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
