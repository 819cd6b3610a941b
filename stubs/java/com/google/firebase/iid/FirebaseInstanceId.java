/*
 * Tokens here are random values made on the device and returned at once, never null, unlike
 * Firebase, whose getToken can return null until its servers issue a token.
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Firebase Instance ID (Google's push token service). The token is made once per
 * install, kept in the app's preferences, and announced to the app's FirebaseInstanceIdService the
 * way Firebase announces a new token.
 */
public class FirebaseInstanceId {
	private static final String PREFS = "com.google.firebase.iid.stand-in";
	private static final String KEY_TOKEN = "token";
	private static FirebaseInstanceId instance;

	private final Context context;

	private FirebaseInstanceId(Context context) {
		this.context = context;
	}

	public static synchronized FirebaseInstanceId getInstance() {
		Context app = currentApplication();
		if (instance == null || instance.context != app) {
			instance = new FirebaseInstanceId(app);
		}
		return instance;
	}

	public synchronized String getToken() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString(KEY_TOKEN, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_TOKEN, token).commit();
			context.startService(new Intent(FirebaseInstanceIdService.ACTION_TOKEN_REFRESH).setPackage(context.getPackageName()));
		}
		return token;
	}

	/** Firebase finds the application through its own start-up provider; this takes the running one. */
	private static Context currentApplication() {
		try {
			return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("no application", e);
		}
	}
}
