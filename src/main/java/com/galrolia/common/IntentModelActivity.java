/*
 * Gives its subclasses view helpers, a stored login session and a default API response handler.
 * loadUserInfo reads the userinfo, device and appinfo tables through DBmanager into static CUser
 * fields, then copies the user id, member number and name into cookies via HttpHelper. logout
 * reverses this by clearing both cookie stores, blanking the CUser id fields and deleting the
 * userinfo rows, so a later loadUserInfo finds no user. Buttons set up with setTitleButton report
 * to onClick, which is empty here.
 */
package com.galrolia.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrolia.R;
import com.galrolia.adapter.Adapter;
import com.galrolia.adapter.DBmanager;
import com.galrolia.adapter.HttpHelper;
import com.galrolia.adapter.OnResponseListener;
import com.galrolia.container.ApiResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class IntentModelActivity extends Activity implements View.OnClickListener,
		OnResponseListener {

	public boolean isMain = false;

	protected IntentModelActivity self = this;
	protected Adapter _api = new Adapter();
	public CookieManager cookieManager;
	HttpHelper hh = new HttpHelper();
	protected boolean finish_alert = false;

	SQLiteDatabase db;
	DBmanager db_manager;

	protected static final int HOME = 0x000F;

	/**
	 * Looks up the ProgressBar twice. Max is set first so that curr is clamped against the new
	 * range, not the old one.
	 */
	public void setProgress(int res, int Max, int curr) {
		((ProgressBar) findViewById(res)).setMax(Max);
		((ProgressBar) findViewById(res)).setProgress(curr);
	}

	public void setText(int res, String str) {
		((TextView) findViewById(res)).setText(str);
	}

	/**
	 * Yields "35" plus 13 digits, each the last digit of one Build field's length, for 15
	 * characters in all; e.g. a BOARD of length 12 adds the digit 2. Devices whose fields have the
	 * same lengths get the same value.
	 */
	public String getDeviceID() {
		// Build 정보 길이로 만든 기기 식별값
		String m_szDevIDShort = "35" + (Build.BOARD.length() % 10)
				+ (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
				+ (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10)
				+ (Build.HOST.length() % 10) + (Build.ID.length() % 10)
				+ (Build.MANUFACTURER.length() % 10)
				+ (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
				+ (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
				+ (Build.USER.length() % 10);

		return m_szDevIDShort;
	}

	/**
	 * Downloads synchronously on the calling thread and decodes the stream into a Drawable. A
	 * malformed URL or an I/O error only prints a stack trace and leaves the ImageView as it was.
	 */
	public void setImageFromURL(int res, String imageURL) {

		try {
			URL url = new URL(imageURL);
			URLConnection conn = url.openConnection();

			InputStream is = conn.getInputStream();
			Drawable d = Drawable.createFromStream(is, "src");

			((ImageView) findViewById(res)).setImageDrawable(d);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setImageResource(int res, int image_id) {
		((ImageView) findViewById(res)).setImageResource(image_id);
	}

	/**
	 * c must be an Activity or the cast throws ClassCastException. After finish(), System.exit(0)
	 * ends the whole process, not just this screen.
	 */
	public static void closeActivity(Context c) {
		((Activity) c).finish();
		System.exit(0);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Shows the button and routes its clicks to this.onClick, so a subclass handles every title
	 * button in one override and tells them apart by the View passed in.
	 */
	public void setTitleButton(ImageButton ib, int res) {
		ib.setImageResource(res);
		ib.setVisibility(View.VISIBLE);
		ib.setOnClickListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Clears the HttpHelper cookies and all WebView cookies first. It then sets the CUser id
	 * fields to empty strings and deletes every userinfo row.
	 */
	public void logout() {

		DBmanager db_manager;
		db_manager = new DBmanager(this, Constants.DATABASE_NAME);
		SQLiteDatabase db = db_manager.getReadableDatabase();
		hh.clearCookie();

		// 웹뷰 쿠키관리 클래스 가져오기
		CookieManager cookieManager = CookieManager.getInstance();
		// 웹뷰 쿠키 삭제
		cookieManager.removeAllCookie();

		CUser.mno = "";
		CUser.userid = "";
		CUser.username = "";

		String sql = "delete from userinfo";
		db.execSQL(sql);

		if (db != null)
			db.close();
	}

	/**
	 * Each table is read in its own try block with a silent catch, so an exception in one table
	 * does not stop the others from loading. A table with no rows leaves its CUser fields as they
	 * were.
	 */
	public void loadUserInfo() {

		DBmanager db_manager;
		db_manager = new DBmanager(this, Constants.DATABASE_NAME);
		SQLiteDatabase db = db_manager.getReadableDatabase();

		Cursor c;
		c = db.query("userinfo", new String[] { "mno", "userid", "autochk", "nick", "pushchk" },
				null, null, null, null, null);

		int i = 0;
		try {
			if (c.getCount() != 0) {
				// Walks the cursor by counting i up to getCount(). With several rows each row
				// overwrites CUser, so the last row wins.
				for (c.moveToFirst(); i < c.getCount(); c.moveToNext()) {
					CUser.mno = c.getString(0);
					// A null userid throws here and the empty catch swallows it, so the cookies
					// below are not updated.
					CUser.userid = c.getString(1).toString().replace(" ", "");
					CUser.autochk = c.getInt(2);
					CUser.nickname = c.getString(3);
					i++;
				}
				HttpHelper hh = new HttpHelper();
				// CookieSyncManager.getInstance() throws IllegalStateException unless
				// createInstance has run first, so this call must stay before the sync below.
				CookieSyncManager.createInstance(this);
				cookieManager = CookieManager.getInstance();
				hh.updateCookies("connUser[uid]", CUser.userid);
				hh.updateCookies("connUser[mno]", String.valueOf(CUser.mno));
				hh.updateCookies("connUser[name]", CUser.username);
				CookieSyncManager.getInstance().sync();
			}
		} catch (Exception e) {

		}
		c.close();

		c = db.query("device", new String[] { "device_token", "pushchk" }, null,
				null, null, null, null);
		i = 0;
		try {
			Log.d("passone", "db count=" + c.getCount());
			if (c.getCount() != 0) {
				for (c.moveToFirst(); i < c.getCount(); c.moveToNext()) {
					CUser.device_token = c.getString(0);
					CUser.pushchk = c.getInt(1);
					i++;
				}
			}
		} catch (Exception e) {

		}
		c.close();

		c = db.query("appinfo", new String[] { "jumprate", "useSD" }, null, null,
				null, null, null);
		i = 0;
		try {
			Log.d("passone", "db count=" + c.getCount());
			if (c.getCount() != 0) {
				for (c.moveToFirst(); i < c.getCount(); c.moveToNext()) {
					CUser.jumprate = c.getInt(0);
					// useSD acts as a flag: 0 gives isExternal false, and any other value gives
					// true.
					if (c.getInt(1) == 0)
						CUser.isExternal = false;
					else
						CUser.isExternal = true;
					i++;
				}
			}
		} catch (Exception e) {

		}
		c.close();

		if (db != null)
			db.close();

	}

	/**
	 * Expects result to be an ApiResult. After trimming, "OK" does nothing, "FAIL" shows the
	 * server's message as a toast, and any other code is ignored. A null result shows a popup with
	 * the api_http_alert string.
	 */
	@Override
	public void onResponseReceived(int request_code, Object result) {
		if (result != null) {
			ApiResult rt = (ApiResult) result;
			if (rt.result.trim().equals("OK")) {

			} else if (rt.result.trim().equals("FAIL")) {
				Util.ToastMessage(IntentModelActivity.this, rt.message);
			}

		} else {
			Util.PopupMessage(this,
					getResources().getString(R.string.api_http_alert));
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

}
