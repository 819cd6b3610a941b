/*
 * Builds one request per server endpoint. Each public method fills a string map of form fields and
 * wraps it in Params along with an Api id, the caller's Context and OnResponseListener, this
 * object as the OnApiAlertListener, and the shared Handler. It then hands the Params to
 * AdapterManager.request, which sends it on a background thread, so every method returns at once
 * and results arrive through the callback. Errors reported to onApiAlert become a toast for
 * network failures and a modal dialog for any other code. close and shutdownConnection release the
 * manager's threads and HTTP connections for every request made through this instance.
 */
package com.galrolia.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.galrolia.IntroActivity;
import com.galrolia.R;
import com.galrolia.common.Util;

import java.util.HashMap;
import java.util.Map;

public class Adapter implements OnApiAlertListener {
	
	/**
	 * Owned by this Adapter and shared by all its requests, so close or shutdownConnection here
	 * affects every endpoint method of this instance.
	 */
	private AdapterManager _am;
	/**
	 * new Handler() binds to the Looper of the thread that constructs the Adapter, so an Adapter
	 * must be built on a thread that has a Looper; the same handler goes into every Params.
	 */
	private Handler _handler = new Handler();
	
	public Adapter() {
		_am = new AdapterManager();
	}
	
	public Adapter(int server) {
		_am = new AdapterManager(server);
	}
	
	/**
	 * Stops the manager's thread pool; later endpoint calls reach execute on a shut-down pool,
	 * which throws inside AdapterManager.request, so nothing is sent and no callback fires.
	 */
	public void close() {
		_am.close();
	}
	
	public void shutdownConnection() {
		_am.shutdownConnectionManager();
	}
	
	/**
	 * Affects every later request except the ids that AdapterManager.getUri joins to
	 * Constants.verUrl instead of the base URL.
	 */
	public void setBaseUrl(String url) {
		_am.setBaseUrl(url);
	}
	
	////////// APP 버전 정보
	public void Version(Context context, OnResponseListener callback) {
		// All three values are fixed, so this call takes no user input; the response is parsed as
		// a single Version object.
		Map<String, String> params = new HashMap<String, String>();
		params.put("platform", "android");
		params.put("api", "galrolia");
		params.put("store", "google");
		
		Params pm = new Params(Api.VERSION, params, context, callback, this, _handler);
		_am.request(pm);
	}
	
	////////// 수강 과목 목록
	public void MyCourse(String userid, Context context, OnResponseListener callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userid);
		
