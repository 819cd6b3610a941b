/*
 * Holds the server base address and maps each integer API code to the relative script path
 * requested for it. The base address is static, so a value set through any instance or subclass is
 * seen by all of them. The code constants index the path table directly, so their values and the
 * table order must stay in step.
 */
package com.galrolia.adapter;

public class Api {
	/**
	 * Static, so setBaseUrl on any instance replaces it for every instance; it is null until first
	 * set.
	 */
	private static  String BaseUrl ;

	protected String getBaseUrl() {
		return BaseUrl;
	}
	protected void setBaseUrl(String url) {
		BaseUrl = url;
	}

	public static final int VERSION = 0;
	public static final int DEVICEINFO = 1;
	public static final int SIGN = 2;
	public static final int PACKAGE = 3;
	public static final int PACKAGECOURSE = 4;
	public static final int COURSE = 5;
	public static final int TIMECOURSE = 6;
	public static final int PASSVOCA = 7;
	public static final int PASSVOCAMP3 = 8;
	public static final int COUPON = 9;
	public static final int COUPONUSED = 10;
	public static final int LECTURE = 11;
	public static final int LECDOWN = 12;
	public static final int COURSESINGLE = 13;
	public static final int LECDATA = 14;
	public static final int TIMELECTURE = 15;
	public static final int FREELIST = 16;
	public static final int FREEDETAIL = 17;
	public static final int PLAYSTREAM = 18;
	public static final int PLAYSTATUS = 19;
	public static final int PLAYCONTINUE = 20;
	public static final int CONTINUELEC = 21;
	public static final int PLAYSAMPLE = 22;
	public static final int DICTIONARY = 23;
	public static final int DICQUESTION = 24;
	public static final int REGISTERAPI = 25;

	/**
	 * Entry n is the path for code n (26 entries for codes 0 to 25). Several codes share a script:
	 * PACKAGECOURSE, COURSE and TIMECOURSE (4, 5, 6) all give courses.php, and LECTURE and
	 * TIMELECTURE (11, 15) both give lectures.php.
	 */
	private static final String[] Path ={
			"version.php",
			"push_setting_act.php",
			"loginEncrypt.php",
			"packages.php",
			"courses.php",
			"courses.php",
			"courses.php",
			"passvoca.php",
			"passvoca_url.php",
			"coupon.php",
			"coupon_used.php",
			"lectures.php",
			"zoneplay_play_download.php",
			"course.php",
			"lecture_data.php",
			"lectures.php",
			"free_list.php",
			"free_detail.php",
			"zoneplay_play_stream.php",
			"zoneplay_play_status_save.php",
			"play_continue.php",
			"lecture.php",
			"play_sample.php",
			"dictionary.php",
			"questions.php",
			"commonApi/contents/appsCommon/registerApi.php",
	};


	/**
	 * A code outside 0 to 25, such as -1 or 26, throws ArrayIndexOutOfBoundsException, which is
	 * caught so the caller gets an empty string.
	 */
	protected String getPath(int api) {
		try{
			return Path[api];
		}catch(Exception e){
			return "";
		}
	}

}
