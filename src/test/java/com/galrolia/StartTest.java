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
import android.net.Uri;
import android.os.Looper;

import com.galrolia.common.AES256Cipher;
import com.galrolia.common.CUser;
import com.galrolia.common.Constants;
import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
		Robolectric.setupContentProvider(TedPermissionProvider.class, "com.galrolia.tedpermissionprovider");
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS);
	}

	/** A device that has run this version before and answered the push question. */
	void returningDevice() {
		Steps.sql(app, "insert into appinfo (isfirst, version) values (0, '5.29')");
		Steps.sql(app, "insert into device (device_token, pushchk) values ('', 1)");
	}

	IntroActivity launch(Intent intent) {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
		answerPermissions(intro);
		return intro;
	}

	/** Runs the permission screen that TedPermission opened; start() goes on two seconds later. */
	static void answerPermissions(IntroActivity intro) {
		Intent permission = shadowOf(intro).getNextStartedActivity();
		assertEquals(TedPermissionActivity.class.getName(), permission.getComponent().getClassName());
		Robolectric.buildActivity(TedPermissionActivity.class, permission).setup();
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
		assertTrue(intro.isFinishing());

		intro = launch(link("direct", "http://media.example/sample/video_01.wmv"));
		assertEquals(app.getString(R.string.wmv_alert), ShadowToast.getTextOfLatestToast());
		assertFalse(intro.isFinishing());
	}

	/** Waits for the activity that the intro screen opens next. */
	static Intent next(IntroActivity intro) throws InterruptedException {
		Steps.await(() -> shadowOf(intro).peekNextStartedActivity() != null);
		return shadowOf(intro).getNextStartedActivity();
	}

	@Test
	public void firstRunWelcomesAsksForPermissionsAndOpensLogin() throws Exception {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("환영합니다!", shadowOf(welcome).getTitle().toString());
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Dialog permissions = ShadowDialog.getLatestDialog();
		permissions.findViewById(R.id.btn_pchk).performClick();
		answerPermissions(intro);

		assertEquals(LoginActivity.class.getName(), next(intro).getComponent().getClassName());
		assertTrue(intro.isFinishing());
		assertEquals(1, Steps.count(app, "select count(*) from appinfo where isfirst = 0 and version = '5.29'"));
	}

	@Test
	public void savedUserLogsInByItselfAndOpensMain() throws Exception {
		returningDevice();
		Steps.sql(app, "insert into userinfo (mno, userid, autochk, userpw) values ('1001', 'test01', 1, 'pass1234')");

		IntroActivity intro = launch(new Intent(app, IntroActivity.class));
		assertEquals(MainActivity.class.getName(), next(intro).getComponent().getClassName());
		assertEquals("test01", CUser.userid);
		assertEquals("1001", CUser.mno);
	}

	@Test
	public void linkWithoutMovieGoesOnToTheVersionCheck() throws Exception {
		returningDevice();
		IntroActivity intro = launch(link(null, null));
		assertEquals(LoginActivity.class.getName(), next(intro).getComponent().getClassName());
	}
}
