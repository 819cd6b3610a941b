/*
 * Always returns the same object, unlike Firebase, whose getInstance needs the default FirebaseApp
 * to be initialized.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (Google's crash reporting): the user id and custom keys that
 * would go with a crash report are written to the log.
 */
public class FirebaseCrashlytics {
	private static final String TAG = "Crashlytics";
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void setUserId(String identifier) {
		Log.d(TAG, "user id: " + identifier);
	}

	public void setCustomKey(String key, String value) {
		Log.d(TAG, key + " = " + value);
	}

	public void setCustomKey(String key, boolean value) {
		Log.d(TAG, key + " = " + value);
	}

	public void setCustomKey(String key, int value) {
		Log.d(TAG, key + " = " + value);
	}
}
