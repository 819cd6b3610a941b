/*
 * Hosts the free-lecture screen. A bottom bar with three tabs (archive, downloads in progress and
 * settings) swaps fragments into one container. switchFragment is the only place here that
 * replaces the fragment, sets the title and records which fragment handles the back key. A deep
 * link whose host matches host_download_working opens the download tab and consumes a request
 * saved by DownloadRequestActivity. Every resume uploads the playback records stored through
 * LMSProvider and rebuilds the static USER_COOKIE from HttpHelper's cookies; the archive tab
 * embeds that cookie in the course intent it hands to its fragment.
 */
package com.galrolia.zoonplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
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

public class ZoonPlayerFreeMainActivity extends FragmentModelActivity implements BottomNavigationBar.OnTabSelectedListener, IntentDataDefine {

    /**
     * Read from CUser once, when the class is first loaded; USER_ID below is that value with every
     * space removed.
     */
    public static String userid = CUser.userid;
    public static String USER_ID = userid.replace(" ","");
    /**
     * Cookie text embedded in the archive course intent. It stays "id=guest" until cookie_resume
     * replaces it with "kgeduone=1" followed by each HttpHelper cookie.
     */
    public static String USER_COOKIE = "id=guest";
    public static int activitychk =1;
    /**
     * Links the permission screen opened by showOverlayWindowService to the check in
     * onActivityResult.
     */
    public static final int REQUEST_CODE = 1004;
    HttpHelper httpHelper = new HttpHelper();
    public static final String KEY_INTENT = "intent";
    public static final String KEY_REQUEST_URL = "request-url";
    public static final String KEY_DELETE_URL = "delete-url";
    /**
     * Site id sent in the archive course intent and as "site-id" with every uploaded LMS record.
     */
    public static final String KG_ID = "72";
    /**
     * Static, so each onCreate reassigns it, and it points at the bar of the most recently created
     * instance.
     */
    public static BottomNavigationBar mBottomNavigationBar;
    /**
     * Fragment that receives back presses. switchFragment resets it on every call, and it stays
     * null for ID_TEST or unknown ids.
     */
    private IBackPressedListener mBackPressedListener;
    /**
     * Created with the activity on the main thread, so work posted by switchFragmentDelay runs on
     * that thread.
     */
    private Handler mHandler = new Handler();


    /**
     * Only ID_BOX_COURSE_B, ID_DOWNLOAD and ID_SETTINGS have tabs (positions 0, 1 and 2); the
     * remaining ids only choose a fragment in switchFragment.
     */
    public static final int ID_TEST = 1;
    public static final int ID_DOWNLOAD = 2;
    public static final int ID_SETTINGS = 3;

    public static final int ID_BOX_COURSE_COMMON = 10;
    public static final int ID_BOX_COURSE_A = 11;
    public static final int ID_BOX_COURSE_B = 21;

    public static final int ID_BOX_LECTURE = 30;

    public static final int ID_BOX_COURSE_ALL = 31;


