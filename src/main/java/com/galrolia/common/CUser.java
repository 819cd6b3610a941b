/*
 * Holds the user's session and settings as mutable static fields shared by the whole process, so
 * every screen reads and writes the same values without passing them around.
 */
package com.galrolia.common;

import android.net.Uri;

/**
 * User Global Value
 */
public class CUser {
    /**
     * String fields start empty rather than null, so they can be compared or concatenated before
     * anything is assigned.
     */
    public static String platform = "";
    public static String cookie = "";
    public static String userid = "";           // 아이디
    public static String userpw = "";           // 비밀번호
    public static String username = "";         // 이름
    public static String nickname = "";
    public static String mno = "";              // 회원고유번호
    public static int usermode = 0;
    public static String device_token = "";
    public static boolean dupe = false;         // 중복 로그인

    public static String yearmon = "";

    public static int autochk = 0;
    public static int voicechk = 0;
    /**
     * Starts at 1, while the other check flags start at 0.
     */
    public static int pushchk = 1;

    public static int lasttime = 0;
    public static int jumprate = 10000;

    public static boolean tab_result = false;
    public static boolean tab_refresh_news = false;
    public static boolean tab_refresh_qna = false;

    public static boolean isExternal = false;
    /**
     * Null until assigned, so readers must check it before use.
     */
    public static Uri mImageCaptureUri;

}
