/*
 * Drives LoginActivity through its form against StandInServer and checks both outcomes. A correct
 * password finishes the screen, starts MainActivity, sets CUser.mno and stores the account in the
 * local userinfo table. A wrong password keeps the screen open and shows the server's message as a
 * toast. The server starts once for the class, and Steps.newProcess runs before every test.
 */
package com.galrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.galrolia.adapter.DBmanager;
import com.galrolia.common.CUser;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(GalroliaTestRunner.class)
public class LoginActivityTest {

	@BeforeClass
	public static void server() {
		StandInServer.start();
	}

	@Before
	public void newProcess() {
		Steps.newProcess();
	}

	/**
	 * Builds and fully sets up a new LoginActivity, fills both fields and clicks login. The result
	 * arrives later, so callers wait with Steps.await before checking anything.
	 */
	static LoginActivity logIn(String userid, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_userid)).setText(userid);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	@Test
	public void loginKeepsTheUserForAutoLoginAndOpensMain() throws Exception {
		LoginActivity login = logIn("test01", "pass1234");
		Steps.await(login::isFinishing);

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1001", CUser.mno);
		Context app = RuntimeEnvironment.getApplication();
		// Reads the same database file the app writes. Exactly one row is expected after one
		// login, with autochk 1 and the typed password kept for auto login.
		SQLiteDatabase db = new DBmanager(app, "UserInfo.db").getReadableDatabase();
		Cursor c = db.rawQuery("select mno, userid, autochk, userpw from userinfo", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("1001", c.getString(0));
		assertEquals("test01", c.getString(1));
		assertEquals(1, c.getInt(2));
		assertEquals("pass1234", c.getString(3));
		c.close();
		db.close();
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		LoginActivity login = logIn("test01", "wrong");
		// Waits on the toast rather than on isFinishing, because a refused login never finishes
		// the activity.
		Steps.await(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("아이디 또는 비밀번호가 일치하지 않습니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(!login.isFinishing());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}
}
