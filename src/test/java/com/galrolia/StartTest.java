/*
 * Starts IntroActivity in several device states and follows it through the welcome dialog, the
 * TedPermission screen, the version check, push consent, automatic login and movie links. Each
 * test resets static state, registers the TedPermission provider and grants two permissions. Most
 * tests also seed a returning device. launch builds IntroActivity and answers the permission
 * screen, after which start() runs on a two-second delay. next polls for what IntroActivity opens,
 * since some steps end on server replies.
 */
package com.galrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.galrolia.common.AES256Cipher;
import com.galrolia.common.CUser;
import com.galrolia.common.Constants;
import com.google.firebase.iid.FirebaseInstanceId;
import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInServer;

/** The app's start from the launcher activity: welcome, permissions, version check, login, links. */
@RunWith(GalroliaTestRunner.class)
public class StartTest {
	Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void server() {
		StandInServer.start();
	}

	@Before
	public void grantPermissions() {
		Steps.newProcess();
		// The provider is set up by hand because the content provider is not created on its own in
		// these tests.
		Robolectric.setupContentProvider(TedPermissionProvider.class, "com.galrolia.tedpermissionprovider");
		// Granted up front so the permission screen finishes without a prompt;
		// refusedPermissionEndsTheApp denies one of them again.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS);
	}

	/** A device that has run this version before and answered the push question. */
	void returningDevice() {
		// isfirst 0 with the current version skips the welcome dialog. pushchk 1 skips the consent
		// question, which pushConsentIsAskedAndTheAnswerKept gets by storing 2.
		Steps.sql(app, "insert into appinfo (isfirst, version) values (?, ?)", 0, "5.29");
		Steps.sql(app, "insert into device (device_token, pushchk) values (?, ?)", "", 1);
	}

	IntroActivity launch(Intent intent) {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
		answerPermissions(intro);
		return intro;
	}

	/** Runs the permission screen that TedPermission opened; start() goes on two seconds later. */
	static void answerPermissions(IntroActivity intro) {
		// getNextStartedActivity consumes the intent, so next() later sees only what comes after
		// the permission screen.
		Intent permission = shadowOf(intro).getNextStartedActivity();
		assertEquals(TedPermissionActivity.class.getName(), permission.getComponent().getClassName());
		Robolectric.buildActivity(TedPermissionActivity.class, permission).setup();
		// Two seconds of looper time let the delayed start() run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	Intent link(String moviekind, String movieurl) {
		Uri.Builder uri = Uri.parse("galrolia://movie").buildUpon();
		if (moviekind != null)
			uri.appendQueryParameter("moviekind", moviekind).appendQueryParameter("movieurl", AES256Cipher.encrypt(movieurl, Constants.aesKey));
		return new Intent(Intent.ACTION_VIEW, uri.build(), app, IntroActivity.class);
	}

	@Test
	public void directMovieLinkIsTakenAndWmvRefused() {
		returningDevice();
		IntroActivity intro = launch(link("direct", "http://media.example/sample/video_01.mp4"));
		// An accepted mp4 link ends the intro screen.
		assertTrue(intro.isFinishing());

		intro = launch(link("direct", "http://media.example/sample/video_01.wmv"));
		// A wmv link is refused with a toast, and the screen stays.
		assertEquals(app.getString(R.string.wmv_alert), ShadowToast.getTextOfLatestToast());
		assertFalse(intro.isFinishing());

		// a second link reaches the running intro screen
		intro.onNewIntent(link("direct", "http://media.example/sample/video_01.mp4"));
		assertTrue(intro.isFinishing());
	}

	/** Waits for the activity that the intro screen opens next. */
	static Intent next(IntroActivity intro) throws InterruptedException {
		// peek waits without consuming; the get then takes the intent off the queue.
		Steps.await(() -> shadowOf(intro).peekNextStartedActivity() != null);
		return shadowOf(intro).getNextStartedActivity();
	}

	@Test
	public void firstRunWelcomesAsksForPermissionsAndOpensLogin() throws Exception {
		// With no appinfo row, the first-run welcome appears right after setup.
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("환영합니다!", shadowOf(welcome).getTitle().toString());
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Dialog permissions = ShadowDialog.getLatestDialog();
		// The dialog's button starts TedPermission, answered the same way as in launch.
		permissions.findViewById(R.id.btn_pchk).performClick();
		answerPermissions(intro);

		assertEquals(LoginActivity.class.getName(), next(intro).getComponent().getClassName());
		assertTrue(intro.isFinishing());
		// The first run stores isfirst 0 with version 5.29, the same state returningDevice seeds.
		assertEquals(1, Steps.count(app, "select count(*) from appinfo where isfirst = ? and version = ?", 0, "5.29"));
	}

