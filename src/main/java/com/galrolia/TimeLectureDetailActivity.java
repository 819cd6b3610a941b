/*
 * Shows one time-lecture course and its lectures, plays a lecture, and downloads chosen lectures
 * in sequence. Each onResume requests the lecture list. The reply marks the lectures that already
 * have a "time_download" row for this course. In download mode the chosen lectures that are not
 * yet saved form a queue, down_list, walked by down_cnt. For each entry, requestDownload asks the
 * server for a URL; the LECDOWN reply starts a DownLoad to courseId_uid.mp4; drm_download_end
 * stores the row and requests the next entry. A cancel or a failed reply ends the whole queue
 * through clearDown.
 */
package com.galrolia;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galrolia.adapter.AdapterItemManager;
import com.galrolia.adapter.Api;
import com.galrolia.adapter.DBmanager;
import com.galrolia.adapter.HttpHelper;
import com.galrolia.adapter.OnResponseListener;
import com.galrolia.adapter.TimeLectureAdapter;
import com.galrolia.common.CUser;
import com.galrolia.common.Constants;
import com.galrolia.common.DownLoad;
import com.galrolia.common.IntentModelActivity;
import com.galrolia.common.StaticVars;
import com.galrolia.common.Util;
import com.galrolia.container.LecDetailItem;
import com.galrolia.container.PlayResultInfo;

import org.apache.http.cookie.Cookie;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * 시간제강의 강의목록. Reads the course passed by TimeFragment, lists its lectures, plays one
 * through the player link, and in download mode saves the chosen lectures as courseId_uid.mp4
 * with a row in the "time_download" table.
 */
