/*
 * Runs the app's launch screen. It restores the saved account, push choice and app settings from
 * the local SQLite database and fetches the push token. It then gates startup on runtime
 * permissions before asking the server for the current version. onCreate fills state through
 * initialize and FCMRegistration_id, then shows one of three things: a first-run welcome alert, a
 * push-consent question, or the permission step. Granted permissions lead to start, which after
 * two seconds either parses a VIEW link in getIntentInfo or requests the version.
 * onResponseReceived routes the server replies: the version reply leads to an update dialog, auto
 * login or the login screen, and a successful login copies HTTP cookies into the WebView cookie
 * store before MainActivity opens.
 */
package com.galrolia;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.galrolia.adapter.Api;
import com.galrolia.adapter.DBmanager;
import com.galrolia.adapter.HttpHelper;
import com.galrolia.adapter.OnResponseListener;
import com.galrolia.common.AES256Cipher;
import com.galrolia.common.CUser;
import com.galrolia.common.Constants;
import com.galrolia.common.Environments;
import com.galrolia.common.IntentModelActivity;
import com.galrolia.common.Util;
import com.galrolia.common.WebViewActivity;
import com.galrolia.container.ApiResult;
import com.galrolia.container.Version;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;

import org.apache.http.cookie.Cookie;

/**
 * 앱의 Entry Activity
 */

