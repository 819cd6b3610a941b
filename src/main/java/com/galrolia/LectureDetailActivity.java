/*
 * Shows one course's lecture list and progress, and lets the user stream a lecture, queue checked
 * lectures for download through the player library's download manager, or delete downloaded ones.
 * onResume flushes saved LMS progress records and requests course info. The COURSESINGLE response
 * fills the header and then requests the lecture list. The LECTURE response marks each lecture as
 * downloaded, using the local "download" table or the library content database, and binds the
 * adapter. Selection lives on the shared StaticVars.lecDetailItems entries, with chk_cnt,
 * down_list and down_cnt tracking checks and the download pass. Playback and downloads start from
 * custom-scheme intent URIs that carry a site id, a cookie string and a semicolon-joined data
 * record.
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
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Browser;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galrolia.adapter.AdapterItemManager;
import com.galrolia.adapter.Api;
import com.galrolia.adapter.DBmanager;
import com.galrolia.adapter.HttpHelper;
import com.galrolia.adapter.LectureAdapter;
import com.galrolia.adapter.OnResponseListener;
import com.galrolia.common.CUser;
import com.galrolia.common.Constants;
import com.galrolia.common.DownLoad;
import com.galrolia.common.IntentModelActivity;
import com.galrolia.common.StaticVars;
import com.galrolia.common.Util;
import com.galrolia.container.CourseInfo;
import com.galrolia.container.LecDetailItem;
import com.galrolia.container.PlayResultInfo;
import com.galrolia.zoonplayer.DownloadManager6;
import com.galrolia.zoonplayer.component.ZoonPlayerLectureAdapter;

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
 * Serves as its own click listener and its own API response callback, so every request issued here
 * reports back to onResponseReceived on this same instance.
 */
public class LectureDetailActivity extends IntentModelActivity implements IntentDataDefine, View.OnClickListener, OnResponseListener {
	ListView list_lecture;
	/**
	 * course, packageid and orderid come from the launching intent's extras; orderid is later
	 * overwritten by the course-info response, and that value is the one sent with the lecture
	 * request.
	 */
	String course, packageid = "", orderid;
	Handler handler;
	LecDetailItem selectItem;
	Dialog dialog;
	ProgressBar down_progress, total_progress;
	TextView tv_total, tv_subject,tv_progress, tv_result;
	Context context;
	LectureAdapter lAdapter;
	
	OnResponseListener callback;
	
	Button btn_all, btn_del, btn_down;
	LinearLayout layout_downtools;
	ImageButton btn_dcancel, btn_login;
	
	DBmanager db_manager;
	SQLiteDatabase db;

	DownLoad drmdownload;
	
	PowerManager pm;
	PowerManager.WakeLock wl;
	
	/**
	 * Course metadata copied from the COURSESINGLE response; several fields are only forwarded to
	 * the course info screen when its button is tapped.
	 */
	String beginDate, lastLectureId, title,coupontype="", category="",status="",teacher="",subject="",lecturecnt="",usertime="",usertime_used="",usertime_rest="";
	TextView txt_usertime,txt_usertime_used,txt_usertime_rest,txt_usertime_text;
	LinearLayout layout_usertime_text;
	int days, totaltime;
	int progress;

	BroadcastReceiver playDataReceiver;
	
	int cindex=0;
	boolean mode_complete = false;
	/**
	 * isDown mirrors whether the download tools are shown and is flipped by the right-menu button
	 * and by clearDown; isCancel is set when the progress dialog is cancelled during a transfer,
	 * and clearDown then leaves the tools mode as it is.
	 */
	boolean isDown = false, mode_all = false, isCancel = false;
	
	private ArrayList<ZoneDownloadData> mListLecture = new ArrayList<>();

	ArrayList<LecDetailItem> lectureList = new ArrayList<>();
	/**
	 * Guards against launching the player twice from quick taps; the row click clears it and
	 * onResume sets it again.
	 */
	boolean playchk = true;
	/**
	 * chk_cnt counts checked rows and never goes below zero; down_cnt is the index into down_list
	 * during a sendDownload pass; chk_total is the size of the latest lecture list; complete_cnt
	 * and ing_cnt are set by setDownloadTools.
	 */
	int chk_cnt = 0, down_cnt = 0, chk_total = 0, complete_cnt = 0, ing_cnt = 0;
	long totalsize = 0;
	/**
	 * Lectures picked by makeChkList for the current download pass, walked in order by
	 * sendDownload.
	 */
	ArrayList<LecDetailItem> down_list = new ArrayList<>();
	/**
	 * Row last tapped for playback, so the list can scroll back to it when it is rebuilt after
	 * returning.
	 */
	int recent_position = 0;
	
	/**
	 * Holds the lecture code of the last item in the latest lecture list; it is used in download
	 * file names and passed to the lecture-file screen.
	 */
	int leccode = 0;
	String filename = "", tmp_file = "", filepath="", uid="",etc="";
	String enddate="", usertime_text="";
	String get_cookie_string = "";
	private String cookie;
	private int down_no = 0;
	public String err_msg = "", down_msg = "";
	private int down_load_end = 0;
	/**
	 * data_array collects the multi-lecture download request in sendDownload and is reset to empty
	 * by makeChkList before each pass.
	 */
	public String down_arg = "", data_array = "";
	private String mRequestURL, mDeleteURL;
	
	private ZoonPlayerLectureAdapter mAdapter;
	
	private String mFlag, mSiteID, mUserID, mCourseID;
	private ContentsDatabase2 mDB;
	private Intent mIntent;
	HttpHelper hh = new HttpHelper();

