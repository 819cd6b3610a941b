/*
 * Drives the settings tab of MainActivity through its rows and buttons. It checks the activities
 * started, dialogs, toasts, rows in the app database and static CUser fields. Each test starts
 * from reset static state with saved user 1001/test01 and one device row whose push flag is 1;
 * openSettings then builds MainActivity and taps the tab. Steps.await covers results that arrive
 * from other threads, such as the push reply and the speed download. ShadowContextWithSdCard adds
 * a removable card for the one test that needs it.
 */
package com.galrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrolia.common.CUser;
import com.galrolia.common.WebViewActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import standin.StandInServer;

/** The settings tab as the main screen shows it. */
@RunWith(GalroliaTestRunner.class)
public class SettingFragmentTest {
	Context app = RuntimeEnvironment.getApplication();
	MainActivity main;

	@BeforeClass
	public static void server() {
		// Started once for the class, before any test runs.
		StandInServer.start();
	}

	@Before
	public void logIn() {
		// newProcess runs first so that static user fields and cookies left by an earlier test
		// don't carry over.
		Steps.newProcess();
		Steps.logIn(app, "1001", "test01");
		// The push flag 1 is why the push checkbox starts checked in pushChoiceIsSentAndKept.
		Steps.sql(app, "insert into device (device_token, pushchk) values (?, ?)", "token", 1);
	}

