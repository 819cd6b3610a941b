/*
 * Helpers shared by the tests: a reset of static user state, a saved login, polling of the main
 * looper for a condition, and one-off SQL against UserInfo.db through DBmanager. Each SQL helper
 * opens and closes its own database handle.
 */
package com.galrolia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galrolia.adapter.DBmanager;
import com.galrolia.adapter.HttpHelper;
import com.galrolia.common.CUser;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Shared steps of the app's and the player's tests. */
public class Steps {
	/** The app's process starts with no user: CUser and the session cookies are static. */
	static void newProcess() {
		CUser.userid = "";
		CUser.mno = "";
		CUser.autochk = 0;
		CUser.pushchk = 1;
		CUser.device_token = "";
		CUser.isExternal = false;
		new HttpHelper().clearCookie();
	}

	/** The saved user that the app logs in with (password pass1234, automatic login on). */
	static void logIn(Context context, String mno, String userid) {
		// Deleting first keeps exactly one saved user.
		sql(context, "delete from userinfo");
		sql(context, "insert into userinfo (mno, userid, autochk, nick, userpw) values (?, ?, 1, '', 'pass1234')", mno, userid);
	}

	/** Idles the main looper until the condition holds, for at most five seconds; fails if it never does. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		await(0, condition);
	}

	/** The same, moving the looper's clock on by stepMillis at each turn, for the player's timers. */
	public static void await(long stepMillis, BooleanSupplier condition) throws InterruptedException {
		// 250 turns of 20 ms sleep come to about five seconds of real time. With stepMillis 0,
		// idleFor runs only tasks already due; with 100, the looper clock moves on up to 25 s in
		// all.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
		}
		// Checked once more so that timing out fails through the assertion.
		assertTrue(condition.getAsBoolean());
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static int count(Context context, String sql, Object... args) {
		SQLiteDatabase db = new DBmanager(context, "UserInfo.db").getReadableDatabase();
		// The arguments become strings because rawQuery binds only String[]; for example, 701
		// becomes "701".
		Cursor c = db.rawQuery(sql, Arrays.stream(args).map(String::valueOf).toArray(String[]::new));
		c.moveToFirst();
		// Reads the first column of the first row, so a query such as select pushchk returns the
		// flag itself.
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	static void sql(Context context, String sql, Object... args) {
		SQLiteDatabase db = new DBmanager(context, "UserInfo.db").getWritableDatabase();
		// execSQL binds the arguments as given, without turning them into strings.
		db.execSQL(sql, args);
		db.close();
	}
}
