/*
 * Hosts the player screens: a bottom bar with three tabs swaps fragments into one container, and
 * each fragment shown becomes the receiver of back presses. onTabSelected and
 * switchBottomNavigationBar map tab positions 0, 1 and 2 to ID_BOX_COURSE_A, ID_DOWNLOAD and
 * ID_SETTINGS in both directions, while switchFragment does the actual replacement. When the
 * activity is launched, or receives a new intent, whose data host matches
 * R.string.host_download_working, it jumps to the download tab and consumes any request stored by
 * DownloadRequestActivity. On every resume, cookies held by HttpHelper are copied into the WebView
 * cookie store and into USER_COOKIE. Saved LMS records are then posted to their own URLs and
 * deleted once the server answers below 400.
 */
package com.galrolia.zoonplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Browser;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.gun0912.tedpermission.PermissionListener;
import com.galrolia.R;
import com.galrolia.adapter.HttpHelper;
import com.galrolia.common.CUser;
import com.galrolia.common.FragmentModelActivity;
import com.galrolia.zoonplayer.widget.ZoonPlayerUtil;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.LMSProvider;
import kr.ixtevio.lib.zoneplayer.gui.download.BaseProvider;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import org.apache.http.cookie.Cookie;

/**
 * Also acts as the click listener for the header back button and the tab listener for the bottom
 * bar. mBackPressedListener always points to the fragment most recently placed by switchFragment,
 * or is null when the id had no matching case.
 */
public class ZoonPlayerMainActivity extends FragmentModelActivity implements BottomNavigationBar.OnTabSelectedListener, IntentDataDefine {
    /**
     * Fragment ids for switchFragment. Only ID_BOX_COURSE_A, ID_BOX_COURSE_COMMON, ID_BOX_LECTURE,
     * ID_DOWNLOAD and ID_SETTINGS have a case there, so any other id commits an empty transaction
     * and leaves no back listener.
     */
    public static final int ID_TEST = 1;
    public static final int ID_DOWNLOAD = 2;
    public static final int ID_SETTINGS = 3;
    public static final int ID_BOX_COURSE_COMMON = 10;
    public static final int ID_BOX_COURSE_A = 11;
    public static final int ID_BOX_COURSE_B = 21;
    public static final int ID_BOX_LECTURE = 30;
    public static final int ID_BOX_COURSE_ALL = 31;

    private BottomNavigationBar mBottomNavigationBar;

    /**
     * Sent as the site-id both in the course-list intent and in every saved LMS record upload.
     */
    public static final String KG_ID = "72";

    public static final String KEY_INTENT = "intent";
    public static final String KEY_REQUEST_URL = "request-url";
    public static final String KEY_DELETE_URL = "delete-url";

    /**
     * Request code for the overlay permission settings screen opened by showOverlayWindowService;
     * onActivityResult reacts only to this code.
     */
    public static final int REQUEST_CODE = 1004;

    /**
     * These statics are set once when the class loads and carry over between instances of the
     * activity. USER_ID is reassigned in onCreate, and USER_COOKIE keeps its guest value until
     * cookie_resume first runs.
     */
    public static String userid = CUser.userid;
    public static String USER_ID = userid.replace(" ", "");
    public static String USER_COOKIE = "id=guest";

    /**
     * Source of the cookies that cookie_resume and testSendSavedLMS copy into the WebView cookie
     * store and the request headers.
     */
    HttpHelper httpHelper = new HttpHelper();

    private IBackPressedListener mBackPressedListener;

    /**
     * Created on the thread that builds the activity, so the runnable posted by
     * switchFragmentDelay runs on that thread's looper.
     */
    private Handler mHandler = new Handler();