public class IntroActivity extends IntentModelActivity implements
		IntentDataDefine, OnResponseListener {

	OnResponseListener callback;
	Context context;
	IntroActivity self;
	SQLiteDatabase db;
	DBmanager db_manager;
	/**
	 * pwd is filled from the auto-login row in initialize and sent with the saved user id when the
	 * version check leads to auto login.
	 */
	String uid = "", pwd = "";
	String device_token = "";
	Dialog dialog;
	ImageButton btn_pchk;

	String aesKey = "";
	String sendId = "";
	String sdCardDir = "";
	/**
	 * Starts at 1 so an install with no appinfo row takes the welcome path; initialize overwrites
	 * it from appinfo, and a handled version reply writes 0 back.
	 */
	int isfirst = 1;
	/**
	 * Holds the consent answer from the push dialog (1 agreed, 0 declined) so the REGISTERAPI
	 * reply can word its confirmation and store the same value.
	 */
	int pushchk = 0;
	HttpHelper hh = new HttpHelper();
	String movieurl = "", movietitle = "";
	String imgurl = "";
	/**
	 * Holds the app version last stored in appinfo, compared numerically with the installed
	 * version to detect an upgrade; the version reply replaces it with the installed version.
	 */
	String str_current = "";
	String save_Path = "";
	/**
	 * Keeps the last cookie string copied during a successful login, reported as a Crashlytics
	 * key.
	 */
	String get_cookie_string;
	/**
	 * When true, a successful login checks that the logged-in id equals sendId before choosing the
	 * next screen.
	 */
	boolean goMyClass = false;

	/**
	 * While true, the permission request on API 33+ also includes POST_NOTIFICATIONS;
	 * TedPermissionchk clears it before such a request, so only one request carries the
	 * notification permission.
	 */
	boolean isFirst_noti_android_13 = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);

		self = this;
		// The sync manager must exist before goMain or the login reply call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		context = this;
		callback = this;



		// Must run before the checks below, since isfirst, str_current and CUser.pushchk are only
		// set by initialize.
		initialize();
		ConfigurationManager.setChangeMediaButton(true);

		FCMRegistration_id();// token값구하기

		// An imgurl extra is kept and handed to MainActivity as "url" by goMain.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getString("imgurl") != null) {
				imgurl = extras.getString("imgurl");
				Util.debug("intent imgurl:"+imgurl);
			}
		}

		File dir = new File(Util.getDownloadPath("voca/"));
		if (dir.exists()) {
			Util.debug(Util.getDownloadPath("voca/"));
		}

		// isfirst 0 means the app has completed a version check before, so the welcome alert is
		// skipped.
		if (isfirst == 0) {
			if (CUser.pushchk == 2) {// 푸시 동의 여부가 정해지지 않은 경우 동의 여부를 물어봄
				Util.alert(self, "알림", getString(R.string.event_push_agree),
						"동의", "동의안함", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								// 광고성 푸시 수신 동의함.
								pushchk = 1;
								_api.RegisterApi("Y", "Y", CUser.device_token,
										CUser.device_token, self,
										callback);
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								// 광고성 푸시 수신 동의 안함.
								pushchk = 0;
								_api.RegisterApi("Y", "N", CUser.device_token,
										CUser.device_token, self,
										callback);
							}
						});
			} else {

				// Stored and installed versions are parsed as doubles; for example stored "1.5"
				// and installed "1.6" gives 1.5 < 1.6, so the notification-permission explanation
				// is shown first, while equal values go straight to the permission request.
				try {
					double current = Double.parseDouble(str_current);
					double compare = Double.parseDouble(Util.getVersion(this));

					if(current<compare){
						isFirst_noti_android_13 = true;
						showDialog();
					}
					else{
						TedPermissionchk();
					}
				}catch (Exception e) {
					e.printStackTrace();
				}

			}
		} else {

			// First run: the welcome alert's only button sets the notification flag and opens the
			// permission explanation dialog.
			Util.alert(context, "환영합니다!", "미래수강앱은 네트워크 환경에서만 이용하실 수 있습니다.\n\n * 다운로드된 강의를 재생할 때도 사용자 인증, 진도율 등의 확인을 위한 데이터 통신 필요", "시작하기",
					null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isFirst_noti_android_13 = true;
							showDialog();
						}
					}, null);
		}


		// Runs after initialize, so the Crashlytics keys carry the values loaded from the
		// database.
		firebase_crashlytics();

	}

	/**
	 * Acts only when the stored version is older than the installed one. It resets appinfo to
	 * internal storage with the installed version, deletes the files under the primary external
	 * files directory, the voca folder and the second external files directory, and removes
	 * download rows whose filename contains those paths.
	 */
	private void DelAlert() {
		try {

			double current = Double.parseDouble(str_current);
			double compare = Double.parseDouble(Util.getVersion(this));

			db_manager = new DBmanager(context, Constants.DATABASE_NAME);
			db = db_manager.getWritableDatabase();

			if (current < compare) {
				// 버전 비교를 해서 이전 버전이면 다운로드 파일과 디비 삭제
				// sd카드 사용 여부값, 버전 값 업데이트
				ContentValues values = null;
				int result = 0;

				try {
					values = new ContentValues();
					CUser.isExternal = true;
					db_manager = new DBmanager(context, Constants.DATABASE_NAME);
					db = db_manager.getWritableDatabase();

					values.put("useSD", 0);
					values.put("version", Util.getVersion(context));
					CUser.isExternal = false;
					// The update touches every appinfo row; when there is none, the same values
					// are inserted so a row always exists afterwards.
					result = db.update("appinfo", values, null, null);
					Util.debug("update sd :" + result);
					if (result == 0) {
						db.insert("appinfo", "", values);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, "SD카드 정보를 초기화 하지 못하였습니다.",
							Toast.LENGTH_SHORT).show();
				}

				File file = null;
				String newpath = "";

				// getExternalFilesDir(null) is the app's directory on primary shared storage; only
				// its direct entries are listed and deleted below.
				newpath = context.getExternalFilesDir(null).toString();
				file = new File(newpath);
				String[] files = file.list();
				if (files != null) {//데이터 지우면서

					for (int i = 0; i < files.length; i++) {

						String file_name = files[i];
						Util.debug("save_Path:" + newpath + file_name);

						File nfile = new File(newpath + "/" + file_name);
						if (nfile.exists()) {
							nfile.delete();
						}

					}

					// The voca folder is cleared only when the primary directory could be listed,
					// because this block sits inside the files != null check.
					File voca = new File(Util.getDownloadPath("voca/"));
					String[] voca_files = voca.list();
					if (voca_files != null) {

						for (int i = 0; i < voca_files.length; i++) {

							String file_name = voca_files[i];
							File nfile = new File(voca, voca_files[i]);
							nfile.delete();

						}

					}

					// LIKE with the path wrapped in % removes every row whose filename contains
					// the directory path anywhere, for any file that lived under it.
					db.delete("download", "filename like ? ",
							new String[] { "%" + newpath + "%" });
					db.delete("free_download", "filename like ? ",
							new String[] { "%" + newpath + "%" });
					db.delete("time_download", "filename like ? ",
							new String[] { "%" + newpath + "%" });

				}

				// sd카드도 지우면서

				if(context.getExternalFilesDirs(null).length <=1 ){//외장 sd카드가 없는 경우
					// A single entry from getExternalFilesDirs means only primary storage exists,
					// so no removable card is cleared.
					sdCardDir = null;
				}else if(context.getExternalFilesDirs(null).length > 1){
					//외장 sd 카드가 추가로 있을경우
					if(context.getExternalFilesDirs(null)[1] ==null){// nullpoint 에러 방지 용도
						// The second entry can be null when the card is not mounted, so it is
						// treated as having no card.
						sdCardDir = null;
					}else{
						sdCardDir = context.getExternalFilesDirs(null)[1].toString();
					}
				}else{
					sdCardDir = null;
				}

				if (sdCardDir != null) {

					File sdfile = null;
					sdfile = new File(sdCardDir);

					String[] sdcardfiles = sdfile.list();
					if (sdcardfiles != null) {

						for (int i = 0; i < sdcardfiles.length; i++) {

							String file_name = sdcardfiles[i];
							File nfile = new File(sdCardDir + "/" + file_name);
							Util.debug("delete sd file:" + sdCardDir + "/"
									+ file_name);
							if (nfile.exists()) {
								nfile.delete();
							}

						}

						// Rows pointing at the card are removed only when its directory listing
						// succeeded.
						db.delete("download", "filename like ? ",
								new String[] { "%" + sdCardDir + "%" });
						db.delete("free_download", "filename like ? ",
								new String[] { "%" + sdCardDir + "%" });
						db.delete("time_download", "filename like ? ",
								new String[] { "%" + sdCardDir + "%" });

					}
				}//외장 sd카드 지우기 끝

			}

			db.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Chooses permissions by API level. On 33 and up it asks for phone numbers, plus notifications
	 * while the flag is set. On 30 to 32 it asks for storage write and phone numbers. Below 30 it
	 * asks for storage write and phone state. For example, API 34 with the flag set yields two
	 * permissions, and API 29 yields WRITE_EXTERNAL_STORAGE and READ_PHONE_STATE.
	 */
	private String[] getRequiredPermissions() {
		if (Build.VERSION.SDK_INT >= 23) {
			if (Build.VERSION.SDK_INT >= 33) {

				if(isFirst_noti_android_13){
					return new String[] { Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS};
				}
				else{
					return new String[] { Manifest.permission.READ_PHONE_NUMBERS};
				}

			} else if (Build.VERSION.SDK_INT < 30) {
				return new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE };
			} else {
				return new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_NUMBERS };
			}
		} else {
			return new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE  };
		}
	}

	private void TedPermissionchk() {

		Log.d("passone", "show TedPermissionchk-instroActivity.java ");
		Log.d("passone", "show TedPermissionchk-instroActivity.java - Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT );
		Log.d("passone", "show TedPermissionchk-instroActivity.java - isFirst_noti_android_13 : " + isFirst_noti_android_13 );
		Log.d("passone", "show TedPermissionchk-instroActivity.java - getRequiredPermissions : " + getRequiredPermissions() );

		// On API 33+ a denial that contains only POST_NOTIFICATIONS still lets startup continue;
		// below 33 any denial ends the app after an alert.
		if (Build.VERSION.SDK_INT >= 33) {
			if (isFirst_noti_android_13) {
				//33 이상의 버전 사용자에게 알림 권한까지 요청하는 경우
				String[] r_p = getRequiredPermissions();
				// Cleared before the request so a later call, such as the one from setPushchk,
				// asks without the notification permission.
				isFirst_noti_android_13 = false;
				TedPermission.create()
						.setPermissions(r_p)
						.setPermissionListener(new PermissionListener() {
							@Override
							public void onPermissionGranted() {
								start();
							}

							@Override
							public void onPermissionDenied(
									List<String> deniedPermissions) {
								Log.d("passone",
										"show TedPermissionchk-instroActivity.java - onPermissionDenied ");
								Log.d("passone",
										"show TedPermissionchk-instroActivity.java - onPermissionDenied deniedPermissions= "
												+ deniedPermissions.toString());
								String str_retest = "YES";

								// 알림 권한 외의 권한이 거부되면 종료
								for (String r: deniedPermissions) {
									Log.d("passone",
											"show TedPermissionchk-instroActivity.java - onPermissionDenied deniedPermissions= "
													+ r);
									if (!(r.equals(Manifest.permission.POST_NOTIFICATIONS))) {
										str_retest ="NO";
									}
								}

								if(str_retest.equals("NO")){
									Util.alert(
											context,
											getString(R.string.app_name),
											"권한을 설정하지 않아 앱을 종료합니다.",
											"확인", null,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
												}
											}, null);
								}else{
									start();
								}
							}
						}).check();

			} else {

				//33이상의 버전 사용자 인데, 이미 푸시권한 떄문에 한번 체크가 된 경우
				String[] r_p = getRequiredPermissions();
				TedPermission.create()
						.setPermissions(r_p)
						.setPermissionListener(new PermissionListener() {
							@Override
							public void onPermissionGranted() {
								start();
							}

							@Override
							public void onPermissionDenied(
									List<String> deniedPermissions) {
								Util.debug("show TedPermissionchk-instroActivity.java - onPermissionDenied deniedPermissions= "
												+ deniedPermissions.toString());
								Log.d("passone",
										"show TedPermissionchk-instroActivity.java - onPermissionDenied deniedPermissions= "
										+ deniedPermissions.toString());

								String str_retest = "YES";

								for (String r: deniedPermissions) {
									if (!(r.equals(Manifest.permission.POST_NOTIFICATIONS))) {
										str_retest ="NO";
									}
								}

								if(str_retest.equals("NO")){
									Util.alert(
											context,
											getString(R.string.app_name),
											"권한을 설정하지 않아 앱을 종료합니다.",
											"확인", null,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
												}
											}, null);
								}else{
									start();
								}


							}
						}).check();
			}
		}else{
			// Below API 33 every listed permission is required, so any denial shows the closing
			// alert.
			String[] r_p = getRequiredPermissions();
			TedPermission.create()
					.setPermissions(r_p)
					.setPermissionListener(new PermissionListener() {
						@Override
						public void onPermissionGranted() {
							start();
						}

						@Override
						public void onPermissionDenied(
								List<String> deniedPermissions) {
							Log.d("passone",
									"show TedPermissionchk-instroActivity.java - onPermissionDenied deniedPermissions= "
											+ deniedPermissions.toString());
							Util.alert(
									context,
									getString(R.string.app_name),
									"권한을 설정하지 않아 앱을 종료합니다.",
									"확인", null,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}
									}, null);
						}
					}).check();
		}


	}

	/**
	 * Stores the push choice in the device table, updating every row or inserting one with an
	 * empty token when the table is empty, mirrors it in CUser, then continues startup with the
	 * permission request; a value of 2 leaves consent undecided so onCreate asks again on the next
	 * launch.
	 */
	public void setPushchk(int chk) {
		SQLiteDatabase db = new DBmanager(this, Constants.DATABASE_NAME)
				.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("pushchk", chk);
		int result = db.update("device", values, null, null);
		if (result == 0) {
			db.execSQL("insert into device (device_token,pushchk) values(''," + chk + ")");
		}
		db.close();
		CUser.pushchk = chk;

		TedPermissionchk();
	}

	/**
	 * DelAlert only does work after an upgrade, so running it on every non-first start is harmless
	 * when versions match.
	 */
	public void start() {
		if(isfirst == 0) {
			DelAlert();
		}
		// The no-argument Handler binds to the calling thread's Looper, the main thread here, so
		// the delayed work can open dialogs and activities.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				// A launch through a VIEW link is routed to link parsing; a normal launch requests
				// the server version, whose reply arrives in onResponseReceived.
				if (Intent.ACTION_VIEW.equals(getIntent()
						.getAction())) {
					getIntentInfo(getIntent());
				} else {
					Log.d("passone", uid);
					_api.Version(context, callback);
				}
			}
		}, 2000);
	}

	/**
	 * Copies the HTTP client's session cookies into the WebView CookieManager, keyed by each
	 * cookie's domain, so pages in MainActivity share the login session, then opens MainActivity.
	 */
	public void goMain() {
		cookieManager = CookieManager.getInstance();
		List<Cookie> cookies = hh.getCookies();
		Util.debug("uid=" + CUser.mno);

		for (Cookie cookie : cookies) {
			String cookieString = cookie.getName() + "=" + cookie.getValue()
					+ "; path=" + cookie.getPath() + "; domain="
					+ cookie.getDomain();
			Util.debug("s" + cookieString);
			cookieManager.setCookie(cookie.getDomain(), cookieString);
			CookieSyncManager.getInstance().sync();
		}
		CookieSyncManager.getInstance().startSync();

		Bundle extras = getIntent().getExtras();
		Intent i = new Intent(IntroActivity.this, MainActivity.class);

		// An empty imgurl adds no extra, so MainActivity receives "url" only when the launch
		// intent carried one.
		if (imgurl.length() > 0) {
			i.putExtra("url", imgurl);// 전달자
		}
		Util.debug("imgurl:" + imgurl);

		startActivity(i);
		// Finishing removes the intro from the back stack, so Back does not return to it.
		finish();
	}

	public void goLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	public void initializeDebuggable() {
		// The FLAG_DEBUGGABLE bit is set when the manifest or build type marks the app debuggable,
		// so Constants.debuggable is true only for such builds.
		Constants.debuggable = 0 != ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	public void loadEnvironments() {
		Environments.load(this);

		// Writes the loaded defaults the first time, when no stored preferences exist yet.
		if (Environments.PREFERENCE_EXIST == false) {
			Environments.save(this);
		}
	}

	/**
	 * Loads saved state from three tables into CUser and fields: the auto-login account from
	 * userinfo, the token and push choice from device, and jump rate, storage choice, first-run
	 * flag and stored version from appinfo. When a table has several rows, the last row read wins.
	 */
	public void initialize() {
		initializeDebuggable();

		context = this;
		callback = this;

		loadEnvironments();

		// Get Account
		DBmanager db_manager = new DBmanager(this, Constants.DATABASE_NAME);
		SQLiteDatabase db = db_manager.getReadableDatabase();
		Cursor c = db.query("userinfo", new String[] { "mno", "userid",
				"autochk", "nick", "pushchk", "userpw" }, "autochk=?",
				new String[] { "1" }, null, null, null);

		try {
			Log.d("passone", "db count=" + c.getCount());
			if (c.getCount() != 0) {
				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {
					CUser.mno = c.getString(0);
					// Spaces are stripped from the stored user id before it is used for login and
					// the id match in the login reply.
					CUser.userid = c.getString(1).toString().replace(" ", "");
					CUser.autochk = c.getInt(2);
					CUser.nickname = c.getString(3);
					pwd = c.getString(5);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		c.close();

		Cursor c1 = db.query("device", new String[] { "pushchk",
				"device_token" }, null, null, null, null, null);

		try {
			Log.d("passone", "db count=" + c1.getCount());
			if (c1.getCount() != 0) {
				c1.moveToFirst();
				for (int i = 0; i < c1.getCount(); i++) {
					CUser.device_token = c1.getString(1);
					CUser.pushchk = c1.getInt(0);
					Util.debug("jumprate:" + CUser.pushchk);

					c1.moveToNext();
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		c1.close();
		Cursor c2 = db.query("appinfo", new String[] { "jumprate", "useSD",
				"isfirst", "version" }, null, null, null, null, null);
		try {
			Log.d("passone", "db count=" + c2.getCount());
			if (c2.getCount() != 0) {
				c2.moveToFirst();
				for (int i = 0; i < c2.getCount(); i++) {
					CUser.jumprate = c2.getInt(0);
					isfirst = c2.getInt(2);

					// useSD 0 means internal storage; any other value selects external storage.
					if (c2.getInt(1) == 0) {
						CUser.isExternal = false;
					} else {
						CUser.isExternal = true;
					}
					// With no appinfo row, str_current stays empty and isfirst stays 1, so
					// onCreate takes the welcome path and never parses the empty version.
					str_current = c2.getString(3);
					c2.moveToNext();
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		c2.close();
		if (db != null) {
			db.close();
		}
	}

	// firebase 푸시 토큰을 받아 DB에 저장
	public void FCMRegistration_id() {
		// getToken can return null while Firebase has not finished creating the token, so the
		// result is checked before use.
		FirebaseInstanceId.getInstance().getToken();

		if (FirebaseInstanceId.getInstance().getToken() != null) {
			Log.d("인트로파이어베이트 토큰값:", "token = " + FirebaseInstanceId.getInstance().getToken());
		} else {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					String token = FirebaseInstanceId.getInstance().getToken();
					Log.d("qwer123456", "토큰값가져오기 쓰레드 실행");
				}
			});

			thread.start();
		}

		// When the token is still null, nothing is written and CUser keeps the token initialize
		// read from the device table.
		String CUser_regist = FirebaseInstanceId.getInstance().getToken();
		Log.i("passone", "registration id =====&nbsp; " + CUser_regist);// 이게 결국 토큰값임에 유의

		try {
			if (CUser_regist != null) {
				// DB 에 저장
				CUser.device_token = CUser_regist;
				Util.debug("registration_id length="+CUser_regist.length());
				System.out.println("registration_id complete!!");
				db_manager = new DBmanager(context, Constants.DATABASE_NAME);
				db = db_manager.getWritableDatabase();
				// The new token replaces the stored one; the push choice in the row is kept.
				ContentValues values = new ContentValues();
				values.put("device_token", CUser_regist);
				if (db.update("device", values, null, null) == 0) {
					String sql = "insert into device (device_token) values(?)";
					db.execSQL(sql, new Object[] { CUser_regist });
				}
				db.close();
				Log.v("passone", "Already registered");
			}

			else
				Log.i("passone", "registration id null");

		} catch (Exception e) {
			e.printStackTrace();
			// A database failure while saving the token is reported with a long toast; startup
			// continues.
			Toast.makeText(getApplicationContext(), "토큰값을 받아오는데 실패하였습니다.",
					Toast.LENGTH_LONG).show();

		}

	}

	/**
	 * Sends a registration request to the C2DM registration action. The broadcast PendingIntent
	 * under "app" identifies the app, and FLAG_IMMUTABLE gives it the explicit mutability flag
	 * that API 31+ requires.
	 */
	public void startPushService() {
		Log.d("passone", "start push");

		Intent registrationIntent = new Intent(
				"com.google.android.c2dm.intent.REGISTER");
		registrationIntent
				.putExtra(
						"app",
						PendingIntent.getBroadcast(this, 0, new Intent(),
								PendingIntent.FLAG_IMMUTABLE));
		registrationIntent.putExtra("sender", "YOUR_SENDER_ID");
		startService(registrationIntent);
	}

	/**
	 * on requested data's received --------------------------------------------
	 */
	@Override
	public void onResponseReceived(int requestCode, Object resultData) {
		Util.debug("Login result    :   " + resultData);

		ApiResult result;
		Version ver;

		// Each request code comes from Api and identifies which call this reply answers.
		switch (requestCode) {
		case Api.VERSION: // Accept Check
			if (resultData != null) {
				ver = (Version) resultData;

				// An empty version string from the server only produces a failure toast, and
				// startup goes no further.
				if (ver.version.trim().length() > 0) {

					db_manager = new DBmanager(self, Constants.DATABASE_NAME);
					db = db_manager.getWritableDatabase();

					Cursor c = db
							.query("appinfo", new String[] { "version",
									"notice" }, null, null, null, null, null);

					// From here str_current holds the installed version, which is compared with
					// the server version and written back to appinfo below.
					str_current = Util.getVersion(self);

					ContentValues values = new ContentValues();
					// servercheck 0 means normal service; any other value shows the server's
					// maintenance text and closes the app when confirmed.
					if (ver.servercheck == 0) {

						try {
							if (c.getCount() != 0) {
								c.moveToFirst();
								for (int i = 0; i < c.getCount(); i++) {
									c.getInt(1);
									c.moveToNext();
								}
							}
						} catch (Exception e) {
							e.getStackTrace();
						}
						c.close();

						// An exact string match means the app is current: auto login runs when a
						// saved id exists with autochk 1, otherwise the login screen opens.
						if (str_current.equals(ver.version.trim())) {

							if (!CUser.userid.equals("") && CUser.autochk == 1) {
								_api.Login(CUser.userid, pwd,
										CUser.device_token, context, callback);
							} else {
								goLogin();
							}

						} else {

							// Strings that differ are compared as numbers; installed "2.3" against
							// server "2.4" shows the update dialog, while installed "2.5", or
							// "2.40" against "2.4", continues to login.
							if (Double.valueOf(str_current) < Double
									.valueOf(ver.version.trim())) { // 신버전이 나왔을 경우 업데이트 다이얼로그 팝업


								String newver = "현재버전: " + str_current + "\n" + "최신버전: "
										+ ver.version.trim();

								// 다이얼로그 생성
								AlertDialog.Builder builder = new AlertDialog.Builder(
										context);

								// 메시지 설정
								builder.setMessage(newver);
								builder.setTitle("New Version");

								// update 0 means the update is optional, so a cancel button
								// continues the normal login path.
								if (ver.update == 0) { // 업데이트 강제 값인 update 부분
									builder.setNegativeButton(
											"취소",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {

													// 취소시 처리 코딩
													if (!CUser.userid
															.equals("")
															&& CUser.autochk == 1) {
														_api.Login(
																CUser.userid,
																pwd,
																CUser.device_token,
																context,
																callback);
													} else {
														goLogin();
													}
												}
											});
								}

								builder.setPositiveButton("업데이트하기",
										new DialogInterface.OnClickListener() { // 업데이트 확인 버튼 설정
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The link arrives with escaped slashes, so "\/" is
												// turned into "/" before it is opened; an empty link
												// does nothing.
												if (!ver.link.equals(""))
													startActivity(new Intent(
															Intent.ACTION_VIEW,
															Uri.parse(ver.link
																	.replace(
																			"\\/",
																			"/"))));

											}
										});

								AlertDialog dialog = builder.create();
								// A positive update value makes the dialog non-cancelable, leaving
								// only the update button.
								if (ver.update > 0) { // 업데이트 강제 값인
														// update 부분

									dialog.setCancelable(false);// 업데이트
																// 취소 못하도록 막기
								}

								dialog.show();

							}

							else {

								if (!CUser.userid.equals("")
										&& CUser.autochk == 1) {
									_api.Login(CUser.userid, pwd,
											CUser.device_token, context,
											callback);
								} else {
									goLogin();
								}
							}
						}

						// Written right after the dialog or login starts, so the next launch sees
						// isfirst 0 and compares against the installed version.
						values.put("version", str_current);
						values.put("isfirst", 0);
						int result1 = 0;

						result1 = db.update("appinfo", values, null, null);

						if (result1 == 0) {
							db.insert("appinfo", "", values);
						}

						int result2 = 0;

						result2 = db.update("appinfo", values, null, null);
						if (result2 == 0) {
							db.insert("appinfo", "", values);
						}

						db.close();

					} else {

						String lstr = ver.serverstr;

						// An empty serverstr falls back to the default maintenance text.
						if (lstr.length() <= 0) {
							lstr = "서버 점검중입니다.";
						} // serverstr 값이 비어 있으면 기본 문구로 출력

						Util.alert(self, "New Version", lstr, "확인", null,

								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										finish();
									}

								}, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {

									}

								});

					}

				} else {
					Util.ToastMessage(this, "버전 정보 로딩 실패");
				}

			} else {
				Util.PopupMessage(this, getResources().getString(R.string.api_http_alert));

			}
			break;

		case Api.FREEDETAIL:

			break;

		case Api.SIGN:

			if (resultData != null) {
				result = (ApiResult) resultData;
				// Only a trimmed "OK" counts as success; any other result shows the server message
				// and opens the login screen.
				String resultcheck = result.result.trim();

				if (resultcheck.equals("OK")) {

					cookieManager = CookieManager.getInstance();
					List<Cookie> cookies = hh.getCookies();

					Util.debug("mno=" + CUser.mno);
					for (Cookie cookie : cookies) {
						String cookieString = cookie.getName() + "="
								+ cookie.getValue() + "; path="
								+ cookie.getPath() + "; domain="
								+ cookie.getDomain();
						Util.debug(cookieString);
						// The two identity cookies are URL-decoded into CUser.mno and
						// CUser.userid, so the session values replace what was loaded from the
						// database.
						if (cookie.getName().equals("PASSONE_IDX")) {
							CUser.mno = URLDecoder.decode(cookie.getValue());
						}
						if (cookie.getName().equals("PASSONE_UID")) {
							CUser.userid = URLDecoder.decode(cookie.getValue());
						}
						get_cookie_string = cookieString;
						cookieManager.setCookie(cookie.getDomain(), cookieString);
						CookieSyncManager.getInstance().sync();

					}

					if(goMyClass) {
						Intent intent;
						// A different logged-in id clears every CUser field, logs out and opens
						// WebViewActivity instead of the main screen.
						if(CUser.userid.equals(sendId)){
							intent = new Intent(context, MainActivity.class);
						}else{
							intent = new Intent(context, WebViewActivity.class);
							Util.ToastMessage(context, "로그인한 아이디와 일치하지 않습니다.");
							CUser.mno = "";
							CUser.userid = "";
							CUser.autochk = 0;
							CUser.nickname = "";
							CUser.pushchk = 0;

							logout();
						}
						startActivity(intent);
						finish();
					}else {
						CookieSyncManager.getInstance().startSync();
						goMain();
					}
				} else {
					Util.ToastMessage(self, result.message);
					goLogin();
				}
			} else {
				// With no reply at all, a popup is shown and the app still proceeds to the main
				// screen.
				Util.PopupMessage(self, getResources().getString(R.string.api_http_alert));
				goMain();
			}

			break;
		case Api.REGISTERAPI:
			if (resultData != null) {
				result = (ApiResult) resultData;

				// Today's date is formatted in the Korean year-month-day pattern for the consent
				// confirmation text.
				Date today = Calendar.getInstance().getTime();
				SimpleDateFormat last_sdf = new SimpleDateFormat(
						"yyyy년 MM월 dd일");
				String last_date = last_sdf.format(today); // 현재날짜 받아오기..포맷양식까지..
				String check = "";
				// pushchk 0 or 1, set by the consent dialog in onCreate, picks the declined or
				// agreed wording.
				if (pushchk == 0)
					check = "알림 수신거부 처리 완료";
				else if (pushchk == 1)
					check = "알림 수신동의 처리 완료";

				if (result.result.trim().equals("OK")) {

					Util.alert(
							this,
							"광고성 푸시 알림 수신 동의 안내",
							"1. 전송자: 예시학원" + "\n\n" + "2. 처리 일자: "
									+ last_date + "\n\n" + "3. 처리 내용: 해당 기기 "
									+ check
									+ "\n\n"
									+ "설정 메뉴에서 알림 설정 변경 가능합니다.",
							"확인", null, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									// Storing the choice here also resumes startup, because
									// setPushchk ends with the permission request.
									setPushchk(pushchk);
								}

							}, null);
				} else {
					setPushchk(2);// 푸시 수신동의 설정을 다시 물어보기 위해서
				}
			} else {
				setPushchk(2);// 응답이 없을 때도 동의 여부를 다시 물어보도록 유지
			}

			break;
		}

	}

	// getIntent url받아서 파싱
	public void getIntentInfo(Intent intent) {
		// The link is read from getIntent(), not from the parameter, which is why onNewIntent
		// calls setIntent first.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {

			SimpleDateFormat in = new SimpleDateFormat("yyyyMMdd");
			long currentTiming = new java.util.Date().getTime();
			String tDate = in.format(currentTiming);

			Uri data = getIntent().getData();

			String strUrl = "";

			String enc = AES256Cipher
					.encrypt("http://media.example/sample/video_01.mp4",Constants.aesKey);
			Util.debug("enc:" + enc);
			Util.debug("dec:" + AES256Cipher.decrypt(enc,Constants.aesKey));

			int kind = 0;
			// kind must be decimal text; Integer.valueOf throws NumberFormatException on anything
			// else.
			if (data.getQueryParameter("kind") != null) {
				String kindstr = data.getQueryParameter("kind");
				kind = Integer.valueOf(kindstr);
			}

			String movieurl = "";
			// This local hides the field of the same name and holds the moviekind parameter, not
			// an address.
			if (data.getQueryParameter("moviekind") != null) {
				movieurl = data.getQueryParameter("moviekind");
			}
			String url = "";
			if (data.getQueryParameter("movieurl") != null) {
				String enc_url = data.getQueryParameter("movieurl");
				Util.debug("intent url:" + enc_url);

				try {
					Util.debug("intent encode url:"
							+ URLEncoder.encode(enc_url, "UTF-8"));
					Util.debug("intent decode url:"
							+ URLDecoder.decode(
									URLEncoder.encode(enc_url, "UTF-8"),
									"UTF-8"));

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// The movieurl parameter is decrypted with Constants.aesKey, and the plain address
				// is used for the checks below.
				url = AES256Cipher.decrypt(enc_url,Constants.aesKey);
			}
			Log.d("passone", "kind:" + kind);
			Log.d("passone", "getQuery:" + data.getQuery());
			Log.d("passone",
					"getSchemeSpecificPart:" + data.getSchemeSpecificPart());
			Log.d("passone", "getScheme:" + data.getScheme());
			Log.d("passone", "getHost:" + data.getHost());
			Log.d("passone",
					"getQueryParameter:" + data.getQueryParameter("kind"));

			// kind 2 reads the content url and finishes the activity.
			if (kind == 2) {// 컨텐츠 연결
				strUrl = data.getQueryParameter("url");
				finish();
			}

			// moviekind "direct" with a decrypted address either warns about a .wmv file or
			// finishes. Any other moviekind, or "direct" with an empty address, shows the failure
			// alert.
			if (movieurl != null && movieurl.length() > 0) {
				if (movieurl.equals("direct") && url.length() > 0) {// 동영상 바로 연결

					if (url != null && url.length() > 0) {

						if (url.contains(".wmv")) {// wmv형식 확장자 차단
							Util.ToastMessage(context, getString(R.string.wmv_alert));
						} else {

							finish();
						}
					}
				} else {
					returnBack();
				}
			} else {

				// A link without moviekind goes on to the version check, as a normal start does.
				_api.Version(context, callback);
			}

		}
	}

	/**
	 * Shows the content-load failure alert and finishes the activity when it is confirmed.
	 */
	public void returnBack() {

		Util.alert(self, "스마트 패스원", "해당 컨텐츠를 불러오지 못했습니다. 다시 시도해주시고, 동일 현상이 반복된다면 문의하기 게시판을 통해 문의 부탁드립니다.",
				"확인", null, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}

				}, null);
	}

	/**
	 * Handles a link delivered to the running instance the same way as one delivered at launch.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Util.debug("pause NewIntent");
		// getIntentInfo reads the link from getIntent()
		setIntent(intent);
		getIntentInfo(intent);
		super.onNewIntent(intent);

	}


	/**
	 * Shows the full-screen permission explanation once; the null check keeps a second copy from
	 * opening while one is up.
	 */
	private void showDialog(){
		if(dialog==null){
			dialog = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.permission_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			btn_pchk = (ImageButton)dialog.findViewById(R.id.btn_pchk);
			btn_pchk.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The darkened button gives visible feedback before the dialog closes and the
					// permission request starts.
					btn_pchk.setColorFilter(Color.DKGRAY);

					if(dialog!=null && dialog.isShowing()){
						dialog.dismiss();
						// Clearing the field lets a later call build the dialog again.
						dialog = null;
					}
					TedPermissionchk();
				}
			});
			dialog.show();
		}
	}

	// firebase 접속 user 구분
	public void firebase_crashlytics() {
		// Tags crash reports with the user id, Wi-Fi state, cookie string, member number, build
		// version, build type, device brand and model.
		FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
		firebaseCrashlytics.setUserId(CUser.userid);
		firebaseCrashlytics.setCustomKey("userid", CUser.userid);
		firebaseCrashlytics.setCustomKey("WIFI_check", Util.isWifiConnected(this));
		firebaseCrashlytics.setCustomKey("Cookie", get_cookie_string);
		firebaseCrashlytics.setCustomKey("MNO", CUser.mno);
		firebaseCrashlytics.setCustomKey("Version", BuildConfig.VERSION_CODE);
		firebaseCrashlytics.setCustomKey("Mode", BuildConfig.BUILD_TYPE);
		firebaseCrashlytics.setCustomKey("Build", Build.BRAND);
		firebaseCrashlytics.setCustomKey("Model", Build.MODEL);


		// The runtime class name is recorded so reports show which screen was active.
		String cName = this.getClass().getSimpleName().trim();
		firebaseCrashlytics.setCustomKey("now_class", cName);
	}
}
