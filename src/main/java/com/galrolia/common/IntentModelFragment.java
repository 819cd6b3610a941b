/*
 * Gives subclass fragments a stored login session, title-button wiring and default API response
 * handling, using getActivity() wherever a Context is needed, so these methods need the fragment
 * attached to an activity. loadUserInfo fills static CUser fields from the userinfo, device and
 * appinfo tables, then writes the user id and member number into cookies named PASSONE_UID and
 * PASSONE_IDX. logout clears both cookie stores, the CUser ids and the userinfo rows, so a later
 * load finds no user.
 */
package com.galrolia.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.galrolia.R;
import com.galrolia.adapter.Adapter;
import com.galrolia.adapter.DBmanager;
import com.galrolia.adapter.HttpHelper;
import com.galrolia.adapter.OnResponseListener;
import com.galrolia.container.ApiResult;

public class IntentModelFragment extends Fragment implements View.OnClickListener,
		OnResponseListener {

	public boolean isMain = false;

	protected IntentModelFragment self = this;
	protected Adapter _api = new Adapter();
	public CookieManager cookieManager;
	HttpHelper hh = new HttpHelper();
	protected boolean finish_alert = false;

	SQLiteDatabase db;
	DBmanager db_manager;

	protected static final int HOME = 0x000F;


	@Override
	public void onClick(View v) {

	}

    /**
     * Static, so it can be called without a fragment. c must be an Activity, and System.exit(0)
     * after finish() ends the whole process.
     */
    public static void closeActivity(Context c) {
        ((Activity) c).finish();
        System.exit(0);
    }

	/**
	 * Clicks go to this fragment's onClick, which is empty here, so the overriding fragment tells
	 * each title button apart by the View passed in.
	 */
	public void setTitleButton(ImageButton ib, int res){
		ib.setImageResource(res);
		ib.setVisibility(View.VISIBLE);
		ib.setOnClickListener(this);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Uses getActivity() as the database context, so call it only while the fragment is attached.
	 */
	public void logout() {

		DBmanager db_manager;
		db_manager = new DBmanager(getActivity(), Constants.DATABASE_NAME);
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
	 * Each table is loaded in its own try block with a silent catch, so one failing table does not
	 * block the rest. An empty table leaves its CUser fields untouched, and with several rows the
	 * last row wins.
	 */
	public void loadUserInfo() {

		DBmanager db_manager;
		db_manager = new DBmanager(getActivity(), Constants.DATABASE_NAME);
		SQLiteDatabase db = db_manager.getReadableDatabase();

		Cursor c;
		c = db.query("userinfo", new String[] { "mno", "userid", "autochk", "nick", "pushchk"},
				null, null, null, null, null);

		int i = 0;
		try {
			if (c.getCount() != 0) {
				for (c.moveToFirst(); i < c.getCount(); c.moveToNext()) {
					CUser.mno = c.getString(0);
					// A null userid throws here, and the catch then skips the cookie writes below.
					CUser.userid = c.getString(1).toString().replace(" ", "");
					CUser.autochk = c.getInt(2);
					CUser.nickname = c.getString(3);
					// pushchk is read from userinfo, but the device loop below overwrites it
					// whenever that table has rows, so the device value wins.
					CUser.pushchk=c.getInt(4);
					i++;
				}
				HttpHelper hh = new HttpHelper();
				Context context = getActivity();
				// createInstance must come before CookieSyncManager.getInstance().sync(), which
				// otherwise throws IllegalStateException.
				CookieSyncManager.createInstance(context);
				cookieManager = CookieManager.getInstance();
				hh.updateCookies("PASSONE_UID", CUser.userid);
 				hh.updateCookies("PASSONE_IDX", String.valueOf(CUser.mno));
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
					// useSD 0 gives isExternal false; any other value gives true.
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
	 * After trimming the result code, "OK" does nothing, "FAIL" toasts the server message, and any
	 * other code is ignored. A null result shows the api_http_alert popup.
	 */
	@Override
	public void onResponseReceived(int request_code, Object result) {
		if (result != null) {
			ApiResult rt = (ApiResult) result;
			if (rt.result.trim().equals("OK")) {

			} else if (rt.result.trim().equals("FAIL")) {
				Util.ToastMessage(getActivity(), rt.message);
			}

		} else {
			Util.PopupMessage(getActivity(),
					getResources().getString(R.string.api_http_alert));
		}
	}


}