    public static int activitychk = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; whether the user granted the permission is read again from
        // Settings.canDrawOverlays. Below API 23 nothing is shown.
        if (requestCode == REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                //Check if the permission is granted or not.
                if (Settings.canDrawOverlays(this)) {
                    Lib.toaster(this, "Overlay Permission Granted");
                } else {
                    Lib.toaster(this, "Overlay Permission Denied");
                }
            }
        }
    }

    @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.zoonplayer_activity_main);

            // Player library options are set before any fragment below is created: capture and
            // debug off, playback rate on, media button change on.
            ConfigurationManager.setAllowCapture(getApplicationContext(), false);
            ConfigurationManager.setDebug(getApplicationContext(), false);
            ConfigurationManager.setPlayRateUse(getApplicationContext(), true);

        ConfigurationManager.setChangeMediaButton(true);

            // Replaces the space-stripped value computed at class load with CUser.userid as it is;
            // makeCourseIntent receives this value as the user id.
            USER_ID = CUser.userid;
            ((ImageButton) findViewById(R.id.btn_back)).setImageResource(R.drawable.btn_back);
            ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(this);
            ((ImageButton) findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.btn_replay);
            ((TextView)findViewById(R.id.tv_apptitle)).setText("동영상 강의");

            activitychk = 0;

            new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {
                    Lib.toaster(ZoonPlayerMainActivity.this, "Permission Denied\n" + deniedPermissions.toString());
                }
            };

            mBottomNavigationBar = (BottomNavigationBar) findViewById(R.id.navigation);

            mBottomNavigationBar.setMode(BottomNavigationBar.MODE_SHIFTING);
            mBottomNavigationBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_RIPPLE);
        // The two branches differ only in the first selected tab: position 1 when
        // DownloadManager6.noticlick is set, otherwise position 0.
        if(DownloadManager6.noticlick) {
            mBottomNavigationBar
                    .addItem(new BottomNavigationItem(R.drawable.ic_inbox, "다운로드 보관함").setActiveColorResource(R.color.teal_500))
                    .addItem(new BottomNavigationItem(R.drawable.ic_move_to_inbox, "다운로드 진행함").setActiveColorResource(R.color.indigo_500))
                    .addItem(new BottomNavigationItem(R.drawable.ic_settings, R.string.title_settings).setActiveColorResource(R.color.grey_600))
                    .setFirstSelectedPosition(1)
                    .initialise();
            mBottomNavigationBar.setTabSelectedListener(this);
        }
        else {
            mBottomNavigationBar
                    .addItem(new BottomNavigationItem(R.drawable.ic_inbox, "다운로드 보관함").setActiveColorResource(R.color.teal_500))
                    .addItem(new BottomNavigationItem(R.drawable.ic_move_to_inbox, "다운로드 진행함").setActiveColorResource(R.color.indigo_500))
                    .addItem(new BottomNavigationItem(R.drawable.ic_settings, R.string.title_settings).setActiveColorResource(R.color.grey_600))
                    .setFirstSelectedPosition(0)
                    .initialise();
            mBottomNavigationBar.setTabSelectedListener(this);
        }

            Intent intent = getIntent();
            // There are three outcomes here. A data host matching host_download_working opens the
            // download tab, and missing intent data opens the course box. Data with any other host
            // switches no fragment at this point.
            if (intent != null && intent.getData() != null) {
                // 다운로드 진행 화면 호출로 실행된 경우
                if (StringUtil.equals(intent.getData().getHost(), getString(R.string.host_download_working))) {
                    String strIntent = DownloadRequestActivity.getDownloadReq(getApplicationContext());
                    // The stored request is a URI string. It is parsed back into an Intent and
                    // handed to the download fragment under KEY_INTENT, then replaced with an
                    // empty string so that the next launch does not replay it. If parsing fails, a
                    // null Intent is passed in args.
                    if (StringUtil.isNotBlank(strIntent)) {
                        Intent orgIntent = null;
                        try {
                            orgIntent = Intent.parseUri(strIntent, Intent.URI_INTENT_SCHEME);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }

                        Bundle args = new Bundle();
                        args.putParcelable(KEY_INTENT, orgIntent);
                        DownloadRequestActivity.setDownloadReq(getApplicationContext(), "");
                        switchBottomNavigationBar(ID_DOWNLOAD);
                        switchFragment(ID_DOWNLOAD, args);
                    } else {
                        switchBottomNavigationBar(ID_DOWNLOAD);
                        switchFragment(ID_DOWNLOAD, null);
                    }
                }
            } else {
                // Default screen: the course box built by makeCourseIntent, which corresponds to
                // tab position 0.
                switchFragment(ID_BOX_COURSE_A, null);
            }
        }

    /**
     * Exit takes two steps: a visible snack from ZoonPlayerUtil is dismissed first, and only a
     * call made while none is showing finishes the activity.
     */
    public void finishApplicationProcess() {
            if(ZoonPlayerUtil.isSnack()) {
                ZoonPlayerUtil.dismissSnack();
            } else {
                finish();
            }
        }

        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);

            // Same handling as in onCreate, except that a new intent without data goes to the
            // download tab instead of the course box.
            if (intent != null && intent.getData() != null) {
                // 다운로드 진행 화면 호출로 실행된 경우
                if (StringUtil.equals(intent.getData().getHost(), getString(R.string.host_download_working))) {
                    String strIntent = DownloadRequestActivity.getDownloadReq(getApplicationContext());
                    if (StringUtil.isNotBlank(strIntent)) {
                        Intent orgIntent = null;
                        try {
                            orgIntent = Intent.parseUri(strIntent, Intent.URI_INTENT_SCHEME);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }

                        Bundle args = new Bundle();
                        args.putParcelable(KEY_INTENT, orgIntent);
                        switchBottomNavigationBar(ID_DOWNLOAD);
                        DownloadRequestActivity.setDownloadReq(getApplicationContext(), "");
                        switchFragment(ID_DOWNLOAD, args);
                    } else {
                        switchBottomNavigationBar(ID_DOWNLOAD);
                        switchFragment(ID_DOWNLOAD, null);
                    }
                }
            } else {
                switchBottomNavigationBar(ID_DOWNLOAD);
                switchFragment(ID_DOWNLOAD, null);
            }
        }

        @Override
        public void onBackPressed() {
            // Back is delegated to the current fragment whenever switchFragment registered one.
            // Only without one does the activity fall back to the default behaviour and finish.
            // Any exception from either path is caught and only printed.
            try {
                if (mBackPressedListener != null) {
                    mBackPressedListener.onBackPressed();
                } else {
                    super.onBackPressed();
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(View v) {

            // Only the header back button is routed here, and it behaves exactly like the system
            // back key.
            switch (v.getId()) {
                case R.id.btn_back:
                    onBackPressed();
                    break;
            }
        }

        @Override
        public void onTabSelected(int position) {
            // Positions follow the order in which onCreate added the items: 0 is the course box, 1
            // is download progress, 2 is settings.
            switch (position) {
                case 0: {
                    switchFragment(ID_BOX_COURSE_A, null);
                    break;
                }
                case 1: {
                    switchFragment(ID_DOWNLOAD, null);
                    break;
                }
                case 2:
                    switchFragment(ID_SETTINGS, null);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onTabUnselected(int position) {
        }

        @Override
        public void onTabReselected(int position) {

        }

        public BottomNavigationBar getBottomNavigationBar() {
            return mBottomNavigationBar;
        }

        /**
         * Inverse of onTabSelected, called before switchFragment when code rather than a tap
         * chooses the fragment. Ids without a tab, such as ID_BOX_LECTURE, leave the selection
         * unchanged.
         */
        public void switchBottomNavigationBar(int id) {
            switch (id) {
                case ID_DOWNLOAD:
                    mBottomNavigationBar.selectTab(1, false);
                    break;
                case ID_SETTINGS:
                    mBottomNavigationBar.selectTab(2, false);
                    break;
                case ID_BOX_COURSE_A:
                    mBottomNavigationBar.selectTab(0, false);
                    break;
            }
        }

        /**
         * Posts the switch on mHandler to run 200 ms later. The id and args are captured at call
         * time, so a later call does not alter a pending one, and two calls within 200 ms both run
         * in the order they were made.
         */
        public void switchFragmentDelay(final int fragment_id, final Bundle args) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switchFragment(fragment_id, args);
                }
            }, 200);
        }

        public void switchFragment(int fragment_id, Bundle args) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The previous fragment's listener is dropped first, so if fragment_id has no case
            // below, back presses fall through to the activity's own behaviour. Example:
            // switchFragment(ID_TEST, null) commits an empty transaction, the old fragment stays
            // visible, and mBackPressedListener stays null.
            if (mBackPressedListener != null) {
                mBackPressedListener = null;
            }

            switch (fragment_id) {
                // Ignores args and always builds fresh course-list arguments from the current
                // static USER_ID and USER_COOKIE, with flag "a".
                case ID_BOX_COURSE_A: {
                    ((TextView) findViewById(R.id.tv_apptitle)).setText("다운로드 보관함");
                    Bundle courseArgs = new Bundle();
                    courseArgs.putParcelable(KEY_INTENT, makeCourseIntent(KG_ID, USER_ID, USER_COOKIE, "a"));
                    Fragment mainFragment = FreeCourseFragment.getInstance(courseArgs);
                    transaction.replace(R.id.container, mainFragment);
                    // Every fragment placed here must implement IBackPressedListener, otherwise
                    // this cast throws ClassCastException.
                    mBackPressedListener = (IBackPressedListener) mainFragment;
                    break;
                }
                // Unlike ID_BOX_COURSE_A, the caller supplies the arguments here, and the title is
                // left as it was.
                case ID_BOX_COURSE_COMMON: {
                    Fragment mainFragment = FreeCourseFragment.getInstance(args);
                    transaction.replace(R.id.container, mainFragment);
                    mBackPressedListener = (IBackPressedListener) mainFragment;
                    break;
                }
                case ID_BOX_LECTURE: {
                    Fragment mainFragment = ZoonPlayerLectureFragment.getInstance(args);
                    transaction.replace(R.id.container, mainFragment);
                    mBackPressedListener = (IBackPressedListener) mainFragment;
                    break;
                }
                case ID_DOWNLOAD: {
                    ((TextView) findViewById(R.id.tv_apptitle)).setText("다운로드 진행함");
                    Fragment mainFragment = DownloadManager6.getInstance(args);
                    transaction.replace(R.id.container, mainFragment);
                    mBackPressedListener = (IBackPressedListener) mainFragment;
                    break;
                }
                case ID_SETTINGS: {
                    ((TextView) findViewById(R.id.tv_apptitle)).setText("설정");
                    Fragment mainFragment = SettingsFragment.getInstance();
                    transaction.replace(R.id.container, mainFragment);
                    mBackPressedListener = (IBackPressedListener) mainFragment;
                    break;
                }
            }
            // commitAllowingStateLoss lets the replacement go through even after the activity
            // state has been saved, which can happen with the delayed switch. The change is then
            // lost if the activity is recreated from that saved state.
            transaction.commitAllowingStateLoss();
        }

        /**
         * Builds the course-list Intent from a URI in the app's own scheme, R.string.scheme_kg.
         * String.format inserts the query values exactly as given, and course-id is always empty.
         * Example: site "72", user "u1", cookie "id=guest" and flag "a" give
         * site-id=72&user-id=u1&cookie=id=guest and so on, ending in course-id=&flag=a.
         */
        private Intent makeCourseIntent(String siteId, String userId, String cookie, String flag) {
            String urivalue = String.format(getResources().getString(R.string.scheme_kg) + "://course-list?site-id=%s&user-id=%s&cookie=%s&request-url=%s&delete-url=%s&course-id=%s&flag=%s",
                    siteId, userId, cookie, "https://m.player-vendor.example/mobile/site/test1/request_cert_url.php", "https://m.player-vendor.example/mobile/site/test/delete-url", "", flag);
            Intent courseIntent = null;
            try {
                courseIntent = Intent.parseUri(urivalue, Intent.URI_INTENT_SCHEME);
                // Setting the package means the Intent can resolve only to components of this app.
                // If parsing fails, the method returns null.
                courseIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                courseIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                courseIntent.setPackage(getPackageName());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            return courseIntent;
        }

    public void showOverlayWindowService(Context context) {
        //Check if the application has draw over other apps permission or not?
        //This permission is by default available for API<23. But for API > 23
        //you have to ask for the permission in runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the permission is granted at run time, and the settings screen reports
            // back through onActivityResult with REQUEST_CODE. If the permission is already
            // granted, nothing happens.
            if (!Settings.canDrawOverlays(context)) {

                //If the draw over permission is not available open the settings screen
                //to grant the permission.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE);
            }
        }
    }

    /**
     * Called from every onResume. Reads all saved LMS records and starts the upload only when at
     * least one exists. testSendSavedLMS runs its own query, so the list logged here is not the
     * one that gets sent.
     */
    void testRequestSavedLMS() {
        new LMSProvider(IMGApplication.getContext()).get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
            @Override
            public void onResult(List<LMSDTO> orgLMSDTO) {
                Lib.log(orgLMSDTO.toString() + "/" + orgLMSDTO.size());
                if (orgLMSDTO.size() != 0)
                    testSendSavedLMS();
            }
        });
    }

    void testSendSavedLMS() {
        new LMSProvider(IMGApplication.getContext()).get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
            @Override
            public void onResult(List<LMSDTO> orgLMSDTO) {
                // Each HttpHelper cookie is appended to the header string and also written into
                // the WebView cookie store under its own domain and path. With cookies a=1 and b=2
                // the header becomes "kgeduone=1;a=1;b=2".
                cookieManager = CookieManager.getInstance();

                String cookies = "kgeduone=1";

                for (Cookie cookie : httpHelper.getCookies()) {
                    cookies += ";" + cookie.getName() + "=" + cookie.getValue();
                    cookieManager.setCookie(cookie.getDomain(), cookie.getName() + "=" + cookie.getValue()
                            + "; path=" + cookie.getPath() + "; domain=" + cookie.getDomain());
                    CookieSyncManager.getInstance().sync();
                }
                CookieSyncManager.getInstance().startSync();

                Lib.log(orgLMSDTO.toString());
                // Sends one asynchronous request per record. The record is captured as final, so
                // the response handler deletes exactly the record it sent.
                for (final LMSDTO lmsdto : orgLMSDTO) {
                    final HashMap<String, String> param = new HashMap<>();
                    final HashMap<String, String> headers = new HashMap<>();
                    try {
                        param.put("site-id", KG_ID);

                        param.put("user-id", lmsdto.getUserID());
                        param.put("course-id", lmsdto.getCourseID());
                        param.put("lecture-id", lmsdto.getLectureID());
                        // Only ext-info is URL-encoded here, using EUC-KR; the other values go to
                        // HttpUtil as they are. If encoding throws, the catch only prints the
                        // error, later entries including the cookie header stay unset, and the
                        // request below is still sent.
                        param.put("ext-info", URLEncoder.encode(lmsdto.getExtInfo(),"EUC-KR"));
                        param.put("duration-time", Integer.toString(lmsdto.getDurationTime()));
                        param.put("play-cur-time", Integer.toString(lmsdto.getCurrentTime()));
                        param.put("progress-time", Integer.toString(lmsdto.getProgressTime()));
                        param.put("normal-time", Integer.toString(lmsdto.getNormalTime()));
                        param.put("rate-time", Integer.toString(lmsdto.getRateTime()));
                        param.put("bookmark-list", lmsdto.getBookmarkList());
                        param.put("device-info", lmsdto.getDeviceInfo());
                        param.put("mode", lmsdto.getMode());

                        headers.put("cookie", cookies);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    HttpUtil.with().getAsync(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // arg1 is treated as the HTTP status. A status below 400 with a result
                            // parcel counts as delivered, and the record is deleted from the local
                            // database. Any other outcome keeps the record for the next resume.
                            if (msg.arg1 < 400) {
                                if (msg.getData() != null) {
                                    Parcelable resultParcelable = msg.getData().getParcelable("http-util.async.result");
                                    if (resultParcelable != null) {
                                        SimpleHttpResponse res = (SimpleHttpResponse) resultParcelable;
                                        Lib.log("response:" + res.getHttpResponseBodyAsString());

                                        LMSDBHelper.with(IMGApplication.getContext()).delete(lmsdto);
                                    }
                                }
                            }
                        }
                    }, lmsdto.getLmsURL(), headers, param, cookies);
                }
            }
        });
    }

    /**
     * Test helper: deletes the first saved record and shows the count returned by
     * LMSDBHelper.delete.
     */
    void testDeleteSavedLMS() {
        new LMSProvider(IMGApplication.getContext()).get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
            @Override
            public void onResult(List<LMSDTO> orgLMSDTO) {
                Lib.log(orgLMSDTO.toString());
                int ret = LMSDBHelper.with(IMGApplication.getContext()).delete(orgLMSDTO.get(0));
                Lib.toaster(IMGApplication.getContext(), "ret: " + ret);
            }
        });
    }

    /**
     * Test helper: shows how many records are saved, then deletes each one and logs each delete
     * result.
     */
    void testDeleteAllSavedLMS() {
        new LMSProvider(IMGApplication.getContext()).get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
            @Override
            public void onResult(List<LMSDTO> orgLMSDTO) {
                Lib.log(orgLMSDTO.toString());
                Lib.toaster(IMGApplication.getContext(), orgLMSDTO.size());

                for (LMSDTO dto : orgLMSDTO) {
                    int ret = LMSDBHelper.with(IMGApplication.getContext()).delete(dto);
                    Lib.log("ret: " + ret);
                }
            }
        });
    }

    /**
     * Cookies are refreshed before the LMS upload, although the upload builds its own header
     * directly from HttpHelper; super.onResume runs last.
     */
    @Override
    protected void onResume() {
        cookie_resume();
        testRequestSavedLMS();
        super.onResume();
    }

    /**
     * Rebuilds the cookie string from scratch on each call, starting from the fixed "kgeduone=1"
     * entry, so USER_COOKIE reflects only HttpHelper's current cookies. A fragment that already
     * exists keeps the cookie it was built with; the next switch to ID_BOX_COURSE_A picks up the
     * new value.
     */
    public void cookie_resume() {
        cookieManager = CookieManager.getInstance();

        String cookies = "kgeduone=1";

        for (Cookie cookie : httpHelper.getCookies()) {
            cookies += ";" + cookie.getName() + "=" + cookie.getValue();
            cookieManager.setCookie(cookie.getDomain(), cookie.getName() + "=" + cookie.getValue()
                    + "; path=" + cookie.getPath() + "; domain=" + cookie.getDomain());
            CookieSyncManager.getInstance().sync();
        }
        CookieSyncManager.getInstance().startSync();
        USER_COOKIE =  cookies;
    }
}
