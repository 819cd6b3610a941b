/*
 * Gathers the preference and database names, storage paths, server addresses and flags that the
 * rest of the app reads through static fields; the final ones are fixed, the others can be
 * reassigned at runtime.
 */
package com.galrolia.common;

import android.os.Environment;

/**
 * It contains the application setting The constants.
 *
 */
public class Constants {
	public static final String PREFERENCE_FILE = "galrolia";
	public static final String DATABASE_NAME = "UserInfo.db";
	public static final int MOVIE_MOVE_TERM = 10;

	/**
	 * Evaluated once when the class first loads, so it keeps the external storage path of that
	 * moment.
	 */
	public static final String rootDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/passone/galrolia/";
	/**
	 * Environment.getRootDirectory is the system root, not external storage.
	 */
	public static final String InternalrootDirectory = Environment.getRootDirectory().getAbsolutePath() + "/passone/galrolia/";
	/**
	 * rootDirectory already ends with a slash, so this path has a double slash before files.
	 */
	public static final String imageDirectory = rootDirectory + "/files/image";
	public static final String tempImage = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp.jpg";

	public static String senderID = "SENDER_ID_PLACEHOLDER";
	public static String aesKey = "AES_KEY_PLACEHOLDER";

    public static String verUrl = "http://api.service.example/";
    public static String baseUrl = "http://api.service.example/app/V16/";

    public static String faqUrl = "http://api.service.example/smart/faq_list.html";
    public static String qnaUrl = "http://api.service.example/counsel/mobile_qna.html";
	/**
	 * Has two %s slots that a String.format call fills in order.
	 */
	public static String noticeUrl = "http://api.service.example/%s/%s/";
	public static String joinUrl = "https://www.member.example/join_m/join_agree.html";
    public static String mainUrl = "http://api.service.example";

	/**
	 * The tel: scheme is what CustomWebViewClient.shouldOverrideUrlLoading hands to the dialer
	 * through ACTION_VIEW.
	 */
	public static String tel_customer = "tel:0200000000";		// 전화번호

	public static final boolean Eula = false;

	
	public static String debug_pw = "DEBUG_PASSWORD_PLACEHOLDER";
    public static String TAG = "passone";
	public static boolean debuggable = true;

    public static String app_name = "미래수강앱";

    public static String trackerId= "TRACKER_ID_PLACEHOLDER";
}
