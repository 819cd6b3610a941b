/*
 * Remembers whether the app's preferences were ever saved, using the "saved" flag of a private
 * SharedPreferences file. load copies that flag into PREFERENCE_EXIST, which stays false until
 * load or save runs.
 */
package com.galrolia.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preference file (Constants.PREFERENCE_FILE). PREFERENCE_EXIST tells after load
 * whether it had been saved before.
 */
public class Environments {
	private static final String KEY_SAVED = "saved";

	public static boolean PREFERENCE_EXIST = false;

	public static void load(Context context) {
		SharedPreferences pref = context.getSharedPreferences(Constants.PREFERENCE_FILE, Context.MODE_PRIVATE);
		PREFERENCE_EXIST = pref.getBoolean(KEY_SAVED, false);
	}

	public static void save(Context context) {
		SharedPreferences pref = context.getSharedPreferences(Constants.PREFERENCE_FILE, Context.MODE_PRIVATE);
		pref.edit().putBoolean(KEY_SAVED, true).apply();
		// apply writes in the background, so the static is set at once instead of after the file
		// is written.
		PREFERENCE_EXIST = true;
	}
}
