package com.galrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrolia.adapter.DBmanager;
import com.galrolia.common.CUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The first tab, my class: packages, courses, lectures, course info, files, continue, download mode. */
@RunWith(GalroliaTestRunner.class)
public class MyClassTest {
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() {
		StandInServer.start();
		SQLiteDatabase db = new DBmanager(app, "UserInfo.db").getWritableDatabase();
		db.execSQL("insert into userinfo (mno, userid, autochk, nick, pushchk) values ('1001', 'test01', 1, '', 1)");
		db.execSQL("insert into appinfo (isfirst, version, notice) values (0, '5.29', 0)");
		db.close();
		CUser.userid = "";
	}

	/** Idles the main looper until the condition holds, for at most five seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** MainActivity with the my class tab loaded. */
	static MainActivity myClass() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		final ExpandableListView list = main.findViewById(R.id.list_package);
		waitFor(() -> list.getExpandableListAdapter() != null);
		return main;
	}

	@Test
	public void myClassListsPackagesWithTheirOwnCoursesThenTheNotice() throws Exception {
		MainActivity main = myClass();
		ExpandableListView list = main.findViewById(R.id.list_package);
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
		assertEquals("공무원 행정직 종합반", text(group, R.id.tv_ptitle));
		assertEquals("패키지", text(group, R.id.tv_teacher));
		assertEquals("행정법 기본강의", text(list.getExpandableListAdapter().getChildView(0, 0, false, null, list), R.id.tv_pctitle));
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("한국사 능력검정 심화", text(list.getExpandableListAdapter().getChildView(1, 0, false, null, list), R.id.tv_pctitle));
		group = list.getExpandableListAdapter().getGroupView(2, false, null, list);
		assertEquals("국어 문법 특강", text(group, R.id.tv_ptitle));
		assertEquals("한소희", text(group, R.id.tv_teacher));
		assertEquals("0%", text(group, R.id.tv_pkgprogress));

		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("겨울 학기 강의가 열렸습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