	/** Opens the main screen and taps the settings tab of its bottom bar. */
	void openSettings() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The bar's item container holds one child per tab, so TAB_SETTING serves as a child
		// index.
		ViewGroup tabs = main.findViewById(com.ashokvarma.bottomnavigation.R.id.bottom_navigation_bar_item_container);
		tabs.getChildAt(MainActivity.TAB_SETTING).performClick();
		// Idling runs the work the click posts, so the settings views exist before findViewById
		// looks for them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noticeRowOpensItsPage() {
		openSettings();
		main.findViewById(R.id.layout_notice).performClick();
		// getNextStartedActivity takes the intent off the queue.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://api.service.example/galrolia/V12/smart.html", next.getStringExtra("url"));
		assertEquals("공지사항", next.getStringExtra("title"));
	}

	@Test
	public void logoutClearsTheUserAndOpensLogin() {
		openSettings();
		main.findViewById(R.id.btn_logout).performClick();

		assertEquals("", CUser.userid);
		assertEquals(0, Steps.count(app, "select count(*) from userinfo"));
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void storageBarsAndDeletingAllVideos() throws Exception {
		// 1 GiB of shared storage in 4 KiB blocks, a quarter of it free
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Worked number: 262144 blocks of 4096 bytes are 1 GiB, shown as max 1024 (MiB). The 65536
		// free blocks are 256 MiB, so progress is 1024 - 256 = 768 and the text reads 0.25GB
		// available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 65536, 65536);
		File dir = app.getExternalFilesDir(null);
		File video = new File(dir, "lecture1.mp4");
		// 512 KiB of zeros, small enough that the used figure still reads 0GB.
		Files.write(video.toPath(), new byte[512 * 1024]);
		Steps.sql(app, "insert into download (mno, filename) values (?, ?)", "7", video.getPath());
		// The second row names a file outside the app dir; after all videos are deleted, one of
		// the two rows is still expected.
		Steps.sql(app, "insert into download (mno, filename) values (?, ?)", "7", "/elsewhere/lecture2.mp4");

		openSettings();
		ProgressBar internal = main.findViewById(R.id.progress_internal);
		assertEquals(1024, internal.getMax());
		assertEquals(768, internal.getProgress());
		assertEquals("0.25GB 사용가능 (0GB 사용 중)", ((TextView) main.findViewById(R.id.tv_usein)).getText().toString());

		main.findViewById(R.id.btn_indelete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("동영상 파일을 전부 삭제하시겠습니까?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idle runs what the confirm click posted before the file and the table are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(video.exists());
		assertEquals(1, Steps.count(app, "select count(*) from download"));
	}

	@Test
	public void sdCardChoiceIsRefusedWithoutACard() {
		openSettings();
		CheckBox sd = main.findViewById(R.id.chk_sd);
		// Without the card shadow, getExternalFilesDirs gives only the app's own dir. The choice
		// is refused, the checkbox stays unchecked and the card delete button is GONE.
		sd.performClick();
		assertFalse(sd.isChecked());
		assertEquals("SD카드가 장착되어있지 않습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("SD카드가 없습니다.", ((TextView) main.findViewById(R.id.tv_usesd)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.btn_sddelete).getVisibility());
	}

	@Test
	@Config(shadows = ShadowContextWithSdCard.class)
	public void sdCardChoiceIsKeptAndItsVideosDeleted() throws Exception {
		// Created before the screen opens, so there is a video on the card to delete.
		File video = new File(ShadowContextWithSdCard.sdCard(), "lecture3.mp4");
		assertTrue(video.createNewFile());
		openSettings();
		CheckBox sd = main.findViewById(R.id.chk_sd);
		sd.performClick();
		assertTrue(sd.isChecked());
		assertTrue(CUser.isExternal);
		// count reads the first column of the first row, so here it returns the stored useSD flag,
		// not a row count.
		assertEquals(1, Steps.count(app, "select useSD from appinfo"));

		main.findViewById(R.id.btn_sddelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(video.exists());
	}

	@Test
	public void pushChoiceIsSentAndKept() throws Exception {
		openSettings();
		CheckBox push = main.findViewById(R.id.chk_push);
		assertTrue(push.isChecked());
		// The notice comes back from the server off the main thread, so await idles until an
		// AlertDialog with the expected title is the latest.
		push.performClick();
		Steps.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "광고성 푸시 알림 수신 동의 안내".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(notice).getMessage().toString().contains("해당 기기 알림 수신거부 처리 완료"));
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(push.isChecked());
		assertEquals(0, CUser.pushchk);
		// The static flag and the device row are both expected at 0 once the notice is accepted.
		assertEquals(0, Steps.count(app, "select pushchk from device"));
	}

	@Test
	public void pushChoiceRefusedByTheServerIsUndone() throws Exception {
		// With the device token emptied, the request is expected to fail: the checkbox must return
		// to checked and the stored flag stays 1.
		Steps.sql(app, "update device set device_token = ?", "");
		openSettings();
		CheckBox push = main.findViewById(R.id.chk_push);
		push.performClick();
		Steps.await(() -> push.isChecked());

		assertTrue(push.isChecked());
		assertEquals("서버와의 통신에 일시적으로 문제가 발생되었습니다. 차후 다시 시도해주세요.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Steps.count(app, "select pushchk from device"));
	}

	@Test
	public void speedTestFetchesTheTestFileAndShowsItsBand() throws Exception {
		openSettings();
		main.findViewById(R.id.btn_speedtest).performClick();
		Dialog speed = ShadowDialog.getLatestDialog();
		TextView rate = speed.findViewById(R.id.tv_speedrate);
		// The rate label stays empty until the download ends, so its text signals that the test
		// run is over.
		Steps.await(() -> rate.getText().length() > 0);

		// The rate is a whole number of kb/s; the band text checked next is the one expected for
		// it.
		assertTrue(rate.getText().toString().matches("속도: \\d+kb/s"));
		assertEquals("수강에 적합하지 않습니다.", ((TextView) speed.findViewById(R.id.tv_speedstate)).getText().toString());
		ProgressBar progress = speed.findViewById(R.id.down_progress);
		// A full bar: progress equals max and max is positive.
		assertEquals(progress.getMax(), progress.getProgress());
		assertTrue(progress.getMax() > 0);
		assertTrue(new File(app.getExternalFilesDir(null), "test.mp4").exists());
	}

	@Test
	public void speedTestErrorIsReportedAndCancelIsQuiet() throws Exception {
		openSettings();
		SettingFragment settings = (SettingFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
		// Pointing testurl at a missing file makes the download fail.
		settings.testurl = "http://cdn.example/gosi/missing.mp4";
		main.findViewById(R.id.btn_speedtest).performClick();
		Steps.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "다시 시도해주세요..".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals("다시 시도해주세요..", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the error, the speed dialog (found by its cancel button) must no longer be
		// showing.
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_dcancel) != null
				&& ShadowDialog.getLatestDialog().isShowing());

		// a server that takes the connection and never answers
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Port 0 takes a free port on the loopback address. A backlog of 1 is enough for the one
		// download connection.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		settings.testurl = "http://127.0.0.1:" + silent.getLocalPort() + "/gosi/test.mp4";
		main.findViewById(R.id.btn_speedtest).performClick();
		Dialog speed = ShadowDialog.getLatestDialog();
		// cancel once the download is waiting on the server
		silent.setSoTimeout(5000);
		Socket waiting = silent.accept();
		speed.findViewById(R.id.btn_dcancel).performClick();
		File testFile = new File(app.getExternalFilesDir(null), "test.mp4");
		// Cancel counts as done when the test file is gone and drmdownload is cleared.
		Steps.await(() -> !testFile.exists() && settings.drmdownload == null);

		assertFalse(speed.isShowing());
		assertFalse(testFile.exists());
		// The same AlertDialog instance as before means the cancel showed no error.
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
		waiting.close();
		silent.close();
	}

	@Test
	public void speedTestGoesOnWhenTheScreenTurns() throws Exception {
		openSettings();
		SettingFragment settings = (SettingFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		settings.testurl = "http://127.0.0.1:" + server.getLocalPort() + "/gosi/test.mp4";
		main.findViewById(R.id.btn_speedtest).performClick();
		server.setSoTimeout(5000);
		// The accepted socket holds the download open, so the recreate happens mid-transfer.
		Socket download = server.accept();
		// the screen is rebuilt while the test file comes
		main.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// The fragment that started the download is no longer attached to the rebuilt activity.
		assertFalse(settings.isAdded());
		// A minimal HTTP reply: Content-Length 4 matches the four body bytes, and Connection:
		// close ends the response when the socket closes.
		download.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\nConnection: close\r\n\r\ntest".getBytes());
		download.close();
		// Passes only if the detached fragment still clears drmdownload once the transfer ends.
		Steps.await(() -> settings.drmdownload == null);
		server.close();
	}

	/** A device with a removable card: a second app files dir. */
	@Implements(className = "android.app.ContextImpl")
	public static class ShadowContextWithSdCard extends ShadowContextImpl {
		/**
		 * The card is an sdcard folder under the cache dir. mkdirs makes it exist before a test
		 * writes into it.
		 */
		static File sdCard() {
			File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sdcard");
			dir.mkdirs();
			return dir;
		}

		/**
		 * Returns two entries, the usual app dir and then the card, so the device shows a second
		 * storage volume.
		 */
		@Implementation
		@Override
		protected File[] getExternalFilesDirs(String type) {
			return new File[]{getExternalFilesDir(type), sdCard()};
		}
	}
}
