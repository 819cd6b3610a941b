package com.galrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galrolia.adapter.DBmanager;
import com.galrolia.common.CUser;
import com.galrolia.common.Constants;
import com.galrolia.common.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The settings tab as the main screen shows it. */
@RunWith(GalroliaTestRunner.class)
public class SettingFragmentTest {
	Context app = RuntimeEnvironment.getApplication();
	MainActivity main;

	@Before
	public void logIn() {
		Steps.newProcess();
		Steps.sql(app, "insert into userinfo (mno, userid, autochk, userpw) values ('1001', 'test01', 1, 'pass1234')");
		Steps.sql(app, "insert into device (device_token, pushchk) values ('token', 1)");
	}

	/** Opens the main screen and taps the settings tab of its bottom bar. */
	void openSettings() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup tabs = main.findViewById(com.ashokvarma.bottomnavigation.R.id.bottom_navigation_bar_item_container);
		tabs.getChildAt(MainActivity.TAB_SETTING).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noticeQnaAndFaqOpenTheirPages() {
		openSettings();
		int[] rows = {R.id.layout_notice, R.id.layout_qna, R.id.layout_faq};
		String[] urls = {"http://api.service.example/galrolia/V12/smart.html", Constants.qnaUrl, Constants.faqUrl};
		String[] titles = {"공지사항", "문의하기", "FAQ"};
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(urls[i], next.getStringExtra("url"));
			assertEquals(titles[i], next.getStringExtra("title"));
		}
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
	public void deleteAllVideosEmptiesInternalStorageAndItsDownloads() throws Exception {
		File dir = app.getExternalFilesDir(null);
		File video = new File(dir, "lecture1.mp4");
		assertTrue(video.createNewFile());
		SQLiteDatabase db = new DBmanager(app, "UserInfo.db").getWritableDatabase();
		db.execSQL("insert into download (mno, filename) values ('7', ?)", new Object[]{video.getPath()});
		db.execSQL("insert into download (mno, filename) values ('7', '/elsewhere/lecture2.mp4')");
		db.close();

		openSettings();
		main.findViewById(R.id.btn_indelete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("동영상 파일을 전부 삭제하시겠습니까?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(video.exists());
		assertEquals(1, Steps.count(app, "select count(*) from download"));
	}

	@Test
	public void sdCardChoiceIsRefusedWithoutACard() {
		openSettings();
		CheckBox sd = main.findViewById(R.id.chk_sd);
		sd.performClick();
		assertFalse(sd.isChecked());
		assertEquals("SD카드가 장착되어있지 않습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("SD카드가 없습니다.", ((TextView) main.findViewById(R.id.tv_usesd)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.btn_sddelete).getVisibility());
	}

	@Test
	@Config(shadows = ShadowContextWithSdCard.class)
	public void sdCardChoiceIsKeptAndItsVideosDeleted() throws Exception {
		File video = new File(ShadowContextWithSdCard.sdCard(), "lecture3.mp4");
		assertTrue(video.createNewFile());
		openSettings();
		CheckBox sd = main.findViewById(R.id.chk_sd);
		sd.performClick();
		assertTrue(sd.isChecked());
		assertTrue(CUser.isExternal);
		assertEquals(1, Steps.count(app, "select useSD from appinfo"));

		main.findViewById(R.id.btn_sddelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(video.exists());
	}

	/** A device with a removable card: a second app files dir. */
	@Implements(className = "android.app.ContextImpl")
	public static class ShadowContextWithSdCard extends ShadowContextImpl {
		static File sdCard() {
			File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sdcard");
			dir.mkdirs();
			return dir;
		}

		@Implementation
		@Override
		protected File[] getExternalFilesDirs(String type) {
			return new File[]{getExternalFilesDir(type), sdCard()};
		}
	}
}