		Params pm = new Params(Api.COURSE, params, context, callback, this, _handler);
		_am.request(pm);
	}
	
	////////// 과목 상세 정보
	public void CourseInfo(String userid, String category, String courseid, String orderid, Context context, OnResponseListener callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userid);
		params.put("course", category);
		params.put("package", courseid);
		params.put("orderid", orderid);
		
		Params pm = new Params(Api.COURSESINGLE, params, context, callback, this, _handler);
		_am.request(pm);
	}
	
	////////// 패키지 목록
	public void MyPackage(String userid, Context context, OnResponseListener callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userid);
		
		Params pm = new Params(Api.PACKAGE, params, context, callback, this, _handler);
		_am.request(pm);
	}	
	
	////////// 패키지 세부 과목
	public void MyPackageCourse(String userid, String category, String orderid, Context context, OnResponseListener callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userid);
		params.put("package", category);
		params.put("orderid", orderid);
		
		Params pm = new Params(Api.PACKAGECOURSE, params, context, callback, this, _handler);
		_am.request(pm);
	}
	
	////////// 시간제과목 
	public void MyTimeCourse(Context context, OnResponseListener callback) {
		// The map is left empty, so the request carries the endpoint path and no form fields;
		// PassVoca, VocaMp3 and freeList do the same.
		Map<String, String> params = new HashMap<String, String>();
		
		Params pm = new Params(Api.TIMECOURSE, params, context, callback, this, _handler);
		_am.request(pm);
	}	
	
	////////// 암기합격전략
	public void PassVoca(Context context, OnResponseListener callback) {
		Map<String, String> params = new HashMap<String, String>();
		
		Params pm = new Params(Api.PASSVOCA, params, context, callback, this, _handler);
		_am.request(pm);
	}
	
	////////// 쿠폰 내역 
	public void MyCoupon(String userid, Context context, OnResponseListener callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userid);
		
		Params pm = new Params(Api.COUPON, params, context, callback, this, _handler);
		_am.request(pm);
	}
		
	////////// 쿠폰 사용 내역
	public void MyCouponUsed(String userid, String couponid, Context context, OnResponseListener callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userid);
		params.put("coupon_id", couponid);
		
		Params pm = new Params(Api.COUPONUSED, params, context, callback, this, _handler);
		_am.request(pm);
	}

	/////////// DEVICE INFO
	public void DeviceInfo(String device_token, String udid, Context context, OnResponseListener callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("device_token", device_token);
		params.put("udid", udid);
		// The casing of platform values differs by endpoint: Version and playStatus send lowercase
		// android, while this method and Login send ANDROID. A shared constant would change one of
		// them.
		params.put("appcheck", "ANDROID");

		Params pm = new Params(Api.DEVICEINFO, params, context, callback, this, _handler);
		_am.request(pm);
	}
	
	/////////// mp3 download URL
	public void VocaMp3(Context context, OnResponseListener callback) {
		Map<String, String> params = new HashMap<String, String>();
		
		Params pm = new Params(Api.PASSVOCAMP3, params, context, callback, this, _handler);
		_am.request(pm);
	}	
	
	/////////// 각 과목별 강의 정보
	public void Lecture(String course, String orderid, String userid, Context context, OnResponseListener callback) {
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("course", course);
		params.put("orderid", orderid);
		params.put("userid", userid);
		
		Params pm = new Params(Api.LECTURE, params, context, callback, this, _handler);
		_am.request(pm);
	}
	
	/////////// 시간제 강의 정보
	public void TimeLecture(String course, String etc, Context context, OnResponseListener callback) {
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("course", course);
		params.put("etc", etc);
		
		Params pm = new Params(Api.LECTURE, params, context, callback, this, _handler);
		_am.request(pm);
	}
	
	/////////// 강의 자료 정보
	public void LectureData(String lecture, Context context, OnResponseListener callback) {
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("lecture", lecture);
		
		Params pm = new Params(Api.LECDATA, params, context, callback, this, _handler);
		_am.request(pm);
	}
	
	////////// 동영상 다운로드 정보
	public void PlayDownload(String lectureurl, String orderid, String userid,
			String courseid, String udid, Context context,
			OnResponseListener callback) {
		
		Map<String, String> params = new HashMap<String, String>();
		
		// Same five fields as the first playStream overload, with lectureurl sent as lecture and
		// udid as etc; only the Api id differs, and both ids parse into PlayResultInfo.
		params.put("courseid", courseid);
		params.put("orderid", orderid);
		params.put("userid", userid);
		params.put("lecture", lectureurl);
		params.put("etc", udid);
				
		Params pm = new Params(Api.LECDOWN, params, context, callback, this, _handler);
		_am.request(pm);
	}
	
	/////////// 무료강의 list
	public void freeList(Context context, OnResponseListener callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		
		Params pm = new Params(Api.FREELIST, params, context, callback, this, _handler);
		_am.request(pm);
	}
	
	/////////// 무료강의 상세
	public void freeDetail(String lecCode, String courseCode, Context context, OnResponseListener callback) {
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("lecCode", lecCode);
		params.put("courseCode", courseCode);
		
		Params pm = new Params(Api.FREEDETAIL, params, context, callback, this, _handler);
		_am.request(pm);
	}
	

	////////// 동영상 플레이 정보
	public void playStream(String lectureurl, String orderid, 
			String userid, String courseid, String udid, Context context,
			OnResponseListener callback) {
		
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("courseid", courseid);
		params.put("orderid", orderid);
		params.put("userid", userid);
		params.put("lecture", lectureurl);
		params.put("etc", udid);
				
		Params pm = new Params(Api.PLAYSTREAM, params, context, callback, this, _handler);
		_am.request(pm);
	}

	////////// 무료강의 플레이 정보
	public void playStream(String lectureurl, String courseid, String udid, Context context,
			OnResponseListener callback) {
		
		// This overload omits orderid and userid, so the map has three fields, but it uses the
		// same PLAYSTREAM id and response type as the five-string version.
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("courseid", courseid);
		params.put("lecture", lectureurl);
		params.put("etc", udid);
				
		Params pm = new Params(Api.PLAYSTREAM, params, context, callback, this, _handler);
		_am.request(pm);
	}
	
	/////////// 현재 플레이 상태 저장
	public void playStatus(String playtype, String lectureId, String remainedtime, 
			String currenttime, Context context, OnResponseListener callback) {
		Map<String, String> params = new HashMap<String, String>();
		
		// The keys do not follow the parameter names: lectureId is sent under elapsed,
		// remainedtime under etc and currenttime under currentTime.
		params.put("playtype", playtype);
		params.put("elapsed", lectureId);
		params.put("currentTime", currenttime);
		params.put("etc", remainedtime);
		params.put("platform", "android");
		
		Params pm = new Params(Api.PLAYSTATUS, params, context, callback, this, _handler);
		_am.request(pm);		
	}
	
	/////////// 이어보기 정보
	public void playContinue(String userid, Context context, OnResponseListener callback) {
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("userid", userid);
		
		Params pm = new Params(Api.PLAYCONTINUE, params, context, callback, this, _handler);
		_am.request(pm);
	}	
	
	////////// 이어보기 강의 정보
	public void ContinueLecture(String subject, String uid, String lecdanidx, Context context, OnResponseListener callback) {
		
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("course", subject);
		params.put("uid", uid);
		params.put("lecdanidx", lecdanidx);
		
		Params pm = new Params(Api.CONTINUELEC, params, context, callback, this, _handler);
		_am.request(pm);
	}
	
	/////////// 샘플 강의
	public void PlaySample(String subject, Context context, OnResponseListener callback) {
		
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("course", subject);
		
		Params pm = new Params(Api.PLAYSAMPLE, params, context, callback, this, _handler);
		_am.request(pm);
	}

	////////// 사전
	public void Dictionary(String subject, String etc, Context context, OnResponseListener callback) {
		
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("subject", subject);
		// The etc argument is sent under the key platform, and subject keeps its own name.
		params.put("platform", etc);
		
		Params pm = new Params(Api.DICTIONARY, params, context, callback, this, _handler);
		_am.request(pm);
	}
	
	////////// 질문과답변
	public void DicQuestion(String uid, Context context, OnResponseListener callback) {
		
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("uid", uid);
		
		Params pm = new Params(Api.DICQUESTION, params, context, callback, this, _handler);
		_am.request(pm);
	}
	
	////////////////////////////////////////
	// REGISTER USER
	public void RegisterApi(String firstLogin, String val, String udid, String device_token, Context context, OnResponseListener callback) {

		Map<String, String> params = new HashMap<String, String>();
		// division is fixed and firstLogin goes out as firstlogin, so the server receives
		// lowercase keys whatever the Java names are.
		params.put("division", "galrolia");
		params.put("firstlogin", firstLogin);
		params.put("val", val);
		params.put("udid", udid);
		params.put("devicetoken", device_token);

		Params pm = new Params(Api.REGISTERAPI, params, context, callback, this, _handler);
		_am.request(pm);
	}

	//////////////////////////////////////////////////////////
	// Login
	//////////////////////////////////////////////////////////
	public void Login(String userid, String password, String devicetoken, Context context, OnResponseListener callback) {
		
		Map<String, String> params = new HashMap<String, String>();
		
		PackageInfo pInfo = null;
		String version = "";
		
		// If the package lookup throws NameNotFoundException, version stays "" and the login
		// request is still sent, with an empty appVersion.
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}	
		
		params.put("userid", userid);
		params.put("password", password);
		params.put("devicetoken", devicetoken);
		params.put("osVersion", Build.VERSION.RELEASE);
		params.put("deviceModel", Build.MODEL);
		params.put("appVersion", version);
		// udid carries the same devicetoken value as the devicetoken key, so both fields match in
		// every login request.
		params.put("udid", devicetoken);
		params.put("platform", "ANDROID");
		
		Params pm = new Params(Api.SIGN, params, context, callback, this, _handler);
		_am.request(pm);
	}
	
	@Override
	public void onApiAlert(int api, Params params, ApiException e) {
		// Returns quietly without params, because the alert needs the Context held in params.
		if(params == null) return;
		
		// alertYesNo runs before the debug logs, so an exception while building or showing the
		// alert skips both log lines. The exception is swallowed and never propagates back to the
		// caller that reported the error.
		try {
			alertYesNo(api, params, e);			
		    Util.debug(" >> HTTP response exception code = "+e.getErrorCode());
		    Util.debug(" >> HTTP response exception message = "+e.getMessage());
		} catch(Exception ex) {}
	}		
	
	/////////////////////////////////////////////////
	// Alert message box
	/////////////////////////////////////////////////
	public void alertYesNo(int api, Params params, final ApiException e) throws Exception {
		Context context = params.getContext();
		
		// A network error produces only a short toast. Any other code opens a dialog that cannot
		// be dismissed by back or outside taps, because setCancelable(false) leaves the confirm
		// button as the only way out. For example, message "Server error" with code 500 is shown
		// as "Server error" and then "500" on the next line.
		if(e.getErrorCode() == AsyncSender.ERROR_NETWORK) {
			Util.ToastMessage(context, "인터넷에 연결할 수 없습니다.");
			if(params.getContext().getClass().equals(IntroActivity.class) == true) {
			}
		} else {
			
			String code = Integer.toString(e.getErrorCode());
			new AlertDialog.Builder(context)
	    	.setTitle(context.getResources().getString(R.string.app_name))	
	    	.setMessage(e.getMessage() + "\n" + code)
	    	.setCancelable(false)
	    	.setPositiveButton("확인", new DialogInterface.OnClickListener() {
	    		// The button only closes the dialog; nothing is retried and the original callback
	    		// is not invoked from here.
	    		public void onClick(DialogInterface dialog, int which) {
	    			dialog.dismiss();
	    		}
	    	}).setCancelable(false).show();
		}
	}
}