	/**
	 * Builds the screen, reads the intent extras and opens the local database. super.onCreate runs
	 * last, after every view and listener is in place.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		setContentView(R.layout.myclass_detail);
		// 라이브러리 초기화 코드 시작
		ConfigurationManager.setAllowCapture(getApplicationContext(), false);
		ConfigurationManager.setDebug(getApplicationContext(), false);
		ConfigurationManager.setPlayRateUse(getApplicationContext(), true);
		ConfigurationManager.setChangeMediaButton(true);


		((TextView) findViewById(R.id.tv_apptitle)).setText("강의목록");
		((ImageButton) findViewById(R.id.btn_rightmenu)).setVisibility(View.VISIBLE);
		((ImageButton) findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.btn_t_down);
		((ImageButton) findViewById(R.id.btn_rightmenu)).setOnClickListener(this);
		
		((ImageButton) findViewById(R.id.btn_back)).setVisibility(View.VISIBLE);
		((ImageButton) findViewById(R.id.btn_back)).setImageResource(R.drawable.btn_gomyroom);
		((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(this);
		
		// The launching intent must carry extras; getExtras() returns null when there are none,
		// and the call chain would then throw here.
		course = getIntent().getExtras().getString("course");
		packageid = getIntent().getExtras().getString("package");
		packageid = getIntent().getExtras().getString("package");
		orderid = getIntent().getExtras().getString("orderid");
		context = this;
		callback = this;
		db_manager = new DBmanager(context, Constants.DATABASE_NAME);
		// This handle serves the "download" table queries and deletes below, and onDestroy closes
		// it.
		db = db_manager.getReadableDatabase();
		
		btn_all = (Button)findViewById(R.id.btn_allselect);
		btn_all.setOnClickListener(this);
		btn_del = (Button)findViewById(R.id.btn_delete);
		btn_down = (Button)findViewById(R.id.btn_download);
		btn_del.setOnClickListener(this);
		btn_down.setOnClickListener(this);
		
		layout_downtools = (LinearLayout)findViewById(R.id.layout_downtools);
		
		ImageButton btn_lecfile = (ImageButton)findViewById(R.id.btn_lecfile);
		btn_lecfile.setOnClickListener(this);
		ImageButton btn_info = (ImageButton)findViewById(R.id.btn_info);
		btn_info.setOnClickListener(this);
		
		selectItem = new LecDetailItem();
				
		list_lecture = (ListView)findViewById(R.id.list_lecture);
		list_lecture.setItemsCanFocus(true);
		list_lecture.setFocusable(false);
		list_lecture.setFocusableInTouchMode(false);
		list_lecture.setClickable(false);
		
		// DB 시작
		mDB = ContentsDatabase2.getInstance(IMGApplication.getContext());
		
		list_lecture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				// The row is looked up by position in the same shared list that the adapter
				// displays, so positions match only while that list is not replaced.
				final LecDetailItem mItem = StaticVars.lecDetailItems.get(position);
				CheckBox chk_down = (CheckBox)v.getTag(R.id.chk_lec);
				selectItem = mItem;
				Util.debug("click:"+position);
				// One lecture record for the player, fields joined and ended by ';' in the order
				// uid;courseId;etc;userid;orderId;, for example "12;345;x;user1;678;".
				final String data_array = mItem.getUid() + ";" + mItem.getCourseId() + ";" + mItem.getEtc() + ";" + CUser.userid + ";" + mItem.getOrderId() + ";";
				// While the download tools are visible, a tap only toggles the row checkbox and
				// its selected flag, and nothing plays.
				if(layout_downtools.getVisibility() == View.VISIBLE){
					chk_down.setChecked(!chk_down.isChecked());
					mItem.setSelected(chk_down.isChecked());
				}else{		
					recent_position = position;
					// Pending LMS records are flushed before the player opens, so earlier progress
					// is sent first; playchk stays false until onResume.
					if(playchk){
						playchk = false;
						testSendSavedLMS();
						testPlayer(data_array);
					}
	            	
				}
            }
        });		
		
		firebase_crashlytics();
		
		super.onCreate(savedInstanceState);
		
	}
	
	
	
	@Override
	public void onResponseReceived(int requsetType, Object result) {
		Util.debug("Login result	:	"+result);
		    switch (requsetType) {
		    case Api.LECTURE:
		    	 try {  
			    	if (result!=null) {
			    		// The code below reads StaticVars.lecDetailItems right after this call and
			    		// relies on it holding the new lecture list.
			    		AdapterItemManager.AddLectureList((List)result);
			    		if(StaticVars.lecDetailItems.size()>0){
				        	// Compared against chk_cnt in countChk and against complete_cnt in
				        	// setDownloadTools to decide whether every lecture is checked or
				        	// downloaded.
				        	chk_total = StaticVars.lecDetailItems.size();
				        	
				        	for(LecDetailItem lecItem : StaticVars.lecDetailItems){
				        		leccode = lecItem.getLeccode();
				        		// A matching row in the local "download" table marks the lecture
				        		// as downloaded and gives it the file name
				        		// courseId_leccode_uid.mp4, for example 345_7_12.mp4.
				        		Cursor
				                c = db.query("download", null, "lecture=? and courseid=? and leccode=?",
				                        new String[] { lecItem.getUid(), String.valueOf(lecItem.getCourseId()), String.valueOf(lecItem.getLeccode()) }, null, null, null);
				        		if(c.getCount()>0){
				        			lecItem.setIsDown(1);
				        			lecItem.setFilePath(lecItem.getCourseId()+"_"+lecItem.getLeccode()+"_"+lecItem.getUid()+".mp4");
				        		}
				        		c.close();

								// The library content database is keyed by site "72", a content id
								// built as orderId + "a" + courseId (678 and 345 give "678a345")
								// and the lecture uid; a hit here also marks the lecture as
								// downloaded.
								ZoneDownloadData item = ContentsDatabase2.getInstance(IMGApplication.getContext()).getFileInfoDetail("72", String.valueOf(lecItem.getOrderId()+"a"+lecItem.getCourseId()), String.valueOf(lecItem.getUid()));

								if(item != null){
				        			lecItem.setIsDown(1);
								}

				        	}
				        	// The adapter is rebuilt on every lecture response; passing isDown
				        	// keeps checkbox mode on if the tools were open when the list
				        	// reloaded.
				        	lAdapter = new LectureAdapter(context, StaticVars.lecDetailItems);
				        	lAdapter.setLastLec(lastLectureId);
				        	lAdapter.setMode(isDown);
				        	list_lecture.setAdapter(lAdapter);
				        	
				        	// Posted so it runs after the ListView has laid out the new adapter.
				        	// recent_position is reset so later refreshes do not scroll. Position
				        	// 0 needs no scroll. Both runnables select the position taken here.
				        	final int position = recent_position;
				        	if(recent_position > 0){
				        		list_lecture.post(new Runnable() {

								public void run() {

									list_lecture.requestFocusFromTouch();

									list_lecture.setSelection(position);

									list_lecture.requestFocus();
									recent_position = 0;
									}
									});
	        			}
				        	
				        	if(recent_position > 0){
				        		list_lecture.post(new Runnable() {

								public void run() {

									list_lecture.requestFocusFromTouch();

									list_lecture.setSelection(position);

									list_lecture.requestFocus();
									recent_position = 0;
									}
									});
	        			}
				        	
			    		}
			    	}
				} catch (Exception e) {
					e.printStackTrace();
					Util.ToastMessage(this, "다시 시도해주세요.");
				}
		    break;
		    case Api.LECDOWN:
		    	// On "OK", the escaped "\/" in the returned URL becomes "/" (so "a\/b.mp4" becomes
		    	// "a/b.mp4"), the dialog opens if needed and the counters show the 1-based item
		    	// number out of down_list's size. On any other result, the server message is shown
		    	// and the dialog closes.
		    	try {
					PlayResultInfo item = (PlayResultInfo)result;
			    	try {
		    			if(item.result.equals("OK")){
			    			String down_url = item.url;
			    			down_url = down_url.replace("\\/", "/");
		    				etc = item.etc;
		    				down_arg = down_url;
		    				if(dialog==null) showDownload();
		    				// down_progress is assigned only in showDownload, so this check
		    				// confirms the dialog views exist before they are updated.
		    				if(down_progress!=null){
		    					total_progress.setProgress(down_cnt);
		    					tv_total.setText("전체 ( "+(down_cnt+1)+"/"+down_list.size()+" )");
		    					tv_subject.setText(filename);
		    				}
		    				Util.getFilePath(getApplicationContext(),filepath);
		    			}else{
		    				Util.ToastMessage(this, item.message);
		    				if(dialog!=null){
		    					dialog.dismiss();
		    				}
		    			}
			    	} catch (Exception e){
			    		Util.ToastMessage(this, "다시 시도해주세요.");
			    		if(dialog!=null){
	    					dialog.dismiss();
	    				}
			    	}
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    		Util.ToastMessage(this, "다시 시도해주세요.");
		    	}
		    break;
		    case Api.COURSESINGLE:
		    	// Only the first course entry is used. The lecture request at the end of this
		    	// branch runs even when the list is empty, so the lecture list always loads after
		    	// course info and uses the orderid set here.
		    	try {
		    		if(((List<CourseInfo>)result).size()>0){
		    			CourseInfo mlist = ((List<CourseInfo>)result).get(0);
		    			beginDate = mlist.beginDate;
		    			progress = mlist.progress;
		    			days = mlist.days;
		        		totaltime = mlist.totalTime;
		        		lastLectureId = mlist.lastLectureId;
		        		orderid = mlist.orderid;
		        		title = mlist.title;
		        		coupontype = mlist.couponType;
		        		category = mlist.category;
		        		status =  mlist.status;
		        		teacher = mlist.teacher;
		        		subject = mlist.subject;
		        		lecturecnt = String.valueOf(mlist.lectureCount);
		        		usertime = mlist.usertime;
		        		usertime_used = mlist.usertime_used;
		        		usertime_rest = mlist.usertime_rest;
		        		usertime_text = mlist.usertime_text;
		        		
		        		txt_usertime = (TextView)findViewById(R.id.txt_usertime);
		        		txt_usertime_used = (TextView)findViewById(R.id.txt_usertime_used);
		        		txt_usertime_rest = (TextView)findViewById(R.id.txt_usertime_rest);
		        		txt_usertime_text = (TextView)findViewById(R.id.txt_usertime_text);
		        		layout_usertime_text = (LinearLayout)findViewById(R.id.layout_usertime_text);
		        		
		        		((TextView)findViewById(R.id.txt_usertime)).setText(usertime);
		        		((TextView)findViewById(R.id.txt_usertime_used)).setText(usertime_used);
		        		((TextView)findViewById(R.id.txt_usertime_rest)).setText(usertime_rest);
		        		
		        		// The extra remaining-time line is shown only when the server sends
		        		// non-empty text; otherwise it is removed from the layout.
		        		if(usertime_text!=null && !usertime_text.isEmpty()){
		        			layout_usertime_text.setVisibility(View.VISIBLE);
		        			((TextView)findViewById(R.id.txt_usertime_text)).setText(usertime_text);
		        		}else{
		        			layout_usertime_text.setVisibility(View.GONE);
		        		}
		        		
		        		((TextView)findViewById(R.id.tv_coursename)).setText(title);
		        		
		        		((ProgressBar)findViewById(R.id.progress_myjindo)).setProgress(progress);
		        		((TextView)findViewById(R.id.tv_myjindo)).setText(progress+"%");
		        		
		        		// The course end is beginDate plus days calendar days; with days = 30 it
		        		// falls 30 days after the start.
		        		Date mDate = Util.parseDate(beginDate);
		        		Calendar cal = Calendar.getInstance();
		        		cal.setTime(mDate);
		        		cal.add(Calendar.DATE, days);
		        		
		        		Date today = new Date();
		        		Date mToday = new Date();
		        		// getDate returns null for a missing or unparsable beginDate; the getTime
		        		// call below would then throw, and the catch shows the retry toast and
		        		// skips the lecture request.
		        		Date bDate = getDate(beginDate);
		        		Date endDate = cal.getTime();
		        		enddate = formatDate(endDate);
		        		
		        		// Clamping today to the end date keeps the recommended progress at 100% or
		        		// below once the course period has passed.
		        		if(today.getTime() > endDate.getTime()) today = endDate;
		        		
		        		// Both spans use the same divisor and only their ratio is shown, so the
		        		// scale cancels out; cnt equal to a quarter of max displays 25%.
		        		int max = (int)((endDate.getTime() - bDate.getTime())/86400);
		        		int cnt = (int)(( today.getTime() - bDate.getTime())/86400);
		        		
		        		Util.debug("beginDate:"+bDate.getTime()+bDate.toString());
		        		Util.debug("endDate:"+endDate.getTime()+endDate.toString());
		        		Util.debug("Date"+today.getTime()/26400+today.toString());
		        		Util.debug("max:endDate- bDate"+max);
		        		Util.debug("progress:endDate- Date()"+progress);
		        		
		        		((TextView)findViewById(R.id.tv_period)).setText(beginDate+" ~ "+formatDate(endDate));
		        		((TextView)findViewById(R.id.tv_recjindo)).setText((int)(((float)cnt/(float)max)*100)+"%");
		        		
		        		((ProgressBar)findViewById(R.id.progress_recjindo)).setProgress((int)(((float)cnt/(float)max)*100));
		    		}
		    		_api.Lecture(course, orderid, CUser.userid, context, callback);
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    		Util.ToastMessage(this, "다시 시도해주세요.");
		    	}
		    break;
		    case Api.PLAYSTREAM:
		    	
				PlayResultInfo item;
				try {
					item = (PlayResultInfo)result;
					
					if(item.result.equals("OK")){
						if(selectItem.getIsDown()==0){
			    			String down_url = item.url;
			    			down_url = down_url.replace("\\/", "/").replace(" ", "");
			    			
			    			if(item.url.trim().length()==0 || !item.url.contains(".mp4")){
			    				Util.alert(context, "재생 안내", "파일이 올바르지 않습니다. 해당 문제가 반복되면 학습지원센터로 문의 바랍니다. 02-000-0000", "확인", null, null, null);
			    				return;
			    			}
			    		}
						
						// On a non-Wi-Fi connection for a streamed lecture, an alert is shown;
						// both of its button listeners are empty.
						if(!Util.isWifiConnected(context) && selectItem.getIsDown()==0){	
							Util.alert(context, getString(R.string.app_name), getString(R.string.video_3g_alert), "확인", "취소", 
									new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}, new DialogInterface.OnClickListener() {						
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
						}
						
					}else{
						Util.alert(context, "재생 안내", item.message, "확인", null, null, null);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					Util.ToastMessage(this, "다시 시도해주세요.");
					
				}
		    	
		    	
		    	break;
		    	
		    } 
	  }
	

 @Override
 protected void onResume() {
 	testSendSavedLMS();
 	_api.CourseInfo(CUser.userid, course, packageid, orderid, context, callback);
 	playchk = true;
	super.onResume();
 }
 
	/**
	 * Opens a full-screen translucent progress dialog that the back key cannot dismiss, and keeps
	 * the screen on until clearDown or cancel clears the flag. The overall bar runs from down_cnt
	 * up to down_list's size.
	 */
	private void showDownload(){
		dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.down_dialog);
    	dialog.setCancelable(false);
    	
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
		tv_total = (TextView)dialog.findViewById(R.id.tv_total);
		tv_subject = (TextView)dialog.findViewById(R.id.tv_downtitle);
		tv_progress = (TextView)dialog.findViewById(R.id.tv_progress);
		