    /**
     * Reacts only to the return from the overlay permission screen. Below SDK 23 that screen is
     * never opened, so no toast appears.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /** check if received result code
         is equal our requested code for draw permission  */
        if (requestCode == REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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

        // These library settings are applied on the application context on every creation, before
        // any fragment is placed.
        ConfigurationManager.setAllowCapture(getApplicationContext(), false);
        ConfigurationManager.setDebug(getApplicationContext(),false);
        ConfigurationManager.setPlayRateUse(getApplicationContext(), true);
        ConfigurationManager.setChangeMediaButton(true);

        // Set again on each creation because the static initializer ran only once. Unlike the
        // initializer, this assignment keeps any spaces.
        USER_ID = CUser.userid;

        ((ImageButton)findViewById(R.id.btn_back)).setImageResource(R.drawable.btn_back);
        ((ImageButton)findViewById(R.id.btn_back)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.btn_replay);

        ((TextView)findViewById(R.id.tv_apptitle)).setText("무료강의");

        activitychk = 1;

        PermissionListener permissionlistener = new PermissionListener() {
            @Override public void onPermissionGranted() {
            }

            @Override public void onPermissionDenied(List<String> deniedPermissions) {
                Lib.toaster(ZoonPlayerFreeMainActivity.this, "Permission Denied\n" + deniedPermissions.toString());
            }

        };
        // Both branches add the same three tabs. DownloadManager6.noticlick only decides whether
        // settings (position 2) or the archive (position 0) starts highlighted. The listener is
        // attached after initialise.
        mBottomNavigationBar = (BottomNavigationBar) findViewById(R.id.navigation);
        mBottomNavigationBar.setMode(BottomNavigationBar.MODE_SHIFTING);
        mBottomNavigationBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_RIPPLE);
        if(DownloadManager6.noticlick){
            mBottomNavigationBar.addItem(new BottomNavigationItem(R.drawable.ic_inbox, "다운로드 보관함").setActiveColorResource(R.color.cyan_500))
                    .addItem(new BottomNavigationItem(R.drawable.ic_move_to_inbox, "다운로드 진행함").setActiveColorResource(R.color.indigo_500))
                    .addItem(new BottomNavigationItem(R.drawable.ic_settings, R.string.title_settings).setActiveColorResource(R.color.grey_600))
                    .setFirstSelectedPosition(2)
                    .initialise();
            mBottomNavigationBar.setTabSelectedListener(this);
        }else{
            mBottomNavigationBar.addItem(new BottomNavigationItem(R.drawable.ic_inbox, "다운로드 보관함").setActiveColorResource(R.color.cyan_500))
                    .addItem(new BottomNavigationItem(R.drawable.ic_move_to_inbox, "다운로드 진행함").setActiveColorResource(R.color.indigo_500))
                    .addItem(new BottomNavigationItem(R.drawable.ic_settings, R.string.title_settings).setActiveColorResource(R.color.grey_600))
                    .setFirstSelectedPosition(0)
                    .initialise();
            mBottomNavigationBar.setTabSelectedListener(this);
        }


        Intent intent = getIntent();

        // Only a link whose host equals host_download_working is handled here. A saved request
        // string from DownloadRequestActivity is turned back into an Intent and passed to the
        // download fragment.
        if (intent != null && intent.getData() != null) {
            if (StringUtil.equals(intent.getData().getHost(),
                    getString(R.string.host_download_working))) {
                String savedIntentUri = DownloadRequestActivity.getDownloadReq(getApplicationContext());

                if (StringUtil.isNotBlank(savedIntentUri)) {
                    Intent savedIntent = null;
                    try {
                        // If parsing fails, savedIntent stays null and the download fragment receives
                        // a bundle holding null under KEY_INTENT.
                        savedIntent = Intent.parseUri(
                                savedIntentUri,
                                Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putParcelable(KEY_INTENT, savedIntent);

                    // Clearing the stored request makes it a one-shot. A later link with the same
                    // host finds it blank and opens the download tab with no bundle.
                    DownloadRequestActivity.setDownloadReq(getApplicationContext(), "");

                    // The tab is selected without notifying the listener, so only the
                    // switchFragment call below builds the fragment.
                    switchBottomNavigationBar(ID_DOWNLOAD);
                    switchFragment(ID_DOWNLOAD, bundle);
                } else {
                    switchBottomNavigationBar(ID_DOWNLOAD);
                    switchFragment(ID_DOWNLOAD, null);
                }
            }
        } else {
            // A launch without data opens the archive, and the bar keeps the position chosen
            // above. This runs before onResume, so the course intent carries USER_COOKIE from an
            // earlier cookie_resume or the "id=guest" default.
            switchFragment(ID_BOX_COURSE_B, null);
        }

    }

    /**
     * Same link handling as onCreate for an already running instance, with two differences. An
     * intent without data opens the download tab rather than the archive. The saved request is
     * cleared only after the tab has been selected.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && intent.getData() != null) {
            if (StringUtil.equals(intent.getData().getHost(),
                    getString(R.string.host_download_working))) {
                String savedIntentUri = DownloadRequestActivity.getDownloadReq(getApplicationContext());

                if (StringUtil.isNotBlank(savedIntentUri)) {
                    Intent savedIntent = null;
                    try {
                        savedIntent = Intent.parseUri(
                                savedIntentUri,
                                Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(KEY_INTENT, savedIntent);
                    switchBottomNavigationBar(ID_DOWNLOAD);

                    DownloadRequestActivity.setDownloadReq(getApplicationContext(), "");

                    switchFragment(ID_DOWNLOAD, bundle);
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

    /**
     * Back goes to the fragment registered by switchFragment. The activity closes only when none
     * is registered. Exceptions from either path are printed and swallowed.
     */
    @Override
    public void onBackPressed() {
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

    /**
     * The title bar's back button goes through onBackPressed, so the current fragment can
     * intercept it just like the system back key.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_back:
                onBackPressed();
                break;
        }
    }


    /**
     * Maps tab index to fragment: 0 archive, 1 downloads in progress, 2 settings. This is the
     * inverse of switchBottomNavigationBar; other positions do nothing.
     */
    @Override
    public void onTabSelected(int position) {
        Log.d("qwer123456","뭐야:"+position);
        switch (position) {
            case 0:
                switchFragment(ID_BOX_COURSE_B, null);
                break;
            case 1:

                switchFragment(ID_DOWNLOAD, null);
                break;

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

    /**
     * While a snackbar is showing, a call only dismisses it. The next call, with none showing,
     * finishes the activity.
     */
    public void finishApplicationProcess() {
        if (ZoonPlayerUtil.isSnack()) {
            ZoonPlayerUtil.dismissSnack();
        } else {
            finish();
        }
    }


    public BottomNavigationBar getBottomNavigationBar() {
        return mBottomNavigationBar;
    }


    /**
     * The false argument to selectTab keeps the bar from calling onTabSelected. Callers that
     * follow with their own switchFragment call therefore do not build the fragment twice. Ids
     * without a tab leave the bar unchanged.
     */
    public void switchBottomNavigationBar(int id) {
        switch (id) {
            case ID_BOX_COURSE_B:
                mBottomNavigationBar.selectTab(0, false);
                break;
            case ID_DOWNLOAD:
                mBottomNavigationBar.selectTab(1, false);
                break;
            case ID_SETTINGS:
                mBottomNavigationBar.selectTab(2, false);
                break;
            default:
                break;
        }
    }

    /**
     * The id and bundle are captured now and used later on the main-thread handler. For example,
     * passing ID_SETTINGS runs switchFragment(ID_SETTINGS, bundle) about 200 ms afterwards.
     */
    public void switchFragmentDelay(final int id, final Bundle bundle) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switchFragment(id, bundle);
            }
        }, 200);
    }