public class TimeLectureDetailActivity extends IntentModelActivity implements View.OnClickListener,
		OnResponseListener, DownLoad.Communicator {

	Context context;
	/**
	 * Set to this activity and passed to every _api call, so all replies come back to
	 * onResponseReceived.
	 */
	OnResponseListener callback;

	String course = "", etc = "", title = "", teacher = "", beginDate = "", lectureCount = "", status = "",
			category = "", couponType = "", subject = "", book = "", price = "";
	int totalTime = 0, days = 0;

	ListView list_lecture;
	LinearLayout layout_downtools;
	Button btn_all, btn_down;
	TimeLectureAdapter tAdapter;
	ArrayList<LecDetailItem> lectureList = new ArrayList<LecDetailItem>();
	/**
	 * The queue for one download run; down_cnt is the index of the entry being fetched.
	 */
	ArrayList<LecDetailItem> down_list = new ArrayList<LecDetailItem>();

	DBmanager db_manager;
	SQLiteDatabase db;
	DownLoad drmdownload;
	HttpHelper hh = new HttpHelper();

	/**
	 * isDown is download mode. mode_all says whether the all-select button selects (true) or
	 * clears (false). playchk lets only one play tap through until the next onResume.
	 */
	boolean isDown = false, mode_all = true, playchk = true;
	/**
	 * chk_cnt is recounted from the items by countChk.
	 */
	int chk_cnt = 0, down_cnt = 0;
	/**
	 * The target of the running download, deleted again if that download is cancelled.
	 */
	String filepath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.timelecture_detail);
		context = this;
		callback = this;

		((TextView) findViewById(R.id.tv_apptitle)).setText("강의목록");
		((ImageButton) findViewById(R.id.btn_rightmenu)).setVisibility(View.VISIBLE);
		((ImageButton) findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.btn_t_down);
		((ImageButton) findViewById(R.id.btn_rightmenu)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(this);

		// 14 extras from TimeFragment: totalTime and days are ints, everything else a String
		Bundle extras = getIntent().getExtras();
		teacher = extras.getString("teacher");
		title = extras.getString("title");
		beginDate = extras.getString("beginDate");
		lectureCount = extras.getString("lectureCount");
		status = extras.getString("status");
		category = extras.getString("category");
		couponType = extras.getString("couponType");
		// totalTime and days are read with getInt, so a missing key gives 0.
		totalTime = extras.getInt("totalTime");
		subject = extras.getString("subject");
		book = extras.getString("book");
		price = extras.getString("price");
		etc = extras.getString("etc");
		days = extras.getInt("days");
		course = extras.getString("course");

		((TextView) findViewById(R.id.tv_coursename)).setText(title);
		((TextView) findViewById(R.id.tv_teacher)).setText(teacher);
		((TextView) findViewById(R.id.tv_courseinfo)).setText(subject + " | " + category + " | " + lectureCount + "강 | " + status + " | " + couponType);
		((TextView) findViewById(R.id.tv_period)).setText(beginDate + " (" + days + "일, " + Util.secondToTime(totalTime) + ")");
		((TextView) findViewById(R.id.tv_book)).setText(book + " " + price);

		layout_downtools = (LinearLayout) findViewById(R.id.layout_downtools);
		btn_all = (Button) findViewById(R.id.btn_allselect);
		btn_all.setOnClickListener(this);
		btn_down = (Button) findViewById(R.id.btn_download);
		btn_down.setOnClickListener(this);

		db_manager = new DBmanager(context, Constants.DATABASE_NAME);
		db = db_manager.getWritableDatabase();

		list_lecture = (ListView) findViewById(R.id.list_lecture);
		list_lecture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				LecDetailItem item = lectureList.get(position);
				if (isDown) {
					// the adapter's listener marks the item and counts it
					CheckBox chk_down = (CheckBox) v.getTag(R.id.chk_lec);
					chk_down.setChecked(!chk_down.isChecked());
				} else if (playchk) {
					playchk = false;
					// Fields are joined with ";" and a trailing ";": uid, course id, etc, user id
					// and order id.
					playLecture(item.getUid() + ";" + item.getCourseId() + ";" + item.getEtc() + ";" + CUser.userid + ";" + item.getOrderId() + ";");
				}
			}
		});

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// An empty user id is refilled through the inherited loadUserInfo before the request.
		if (CUser.userid.length() == 0)
			loadUserInfo();
		playchk = true;
		// Asked on every resume, so the download marks are fresh after returning from another
		// screen.
		_api.TimeLecture(course, etc, context, callback);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// A running download is cancelled when the screen is destroyed.
		if (drmdownload != null)
			drmdownload.drm_download_cancel();
		if (db != null)
			db.close();
		super.onDestroy();
	}

	@Override
	public void onResponseReceived(int requestId, Object result) {
		Util.debug("Login result    :   " + result);
		switch (requestId) {
		case Api.LECTURE:
			if (result == null)
				break;
			AdapterItemManager.AddLectureList((List) result);
			// A copy of the shared list, so later selection changes here apply to this screen's
			// items.
			lectureList = new ArrayList<LecDetailItem>(StaticVars.lecDetailItems);
			for (LecDetailItem item : lectureList) {
				// A lecture counts as downloaded when any row matches this course and the
				// lecture's uid. Its file name is then rebuilt as course_uid.mp4 rather than read
				// from the row.
				Cursor c = db.query("time_download", new String[] { "filename" }, "courseid=? and lecture=?",
						new String[] { course, item.getUid() }, null, null, null);
				if (c.getCount() > 0) {
					item.setIsDown(1);
					item.setFilePath(course + "_" + item.getUid() + ".mp4");
				}
				c.close();
			}
			// The new adapter gets the current mode. chk_cnt is reset to 0 even while download
			// mode is on.
			chk_cnt = 0;
			tAdapter = new TimeLectureAdapter(context, lectureList);
			tAdapter.setCourseId(course);
			tAdapter.setMode(isDown);
			list_lecture.setAdapter(tAdapter);
			break;
		case Api.LECDOWN:
			PlayResultInfo info = (PlayResultInfo) result;
			// down_cnt still points at the entry this reply was requested for. Escaped slashes
			// ("\/") in the returned URL are turned back into "/".
			if (info != null && "OK".equals(info.result)) {
				LecDetailItem item = down_list.get(down_cnt);
				filepath = Util.getFilePath(context, course + "_" + item.getUid() + ".mp4");
				drmdownload = new DownLoad();
				drmdownload.setCommunicator(this);
				drmdownload.drm_download_start(info.url.replace("\\/", "/"), filepath);
			} else {
				// A null reply or a result other than "OK" stops the queue and leaves download
				// mode.
				Util.ToastMessage(context, info == null ? "다시 시도해주세요." : info.message);
				clearDown();
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_rightmenu:
			// The button does nothing until the lecture list has arrived.
			if (tAdapter == null)
				break;
			if (isDown) {
				clearDown();
			} else {
				isDown = true;
				layout_downtools.setVisibility(View.VISIBLE);
				((ImageButton) findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.btn_t_ok);
				tAdapter.setMode(true);
				tAdapter.notifyDataSetChanged();
				countChk(false);
			}
			break;
		case R.id.btn_allselect:
			// For example, with 3 of 5 selected, mode_all is true and every lecture becomes
			// selected. Once all 5 are selected, the next press clears them all.
			for (LecDetailItem item : lectureList)
				item.setSelected(mode_all);
			tAdapter.notifyDataSetChanged();
			countChk(mode_all);
			break;
		case R.id.btn_download:
			down_list.clear();
			for (LecDetailItem item : lectureList) {
				// Lectures that already have a file are skipped even when ticked.
				if (item.isSelected() && item.getIsDown() == 0)
					down_list.add(item);
			}
			if (down_list.size() == 0) {
				Util.ToastMessage(context, "다운로드할 강의를 선택해주세요.");
			} else if (Util.isWifiConnected(context)) {
				startDownload();
			} else {
				Util.alert(context, "3G/LTE 다운로드", "다운로드 하시겠습니까?", "확인", "취소", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startDownload();
					}
				}, null);
			}
			break;
		}
		super.onClick(v);
	}

	/**
	 * Called by TimeLectureAdapter whenever a row's checkbox changes. The count is taken from the
	 * items, so a row rebound with its own state is not counted twice.
	 */
	public void countChk(boolean chk) {
		// The argument is not used; the count is always taken from the items' selected flags.
		chk_cnt = 0;
		for (LecDetailItem item : lectureList) {
			if (item.isSelected())
				chk_cnt++;
		}
		// For example, 5 of 5 selected gives mode_all false, so the button reads "선택해제". With none
		// selected, the download button is disabled.
		mode_all = chk_cnt < lectureList.size();
		btn_all.setText(mode_all ? "전체선택" : "선택해제");
		btn_down.setEnabled(chk_cnt > 0);
	}

	/**
	 * Leaves download mode and clears every selection.
	 */
	public void clearDown() {
		isDown = false;
		for (LecDetailItem item : lectureList)
			item.setSelected(false);
		layout_downtools.setVisibility(View.GONE);
		((ImageButton) findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.btn_t_down);
		if (tAdapter != null) {
			tAdapter.setMode(false);
			tAdapter.notifyDataSetChanged();
		}
		countChk(false);
	}

	private void startDownload() {
		// Each run starts at the head of down_list.
		down_cnt = 0;
		requestDownload();
	}

	private void requestDownload() {
		// down_list must not be empty here; the download button checks that first.
		LecDetailItem item = down_list.get(down_cnt);
		_api.PlayDownload(item.getUid(), item.getOrderId(), CUser.userid, course, etc, context, callback);
	}

	@Override
	public void drm_download_ing(float total, float fileLength) {
		Util.debug("download:" + total + "/" + fileLength);
	}

	@Override
	public void drm_download_cancel(final int error) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The partial file is removed. The error code only chooses between the
				// out-of-space message and a general retry message.
				new File(filepath).delete();
				Util.ToastMessage(context, error == DownLoad.ERROR_NO_SPACE ? "남은 여유 공간이 요청한 파일크기 보다 작습니다." : "다시 시도해주세요.");
				// The rest of the queue is dropped along with download mode.
				clearDown();
			}
		});
	}

	@Override
	public void drm_download_end(final String downfile) {
		runOnUiThread(new Runnable() {
			public void run() {
				// down_cnt is advanced only after this lecture's row is written, so the row
				// belongs to the entry that just finished.
				LecDetailItem item = down_list.get(down_cnt);
				ContentValues values = new ContentValues();
				values.put("filename", downfile);
				values.put("courseid", course);
				values.put("lecture", item.getUid());
				values.put("title", item.getTitle());
				values.put("course_title", title);
				// leccode is not filled, so the row keeps a null there.
				db.insert("time_download", null, values);
				item.setIsDown(1);
				item.setFilePath(course + "_" + item.getUid() + ".mp4");

				down_cnt++;
				// The next entry's URL is requested only after this file has finished, so files
				// download one at a time.
				if (down_cnt < down_list.size()) {
					requestDownload();
				} else {
					Util.ToastMessage(context, "다운로드가 완료되었습니다.");
					clearDown();
				}
			}
		});
	}

	/**
	 * Opens the player through its link, with the session cookies, as the other lecture lists do.
	 */
	private void playLecture(String data) {
		List<Cookie> cookies_array = hh.getCookies();
		// Starts with a fixed pair and appends each session cookie as ";name=value".
		String cookies_list = "kgeduone=1";
		for (Cookie cook : cookies_array) {
			cookies_list = cookies_list + ";" + cook.getName() + "=" + cook.getValue();
		}

		Uri.Builder builder = new Uri.Builder();
		builder.scheme(getString(R.string.scheme_kg));
		builder.authority(getString(R.string.host_player));
		builder.appendQueryParameter("site-id", "72");
		builder.appendQueryParameter("info-url", "https://api.lms-host.example/app/V16/zoneplay_play_stream.php");
		builder.appendQueryParameter("cookie", cookies_list);
		builder.appendQueryParameter("data", data);

		try {
			// Parsed as an intent link. setPackage limits it to this app, and a missing handler or
			// a bad URI is only logged.
			Intent intent = Intent.parseUri(builder.toString(), Intent.URI_INTENT_SCHEME);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
			intent.setPackage(getPackageName());
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
}
