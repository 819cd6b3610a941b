package com.galrolia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.galrolia.adapter.DBmanager;
import com.galrolia.adapter.HttpHelper;
import com.galrolia.common.CUser;

import java.util.function.BooleanSupplier;

/** Shared steps of the start and settings tests. */
class Steps {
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

	/** Idles the main looper until the condition holds or five seconds pass. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static int count(Context context, String sql) {
		SQLiteDatabase db = new DBmanager(context, "UserInfo.db").getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	static void sql(Context context, String sql) {
		SQLiteDatabase db = new DBmanager(context, "UserInfo.db").getWritableDatabase();
		db.execSQL(sql);
		db.close();
	}
}
