/*
 * Logs the user in with id and password, and opens the join page in a WebViewActivity. The login
 * tap sends the trimmed id, the password and the device token through _api, and the answer comes
 * back in onResponseReceived. After an "OK" result, the member values are taken from the session
 * cookies and the cookies are copied into the WebView cookie store. The user row is then written
 * again and MainActivity replaces this screen.
 */
package com.galrolia;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;

import com.galrolia.adapter.Api;
import com.galrolia.adapter.DBmanager;
import com.galrolia.adapter.HttpHelper;
import com.galrolia.common.CUser;
import com.galrolia.common.Constants;
import com.galrolia.common.IntentModelActivity;
import com.galrolia.common.Util;
import com.galrolia.common.WebViewActivity;
import com.galrolia.container.ApiResult;

import java.net.URLDecoder;
import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * Id and password login, and the join page. A successful login is stored in userinfo with auto-login on, so the next
 * start logs in by itself, and opens MainActivity. Otherwise the server's message is shown.
 */
public class LoginActivity extends IntentModelActivity {
	EditText edit_userid, edit_password;
	/**
	 * After a successful login, the session cookies are read from this helper.
	 */
	HttpHelper hh = new HttpHelper();
	/**
	 * Kept from the tap until the response, so it can be written into the userinfo row.
	 */
	String password = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// Created here because the response handler later calls
		// CookieSyncManager.getInstance().sync().
		CookieSyncManager.createInstance(this);

		edit_userid = (EditText) findViewById(R.id.edit_userid);
		edit_password = (EditText) findViewById(R.id.edit_password);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_join).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_login) {
			password = edit_password.getText().toString();
			// The id is trimmed but the password is sent as typed.
			_api.Login(edit_userid.getText().toString().trim(), password, CUser.device_token, this, this);
		} else if (v.getId() == R.id.btn_join) {
			startActivity(new Intent(this, WebViewActivity.class).putExtra("url", Constants.joinUrl).putExtra("title", "회원가입"));
		}
	}

	@Override
	public void onResponseReceived(int requestCode, Object resultData) {
		// Only the login request is handled. A null result shows the general HTTP alert, and any
		// result other than "OK" (spaces trimmed) shows the server's message.
		if (requestCode != Api.SIGN)
			return;
		if (resultData == null) {
			Util.PopupMessage(this, getResources().getString(R.string.api_http_alert));
			return;
		}
		ApiResult result = (ApiResult) resultData;
		if (!result.result.trim().equals("OK")) {
			Util.ToastMessage(this, result.message);
			return;
		}

		// The session cookies name the member, and the WebView pages share them.
		cookieManager = CookieManager.getInstance();
		List<Cookie> cookies = hh.getCookies();
		for (Cookie cookie : cookies) {
			// The member number and user id are read from two named cookies, URL-decoded.
			if (cookie.getName().equals("PASSONE_IDX")) {
				CUser.mno = URLDecoder.decode(cookie.getValue());
			}
			if (cookie.getName().equals("PASSONE_UID")) {
				CUser.userid = URLDecoder.decode(cookie.getValue());
			}
			// Each cookie is set for its own domain with path and domain attributes, so WebView
			// pages send it too.
			cookieManager.setCookie(cookie.getDomain(), cookie.getName() + "=" + cookie.getValue()
					+ "; path=" + cookie.getPath() + "; domain=" + cookie.getDomain());
		}
		CookieSyncManager.getInstance().sync();
		CUser.autochk = 1;

		SQLiteDatabase db = new DBmanager(this, Constants.DATABASE_NAME).getWritableDatabase();
		// userinfo is emptied before the insert, so it always holds just the latest login.
		db.execSQL("delete from userinfo");
		ContentValues values = new ContentValues();
		values.put("mno", CUser.mno);
		values.put("userid", CUser.userid);
		values.put("autochk", 1);
		values.put("nick", CUser.nickname);
		values.put("pushchk", CUser.pushchk);
		values.put("userpw", password);
		db.insert("userinfo", "", values);
		db.close();

		// finish() removes the login screen, so back from the main screen does not return to it.
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
