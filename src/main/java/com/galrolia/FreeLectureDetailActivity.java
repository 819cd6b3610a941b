/*
 * Shows the lesson list of one free course, marks which lessons are already stored on the device,
 * and lets the user stream a lesson, queue selected lessons for download, or delete stored ones.
 * onCreate reads the course keys from the intent and requests the list; onResponseReceived copies
 * it from StaticVars.freeDetailItems, checks two local stores per lesson and installs the adapter.
 * The right-menu button toggles a selection mode, and countChk, makeChkList, sendDownload and
 * clearDown share chk_cnt, down_list and down_cnt to build and finish one batch. Playback and
 * downloads are handed off through intent URIs that carry site id "72", a cookie string built from
 * HttpHelper's cookies, and "courseCode;leccode;lecDtlCode;" data. Saved LMS progress records are
 * re-sent on every resume and before each play.
 */
package com.galrolia;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galrolia.adapter.AdapterItemManager;
import com.galrolia.adapter.Api;
import com.galrolia.adapter.DBmanager;
import com.galrolia.adapter.FreeLectureAdapter;
import com.galrolia.adapter.HttpHelper;
import com.galrolia.adapter.OnResponseListener;
import com.galrolia.common.CUser;
import com.galrolia.common.Constants;
import com.galrolia.common.DownLoad;
import com.galrolia.common.IntentModelActivity;
import com.galrolia.common.StaticVars;
import com.galrolia.common.Util;
import com.galrolia.container.FreeDetailItem;
import com.galrolia.container.PlayResultInfo;
import com.galrolia.zoonplayer.DownloadManager6;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kr.co.ixtevio.lib.zonedrm.CertificateInfo;
import kr.co.ixtevio.lib.zonedrm.LibZoneDRM;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IndexData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.LMSProvider;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.gui.download.BaseProvider;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passes itself as the OnResponseListener, so server replies to the _api request land
 * in onResponseReceived on this same instance.
 */
public class FreeLectureDetailActivity extends IntentModelActivity implements IntentDataDefine, View.OnClickListener, OnResponseListener {
	ListView			list_lecture;
	
	/**
	 * Filled by a shallow clone of StaticVars.freeDetailItems, so the list object is separate but
	 * the items are shared. Selection flags set through the static list therefore show up in the
	 * adapter built on this one.
	 */
	ArrayList<FreeDetailItem> 		lectureList = new ArrayList<>();
	FreeLectureAdapter			lAdapter;
	
	Handler 			handler;
	int					cindex = 0;			// 현재 위치
	boolean				mode_complete = false;
	/**
	 * Guards against launching the player twice from repeated taps; it is cleared on the first tap
	 * and set back to true only in onResume.
	 */
	boolean 			playchk = true;
	/**
	 * True while selection mode is on. It is toggled by the right-menu button and flipped again by
	 * clearDown after a batch.
	 */
	boolean				isDown = false;
	boolean				mode_all = false;
	/**
	 * Set when the user cancels the download dialog. Once it is true, clearDown stops leaving
	 * selection mode, and nothing shown sets it back to false.
	 */
	boolean				isCancel = false;
	Context 			context;
	OnResponseListener	callback;
	/**
	 * Number of checked lessons as kept by countChk; it decides whether the download and delete
	 * buttons are enabled.
	 */
	int					chk_cnt = 0;
	/**
	 * Index into down_list during the recursive sendDownload pass, and the done-count shown in the
	 * progress dialog.
	 */
	int					down_cnt = 0;
	/**
	 * Lesson count of the most recent list. It is compared with chk_cnt for the select-all label
	 * and with complete_cnt in setDownloadTools.
	 */
	int					chk_total = 0;
	
	int					complete_cnt = 0;
	int					ing_cnt = 0;
	
	long totalsize = 0;
	int totaltime;
	String lastLectureId;
	int progress;
	int days;
	String title;
	String beginDate;
	FreeDetailItem		selectItem;
	DBmanager db_manager;
	SQLiteDatabase db;
	Dialog dialog;
	ProgressBar down_progress;
	TextView tv_result,tv_total,tv_progress,tv_subject;
	Button				btn_del,btn_all,btn_down;
	ProgressBar 		total_progress;
	LinearLayout		layout_downtools;
	ImageButton 		btn_dcancel;
	/**
	 * Snapshot of the selected lessons, rebuilt by makeChkList before every download or delete.
	 */
	ArrayList<FreeDetailItem>	down_list = new ArrayList<>();
	int					recent_position = 0;
	String 				filename = "",tmp_file="",filepath="";
	
	
	String				uid = "",etc="",packageid="";
	String				orderid,coupontype="",category="",status="",enddate="",teacher="",lecturecnt="",subject="",price="",book="",leccode="",courseCode="",course_title="";
	DownLoad 			drmdownload;

	/**
	 * Registered by insert_playreceiver each time the player is launched, and unregistered in
	 * onDestroy or before the next registration.
	 */
	BroadcastReceiver 		playDataReceiver;

	/**
	 * Holds the cookie string last built by testPlayer; firebase_crashlytics reports it.
	 */
	String get_cookie_string;