	@Test
	public void savedUserLogsInByItselfAndOpensMain() throws Exception {
		returningDevice();
		// A saved user with autochk 1 lets the app log in without the login screen.
		Steps.logIn(app, "1001", "test01");

		IntroActivity intro = launch(new Intent(app, IntroActivity.class));
		assertEquals(MainActivity.class.getName(), next(intro).getComponent().getClassName());
		assertEquals("test01", CUser.userid);
		assertEquals("1001", CUser.mno);
	}

	@Test
	public void linkWithoutMovieGoesOnToTheVersionCheck() throws Exception {
		returningDevice();
		// A link with no movie parameters carries no movie, so start goes on to the version check;
		// with no saved user, it ends at LoginActivity.
		IntroActivity intro = launch(link(null, null));
		assertEquals(LoginActivity.class.getName(), next(intro).getComponent().getClassName());
	}

	@Test
	public void maintenanceMessageEndsTheApp() throws Exception {
		returningDevice();
		// verUrl is static; the finally puts back the base URL so later tests get the normal
		// version reply.
		Constants.verUrl = "http://api.service.example/maintenance/";
		try {
			IntroActivity intro = launch(new Intent(app, IntroActivity.class));
			// The version reply arrives off the main thread, so the dialog is awaited.
			Steps.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("서버 점검중입니다. 오전 6시에 다시 이용해 주세요.", shadowOf(notice).getMessage().toString());
			notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(intro.isFinishing());
		} finally {
			Constants.verUrl = "http://api.service.example/";
		}
	}

	@Test
	public void forcedUpdateOnlyOffersTheStore() throws Exception {
		returningDevice();
		Constants.verUrl = "http://api.service.example/forced/";
		try {
			IntroActivity intro = launch(new Intent(app, IntroActivity.class));
			Steps.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("현재버전: 5.29\n최신버전: 5.30", shadowOf(update).getMessage().toString());
			// A forced update can't be dismissed: the dialog is not cancelable and its negative
			// button is GONE.
			assertFalse(shadowOf(update).isCancelable());
			assertEquals(View.GONE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
			update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent store = shadowOf(intro).getNextStartedActivity();
			assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.galrolia"), store.getData());
			// The store opens but the intro screen stays.
			assertFalse(intro.isFinishing());
		} finally {
			Constants.verUrl = "http://api.service.example/";
		}
	}

	@Test
	public void pushConsentIsAskedAndTheAnswerKept() throws Exception {
		Steps.sql(app, "insert into appinfo (isfirst, version) values (?, ?)", 0, "5.29");
		// pushchk 2 brings the consent question right after setup, before any permission screen.
		// This test therefore builds IntroActivity directly and answers permissions afterwards.
		Steps.sql(app, "insert into device (device_token, pushchk) values (?, ?)", "", 2);
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.event_push_agree), shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The consent notice depends on a server reply, so the test waits for any dialog other
		// than the question.
		Steps.await(() -> ShadowAlertDialog.getLatestAlertDialog() != question);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("광고성 푸시 알림 수신 동의 안내", shadowOf(notice).getTitle().toString());
		assertTrue(shadowOf(notice).getMessage().toString().contains("해당 기기 알림 수신동의 처리 완료"));
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, CUser.pushchk);
		assertEquals(1, Steps.count(app, "select pushchk from device"));
		answerPermissions(intro);
		assertEquals(LoginActivity.class.getName(), next(intro).getComponent().getClassName());
	}

	@Test
	public void pushTokenIsMadeOnceKeptAndRefreshed() throws Exception {
		returningDevice();
		IntroActivity intro = launch(new Intent(app, IntroActivity.class));
		// The stored token must equal the one FirebaseInstanceId reports, in exactly one device
		// row with pushchk 1.
		String token = FirebaseInstanceId.getInstance().getToken();
		assertEquals(token, CUser.device_token);
		assertEquals(1, Steps.count(app, "select count(*) from device where pushchk = 1 and device_token = ?", token));

		// the token service hears of the new token
		Intent refresh = shadowOf(app).getNextStartedService();
		assertEquals("com.google.firebase.INSTANCE_ID_EVENT", refresh.getAction());
		CUser.device_token = "";
		Robolectric.buildService(FirebaseIntentService.class, refresh).create().startCommand(0, 1);
		assertEquals(token, CUser.device_token);
		assertEquals(1, Steps.count(app, "select count(*) from device where pushchk = 1 and device_token = ?", token));
		// The refresh starts no further service.
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void refusedPermissionEndsTheApp() throws Exception {
		// Denied before launch, so the permission screen actually asks.
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_NUMBERS);
		returningDevice();
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		Intent permission = shadowOf(intro).getNextStartedActivity();
		TedPermissionActivity ask = Robolectric.buildActivity(TedPermissionActivity.class, permission).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
		// The request is answered by hand with one denied result, as the system dialog would
		// report it.
		ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("권한을 설정하지 않아 앱을 종료합니다.", shadowOf(end).getMessage().toString());
		end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(intro.isFinishing());
	}
}