		down_progress = (ProgressBar)dialog.findViewById(R.id.down_progress);
		total_progress = (ProgressBar)dialog.findViewById(R.id.total_progress);
		total_progress.setMax(down_list.size());
		total_progress.setProgress(down_cnt);
		tv_total.setText("전체 ( "+down_cnt+"/"+down_list.size()+" )");
		tv_subject.setText(filename);
		btn_dcancel = (ImageButton)dialog.findViewById(R.id.btn_dcancel);
		btn_dcancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// isCancel is set only when a transfer object exists and has not completed;
				// clearDown then leaves the tools mode unchanged instead of flipping it.
				if(drmdownload!=null && !mode_complete){
					isCancel = true;
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				clearDown();
				mode_complete = false;
				dialog = null;
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Parses a yyyy-MM-dd string; returns null for null input or any text that does not match the
	 * pattern.
	 */
	public Date getDate(String day) { 
		if (day==null) return null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
		Date date = null;
		try { 
			date = dateFormat.parse(day); 
		} catch (ParseException e) {
			date = null;
		}
		return date;
	}
	
	/**
	 * Formats a date back to yyyy-MM-dd; the date must not be null.
	 */
	public static String formatDate(Date date) {
		String tmp = "";
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		tmp = formatter.format(date);
	    return tmp;
	}
	
	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.btn_back :
			finish();
			break;
		case R.id.btn_allselect:
			// Select-all goes through countChk once per row, so chk_cnt ends at the list size and
			// the buttons are enabled. Deselect resets the counters directly without countChk,
			// which leaves the download and delete buttons in whatever state they had.
			mode_all = mode_all ? false : true;
			chk_cnt = 0;
			Util.debug("all click"+mode_all);
			if(mode_all){
				for(LecDetailItem item : StaticVars.lecDetailItems){
					item.setSelected(true);
					countChk(true);
				}
				btn_all.setText("선택해제");
				
			}else{
				for(LecDetailItem item : StaticVars.lecDetailItems){
					item.setSelected(false);
				}					
				
				down_list.clear();
				down_cnt = 0;
				chk_cnt = 0;
				btn_all.setText("전체선택");
			}
			
	    	// Called from a click, which is already on the UI thread, so the adapter refresh runs
	    	// at once.
	    	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					 lAdapter.setList(StaticVars.lecDetailItems);
					 lAdapter.notifyDataSetChanged();
				}
	    	});
	    	
		break;
		case R.id.btn_delete:
			Util.alert(this, "다운로드 삭제", "삭제하시겠습니까?", "확인", "취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					makeChkList(false);
				}
			}, null);
		
		break;
		case R.id.btn_download:
			// Downloads start at once on Wi-Fi; on other networks the user must confirm first.
			if(Util.isWifiConnected(context)){
				makeChkList(true);
				
			}else{
				Util.alert(context, "3G/LTE 다운로드", "다운로드 하시겠습니까?", "확인", "취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						makeChkList(true);
					}
				}, null);
			}
		break;

		case R.id.btn_rightmenu:
			// Before the first lecture list arrives, lAdapter is null, so the flag flips without
			// any visible change.
			isDown = isDown ? false : true;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (lAdapter!=null) {
						if(isDown){
							setDownloadTools();
							findViewById(R.id.layout_downtools).setVisibility(View.VISIBLE);
							((ImageButton) findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.btn_t_ok);
							lAdapter.setMode(true);
						}else{
							findViewById(R.id.layout_downtools).setVisibility(View.GONE);
							((ImageButton) findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.btn_t_down);
							lAdapter.setMode(false);
						}

					}
				}
			});

			break;
			
		case R.id.btn_lecfile:
			// Passes leccode, which at this point is the code of the last lecture in the latest
			// list.
			startActivity(new Intent(this, LectureDataActivity.class).putExtra("lecture", String.valueOf(leccode)));
			break;
		case R.id.btn_info:
			startActivity(new Intent(this, LectureInfoActivity.class)
				.putExtra("prof",teacher)
				.putExtra("course_title",title)
				.putExtra("class_period",beginDate+" ~ "+enddate)
				.putExtra("class_cnt",lecturecnt)
				.putExtra("class_state",status)
				.putExtra("class_kind",category)
				.putExtra("class_type",coupontype)
				.putExtra("class_total",String.valueOf(totaltime))
				.putExtra("class_subject",subject));
			break;

		}
		
		super.onClick(v);
	}
	
	/**
	 * Keeps chk_cnt at zero or above and derives the button states from it: at zero, download and
	 * delete are disabled. The select-all label switches to "deselect" only when chk_cnt equals
	 * chk_total, for example 5 of 5.
	 */
	public void countChk(boolean chk){
		if(chk){
			chk_cnt++;
		}else{
			if(chk_cnt>0) chk_cnt--;
		}
		if(chk_cnt==0){
			btn_down.setEnabled(false);
			btn_del.setEnabled(false);
		}else{
			btn_down.setEnabled(true);
			btn_del.setEnabled(true);
			if(chk_total == chk_cnt){
				btn_all.setText("선택해제");
			}else{
				btn_all.setText("전체선택");
			}
		}
	}
	
	/**
	 * Collects the selected lectures into down_list, then either starts a download pass or deletes
	 * each selected lecture. Every item added to down_list has its isDown reset to 0.
	 */
	public void makeChkList(boolean down){
		down_list.clear();
		int size = StaticVars.lecDetailItems.size();
		for(LecDetailItem item: StaticVars.lecDetailItems){
			if(item.isSelected()){
				Cursor
                c = db.rawQuery("select mno from download where lecture=? and courseid=? and leccode=? ",
                        new String[] { String.valueOf(item.getUid()), String.valueOf(item.getCourseId()), String.valueOf(leccode) });
            Log.d("passone", c.getCount()+"333333333");

				c.close();

				String filename = course.replace(":", "_")+"_"+leccode+"_"+item.getUid()+".mp4";
				filepath = filename;
				Log.d("passone", "filepath="+filepath+"333333333");
				Log.d("passone", "filepath="+new File(Util.getFilePath(getApplicationContext(), filepath)).exists()+"333333333");
				ZoneDownloadData downloadedItem = ContentsDatabase2.getInstance(IMGApplication.getContext()).getFileInfoDetail("72", String.valueOf(selectItem.getOrderId()+"a"+selectItem.getCourseId()), String.valueOf(item.getUid()));
				ZoneDownloadReqData downloadingItem = ContentsDatabase2.getInstance(IMGApplication.getContext()).getDownloadingItem("72", String.valueOf(item.getOrderId()+"a"+item.getCourseId()), String.valueOf(item.getUid()));
				
				// A lecture is skipped only when the library reports it both downloaded and
				// downloading; sendDownload checks again per item with either condition.
				if(downloadedItem!=null && downloadingItem!=null)
					continue;
				
				down_list.add(item);
				item.setIsDown(0);
				Util.debug("item:"+item.getUid());
			}
		}

		if(down){
			// With no eligible items, no request is made and the tools stay open.
			if(down_list.size()>0){
				down_cnt = 0;
				data_array = "";
				sendDownload(down_cnt);
			}
		}else{
			// The delete path walks the selected rows again, not down_list, so rows skipped above
			// are still offered for deletion.
			for(LecDetailItem item : StaticVars.lecDetailItems){
				if(item.isSelected()){
					String filename = course.replace(":", "_")+"_"+leccode+"_"+item.getUid()+".mp4";
					filepath = filename;
					Util.debug("filepath:del="+new File(Util.getFilePath(getApplicationContext(), filepath)).getAbsolutePath());
					String lecture = String.valueOf(item.getUid());
					String cid = String.valueOf(item.getCourseId());
					String etc = String.valueOf(item.getEtc());
					String userid = String.valueOf(CUser.userid);
					String packageid = String.valueOf(item.getOrderId());
					DeleteDownloadItem(item, item.getUid());
				}
			}
			clearDown();
		}
	}
	
	/**
	 * Resets every selection. Calling countChk(false) per row drives chk_cnt to zero, which
	 * disables download and delete. lAdapter must already exist, so this can run only after the
	 * first lecture list has been shown.
	 */
	public void clearDown(){
		for(LecDetailItem item : StaticVars.lecDetailItems){
			item.setSelected(false);
			countChk(false);
		}
		Util.debug("dd");
		down_list.clear();
		down_cnt = 0;
		chk_cnt = 0;
		if(dialog!=null && dialog.isShowing()){
			dialog.dismiss();
			dialog = null;
		}
		
		// Unless a transfer was cancelled, the tools close and isDown flips; this assumes the
		// tools were open when clearDown was reached.
		if(!isCancel){
			lAdapter.setMode(false);
			isDown = isDown ? false : true;
	    	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 버튼변경
					findViewById(R.id.layout_downtools).setVisibility(View.GONE);
					((ImageButton)findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.btn_t_down);
				}
			});
		}
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		lAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Walks down_list recursively from position, one call per item, using ++down_cnt, so the
	 * caller must pass down_cnt and start at 0. Items the library already has or is fetching
	 * produce a toast and are left out of the request.
	 */
	public void sendDownload(int position){
		LecDetailItem item = down_list.get(position);
		String data = item.getUid() +";"+ item.getCourseId() +";"+ item.getEtc() +";"+ CUser.userid +";"+ item.getOrderId() +";";
		ZoneDownloadData downloadedItem = ContentsDatabase2.getInstance(IMGApplication.getContext()).getFileInfoDetail("72", String.valueOf(item.getOrderId()+"a"+item.getCourseId()), String.valueOf(item.getUid()));
		ZoneDownloadReqData downloadingItem = ContentsDatabase2.getInstance(IMGApplication.getContext()).getDownloadingItem("72", String.valueOf(item.getOrderId()+"a"+item.getCourseId()), String.valueOf(item.getUid()));

		if (downloadedItem != null || downloadingItem != null) {
			Lib.toaster(IMGApplication.getContext(), R.string.dialog_already_exist);
		} else{
			// 여러 강의 요청은 ":::::"로 이어 붙인다
			if(data_array.equals("")) data_array = data;
			else data_array = data_array + ":::::" + data;
		}

		if(down_cnt < down_list.size()-1) sendDownload(++down_cnt);
		else {
			// The download manager starts only if at least one record was collected; the tools are
			// cleared either way.
			if(!data_array.equals("")){
				startdownloadmanager(data_array);
			}
			clearDown();
		}
	}
	
	/**
	 * Deletes the downloaded file named by url under the app's file path. Only when that delete
	 * succeeds does it remove the matching "download" row (by uid, course and current leccode) and
	 * reset isDown on the list items. It also removes one fixed library content entry when
	 * present.
	 */
	public void delDownload(String url, String uid){
		String state = Environment.getExternalStorageState(); 
		 
		String filePath = Util.getFilePath(getApplicationContext(), url);
		
		Util.debug("file exist:"+filePath);

		File file = new File(filePath);

		ZoneDownloadData downloadedItem = ContentsDatabase2.getInstance(IMGApplication.getContext()).getFileInfoDetail("72", "kg-sample-course", "0006");

		if (downloadedItem != null) {
			ContentFileManager.getInstance(this).deleteFile(downloadedItem.filePath);
			ContentsDatabase2.getInstance(IMGApplication.getContext()).deleteFileInfoDetail("72", "kg-sample-course", "0006");
		}

		if(file.isFile() && file.exists()){
			if(file.delete()){
				String where = "lecture=? and courseid=? and leccode=?";
				int ret = db.delete("download", where, new String[] { String.valueOf(uid), String.valueOf(course),String.valueOf(leccode)});
				Util.debug("update:"+ret);
				for(LecDetailItem item : StaticVars.lecDetailItems){
					if(item.getUid()==uid){
						item.setIsDown(0);
					}
				}
			}
		}
	}
	
	@Override
	protected void onDestroy(){

		if(db!=null)db.close();
		
		super.onDestroy();

		if (mListLecture != null) {
			mListLecture.clear();
		}
		if(mAdapter != null) {
			mAdapter = null;
		}

		if (playDataReceiver != null) { unregisterReceiver(playDataReceiver); playDataReceiver=null;
		}

	}
	
	/**
	 * Counts lecture files that exist on disk: a file counts as complete when isDown > 0 and as in
	 * progress otherwise. With chk_total 4, four complete leaves only delete enabled, none of
	 * either leaves only download enabled, and any mix enables both.
	 */
	public void setDownloadTools(){
    	complete_cnt= 0;
    	ing_cnt = 0;
    	for(LecDetailItem item : StaticVars.lecDetailItems){
			String filename = item.getCourseId()+"_"+item.getLeccode()+"_"+item.getUid()+".mp4";
			String filePath = Util.getFilePath(context, filename);
			File file = new File(filePath);
			if(file.isFile() && file.exists()){
				if(item.getIsDown()>0){
					complete_cnt++;
				}
				else{
					ing_cnt++;
				}
			}
		}
    	
    	if (chk_total == complete_cnt) {
    		btn_del.setEnabled(true);
    		btn_down.setEnabled(false);
    	}else{
    		if (complete_cnt <= 0 && ing_cnt <= 0){
    			btn_del.setEnabled(false);
    			btn_down.setEnabled(true);
    		}else{
    			btn_del.setEnabled(true);
    			btn_down.setEnabled(true);
    		}
    	}
    }
	
	/**
	 * Launches the streaming player. Each cookie's name=value is appended to a growing list, and
	 * that whole list is set on the cookie's domain, so cookies a=1 on d1 and b=2 on d2 give d1
	 * the list up to a=1 and d2 the list up to b=2.
	 */
	private void testPlayer(String data){
		cookieManager = CookieManager.getInstance();
		List<Cookie> cookies_array = hh.getCookies();
		String cookies_list = "kgeduone=1";

		for (int i = 0; i < cookies_array.size(); i++) {
			Cookie cook = cookies_array.get(i);
			String cookies = cook.getName() + "=" + cook.getValue();
			cookies_list = cookies_list + ";" + cookies;
			cookieManager.setCookie(cook.getDomain(), cookies_list);
			CookieSyncManager.getInstance().sync();

		}
		// Kept for the crash report keys; it changes only when the player is launched.
		get_cookie_string = cookies_list;
		CookieSyncManager.getInstance().startSync();
    	
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(getString(R.string.scheme_kg));
		builder.authority(getString(R.string.host_player));
		builder.appendQueryParameter("site-id", "72");
		builder.appendQueryParameter("info-url", "https://api.lms-host.example/app/V16/zoneplay_play_stream.php");
		builder.appendQueryParameter("cookie", cookies_list);
		builder.appendQueryParameter("data", data);
    	
		Intent intent = null;
		try {
            // The custom-scheme URI is parsed as an intent and pinned to this app's own package,
            // so only this app can receive it.
            intent = Intent.parseUri(builder.toString(), Intent.URI_INTENT_SCHEME);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
			intent.setPackage(getPackageName());

			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
    	
    	// The receiver is registered even when the launch above failed, since both failure catches
    	// only print the stack trace.
    	insert_playreceiver();
	}
	
	/**
	 * Builds the same cookie list as testPlayer and a URI for the multi-download endpoint, then
	 * hands the parsed intent to DownloadManager6 in a Bundle under "intent". If parsing fails, a
	 * null intent is what gets passed.
	 */
	private void startdownloadmanager(String data){
		cookieManager = CookieManager.getInstance();
		List<Cookie> cookies_array = hh.getCookies();
		String cookies_list = "kgeduone=1";

		for (int i = 0; i < cookies_array.size(); i++) {
			Cookie cook = cookies_array.get(i);
			String cookies = cook.getName() + "=" + cook.getValue();
			cookies_list = cookies_list + ";" + cookies;
			cookieManager.setCookie(cook.getDomain(), cookies_list);
			CookieSyncManager.getInstance().sync();
		}
		CookieSyncManager.getInstance().startSync();

		Uri.Builder builder = new Uri.Builder();
		builder.scheme(getString(R.string.scheme_kg));
		builder.authority(getString(R.string.host_download));
		builder.appendQueryParameter("site-id", "72");
		builder.appendQueryParameter("info-url", "https://api.lms-host.example/app/V16/zoneplay_play_downloadmulti.php");
		builder.appendQueryParameter("cookie", cookies_list);
		builder.appendQueryParameter("data", data);

		Intent intent = null;
		try {
            intent = Intent.parseUri(builder.toString(), Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		Bundle bundle = new Bundle();
		bundle.putParcelable("intent", intent);
		DownloadManager6.getInstance(bundle).startDownloadManager();
    }
	
	/**
	 * Shows the library's in-progress download record for one fixed course and file id, or a
	 * no-result toast.
	 */
	void testGetDownloadingItem() {
		ZoneDownloadReqData downloadingItem = ContentsDatabase2.getInstance(IMGApplication.getContext()).getDownloadingItem("72", "kg-sample-course", "0006");

		if (downloadingItem != null) {
			Lib.toaster(IMGApplication.getContext(), downloadingItem.toString(), Toast.LENGTH_LONG);
		} else {
			Lib.toaster(IMGApplication.getContext(), "결과 없음");
		}
	}

	/**
	 * Lists downloaded items for the current selectItem's content id and the given lecture code in
	 * ascending order, and toasts the first one; courseID is not read.
	 */
	void completedownload(String courseID, int leccodeitem) {
		ArrayList<ZoneDownloadData> downloadedItems = ContentsDatabase2.getInstance(IMGApplication.getContext()).getDownloadedItem("72", String.valueOf(selectItem.getOrderId()+"a"+selectItem.getCourseId()), String.valueOf(leccodeitem), ContentsDatabase2.ORDER.ASC);

		if (downloadedItems != null && downloadedItems.size() > 0) {
			Lib.toaster(IMGApplication.getContext(), downloadedItems.get(0).toString(), Toast.LENGTH_LONG);
		} else {
			Lib.toaster(IMGApplication.getContext(), "결과 없음");
		}
	}

	/**
	 * Deletes a downloaded lecture's file first and then its content-database record. When nothing
	 * is downloaded, it reports whether the lecture is still downloading or there is nothing to
	 * delete.
	 */
	void DeleteDownloadItem(LecDetailItem mItem, String file_id) {
		ZoneDownloadData downloadedItem = ContentsDatabase2.getInstance(IMGApplication.getContext()).getFileInfoDetail("72", String.valueOf(mItem.getOrderId()+"a"+mItem.getCourseId()), String.valueOf(file_id));

		if (downloadedItem != null) {

			// 파일 삭제
			ContentFileManager.getInstance(this).deleteFile(downloadedItem.filePath);
			// Content DB 삭제
			ContentsDatabase2.getInstance(IMGApplication.getContext()).deleteFileInfoDetail("72", String.valueOf(mItem.getOrderId()+"a"+mItem.getCourseId()), String.valueOf(file_id));
			Lib.toaster(IMGApplication.getContext(), "선택한 강의가 삭제 되었습니다.");

		} else {

			// 다운로드 중인지 여부 확인.
			ZoneDownloadReqData downloadingItem = ContentsDatabase2.getInstance(IMGApplication.getContext()).getDownloadingItem("72", String.valueOf(mItem.getOrderId()+"a"+mItem.getCourseId()), String.valueOf(mItem.getUid()));
			if (downloadingItem != null) {
				Lib.toaster(IMGApplication.getContext(), "이미 다운로드 진행 중인 강의 입니다.");
			} else {
				Lib.toaster(IMGApplication.getContext(), "삭제 대상이 없습니다.");
			}


		}
	}

	/**
	 * Plays a downloaded copy when the library has one for selectItem, and otherwise falls back to
	 * streaming through testPlayer.
	 */
	void VideoPlay(String data, String file_id){

		cookieManager = CookieManager.getInstance();
		List<Cookie> cookies_array = hh.getCookies();
		String cookies_list = "kgeduone=1";

		for (int i = 0; i < cookies_array.size(); i++) {
			Cookie cook = cookies_array.get(i);
			String cookies = cook.getName() + "=" + cook.getValue();
			cookies_list = cookies_list + ";" + cookies;
			cookieManager.setCookie(cook.getDomain(), cookies_list);
			CookieSyncManager.getInstance().sync();

		}
		CookieSyncManager.getInstance().startSync();

		ZoneDownloadData downloadedItem = ContentsDatabase2.getInstance(IMGApplication.getContext()).getFileInfoDetail("72", String.valueOf(selectItem.getOrderId()+"a"+selectItem.getCourseId()), String.valueOf(file_id));

		if (downloadedItem == null) {
			// 단순 온라인 스트리밍 실행
			testPlayer(data);
			return;
		}

		// sd card 있는지 확인.
		String sdcardPath = StringUtil.contains(downloadedItem.filePath, ContentFileManager.getInstance(IMGApplication.getContext()).mExtSDCardPath) ? ContentFileManager.getInstance(IMGApplication.getContext()).mExtSDCardPath : ContentFileManager.getInstance(IMGApplication.getContext()).mIntSDCardPath;
		if (!ContentFileManager.getInstance(IMGApplication.getContext()).isAvailSpace(sdcardPath)) {
			Lib.toaster(IMGApplication.getContext(), "sd 카드 없음");
			return;
		}

		// cert 유효기간 확인
		if (!isValidCert(downloadedItem.filePath) && downloadedItem.isCert > 0) {
			Lib.toaster(IMGApplication.getContext(), "유효 기간 만료");
			return;
		}

		if (downloadedItem.isCert > 0) {
			// Certified files are played through a localhost URL on IMGApplication.mZoneHttpDPort
			// plus the file path, not read from disk directly.
			startPlayIntent(downloadedItem, "http://localhost:" + IMGApplication.mZoneHttpDPort + downloadedItem.filePath, cookies_list);
		} else {
			startPlayIntent(downloadedItem, "file://" + downloadedItem.filePath, cookies_list);
		}

	}

	/**
	 * Reads the saved LMS records and flushes them only if there is at least one.
	 */
	void testRequestSavedLMS() {
		new LMSProvider(IMGApplication.getContext()).get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
			@Override
			public void onResult(List<LMSDTO> dataList) {
				Lib.log(dataList.toString() + "/" + dataList.size());

				if (dataList.size() != 0) {
					testSendSavedLMS();
				}
			}
		});
	}

	/**
	 * Sends every saved LMS record asynchronously with the shared cookie list as a header. A
	 * record is deleted locally only after its own send succeeds, so failed ones stay for the next
	 * flush on resume or before play.
	 */
	void testSendSavedLMS() {
		new LMSProvider(IMGApplication.getContext()).get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
			@Override
			public void onResult(List<LMSDTO> dataList) {
				cookieManager = CookieManager.getInstance();
				List<Cookie> cookies_array = hh.getCookies();
				String cookies_list = "kgeduone=1";

				for (int i = 0; i < cookies_array.size(); i++) {
					Cookie cook = cookies_array.get(i);
					String cookies = cook.getName() + "=" + cook.getValue();
					cookies_list = cookies_list + ";" + cookies;

					cookieManager.setCookie(cook.getDomain(), cookies_list);
					CookieSyncManager.getInstance().sync();
				}
				Lib.log(dataList.toString());
				for (final LMSDTO item : dataList) {
					HashMap<String, String> params = new HashMap<String, String>();
					HashMap<String, String> headers = new HashMap<String, String>();
					try {
						params.put("site-id", "72");
						params.put("user-id", item.getUserID());
						params.put("course-id", item.getCourseID());
						params.put("lecture-id", item.getLectureID());

						// ext-info is URL-encoded as EUC-KR. If that throws, the request still
						// goes out with only the params put before this line and no cookie header.
						params.put("ext-info", URLEncoder.encode(item.getExtInfo(), "EUC-KR"));

						params.put("duration-time", Integer.toString(item.getDurationTime()));
						params.put("play-cur-time", Integer.toString(item.getCurrentTime()));
						params.put("progress-time", Integer.toString(item.getProgressTime()));
						params.put("normal-time", Integer.toString(item.getNormalTime()));
						params.put("rate-time", Integer.toString(item.getRateTime()));

						params.put("bookmark-list", item.getBookmarkList());

						params.put("device-info", item.getDeviceInfo());
						params.put("mode", item.getMode());

						headers.put("cookie", cookies_list);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// msg.arg1 is treated as the HTTP status, so any code of 400 or above keeps
					// the record.
					HttpUtil.with().getAsync(new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// 전송에 성공한 LMS 기록만 로컬 DB에서 지운다
							if (msg.arg1 < 400 && msg.getData() != null) {
								if (msg.getData().getParcelable("http-util.async.result") != null) {
									Lib.log("response:" + ((SimpleHttpResponse) msg.getData().getParcelable("http-util.async.result")).getHttpResponseBodyAsString());
									LMSDBHelper.with(IMGApplication.getContext()).delete(item);
								}
							}
						}
					}, item.getLmsURL(), headers, params, cookies_list);
				}
			}
		});
	}

	/**
	 * Deletes only the first saved LMS record and toasts the delete count; an empty list throws at
	 * get(0).
	 */
	void testDeleteSavedLMS() {
		new LMSProvider(IMGApplication.getContext()).get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
			@Override
			public void onResult(List<LMSDTO> dataList) {
				Lib.log(dataList.toString());
				int ret = LMSDBHelper.with(IMGApplication.getContext()).delete(dataList.get(0));
				Lib.toaster(IMGApplication.getContext(), "ret: " + ret);
			}
		});
	}

	/**
	 * Deletes each saved LMS record one by one and logs each delete result.
	 */
	void testDeleteAllSavedLMS() {
		new LMSProvider(IMGApplication.getContext()).get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
			@Override
			public void onResult(List<LMSDTO> dataList) {
				Lib.log(dataList.toString());
				Lib.toaster(IMGApplication.getContext(), dataList.size());

				for (LMSDTO item : dataList) {
					Lib.log("ret: " + LMSDBHelper.with(IMGApplication.getContext()).delete(item));
				}
			}
		});
	}

	/**
	 * Encodes every playback parameter of a downloaded item as one JSON object, URL-encoded as
	 * UTF-8, and launches the player with it as the query. The subtitle, bookmark and index arrays
	 * are added only when non-empty. If encoding fails, param stays null and the query is empty.
	 */
	private void startPlayIntent(ZoneDownloadData item, String mrl, String cookie) {
		String param = null;
		JSONObject j = new JSONObject();

		try {
			j.put("code", "1");
			j.put("site-id", item.siteID);
			j.put("user-id", item.userID);
			j.put("course-id", item.courseID);
			j.put("lecture-id", item.lectureID);
			j.put("cookie", cookie);

			j.put("mrl", mrl);
			j.put("play-title", item.lectureName);

			if (item.arrayListSubtitles != null && item.arrayListSubtitles.size() > 0) {
				JSONArray arr = new JSONArray();

				for (SubtitlesData subtitlesData : item.arrayListSubtitles) {
					JSONObject jj = new JSONObject();

					jj.put("subtitles-url", subtitlesData.subtitlesURL);
					jj.put("subtitles-path", subtitlesData.subtitlesPath);
					jj.put("subtitles-charset", subtitlesData.subtitlesCharSet);
					arr.put(jj);
				}
				j.put("subtitles-list", arr);
			}

			j.put("lms-url", item.lmsURL);
			j.put("lms-time", item.lmsTime);
			j.put("play-cur-time", item.playCurTime);
			j.put("progress-time", item.progressTime);

			if (item.arrayListBookmark != null && item.arrayListBookmark.size() > 0) {
				JSONArray arr = new JSONArray();

				for (BookmarkData bookmarkData : item.arrayListBookmark) {
					JSONObject jj = new JSONObject();

					jj.put("title", bookmarkData.title);
					jj.put("time", bookmarkData.startTime);
					arr.put(jj);
				}
				j.put("bookmark-list", arr);
			}

			if (item.arrayListIndex != null && item.arrayListIndex.size() > 0) {
				JSONArray arr = new JSONArray();

				for (IndexData indexData : item.arrayListIndex) {
					JSONObject jj = new JSONObject();

					jj.put("title", indexData.title);
					jj.put("start-time", indexData.startTime);
					jj.put("end-time", indexData.endTime);

					arr.put(jj);
				}
				j.put("index-list", arr);
			}

			j.put("ext-info", item.extInfo);

			j.put("tcd", item.tcd);

			j.put("drm-url", item.drmURL);

			j.put("drm-time", item.drmTime);

			j.put("file-id", item.fileID);

			param = URLEncoder.encode(j.toString(), "UTF-8");
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Uri.Builder builder = new Uri.Builder();

		builder.scheme(getString(R.string.scheme_kg));
		builder.authority(getString(R.string.host_download_play));
		// encodedQuery takes the already-encoded JSON as is, so it is not encoded a second time.
		builder.encodedQuery(param);

		Intent intent = null;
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
				// When no activity handles the URI, the store page for this package opens instead.
				Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + intent.getPackage());
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(marketIntent);
			}
		}
	}

	/**
	 * A file's local certificate is valid only while today's local midnight, in epoch seconds, is
	 * before its endDate; an endDate equal to today's midnight already counts as expired, and a
	 * missing certificate counts as invalid.
	 */
	private boolean isValidCert(String filePath) {
		LibZoneDRM d = new LibZoneDRM(IMGApplication.getContext());
		CertificateInfo info = d.getLocalCertificate(filePath);

		if (info == null)
			return false;

		if (getTodayZeroHour() < info.endDate)
			return true;

		return false;
	}

	private long getTodayZeroHour() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// set() leaves the milliseconds as they were, so they are zeroed separately to get an
		// exact start of day.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		long ret = calendar.getTimeInMillis() / 1000;

		return ret;
	}

	/**
	 * Replaces any earlier play-data receiver so only one is registered at a time. The receiver
	 * only logs the latest play data. From Android O on it is registered as not exported, so only
	 * this app's broadcasts reach it.
	 */
	public void insert_playreceiver(){
		if (playDataReceiver != null) {
			unregisterReceiver(playDataReceiver); playDataReceiver=null;
		}
		playDataReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Lib.log("playDataReceiver: "+intent.getStringExtra("data_latest_play"));
				String play_data = intent.getStringExtra("data_latest_play");
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action_receive_play_data");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(playDataReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(playDataReceiver, intentFilter);
		}
	}

	/**
	 * Attaches the user id, Wi-Fi state, cookie string, member number, build and device details to
	 * crash reports as custom keys. Called from onCreate, so the values are those at screen start.
	 */
	public void firebase_crashlytics(){
		FirebaseCrashlytics crs = FirebaseCrashlytics.getInstance();
		crs.setUserId(CUser.userid);
		crs.setCustomKey("userid", CUser.userid);
		crs.setCustomKey("WIFI_check", Util.isWifiConnected(this));
		crs.setCustomKey("Cookie", get_cookie_string);
		crs.setCustomKey("MNO", CUser.mno);
		crs.setCustomKey("Version", BuildConfig.VERSION_CODE);
		crs.setCustomKey("Mode", BuildConfig.BUILD_TYPE);
		crs.setCustomKey("Build", android.os.Build.BRAND);
		crs.setCustomKey("Model", android.os.Build.MODEL);
		crs.setCustomKey("now_class", this.getClass().getSimpleName().trim());
	}
	
	/**
	 * Maps a DownLoad result code to a toast: no space, network failure, silence for a cancel, and
	 * the raw code for anything else. It then ends the pass through clearDown, which touches
	 * views, so it must run on the UI thread.
	 */
	class Notifier implements Runnable{
		private int error;
		public Notifier(int error){
			this.error = error;
		}
		@Override
		public void run() {
			switch(error){
			case DownLoad.ERROR_NO_SPACE:
				String mess = "남은 여유 공간이 요청한 파일크기 보다 작습니다.";
				Util.ToastMessage(context, mess);
				break;
			case DownLoad.ERROR_NETWORK:
				Util.ToastMessage(context, "이미 다운로드 받은 파일이거나 인터넷이 불안정하여 다운로드가 취소되었습니다.");
				break;
			case DownLoad.CANCELED:
				break;
			default:
				Util.ToastMessage(context, "http error code:"+error);
				break;
			}
			clearDown();
		}
		
	}
}
