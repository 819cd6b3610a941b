package com.galrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.galrolia.adapter.DBmanager;
import com.galrolia.common.AES256Cipher;
import com.galrolia.common.Constants;
import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The app's start from the launcher activity: welcome, permissions, version check, login, links. */
@RunWith(GalroliaTestRunner.class)
public class StartTest {
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void grantPermissions() {
		Robolectric.setupContentProvider(TedPermissionProvider.class, "com.galrolia.tedpermissionprovider");
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS);
	}

	/** A device that has run this version before and answered the push question. */
	void returningDevice() {
		SQLiteDatabase db = new DBmanager(app, "UserInfo.db").getWritableDatabase();
		db.execSQL("insert into appinfo (isfirst, version) values (0, '5.29')");
		db.execSQL("insert into device (device_token, pushchk) values ('', 1)");
		db.close();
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
}
