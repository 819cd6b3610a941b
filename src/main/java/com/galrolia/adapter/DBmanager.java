/*
 * Opens the app's SQLite database at version 1 and creates its tables on first use. Every
 * statement uses "if not exists", and onUpgrade only runs onCreate again. An upgrade therefore
 * adds tables that are missing but never changes existing tables or their columns.
 */
package com.galrolia.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local store (UserInfo.db): the logged-in user, the push token and choice, app
 * settings, downloaded lectures, dictionary words and vocabulary marks.
 */
public class DBmanager extends SQLiteOpenHelper {
	/**
	 * Raising this number makes onUpgrade run, which only adds missing tables.
	 */
	private static final int DATABASE_VERSION = 1;

	public DBmanager(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// LoginActivity clears this table before every insert, so it holds one row.
		db.execSQL("create table if not exists userinfo (id integer primary key autoincrement, uid text, mno text, userid text, "
				+ "autochk integer default 0, nick text, pushchk integer default 1, userpw text)");
		// pushchk 2: the user has not answered the advertising push question yet.
		db.execSQL("create table if not exists device (device_token text, pushchk integer default 2)");
		db.execSQL("create table if not exists appinfo (jumprate integer default 10000, useSD integer default 0, "
				+ "isfirst integer default 1, version text, notice integer default 0)");
		db.execSQL("create table if not exists download (mno text, lecture text, courseid text, leccode integer, filename text)");
		db.execSQL("create table if not exists free_download (lecdtlcode text, leccode text, courseid text, filename text)");
		// Download screens match rows by courseid and lecture (the lecture's uid), and delete them
		// by filename.
		db.execSQL("create table if not exists time_download (lecture text, courseid text, leccode integer, course_title text, "
				+ "title text, filename text)");
		db.execSQL("create table if not exists dictionary (uid text, word text, desc text, subject1 text, "
				+ "frequency integer default 0, prevQuestion text, scrap integer default 0)");
		db.execSQL("create table if not exists dichistory (uid text, word text, desc text, subject1 text, "
				+ "frequency integer default 0, prevQuestion text, scrap integer default 0)");
		db.execSQL("create table if not exists voca (uid text, word text, meaning text, day integer, week integer, "
				+ "isfinish integer default 0, seen integer default 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Existing tables keep their old columns, so a column added to a create statement reaches
		// only new installs.
		onCreate(db);
	}
}