    public void switchFragment(final int id, Bundle bundle) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Cleared first so a replaced fragment never receives back presses. ID_TEST and unknown
        // ids leave it null, which makes back close the activity.
        if (mBackPressedListener != null) {
            mBackPressedListener = null;
        }

        switch (id) {
            case ID_TEST:
                break;

            case ID_DOWNLOAD:
                ((TextView)findViewById(R.id.tv_apptitle)).setText("다운로드 진행함");
                // The bundle may be null (tab taps and links without a saved request) or may hold
                // a null intent when parsing failed.
                DownloadManager6 downloadManager = DownloadManager6.getInstance(bundle);
                transaction.replace(R.id.container, downloadManager);
                mBackPressedListener = downloadManager;
                break;

            case ID_SETTINGS:
                ((TextView)findViewById(R.id.tv_apptitle)).setText("설정");
                SettingsFragment settingsFragment = SettingsFragment.getInstance();
                transaction.replace(R.id.container, settingsFragment);
                mBackPressedListener = settingsFragment;
                break;

            case ID_BOX_LECTURE:
                ZoonPlayerFreeLectureFragment zoonPlayerLectureFragment = ZoonPlayerFreeLectureFragment.getInstance(bundle);
                transaction.replace(R.id.container, zoonPlayerLectureFragment);
                mBackPressedListener = zoonPlayerLectureFragment;
                break;

            case ID_BOX_COURSE_COMMON:
                FreeCourseFragment freeCourseFragment = FreeCourseFragment.getInstance(bundle);
                transaction.replace(R.id.container, freeCourseFragment);
                mBackPressedListener = freeCourseFragment;
                break;
            case ID_BOX_COURSE_B: {
                ((TextView)findViewById(R.id.tv_apptitle)).setText("다운로드 보관함");
                // The caller's bundle is ignored; the archive is always built from KG_ID, USER_ID,
                // the current USER_COOKIE and flag "b".
                bundle = new Bundle();
                bundle.putParcelable(KEY_INTENT, makeCourseIntent(KG_ID, USER_ID, USER_COOKIE, "b"));

                freeCourseFragment = FreeCourseFragment.getInstance(bundle);
                transaction.replace(R.id.container, freeCourseFragment);
                mBackPressedListener = freeCourseFragment;
                break;
            }

            default:
                break;
        }
        // commitAllowingStateLoss does not throw when the activity's state has already been saved,
        // which can happen with delayed or new-intent switches. Such a change can be lost if the
        // activity is recreated.
        transaction.commitAllowingStateLoss();
    }


    /**
     * Builds the course-list intent for the archive. The values are inserted without URL encoding,
     * and course-id is always empty. With kg_id "72", user "kim", the default cookie and flag "b",
     * the query starts "site-id=72&user-id=kim&cookie=id=guest" and ends "&course-id=&flag=b". If
     * parsing fails, null is returned and stored in the bundle.
     */
    private Intent makeCourseIntent(String kg_id, String user_id, String user_cookie, String flag) {
        Intent ret = null;
        String scheme = getResources().getString(R.string.scheme_kg) + "://course-list?site-id=%s&user-id=%s&cookie=%s&request-url=%s&delete-url=%s&course-id=%s&flag=%s";

        String url = String.format(
                scheme,
                kg_id,                                                                                              // site-id
                user_id,                                                                                            // user-id
                user_cookie,                                                                                        // cookie
                "https://lms.example/mobile/test1/request_cert_url.php",                                            // request-url
                "https://lms.example/mobile/test/delete-url",                                                       // delete-url
                "",                                                                                                 // course-id
                flag);                                                                                              // flag

        try {
            // A URI that does not start with "intent:" is parsed into an ACTION_VIEW intent with
            // the URI as its data.
            ret = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            ret.addCategory(Intent.CATEGORY_BROWSABLE);
            ret.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
            // Restricting the package means only this app's own components can resolve the intent.
            ret.setPackage(getPackageName());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * @param context context used to check the overlay permission
     *                On SDK 23 (marshmallow) and later, if the app cannot draw overlays,
     *                opens this app's overlay permission screen for a result.
     *                <p>Intent are as follows:</p>
     *                <p>action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION</p>
     *                <p>uri = Uri.parse("package:" + getPackageName()) which will redirect to our app's overlay permission screen</p>
     * @see Settings
     */
    public void showOverlayWindowService(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE);
            }
        }
    }

    /**
     * Uploads stored LMS records and refreshes USER_COOKIE before the superclass resume. An
     * archive fragment that is already shown keeps the cookie from its own bundle until the next
     * switch rebuilds it.
     */
    @Override
    protected void onResume() {
        testRequestSavedLMS();
        cookie_resume();
        super.onResume();
    }

    /**
     * Reads the stored records only to see whether any exist. testSendSavedLMS then queries the
     * provider again and sends what it finds at that point.
     */
    void testRequestSavedLMS() {
        new LMSProvider(IMGApplication.getContext())
                .get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
                    @Override
                    public void onResult(List<LMSDTO> result) {
                        Lib.log(result.toString() + "/" + result.size());

                        // save 된 LMS 가 없는 경우, 아무것도 일을 수행하지 않음
                        if(result.size() == 0) {
                            return;
                        }

                        testSendSavedLMS();
                    }
                });
    }

    void testSendSavedLMS() {
        new LMSProvider(IMGApplication.getContext())
                .get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
                    @Override
                    public void onResult(List<LMSDTO> result) {


                        // The same cookie loop as cookie_resume. The resulting string is used both
                        // as the cookie header and as the last argument of getAsync.
                        cookieManager = CookieManager.getInstance();
                        String cookies = "kgeduone=1";

                        // The string grows with each cookie, and each cookie is set for its own
                        // domain. Cookies a=1 (domain x) then b=2 (domain y) give x a=1, y b=2
                        // and the string "kgeduone=1;a=1;b=2".
                        for (Cookie cookie : httpHelper.getCookies()) {
                            cookies = cookies +  ";"+cookie.getName() + "=" + cookie.getValue();
                            cookieManager.setCookie(cookie.getDomain(), cookie.getName() + "=" + cookie.getValue()
                                    + "; path=" + cookie.getPath() + "; domain=" + cookie.getDomain());
                            CookieSyncManager.getInstance().sync();
                        }
                        CookieSyncManager.getInstance().startSync();

                        Lib.log(result.toString());
                        // Each record gets its own request, parameters and handler, so records
                        // succeed or fail independently. A record that is not deleted stays stored
                        // and is sent again on the next resume.
                        for (LMSDTO lmsdto : result) {
                            HashMap<String, String> params = new HashMap<>();
                            HashMap<String, String> headers = new HashMap<>();

                            try {
                                params.put("site-id", KG_ID);
                                params.put("user-id", lmsdto.getUserID());
                                params.put("course-id", lmsdto.getCourseID());
                                params.put("lecture-id", lmsdto.getLectureID());
                                // ext-info is URL-encoded in EUC-KR. If that charset is
                                // unsupported, the exception skips the remaining puts, and
                                // getAsync still receives only the first four params and no cookie
                                // header.
                                params.put("ext-info", URLEncoder.encode(lmsdto.getExtInfo(), "EUC-KR"));

                                params.put("duration-time", Integer.toString(lmsdto.getDurationTime()));
                                params.put("play-cur-time", Integer.toString(lmsdto.getCurrentTime()));
                                params.put("progress-time", Integer.toString(lmsdto.getProgressTime()));
                                params.put("normal-time", Integer.toString(lmsdto.getNormalTime()));
                                params.put("rate-time", Integer.toString(lmsdto.getRateTime()));
                                params.put("bookmark-list", lmsdto.getBookmarkList());
                                params.put("device-info", lmsdto.getDeviceInfo());
                                params.put("mode", lmsdto.getMode());
                                headers.put("cookie", cookies);

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            // The lmsdto captured here belongs to this loop pass, so each response
                            // deletes only the record it was sent for.
                            HttpUtil.with().getAsync(new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    // A message whose arg1 is 400 or more, or one that has no
                                    // result parcel, is dropped and its record is kept.
                                    if (msg.arg1 >= 400
                                            || msg.getData() == null
                                            || msg.getData().getParcelable("http-util.async.result") == null) {
                                        return;
                                    }

                                    SimpleHttpResponse resp = msg.getData().getParcelable("http-util.async.result");
                                    Lib.log("response:" + resp.getHttpResponseBodyAsString());
                                    // the saved record is removed once the server accepted it
                                    LMSDBHelper.with(IMGApplication.getContext()).delete(lmsdto);
                                }
                            }, lmsdto.getLmsURL(), headers, params,cookies);
                        }

                    }
                });
    }

    /**
     * Deletes only the first stored record and toasts the value the helper returns.
     */
    void testDeleteSavedLMS() {
        new LMSProvider(IMGApplication.getContext())
                .get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
                    @Override
                    public void onResult(List<LMSDTO> result) {
                        Lib.log(result.toString());
                        int ret = LMSDBHelper.with(IMGApplication.getContext()).delete(result.get(0));
                        Lib.toaster(IMGApplication.getContext(), "ret: " + ret);

                    }
                });
    }

    /**
     * Deletes every stored record one at a time, toasting the count first and logging each return
     * value.
     */
    void testDeleteAllSavedLMS() {
        new LMSProvider(IMGApplication.getContext())
                .get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
                    @Override
                    public void onResult(List<LMSDTO> result) {
                        Lib.log(result.toString());
                        Lib.toaster(IMGApplication.getContext(), result.size());
                        for (LMSDTO l : result) {
                            int ret = LMSDBHelper.with(IMGApplication.getContext()).delete(l);
                            Lib.log("ret: " + ret);
                        }
                    }
                });
    }


    /**
     * Builds the same cumulative cookie string as testSendSavedLMS, sets each cookie in the WebView
     * cookie store, and keeps the final string for course intents.
     */
    public void cookie_resume() {
        // Runs on each resume, so cookies that HttpHelper gained since the last pass reach both
        // the WebView store and the course intent.
        cookieManager = CookieManager.getInstance();
        String cookies = "kgeduone=1";

        for (Cookie cookie : httpHelper.getCookies()) {
            cookies = cookies +  ";"+cookie.getName() + "=" + cookie.getValue();
            cookieManager.setCookie(cookie.getDomain(), cookie.getName() + "=" + cookie.getValue()
                    + "; path=" + cookie.getPath() + "; domain=" + cookie.getDomain());
            CookieSyncManager.getInstance().sync();
        }
        CookieSyncManager.getInstance().startSync();

        // The static field is what makeCourseIntent receives for the archive tab, both here and
        // when other code reads it directly.
        ZoonPlayerFreeMainActivity.USER_COOKIE = cookies;

    }
}