	private int down_no = 0;
	public String err_msg = "",down_msg = "";
	private int down_load_end = 0;
	public String down_arg = "";
	/**
	 * Collects the data strings of the lessons to download during one sendDownload pass, joined by
	 * ":::::". For example, lessons 5 and 7 of course C1, lecture L2 give "C1;L2;5;:::::C1;L2;7;".
	 */
	public String free_data_array="";
	/**
	 * Source of the session cookies copied into every player, download and LMS request.
	 */
	HttpHelper hh = new HttpHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout and header buttons are set up before super.onCreate, which is called only at
		// the end of this method.
		setContentView(R.layout.downlec_detail);
		((TextView)findViewById(R.id.tv_apptitle)).setText("강의목록");
		((ImageView)findViewById(R.id.btn_rightmenu)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.btn_t_down);
		((ImageView)findViewById(R.id.btn_rightmenu)).setOnClickListener(this);
		((ImageView)findViewById(R.id.btn_back)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.btn_back)).setImageResource(R.drawable.btn_goback);
		((ImageView)findViewById(R.id.btn_back)).setOnClickListener(this);

        // Player library settings: screen capture is disallowed, debug output is off and the
        // playback-rate control is enabled.
        ConfigurationManager.setAllowCapture(getApplicationContext(), false);
        ConfigurationManager.setDebug(getApplicationContext(), false);
        ConfigurationManager.setPlayRateUse(getApplicationContext(), true);

		ConfigurationManager.setChangeMediaButton(true);                 // 미디어 버튼 제어 활성화
		// getExtras() must be non-null, so starting this activity without extras throws.
		// courseCode and leccode become part of every database key and data string used below.
		leccode = getIntent().getExtras().getString("leccode");
		courseCode = getIntent().getExtras().getString("courseCode");
		course_title = getIntent().getExtras().getString("course_title");
		// Keeps the screen on while this screen is open; onDestroy clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		this.context = this;
		callback = this;

		// This one database handle serves both the lookups in onResponseReceived and the row
		// deletes in DeleteDownloadItem, and it is closed in onDestroy.
		db_manager = new DBmanager(this,Constants.DATABASE_NAME);
		db = db_manager.getReadableDatabase();


		btn_all = (Button)findViewById(R.id.btn_allselect);
		btn_all.setOnClickListener(this);
		btn_del = (Button)findViewById(R.id.btn_delete);
		btn_down = (Button)findViewById(R.id.btn_down);
		btn_down.setVisibility(View.VISIBLE);
		btn_del.setOnClickListener(this);
		btn_down.setOnClickListener(this);
		layout_downtools = (LinearLayout)findViewById(R.id.layout_downtools);
		list_lecture = (ListView)findViewById(R.id.list_lecture);
		list_lecture.setItemsCanFocus(true);
		list_lecture.setFocusable(false);
		list_lecture.setFocusableInTouchMode(false);
		list_lecture.setClickable(false);
		list_lecture.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// Looks up the item by position in the static list, so the adapter order must
				// match StaticVars.freeDetailItems. It does, because the adapter was built on a
				// clone of that list.
				FreeDetailItem item = StaticVars.freeDetailItems.get(pos);              

				// The row's CheckBox is read from the row view's tag stored under R.id.chk_lec.
				CheckBox chkbox = (CheckBox) v.getTag(R.id.chk_lec);

				// Player data key, for example course "C1", lecture "L2", detail 5 gives
				// "C1;L2;5;".
				String lms_url = courseCode + ";" + leccode + ";" + item.getLecDtlCode()+";";

				Util.debug("click:" + pos);
				selectItem = item;

				// In selection mode a tap only toggles the check box and copies its state to the
				// item; outside selection mode the tap plays the lesson.
				if(layout_downtools.getVisibility()==View.VISIBLE){
					chkbox.setChecked(!chkbox.isChecked());
					item.setSelected(chkbox.isChecked());
				}else{
					String data = item.getUrl().replace("\\/", "/").replace(" ", "");

					// The first tap sends any saved LMS records and then opens the streaming
					// player. Later taps do nothing until onResume re-arms playchk.
					if(playchk){
						playchk = false;
						testSendSavedLMS();
						testPlayer(lms_url);
					}
					// On a non-Wi-Fi connection, a lesson not stored locally gets a mobile-data
					// notice. Both buttons only close the alert, and the player has already been
					// launched by then.
					if (!Util.isWifiConnected(context) && selectItem.getIsDown() == 0) {
						Util.alert(context, getString(R.string.app_name), getString(R.string.video_3g_alert), "확인", "취소", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
					}
				}
			}
		});

		// Asks the server for the lesson list; the reply arrives in onResponseReceived as
		// Api.FREEDETAIL.
		_api.freeDetail(leccode, courseCode, context, callback);
		// Attaches user and device keys to crash reports for this screen.
		firebase_crashlytics();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Dispatches each server reply by its api code. FREEDETAIL fills the list, and LECDOWN carries
	 * a per-lesson download answer.
	 */
	public void onResponseReceived(int api, Object object) {
		Util.debug("Login result    :   " + object);
		switch(api) {
			case Api.FREEDETAIL :
				if(object!=null) {
					List list = (List) object;
					if(list.size()>0) {
						// StaticVars.freeDetailItems is read right after this call, so
						// AddFreeDetail must have filled it with the new items.
						AdapterItemManager.AddFreeDetail(list);
						lectureList = (ArrayList<FreeDetailItem>) StaticVars.freeDetailItems.clone();


						chk_total = lectureList.size();
						Cursor cursor;
						// A lesson counts as stored if it has a row in the free_download table or
						// a file record in the player content database under site "72" and lecture
						// key "freeb" + leccode. Only the table match sets the file name, for
						// example "C1_L2_5.mp4".
						for(FreeDetailItem item : lectureList) {
							// kg pc 인증 다운로드 정보 체크
							cursor = db.query("free_download", null, "lecdtlcode=? and leccode=? and courseid=?",
									new String[]{String.valueOf(item.getLecDtlCode()), String.valueOf(leccode), courseCode}, null, null, null);
							if (cursor.getCount() > 0) {
								item.setIsDown(1);
								item.setFilePath(courseCode + "_" + leccode + "_" + item.getLecDtlCode() + ".mp4");
							}
							// Each cursor is closed inside the loop, so only one is open at a
							// time.
							cursor.close();

							// ssam 인증 다운로드 정보 체크
							ZoneDownloadData lDown = ContentsDatabase2.getInstance(IMGApplication.getContext()).getFileInfoDetail("72", String.valueOf("freeb" + leccode), String.valueOf(item.getLecDtlCode()));
							if (lDown != null) {
								item.setIsDown(1);
							}
						}
						// The adapter is created only for a non-empty reply. Until then lAdapter
						// stays null, and the right-menu toggle checks for that.
						lAdapter = new FreeLectureAdapter(this, lectureList);
						lAdapter.setCourseId(courseCode,leccode);
						list_lecture.setAdapter(lAdapter);
						// Carries the current selection mode into the new adapter.
						lAdapter.setMode(isDown);
					}
				}
				break;
			case Api.LECDOWN:

				// The LECDOWN reply must be a PlayResultInfo with a non-null result string.
				PlayResultInfo item = (PlayResultInfo) object;

				if(item.result.equals("OK")) {
					// Turns escaped "\/" sequences from the JSON reply into plain slashes.
					String down_url = item.url.replace("\\/", "/");
					etc = item.etc;
					down_arg = down_url;

					if(dialog==null) {
						if (down_progress != null) {
							total_progress.setProgress(down_cnt);
                                    tv_total.setText("전체 ( " + (down_cnt + 1) + "/" + down_list.size() + " )");

							tv_subject.setText(filename);
						}
					}
					break;
				}else{
					// On a failed reply the server's message is shown and the progress dialog, if
					// open, is closed.
					Util.ToastMessage(FreeLectureDetailActivity.this,item.message);
					if(dialog!=null) {
						dialog.dismiss();
					}
				}

				break;
		}
	}

	/**
	 * Every return to this screen, for example after the player closes, re-sends saved LMS records
	 * and allows the next tap to play again.
	 */
	protected void onResume() {
		testSendSavedLMS();
		playchk=true;
		super.onResume();
	}

	/**
	 * Builds a full-screen, non-cancelable progress dialog and stores its views in fields that the
	 * LECDOWN branch updates. Only the cancel button closes it.
	 */
	private void showDownload(){
		dialog = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.down_dialog);
		dialog.setCancelable(false);
		tv_total = (TextView)dialog.findViewById(R.id.tv_total);
		tv_subject = (TextView)dialog.findViewById(R.id.tv_downtitle);
		tv_progress = (TextView)dialog.findViewById(R.id.tv_progress);
		down_progress = (ProgressBar)dialog.findViewById(R.id.down_progress);
		total_progress = (ProgressBar)dialog.findViewById(R.id.total_progress);
		// The total bar counts finished lessons, while the label is 1-based. For example, down_cnt
		// 0 of 3 shows "( 1/3 )".
		total_progress.setMax(down_list.size());
		total_progress.setProgress(down_cnt);
		tv_total.setText("전체 ( "+(down_cnt+1)+"/"+down_list.size()+" )");
		tv_subject.setText(filename);
		btn_dcancel = (ImageButton)dialog.findViewById(R.id.btn_dcancel);
		btn_dcancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel closes the dialog, stops a running DRM download unless it has already
				// completed, then resets the selection. It also drops the dialog reference so the
				// next showDownload builds a new one.
				dialog.dismiss();
				if(drmdownload != null &&!mode_complete) {
					isCancel = true;
					drmdownload.drm_download_cancel();
				}
				clearDown();
				mode_complete = false;
				dialog = null;
			}
		});
		dialog.show();
	}

	/**
	 * Parses "yyyy-MM-dd" and returns null for null or unparseable input. SimpleDateFormat is
	 * lenient by default, so a value such as month 13 rolls into the next year rather than
	 * failing.
	 */
	public Date getDate(String date){
		if (date == null) {
			return null;
		}else{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date formatDate = sdf.parse(date);
				return formatDate;
			} catch (ParseException e) {
				return null;
			}
		}
	}

	/**
	 * Formats a date as "yyyy-MM-dd"; a null date throws.
	 */
	public static String formatDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}

	/**
	 * Handles the header and toolbar buttons. super.onClick still runs for every id afterwards.
	 */
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.btn_allselect:
				// Select all resets chk_cnt and calls countChk(true) once per item, so it ends
				// equal to the list size and both action buttons are enabled. Deselect clears the
				// flags, down_list and the counters directly.
				mode_all = !mode_all;
				chk_cnt=0;
				Util.debug("all click"+mode_all);
				if(mode_all){
					for(FreeDetailItem ditem : StaticVars.freeDetailItems){
						ditem.setSelected(true);
						countChk(true);
					}
					btn_all.setText("선택해제");
				}else{
					for(FreeDetailItem ditem : StaticVars.freeDetailItems){
						ditem.setSelected(false);
					}
					down_list.clear();
					down_cnt = 0;
					chk_cnt=0;
					btn_all.setText("전체선택");
				}
                
				// onClick already runs on the UI thread, so the runnable runs at once. The adapter
				// is pointed at the static list so it shows the changed flags.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						lAdapter.setList(StaticVars.freeDetailItems);
						lAdapter.notifyDataSetChanged();
					}
				});
				break;
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_delete:
				// Deletion runs only after the user confirms; cancel passes no listener.
				Util.alert(this,"다운로드 삭제","삭제하시겠습니까?","확인","취소",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						makeChkList(false);
					}
				},null);
				break;
			case R.id.btn_down:
				// On Wi-Fi the download starts at once; on any other connection the user must
				// first confirm a mobile-data download.
				if(Util.isWifiConnected(context)) {
					makeChkList(true);
				}else{
					Util.alert(context,"3G/LTE 다운로드", "다운로드 하시겠습니까?", "확인", "취소", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							makeChkList(true);
						}
					}, null);
				}
				break;
			// Toggles selection mode only after the list has loaded. Entering the mode first runs
			// setDownloadTools, so the buttons reflect what is already on disk.
			case R.id.btn_rightmenu :
				if(lAdapter!=null){
					isDown = !isDown;
					if(isDown){
						setDownloadTools();
						findViewById(R.id.layout_downtools).setVisibility(View.VISIBLE);
						((ImageButton)findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.btn_t_ok);
						lAdapter.setMode(true);
					}else{
						findViewById(R.id.layout_downtools).setVisibility(View.GONE);
						((ImageButton)findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.btn_t_down);
						lAdapter.setMode(false);
					}
				}
				break;
		}
		super.onClick(v);
	}

	/**
	 * Keeps chk_cnt in step with check changes and never lets it go below zero. When the count
	 * reaches chk_total, the select-all button switches to its deselect label; at zero both action
	 * buttons are disabled.
	 */
	public void countChk(boolean mode){
		if(mode){
			chk_cnt++;
		}else{
			if(chk_cnt>0)
				chk_cnt--;
		}

		if(chk_cnt==0){
			btn_down.setEnabled(false);
			btn_del.setEnabled(false);
		}else {
			btn_down.setEnabled(true);
			btn_del.setEnabled(true);
			if(chk_total==chk_cnt)
				btn_all.setText("선택해제");
			else
				btn_all.setText("전체선택");
		}
	}

	/**
	 * The isDown parameter shadows the field and chooses the action: true starts the download
	 * pass, false deletes. In both cases down_list first receives every selected item.
	 */
	public void makeChkList(boolean isDown){
		down_list.clear();
		int cnt = StaticVars.freeDetailItems.size();

		for(FreeDetailItem ditem : StaticVars.freeDetailItems){
			if(ditem.isSelected()){
				down_list.add(ditem);
				Util.debug("item:"+ditem.getLecDtlCode());
			}
		}
		if(isDown){
			if(down_list.size()>0){
                // The pass always starts from the first selected lesson with an empty batch
                // string.
                this.down_cnt = 0;
                this.free_data_array = "";
				sendDownload(this.down_cnt);

			}

		}else{
			for(FreeDetailItem litem : down_list){
				// Each selected lesson is removed from disk and from both local records. clearDown
				// then resets the selection once for the whole batch.
				filepath = courseCode + "_" + leccode + "_" + litem.getLecDtlCode() + ".mp4";                  
				DeleteDownloadItem(litem, litem.getLecDtlCode());
			}
			
			clearDown();
		}
	}

	/**
	 * Calling countChk(false) once per item drains chk_cnt to zero and disables both action
	 * buttons before the counters are zeroed. isDown is flipped rather than set to false, so this
	 * relies on being called while selection mode is on. After a user cancel the mode is left as
	 * it is.
	 */
	public void clearDown(){
		for(FreeDetailItem ditem : StaticVars.freeDetailItems){
			ditem.setSelected(false);
			countChk(false);
		}
        Util.debug("dd");
		down_list.clear();
		down_cnt=0;
		chk_cnt=0;
		if(dialog!=null&&dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		if(!isCancel) {
			lAdapter.setMode(false);
			isDown = !isDown;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.layout_downtools).setVisibility(View.GONE);
					((ImageButton) findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.btn_t_down);
				}
			});
		}
		// Redraws the rows so the cleared check boxes and any changed stored states appear.
		lAdapter.notifyDataSetChanged();
	}

	/**
	 * Walks down_list by recursion, one call per selected lesson. A lesson not yet marked as
	 * stored, with neither a finished nor an in-progress record in the content database, has its
	 * data string added to free_data_array; a lesson with a record gets an "already exists" toast.
	 * After the last index one download request is started for the whole batch. For example,
	 * lessons 5, 6 and 7 with 6 already recorded yield "C1;L2;5;:::::C1;L2;7;". down_list must not
	 * be empty.
	 */
	public void sendDownload(int cnt){

		FreeDetailItem item = down_list.get(cnt);

		String lms_url = courseCode + ";" + leccode + ";" + item.getLecDtlCode()+";";				

		ZoneDownloadData lDown = ContentsDatabase2.getInstance(IMGApplication.getContext()).getFileInfoDetail("72", String.valueOf("freeb" + leccode), String.valueOf(item.getLecDtlCode()));
		ZoneDownloadReqData lDownReq = ContentsDatabase2.getInstance(IMGApplication.getContext()).getDownloadingItem("72", String.valueOf("freeb" + leccode), String.valueOf(item.getLecDtlCode()));

		if(item.getIsDown()==0){
			if(lDown == null && lDownReq == null) {                            				            				            				// 파일 존재 여부 체크
                if(this.free_data_array.equals("")){
                    this.free_data_array = lms_url;
                }else{
                    this.free_data_array = this.free_data_array + ":::::" + lms_url;
                }
			}
			else{
				Lib.toaster(IMGApplication.getContext(), R.string.dialog_already_exist);
			}
		}

		// The recursion advances the down_cnt field rather than the parameter, which works because
		// every call passes down_cnt itself.
		if(down_cnt<down_list.size()-1){
            down_cnt++;
			sendDownload(down_cnt);
		}else{
            // If every selected lesson was skipped, no download is started but the selection is
            // still cleared.
            if(!this.free_data_array.equals("")){
                startdownloadmanager(this.free_data_array);
            }
			clearDown();
		}
	}



	@Override
	protected void onDestroy() {
		// Releases the database, the keep-screen-on flag and the play-data receiver registered by
		// insert_playreceiver.
		if(db!=null)db.close();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(playDataReceiver != null) {
			unregisterReceiver(playDataReceiver);
			playDataReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Counts the lessons whose "courseCode_leccode_lecDtlCode.mp4" file exists. A lesson with that
	 * file is complete when it is also marked as stored, and in progress otherwise. If all are
	 * complete only delete is enabled; if some exist both buttons are enabled; if none exist only
	 * download is enabled.
	 */
	public void setDownloadTools(){
		complete_cnt = 0;
		ing_cnt = 0;
		for(FreeDetailItem ditem : StaticVars.freeDetailItems){
			String file = courseCode + "_" + leccode + "_" + ditem.getLecDtlCode() + ".mp4";
			String path = Util.getFilePath(context,file);
			File dfile = new File(path);
			if(dfile.isFile()){
				if(dfile.exists()){
					if(ditem.getIsDown()>0){
						complete_cnt++;
					}else{
						ing_cnt++;
					}
				}
			}
		}
		if(chk_total==complete_cnt){
			btn_del.setEnabled(true);
			btn_down.setEnabled(false);
		}else{
			if(complete_cnt>0||ing_cnt>0){
				btn_del.setEnabled(true);
				btn_down.setEnabled(true);
			}else{
				btn_del.setEnabled(false);
				btn_down.setEnabled(true);
			}
		}
	}

	/**
	 * Builds the cookie string from a fixed first pair followed by each HttpHelper cookie as
	 * ";name=value", and sets the string built so far on each cookie's domain. It then opens the
	 * streaming player through an intent URI with the site id, the stream info address, the cookie
	 * string and the lesson data.
	 */
	private void testPlayer(String _data) {
		cookieManager = CookieManager.getInstance();
		String testcookiestring = "kgeduone=1";
		List<Cookie> cookies = hh.getCookies();
		for(int i=0; i < cookies.size(); i++) {
			Cookie cookie = cookies.get(i);
			testcookiestring += (";" + cookie.getName() + "=" + cookie.getValue());
			cookieManager.setCookie(cookie.getDomain(), testcookiestring);
           CookieManager.getInstance().flush();
		}
		get_cookie_string = testcookiestring;		

		Uri.Builder builder = new Uri.Builder().scheme(getString(R.string.scheme_kg)).authority(getString(R.string.host_player))
				.appendQueryParameter("site-id", "72")		// site-id
				.appendQueryParameter("info-url", "https://api.lecture.example/app/V16/zoneplay_free_stream.php")		// zoneplay_free_stream.php 무료강좌 스트리밍
				.appendQueryParameter("cookie", testcookiestring)					// 쿠키
				.appendQueryParameter("data",  _data);

		try {
			// The intent is restricted to this app's own package, so it resolves only to a player
			// activity inside this app. A missing activity or a bad URI is only printed.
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
		// The play-data receiver is registered even when the launch fails.
		insert_playreceiver();
	}
    
    /**
     * Sends the joined batch string to the download manager. The cookies are prepared the same way
     * as in testPlayer but synced through CookieSyncManager.
     */
    private void startdownloadmanager(String data) {
 
		cookieManager = CookieManager.getInstance();
 
		String testcookiestring = "kgeduone=1";

		List<Cookie> cookies;
		cookies = hh.getCookies();
		for(int i=0; i < cookies.size(); i++) {
			Cookie cookie = cookies.get(i);
			testcookiestring += (";" + cookie.getName() + "=" + cookie.getValue());
			cookieManager.setCookie(cookie.getDomain(), testcookiestring);
            CookieSyncManager.getInstance().sync();
		}
		CookieSyncManager.getInstance().startSync();
    
		Uri.Builder builder = new Uri.Builder().scheme(getString(R.string.scheme_kg)).authority(getString(R.string.host_download))
				.appendQueryParameter("site-id", "72")		// site-id
				.appendQueryParameter("info-url", "http://api.lecture.example/app/V16/zoneplay_free_downloadmulti.php")		// 무료강좌 다운로드
				.appendQueryParameter("cookie", testcookiestring)					// 쿠키
			    .appendQueryParameter("data",  data);
        
		Intent intent = null;

		try {
			// If parsing fails, intent stays null and is still put into the bundle.
			intent = Intent.parseUri(builder.toString(), Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}   

		// DownloadManager6 receives the download intent in a bundle under the key "intent".
		Bundle bundle = new Bundle();		
		bundle.putParcelable("intent",intent);
		DownloadManager6.getInstance(bundle).startDownloadManager();
    
	}
	

    /**
     * Looks up the in-progress download record for a fixed sample lecture key and shows it in a
     * toast, or a no-result message.
     */
    void testGetDownloadingItem() {
	     // 다운로드 중인 상태 조회 예시
	     // site-id 와 lecture-id 를 통하여 파일(다운로드 정보) 조회 ZoneDownloadReqData
	        ZoneDownloadReqData lData = ContentsDatabase2.getInstance(IMGApplication.getContext()).getDownloadingItem("72", "kg-sample-course", "0006");
	        if(lData != null)
	            Lib.toaster(IMGApplication.getContext(), lData.toString(), Toast.LENGTH_LONG);
	        else
	            Lib.toaster(IMGApplication.getContext(), "결과 없음");
	}	

	/**
	 * Fetches the finished-download records for one lesson in ascending order and shows the first
	 * one, or a no-result message.
	 */
	void completedownload(String ordid, int ldcode) {
	    // 다운로드 완료 상태 조회 예시
	    // site-id 와 lecture-id 를 통하여 파일(다운로드 정보) 조회 ZoneDownloadData
	       ArrayList<ZoneDownloadData> lDownList = ContentsDatabase2.getInstance(IMGApplication.getContext()).getDownloadedItem("72", String.valueOf("freeb" + leccode), String.valueOf(ldcode),ContentsDatabase2.ORDER.ASC);

	       if(lDownList != null && lDownList.size() > 0)
	           Lib.toaster(IMGApplication.getContext(), lDownList.get(0).toString(), Toast.LENGTH_LONG);
	       else
	           Lib.toaster(IMGApplication.getContext(), "결과 없음");
	}
	
	/**
	 * If the content database has a finished file for the lesson, removes the file, its content
	 * record and the free_download row, then marks the item as not stored. Otherwise it only
	 * reports whether a download is still in progress or whether there was nothing to delete.
	 */
	void DeleteDownloadItem(FreeDetailItem item, String ldcode) {       
		ZoneDownloadData litem = ContentsDatabase2.getInstance(IMGApplication.getContext()).getFileInfoDetail("72", String.valueOf("freeb" + leccode), String.valueOf(ldcode));       
	        if(litem != null) {
	            ContentFileManager.getInstance(this).deleteFile(litem.filePath);			
				ContentsDatabase2.getInstance(IMGApplication.getContext()).deleteFileInfoDetail("72", String.valueOf("freeb" + leccode), String.valueOf(ldcode));
				db.delete("free_download", "lecdtlcode=? and leccode=? and courseid=?", new String[]{String.valueOf(ldcode), String.valueOf(leccode), courseCode});
				item.setIsDown(0);
	            Util.ToastMessage(context, "선택한 강의가 삭제 되었습니다.");
	        } else {
				ZoneDownloadReqData lDownReq = ContentsDatabase2.getInstance(IMGApplication.getContext()).getDownloadingItem("72", String.valueOf("freeb" + leccode), String.valueOf(ldcode));
				if(lDownReq != null)
					Lib.toaster(IMGApplication.getContext(), "이미 다운로드 진행 중인 강의 입니다.");
				else
	            	Lib.toaster(IMGApplication.getContext(), "삭제 대상이 없습니다.");
	        }
	}

	/**
	 * A lesson with no finished-download record is streamed through testPlayer. A stored file is
	 * played only if its storage root has free space and, for certificate-protected files, if the
	 * certificate is still valid.
	 */
	void FreeVideoPlay(String lms_url, String lect_id) {
		// 무료강의 스트리밍 / 다운로드 파일 재생
		cookieManager = CookieManager.getInstance();
		String testcookiestring = "kgeduone=1";
		List<Cookie> cookies = hh.getCookies();
		for(int i=0; i < cookies.size(); i++) {
			Cookie cookie = cookies.get(i);
			testcookiestring += (";" + cookie.getName() + "=" + cookie.getValue());
			cookieManager.setCookie(cookie.getDomain(), testcookiestring);
            CookieSyncManager.getInstance().sync();
		}
        CookieSyncManager.getInstance().startSync();

        ZoneDownloadData lDown = ContentsDatabase2.getInstance(IMGApplication.getContext()).getFileInfoDetail("72", String.valueOf("freeb" + leccode), String.valueOf(lect_id));
        String path = null;
		if(lDown == null) {
			testPlayer(lms_url);
			return;
		}

        // The storage root is the external card path when the file path contains it, and the
        // internal path otherwise.
        if (StringUtil.contains(lDown.filePath, ContentFileManager.getInstance(IMGApplication.getContext()).mExtSDCardPath)) {
            path = ContentFileManager.getInstance(IMGApplication.getContext()).mExtSDCardPath;
        }
        else {
            path = ContentFileManager.getInstance(IMGApplication.getContext()).mIntSDCardPath;
        }
        if(!ContentFileManager.getInstance(IMGApplication.getContext()).isAvailSpace(path)) {
            Lib.toaster(IMGApplication.getContext(), "sd 카드 없음");
            return;
        }
        // isValidCert always runs, but an expired certificate blocks playback only when the file
        // is marked isCert > 0.
        if(!isValidCert(lDown.filePath) && lDown.isCert > 0) {
            Lib.toaster(IMGApplication.getContext(), "유효 기간 만료");
            return;
        }
        if(lDown.isCert > 0)
            startPlayIntent(lDown, "http://localhost:"+IMGApplication.mZoneHttpDPort+lDown.filePath, testcookiestring);
        else
            startPlayIntent(lDown, "file://"+lDown.filePath, testcookiestring);
	}

	///////////////////////
	// LMS 리스트 보내기...
	void testRequestSavedLMS() {
		// Loads all saved LMS records and, when there is at least one, hands off to
		// testSendSavedLMS, which loads them again itself.
		new LMSProvider(IMGApplication.getContext()).get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
			@Override
			public void onResult(List<LMSDTO> list) {
				Lib.log(list.toString() + "/" + list.size());
				if(list.size() ==0) return;
				testSendSavedLMS();
			}
		});
	}

	void testSendSavedLMS() {
		new LMSProvider(IMGApplication.getContext()).get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
			@Override
			public void onResult(List<LMSDTO> list) {
				// The cookie string is rebuilt inside the callback so each send carries the
				// current session cookies.
				cookieManager = CookieManager.getInstance();
				String testcookiestring = "kgeduone=1";
				List<Cookie> cookies = hh.getCookies();
				for(int i=0; i < cookies.size(); i++) {
					Cookie cookie = cookies.get(i);
					testcookiestring += (";" + cookie.getName() + "=" + cookie.getValue());
					cookieManager.setCookie(cookie.getDomain(), testcookiestring);
                    CookieSyncManager.getInstance().sync();
				}
                CookieSyncManager.getInstance().startSync();
				Lib.log(list.toString());
				// Each saved record goes out as its own async GET to the record's own LMS address,
				// with the viewing times as parameters and the cookie as a header. ext-info is
				// URL-encoded in EUC-KR.
				for(final LMSDTO dto : list) {
					// lms 결과 보내기
					HashMap<String, String> map = new HashMap<>();
					HashMap<String, String> header = new HashMap<>();
					try {
						map.put("site-id", "72");
                        map.put("user-id", dto.getUserID());
						map.put("course-id", dto.getCourseID());
						map.put("lecture-id", dto.getLectureID());
						map.put("ext-info", URLEncoder.encode(dto.getExtInfo(), "EUC-KR"));
						map.put("duration-time", Integer.toString(dto.getDurationTime()));
						map.put("play-cur-time", Integer.toString(dto.getCurrentTime()));
						map.put("progress-time", Integer.toString(dto.getProgressTime()));
						map.put("normal-time", Integer.toString(dto.getNormalTime()));
						map.put("rate-time", Integer.toString(dto.getRateTime()));
						map.put("bookmark-list", dto.getBookmarkList());
						map.put("device-info", dto.getDeviceInfo());
						map.put("mode", dto.getMode());

						header.put("cookie", testcookiestring);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					HttpUtil.with().getAsync(new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// A record is deleted only after a status below 400 with a parsed
							// response. Failed sends stay stored and are retried on the next
							// resume or play.
							if (msg.arg1 < 400) {
								if (msg.getData() != null && msg.getData().getParcelable("http-util.async.result") != null) {
									SimpleHttpResponse res = msg.getData().getParcelable("http-util.async.result");
									Lib.log("response:" + res.getHttpResponseBodyAsString());
									// lms 전송 성공시  DB에서 삭제
									int ret = LMSDBHelper.with(IMGApplication.getContext()).delete(dto);
								}
							}
						}
					}, dto.getLmsURL(), header, map);
				}
			}
		});
	}

	/**
	 * Deletes only the first saved record and shows the delete result. An empty list makes
	 * list.get(0) throw.
	 */
	void testDeleteSavedLMS() {
		new LMSProvider(IMGApplication.getContext()).get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
			@Override
			public void onResult(List<LMSDTO> list) {
				Lib.log(list.toString());
				int ret = LMSDBHelper.with(IMGApplication.getContext()).delete(list.get(0));                         // 1개 지우기
				Lib.toaster(IMGApplication.getContext(), "ret: " + ret);
			}
		});
	}

	/**
	 * Deletes every saved record one by one and logs each delete result.
	 */
	void testDeleteAllSavedLMS() {
		new LMSProvider(IMGApplication.getContext()).get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
			@Override
			public void onResult(List<LMSDTO> list) {
				Lib.log(list.toString());
				Lib.toaster(IMGApplication.getContext(), list.size());
				for(LMSDTO dto : list) {
					Lib.log("ret: " + LMSDBHelper.with(IMGApplication.getContext()).delete(dto));            // 모두 지우기
				}
			}
		});
	}

	/**
	 * Packs the stored file's player fields into one JSON object. Subtitles, bookmarks and index
	 * entries are added only when their lists are non-empty. The whole object is URL-encoded in
	 * UTF-8 and used as the raw query of the download-play URI.
	 */
	private void startPlayIntent(ZoneDownloadData lDown, String mrl,String testcookiestring) {
		Intent intent = null;
		String jsonData = null;
		JSONObject jorder = new JSONObject();
		try {
			jorder.put("code", "1");
			jorder.put("site-id", lDown.siteID);
			jorder.put("user-id", lDown.userID);
			jorder.put("course-id", lDown.courseID);
			jorder.put("lecture-id", lDown.lectureID);
			jorder.put("cookie", testcookiestring);
			jorder.put("mrl", mrl);
			jorder.put("play-title", lDown.lectureName);
			if (lDown.arrayListSubtitles != null && lDown.arrayListSubtitles.size() > 0) {
				JSONArray jarrat = new JSONArray();
				for (SubtitlesData subtitle : lDown.arrayListSubtitles) {
					JSONObject jtmp = new JSONObject();
					jtmp.put("subtitles-url", subtitle.subtitlesURL);
					jtmp.put("subtitles-path", subtitle.subtitlesPath);
					jtmp.put("subtitles-charset", subtitle.subtitlesCharSet);
					jarrat.put(jtmp);
				}
				jorder.put("subtitles-list", jarrat);
			}
			jorder.put("lms-url", lDown.lmsURL);
			jorder.put("lms-time", lDown.lmsTime);
			jorder.put("play-cur-time", lDown.playCurTime);
			jorder.put("progress-time", lDown.progressTime);
			if (lDown.arrayListBookmark != null && lDown.arrayListBookmark.size() > 0) {
				JSONArray jarrat = new JSONArray();
				for (BookmarkData bookmark : lDown.arrayListBookmark) {
					JSONObject jtmp = new JSONObject();
					jtmp.put("title", bookmark.title);
					jtmp.put("time", bookmark.startTime);
					jarrat.put(jtmp);
				}
				jorder.put("bookmark-list", jarrat);
			}
			if (lDown.arrayListIndex != null && lDown.arrayListIndex.size() > 0) {
				JSONArray jarrat = new JSONArray();
				for (IndexData iData : lDown.arrayListIndex) {
					JSONObject jtmp = new JSONObject();
					jtmp.put("title", iData.title);
					jtmp.put("start-time", iData.startTime);
					jtmp.put("end-time", iData.endTime);
					jarrat.put(jtmp);
				}
				jorder.put("index-list", jarrat);
			}
			jorder.put("ext-info", lDown.extInfo);
			jorder.put("tcd", lDown.tcd);
			jorder.put("drm-url", lDown.drmURL);
			jorder.put("drm-time", lDown.drmTime);
			jorder.put("file-id", lDown.fileID);

			jsonData = URLEncoder.encode(jorder.toString(), "UTF-8");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Uri.Builder builder = new Uri.Builder().scheme(getString(R.string.scheme_kg)).authority(getString(R.string.host_download_play));
		// encodedQuery takes the string as already encoded, so the JSON is not encoded a second
		// time.
		builder.encodedQuery(jsonData);

		try {
			intent = Intent.parseUri(builder.build().toString(), Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		if (intent != null) {
			try {
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, IMGApplication.getContext().getPackageName());
				intent.setPackage(IMGApplication.getContext().getPackageName());
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// If no activity accepts the intent, a store page for the intent's package is
				// opened instead.
				Uri marketURI = Uri.parse(getResources().getString(R.string.url_play_store) + intent.getPackage());
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketURI);
				startActivity(marketIntent);
			}
		}
	}

	/**
	 * Compares the certificate end time with local midnight today, both in seconds. The
	 * certificate is valid only while today's midnight is strictly before its end, so an end equal
	 * to today's midnight already counts as expired. A missing certificate is invalid.
	 */
	private boolean isValidCert(String path) {
        long cert_end_time;
        long current_time;
        LibZoneDRM lib_drm = new LibZoneDRM(IMGApplication.getContext());
        CertificateInfo cert_info = lib_drm.getLocalCertificate(path);

        if(cert_info == null)
            return false;
        cert_end_time = cert_info.endDate;
        current_time = getTodayZeroHour();

        if(current_time < cert_end_time)
            return true;

        return false;
	}

	/**
	 * Truncates the current local time to 00:00:00.000 and returns it in epoch seconds, not
	 * milliseconds.
	 */
	private long getTodayZeroHour() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);

		return c.getTimeInMillis()/1000;
	}

	///////////////////////////////
	// 이어보기
	public void insert_playreceiver() {
		// Removes any earlier receiver first, so repeated plays never leave more than one
		// registered.
		if(playDataReceiver != null) {
			unregisterReceiver(playDataReceiver);
			playDataReceiver = null;
		}

		playDataReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Lib.log("playDataReceiver: " + intent.getStringExtra("data_latest_play"));
				// The latest-play data is read and logged; nothing else uses it.
				String data_latest_play = intent.getStringExtra("data_latest_play");
			}
		};

		IntentFilter filters = new IntentFilter();
		filters.addAction("action_receive_play_data");
		// From API level 26 on the receiver is registered as not exported, so only broadcasts from
		// this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(playDataReceiver, filters, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(playDataReceiver, filters);
		}
	}

	/**
	 * Tags crash reports with the user id, Wi-Fi state, cookie string, MNO, build version and
	 * type, device brand and model, and the current screen's class name.
	 */
	public void firebase_crashlytics(){
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

		crashlytics.setUserId(CUser.userid);
		crashlytics.setCustomKey("userid", CUser.userid);
		crashlytics.setCustomKey("WIFI_check", Util.isWifiConnected(this));
		crashlytics.setCustomKey("Cookie",get_cookie_string);
		crashlytics.setCustomKey("MNO", CUser.mno);
		crashlytics.setCustomKey("Version",BuildConfig.VERSION_CODE);
		crashlytics.setCustomKey("Mode",BuildConfig.BUILD_TYPE);
		crashlytics.setCustomKey("Build",Build.BRAND);
		crashlytics.setCustomKey("Model",Build.MODEL);
		crashlytics.setCustomKey("now_class",getClass().getSimpleName().trim());
	}

}
