/*
 * Lists the user's lecture packages and courses in an ExpandableListView whose clicks open
 * LectureDetailActivity, and starts playback of the most recent lecture. Every server reply
 * arrives in onResponseReceived, and each request id starts the next request, so PACKAGE, then
 * PACKAGECOURSE once per package, then COURSE, then VERSION run strictly in order. The steps share
 * pIndex, pkgList and the StaticVars lists. Locally saved LMS playback records are sent on each
 * resume and deleted once the upload succeeds. Streaming and downloaded playback both launch the
 * in-app player by a URI intent and copy the session cookies into CookieManager first.
 */
package com.galrolia;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galrolia.adapter.Adapter;
import com.galrolia.adapter.AdapterItemManager;
import com.galrolia.adapter.Api;
import com.galrolia.adapter.CourseAdapter;
import com.galrolia.adapter.DBmanager;
import com.galrolia.adapter.HttpHelper;
import com.galrolia.adapter.OnResponseListener;
import com.galrolia.adapter.PackageAdapter;
import com.galrolia.adapter.WaitDialog;
import com.galrolia.common.CUser;
import com.galrolia.common.Constants;
import com.galrolia.common.FirstPageFragmentListener;
import com.galrolia.common.IntentModelFragment;
import com.galrolia.common.StaticVars;
import com.galrolia.common.Util;
import com.galrolia.container.ContinueInfo;
import com.galrolia.container.ContinueLeclInfo;
import com.galrolia.container.CourseItem;
import com.galrolia.container.PackageItem;
import com.galrolia.container.PlayResultInfo;
import com.galrolia.container.Version;
import com.galrolia.zoonplayer.ZoonPlayerMainActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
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
 * This instance is the OnResponseListener for every Adapter request it makes. It implements
 * FirstPageFragmentListener only to forward to the static listener.
 */
public class MyClassFragment extends IntentModelFragment implements IntentDataDefine, OnResponseListener, FirstPageFragmentListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Issues every server request, and the replies come back through callback to
     * onResponseReceived. onResume recreates it if it is null.
     */
    Adapter _api;
    CourseAdapter cAdapter;
    /**
     * The field is static, so all instances share one listener, and each call to
     * newInstance(listener) replaces it.
     */
    static FirstPageFragmentListener firstPageListener;
    OnResponseListener callback;
    DBmanager db_manager;
    Context context;
    /**
     * This handle serves the appinfo and download queries. It stays open until closeDatabase
     * brings mOpenCounter back to 0.
     */
    SQLiteDatabase db;//for download
    ListView listView;
   ExpandableListView list_package;
    /**
     * Counts openDatabase calls not yet matched by closeDatabase. The database is opened when the
     * count reaches 1 and closed when it returns to 0.
     */
    private int mOpenCounter;
    private String mParam1;
    private String mParam2;
    /**
     * Holds the groups shown by list_package: packages that have at least one course, followed by
     * standalone courses. The response chain fills it, and onResume starts that chain only when
     * the list is empty.
     */
    ArrayList<PackageItem> pkgList;
    PackageAdapter pAdapter;
    /**
     * The first item of the last CONTINUELEC reply. PLAYSTREAM and VideoPlay read its uid,
     * courseid and orderid, so that reply must arrive before they run.
     */
    ContinueLeclInfo selectItem;
    /**
     * Supplies the session cookies that each player launch and each LMS upload copies into
     * CookieManager and into the cookie string.
     */
    HttpHelper hh = new HttpHelper();
    /**
     * Index into StaticVars.packageItems of the package whose courses are being fetched. It is set
     * to 0 in onResume and again when a PACKAGE reply starts the chain.
     */
    int pIndex = 0;
    /**
     * Set by a PLAYSTREAM reply. It is true only when the lecture has a download row and its .mp4
     * file exists, and true skips the mobile-data alert.
     */
    boolean isContinueDown = false;
    /**
     * The lecture index from the last PLAYCONTINUE reply. PLAYSTREAM uses it as both courseid and
     * leccode in the download lookup and twice in the file name.
     */
    int lecdanidx = 0;

    /**
     * The two strings go into the fragment's argument bundle under ARG_PARAM1 and ARG_PARAM2, so
     * they survive when the framework recreates the fragment.
     */
    public static MyClassFragment newInstance(String param1, String param2) {
        MyClassFragment fragment = new MyClassFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // These player ConfigurationManager settings are applied before the view exists, so they
        // are in place before any play intent can be launched from this fragment.
        ConfigurationManager.setAllowCapture(getActivity().getApplicationContext(), false);
        ConfigurationManager.setDebug(getActivity().getApplicationContext(), false); // Application 디버그 여부 설정
        ConfigurationManager.setPlayRateUse(getActivity(), true);
        ConfigurationManager.setChangeMediaButton(true);
        View v=inflater.inflate(R.layout.fragment_myclass, container, false);
        _api = new Adapter();
        context = getActivity();
        callback = this;
        // openDatabase takes the counter from 0 to 1 and opens the database; closeDatabase in
        // onDestroy takes it back to 0 and closes it.
        db_manager = new DBmanager(getActivity(), Constants.DATABASE_NAME);
        openDatabase();
        // db is then taken from getReadableDatabase, and the appinfo and download queries and
        // writes in onResponseReceived go through this handle.
        db = db_manager.getReadableDatabase();
        // Must run before the CUser.userid check below and before the requests in onResume, all of
        // which use that id.
        loadUserInfo();
        ((TextView) v.findViewById(R.id.tv_apptitle))
                .setText("내강의실");
        ((ImageView) v.findViewById(R.id.btn_back)).setVisibility(View.VISIBLE);
        ((ImageView) v.findViewById(R.id.btn_back)).setImageResource(R.drawable.btn_t_downmanage);
        ((ImageView) v.findViewById(R.id.btn_back)).setOnClickListener(this);
        // The id mobileguest gets no right-menu button, so that user cannot send the
        // continue-watching request. Any other id gets the button wired to onClick.
        if (CUser.userid.equals("mobileguest")) {
            ((ImageView) v.findViewById(R.id.btn_rightmenu)).setVisibility(View.GONE);
        } else {
            ((ImageView) v.findViewById(R.id.btn_rightmenu)).setVisibility(View.VISIBLE);
            ((ImageView) v.findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.btn_t_keepwatch);
            ((ImageView) v.findViewById(R.id.btn_rightmenu)).setOnClickListener(this);
        }
       // Each group is a PackageItem, and its children are the CourseItems from getCourseList.
       list_package = (ExpandableListView)v.findViewById(R.id.list_package);
       pkgList = new ArrayList<PackageItem>();

       // A group whose course list is null or empty opens LectureDetailActivity for the group's
       // own uid with an empty package id. Returning false keeps the list's default expand and
       // collapse handling.
       list_package.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
           @Override
           public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
               Util.debug("test group click");
               // 하위 강좌가 없는 그룹은 바로 강의 상세로 이동
               if(pkgList.get(groupPosition).getCourseList()==null || pkgList.get(groupPosition).getCourseList().size()==0){
                   PackageItem item=pkgList.get(groupPosition);
                   startActivity(new Intent(getActivity(), LectureDetailActivity.class).putExtra("course", item.getUid()).putExtra("package", "").putExtra("orderid",item.getOrderid()));
                   Log.d("qwer123456","오더아이디222:"+item.getOrderid());

               }

               return false;
           }
       });
       // A child opens its course with its package id and the course's own order id. Returning
       // false lets the list go on with its default child-click handling.
       list_package.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
           @Override
           public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
               // 해당 멤버(강좌)를 클릭했을 때 발생하는 이벤트
               CourseItem item=pkgList.get(groupPosition).getCourseList().get(childPosition);
               startActivity(new Intent(getActivity(), LectureDetailActivity.class).putExtra("course", item.getUid()).putExtra("package", item.getPackage_id()).putExtra("orderid",item.getOrderid()));
               Log.d("qwer123456","오더아이디111:"+item.getOrderid());
               return false;
           }
       });

        return v;
    }
    @Override
    public void onResume() {
        // Resetting pIndex here makes a chain started from this resume begin at the first package.
        pIndex=0;
        // Saved LMS records are sent on every resume. Each record is deleted only after its own
        // upload succeeds, so a failed upload is retried on a later call.
        testSendSavedLMS();
        Util.debug("onResume");
        // An empty id means the user info has not been loaded, and every request below needs it.
        if (CUser.userid.length()==0){
            loadUserInfo();
        }
        if(_api == null){
            _api = new Adapter();
        }
        // The chain starts only when nothing is listed, so returning to the fragment keeps the
        // current list without fetching it again.
        if(pkgList.size()==0) {
            _api.MyPackage(CUser.userid, context, callback);
        }
        super.onResume();
    }
    @Override
    public  void onClick(View v){

        // btn_back here opens ZoonPlayerMainActivity instead of going back. btn_rightmenu requests
        // the most recent playback, which PLAYCONTINUE handles. super.onClick runs after either
        // case.
        switch(v.getId()){
            case R.id.btn_back:
                startActivity(new Intent(getActivity(),ZoonPlayerMainActivity.class));
            break;
            case R.id.btn_rightmenu:
                _api.playContinue(CUser.userid,context,callback);
        }
        super.onClick(v);
    }
    @Override
    public void onResponseReceived(int requestId, Object result) {
        Util.debug("Login result    :   " + result);
        switch(requestId){
            case Api.PACKAGE:
                try{
                    if(result != null) {
                        // pkgList is cleared only on a non-null package reply, so a new chain
                        // replaces the old groups instead of appending to them.
                        AdapterItemManager.AddPackageList((List) result);
                        pkgList.clear();
                        // If there are packages, their courses are fetched one reply at a time
                        // starting at index 0. If there are none, the chain goes straight to the
                        // standalone courses.
                        if(StaticVars.packageItems.size()>0){
                            pIndex = 0;
                            PackageItem item = StaticVars.packageItems.get(pIndex);
                            _api.MyPackageCourse(CUser.userid, item.getUid(),item.getOrderid(), context, callback);
                        }else{
                            _api.MyCourse(CUser.userid, context, callback);
                        }


                    }

                }catch(Exception e1){}
                break;
            case Api.PACKAGECOURSE:
                try{
                    if(result != null) {
                        Util.debug("pIndex:"+pIndex+",size:"+StaticVars.packageItems.size()+",name:"+StaticVars.packageItems.get(pIndex).getTitle());
                        // One reply arrives per package, in order. Example with 3 packages: the
                        // replies at pIndex 0, 1 and 2 each advance it, and at 3 (not below 3)
                        // MyCourse is requested. A null reply issues no further request.
                        if(pIndex<StaticVars.packageItems.size()) {
                            AdapterItemManager.AddPkgCourseList((List) result,StaticVars.packageItems.get(pIndex).getUid());
                            if(StaticVars.pkgcourseItems.size()>0){
                                PackageItem pkiItem=StaticVars.packageItems.get(pIndex);
                                // The course list is copied so that each package keeps its own
                                // list instead of sharing the static one. Packages whose list is
                                // empty are never added to pkgList.
                                pkiItem.setCourseList(new ArrayList<>(StaticVars.pkgcourseItems));
                                pkgList.add(pkiItem);
                            }
                            pIndex++;
                            if(StaticVars.packageItems.size()>pIndex){
                                PackageItem pkiItem=StaticVars.packageItems.get(pIndex);
                                _api.MyPackageCourse(CUser.userid, pkiItem.getUid(),pkiItem.getOrderid(), context, callback);
                            }else{
                                _api.MyCourse(CUser.userid, context, callback);

                            }
                        }

                    }
                }catch(Exception e1){}
                break;
            case Api.COURSE:
                try{
                    if(result != null) {
                        // Standalone courses are appended after the packages, so packages are
                        // listed first.
                        AdapterItemManager.AddCourseList((List) result);
                        if(StaticVars.courseItems.size() > 0) {
                            for(int i=0;i<StaticVars.courseItems.size();i++){
                                PackageItem item=StaticVars.courseItems.get(i);
                                pkgList.add(item);
                            }
                            Util.debug("list size:"+pkgList.size());


                        }
                        // A new PackageAdapter is built on each COURSE reply. The version check
                        // then runs as the last step of the chain.
                        pAdapter = new PackageAdapter(context,list_package,pkgList);
                            list_package.setAdapter(pAdapter);
                        pAdapter.notifyDataSetChanged();
                        _api.Version(context, callback);


                    }
                }catch(Exception e1){}
                break;
            case Api.VERSION:
                try{
                    if(result != null) {
                        Version version = (Version) result;
                        // An empty version string counts as a failed load and only shows a toast.
                        // A null reply shows the HTTP alert instead.
                        if(version.version.trim().length() > 0) {
                            if (mOpenCounter == 0) {
                                db_manager.getWritableDatabase();
                            }
                            // appinfo keeps one row: version, notice (the regdate of the last
                            // notice shown) and isfirst.
                            Cursor cursor = db.query("appinfo", new String[]{"version", "notice", "isfirst"}, null, null, null, null, null);
                            String lvstr = "";
                            // 저장된 정보가 없으면 첫 실행으로 본다
                            int isfirst = 1;
                            // limit defaults to 0, so when no row is stored, any notice with a
                            // positive regdate is shown.
                            int limit = 0;
                            ContentValues values=new ContentValues();
                                // Only servercheck 0 reads or writes appinfo. Any other value just
                                // closes the cursor.
                                if(version.servercheck==0){
                                    try {
                                    if(cursor.getCount() == 0) {
                                        lvstr = Util.getVersion(getActivity());
                                    }else {
                                        cursor.moveToFirst();
                                        // Every row is read and the last one wins. The update
                                        // below writes the same values to all rows.
                                        for (int i = 0; i < cursor.getCount(); i++) {
                                            lvstr = cursor.getString(0);
                                            limit = cursor.getInt(1);
                                            isfirst=cursor.getInt(2);
                                            Util.debug("isfirst"+isfirst);
                                            cursor.moveToNext();
                                        }

                                    }
                                    } catch (Exception e1) {
                                    }
                               cursor.close();
                                Util.debug(lvstr);
                                    // Example: stored notice 100 and server regdate 120, so the
                                    // notice shows and 120 is saved; on the next run 120 < 120 is
                                    // false and it stays hidden. Empty contents save nothing, so a
                                    // later non-empty notice with the same regdate still shows.
                                    if (limit < version.regdate) {
                                        if (version.contents.length() > 0) {
                                            Util.alert(getActivity(), "공지사항", version.contents, "확인", null, null, null);
                                            values.put("notice",version.regdate);
                                        }

                                    }

                                // isfirst stays 1 when no row exists, so the welcome alert appears
                                // on first run. 0 is written right after, so the alert appears
                                // only once.
                                if(isfirst>0){
                                    Util.alert(getActivity(),"환영합니다!","미래수강앱은 네트워크 환경에서만 이용하실 수 있습니다.\n\n * 다운로드된 강의를 재생할 때도 사용자 인증, 진도율 등의 확인을 위한 데이터 통신 필요","시작하기",null,new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    },null);
                                }
                                    values.put("isfirst",0);
                                // Update-then-insert keeps appinfo at one row. The insert runs
                                // only when the update touched no row, which means the table was
                                // empty.
                                if (db.update("appinfo", values, null, null) == 0) {
                                        db.insert("appinfo", "", values);
                                    }
                                }else {
                                    cursor.close();
                                }


                        }else {
                            Util.ToastMessage(getActivity(), "버전 정보 로딩 실패");
                        }

                    }
                    else
                        Util.PopupMessage(getActivity(),getResources().getString(R.string.api_http_alert));
                }catch(Exception e1){

                }
                break;
            case Api.PLAYCONTINUE:
                try{
                    if(result != null) {
                        // Both ids must be present. lecdanidx is kept for PLAYSTREAM before the
                        // lecture details are requested. A null reply means there is no recent
                        // playback and shows a toast.
                        ContinueInfo item=(ContinueInfo)result;
                        if(item.courseid != null && item.lectureid != null){
                            lecdanidx=item.lecdanidx;
                            _api.ContinueLecture(item.courseid, item.lectureid,String.valueOf(item.lecdanidx), context, callback);

                        }
                    }else{
                        Util.ToastMessage(getActivity(), "'최근 재생 강의 이력이 없습니다.");
                    }

                }catch(Exception e1){}
                break;
            case Api.CONTINUELEC:
                try{
                    if(result != null) {
                        // Only the first lecture is used. The player data is
                        // uid;courseid;etc;userid;orderid; with a trailing semicolon: uid L1,
                        // course C9, etc x, user u and order 5 give L1;C9;x;u;5;. Saved LMS
                        // records are sent before the player starts.
                        List<ContinueLeclInfo> detItem=(List<ContinueLeclInfo>) result;
                        if(detItem.size()>0){
                            selectItem=detItem.get(0);
                            String data = selectItem.uid+";"+selectItem.courseid+";"+selectItem.etc+";"+CUser.userid+";"+selectItem.orderid+";";
                            testSendSavedLMS();
                            testPlayer(data);

                        }

                    }
                }catch(Exception e1){}
                break;
            case Api.PLAYSTREAM:

                try {
                    if (result != null) {
                        // On OK, the lecture counts as downloaded only when a download row matches
                        // the uid with lecdanidx as both courseid and leccode, and the file
                        // lecdanidx_lecdanidx_uid.mp4 exists. For example, lecdanidx 3 and uid L1
                        // give 3_3_L1.mp4. Without Wi-Fi and without that download, the
                        // mobile-data alert shows.
                        PlayResultInfo detItem=(PlayResultInfo) result;
                        if(detItem.result.equals("OK")){
                            Cursor cursor = db.query("download", null, "lecture=? and courseid=? and leccode=?", new String[]{selectItem.uid, String.valueOf(lecdanidx),String.valueOf(lecdanidx) }, null, null, null);
                                File video=new File(Util.getFilePath(getActivity().getApplicationContext(),lecdanidx+"_"+lecdanidx+"_"+selectItem.uid+".mp4"));
                            if(cursor.getCount()>0&&video.exists()){
                                isContinueDown=true;
                            }else{
                                isContinueDown=false;
                            }
                            cursor.close();
                            if (Util.isWifiConnected(context) || isContinueDown ) {

                            }else{

                                    Util.alert(context,getString(R.string.app_name),getString(R.string.video_3g_alert),"확인","취소",new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            },new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });


                            }
                        }else{
                            // Any result other than OK shows the server's message and asks the
                            // user to pick the lecture from the list.
                            Util.alert(context,"재생 안내",detItem.message+" 강의목록에서 직접 선택 후 재생해주세요","확인",null,null,null);
                        }
                    }

                }catch(Exception e1){}
                break;
            default:
                break;
        }
    }

    /**
     * The listener is kept in the static field that onSwitchToNextFragment calls.
     */
    public static Fragment newInstance(FirstPageFragmentListener listener) {
        Fragment myFragment = new MyClassFragment();
        firstPageListener = listener;
        return myFragment;
    }

    @Override
    public void onSwitchToNextFragment() {
        // newInstance(listener) must have run first, or firstPageListener is null and this call
        // throws NullPointerException.
        firstPageListener.onSwitchToNextFragment();
    }
    @Override
    public void onDestroy() {
        // closeDatabase pairs with the openDatabase in onCreateView. The play receiver is
        // unregistered and cleared, so a later insert_playreceiver does not unregister it a second
        // time.
        closeDatabase();
        super.onDestroy();
        if(playDataReceiver !=null) {
            getActivity().unregisterReceiver(playDataReceiver);
            playDataReceiver = null;
        }
    }
    /**
     * Synchronized reference counting: only the call that moves the counter from 0 to 1 opens db.
     * Example: open, open, close leaves the counter at 1 and db open, and the next close takes it
     * to 0 and closes db.
     */
    public synchronized SQLiteDatabase openDatabase() {
        // Open database if it is not yet open
        mOpenCounter++;
        if(mOpenCounter == 1) {
            // Opening new database
            db = db_manager.getWritableDatabase();
        }
        return db;
    }
    /**
     * Must be paired with an earlier openDatabase. Only the call that brings the counter to 0
     * closes db.
     */
    public synchronized void closeDatabase() {
        // Close database
        mOpenCounter--;
        if(mOpenCounter == 0) {
            // Closing database
            db.close();

        }

    }

    /**
     * Plays the downloaded copy when one is recorded, and otherwise streams with the same data
     * string. The lookup key is orderid + "a" + courseid, so orderid 5 and course C9 give 5aC9.
     * The storage-space check runs first, then the certificate check when isCert > 0. Either
     * failure shows a toast and stops.
     */
    void VideoPlay(String data,String lectuerId) {
        String siteId = "72";
        cookieManager = CookieManager.getInstance();



        String cookiestring="kgeduone=1";
        List cookies = hh.getCookies();

        // Each cookie is appended to the running string, and the whole string so far is set for
        // that cookie's domain. Example: a=1 on d1 then b=2 on d2 sets d1 to kgeduone=1;a=1 and d2
        // to kgeduone=1;a=1;b=2, and the final string also goes to the player.
        for(int i=0; i<cookies.size(); i++){
            Cookie cookie=(Cookie) cookies.get(i);
            cookiestring+=";"+cookie.getName()+"="+cookie.getValue();

            cookieManager.setCookie(cookie.getDomain(),cookiestring);
            CookieSyncManager.getInstance().sync();
        }


        CookieSyncManager.getInstance().startSync();

        ZoneDownloadData downData = ContentsDatabase2.getInstance(getContext()).getFileInfoDetail(siteId, String.valueOf(selectItem.orderid+"a"+selectItem.courseid), String.valueOf(lectuerId));
        String sdCardPath;
        if (downData == null) {
            testPlayer(data);
            return;
        }else {
            // The root is the external card when the file path contains its path, and internal
            // storage otherwise. Only that root's free space is checked.
            if (StringUtil.contains(downData.filePath, ContentFileManager.getInstance(getContext()).mExtSDCardPath)) {
                sdCardPath = ContentFileManager.getInstance(getContext()).mExtSDCardPath;
            } else {
                sdCardPath = ContentFileManager.getInstance(getContext()).mIntSDCardPath;
            }
            // 저장 공간 체크
            if (ContentFileManager.getInstance(getContext()).isAvailSpace(sdCardPath) == false) {
                Lib.toaster(getContext(), "sd 카드 없음");

                return;
            }
            // 유효 기간 경과 플레이 불가능
            if (isValidCert(downData.filePath) == false && downData.isCert > 0) {

                Lib.toaster(getContext(), "유효 기간 만료");
                return;
            }
            // Certificate-protected files are served through the local HTTP port in
            // IMGApplication. Other files are opened straight from their path.
            if (downData.isCert > 0) {
                // 플레이어 실행
                startPlayIntent(downData, "http://localhost:" + IMGApplication.mZoneHttpDPort + downData.filePath, cookiestring);
            } else {
                // 플레이어 실행
                startPlayIntent(downData, "file://" + downData.filePath, cookiestring);
            }
        }
    }

    // 스트리밍 재생용 플레이어 호출
    private void testPlayer(String data) {
        cookieManager = CookieManager.getInstance();




        // The same cookie merge as in VideoPlay builds the string that the cookie parameter
        // carries.
        String cookiestring="kgeduone=1";
        List cookies = hh.getCookies();

        for(int i=0; i<cookies.size(); i++){
            Cookie cookie=(Cookie) cookies.get(i);
            cookiestring+=";"+cookie.getName()+"="+cookie.getValue();

            cookieManager.setCookie(cookie.getDomain(),cookiestring);
            CookieSyncManager.getInstance().sync();
        }


        CookieSyncManager.getInstance().startSync();
        // The query carries site-id, info-url, cookie and data. Once parsed as an intent URI,
        // setPackage limits the intent to this app, so no other app can handle it.
        Uri.Builder uri = new Uri.Builder().scheme(getString(R.string.scheme_kg)).authority(getString(R.string.host_player))
                .appendQueryParameter("site-id", "72")
                .appendQueryParameter("info-url", "https://api.service.example/app/V16/zoneplay_play_stream.php")
                .appendQueryParameter("cookie", cookiestring)
                .appendQueryParameter("data",data);
        try {
            Intent intent = Intent.parseUri(uri.toString(),Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
            intent.setPackage(getActivity().getPackageName());
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // The receiver is registered after the launch attempt, whether startActivity succeeded or
        // one of the caught exceptions occurred.
        insert_playreceiver();
    }

    /**
     * Reads the saved records and, when there is at least one, calls testSendSavedLMS, which reads
     * them again and sends each one.
     */
    void testRequestSavedLMS() {
        LMSProvider provider=new LMSProvider(getContext());
        provider.get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
            @Override
            public void onResult(List<LMSDTO> results) {
                Lib.log(results.toString()+"/"+ results.size());
                if(results.size() == 0){
                    return;
                }
                testSendSavedLMS();
            }
        });
    }

    void testSendSavedLMS() {
        LMSProvider provider=new LMSProvider(getContext());
        provider.get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
            @Override
            public void onResult(List<LMSDTO> results) {
                // Each saved record becomes one async request, with its fields as parameters and
                // the merged cookie string as header. A record is deleted only when the reply has
                // a status below 400 and carries a result parcel.
                cookieManager = CookieManager.getInstance();

                String cookiestring="kgeduone=1";
                List cookies = hh.getCookies();
                for(int i=0; i<cookies.size(); i++) {
                    Cookie cookie = (Cookie) cookies.get(i);
                    cookiestring += ";" + cookie.getName() + "=" + cookie.getValue();
                    cookieManager.setCookie(cookie.getDomain(), cookiestring);

                    CookieSyncManager.getInstance().sync();
                }
                CookieSyncManager.getInstance().startSync();

                Lib.log(results.toString());
                // dto is final so that the handler deletes exactly the record it sent.
                for(final LMSDTO dto : results) {
                    HashMap<String, String> params = new HashMap<>();
                    HashMap<String, String> headers  = new HashMap<>();
                    try {
                        params.put("site-id", "72");
                        params.put("user-id", dto.getUserID());
                        params.put("course-id", dto.getCourseID());
                        params.put("lecture-id", dto.getLectureID());
                        // ext-info is URL-encoded as EUC-KR. If that throws, the parameters after
                        // it and the cookie header are left out, but the request is still sent.
                        params.put("ext-info", URLEncoder.encode(dto.getExtInfo(),"EUC-KR"));
                        params.put("duration-time", Integer.toString(dto.getDurationTime()));
                        params.put("play-cur-time", Integer.toString(dto.getCurrentTime()));
                        params.put("progress-time", Integer.toString(dto.getProgressTime()));
                        params.put("normal-time", Integer.toString(dto.getNormalTime()));
                        params.put("rate-time", Integer.toString(dto.getRateTime()));
                        params.put("bookmark-list", dto.getBookmarkList());
                        params.put("device-info", dto.getDeviceInfo());
                        params.put("mode", dto.getMode());
                        headers.put("cookie",cookiestring);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    HttpUtil.with()
                            .getAsync(new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    // A status of 400 or more, or a reply without data, keeps the
                                    // record for a later call.
                                    if (msg.arg1 >= 400 || msg.getData() == null) {
                                        return;
                                    }
                                    Bundle bundle = msg.getData();
                                    // parse the response from server
                                    if (bundle.getParcelable("http-util.async.result") != null) {
                                        SimpleHttpResponse response = bundle.getParcelable("http-util.async.result");
                                        Lib.log("response:"+response.getHttpResponseBodyAsString());
                                        // DB삭제
                                        LMSDBHelper.with(getContext()).delete(dto);
                                    }
                                }
                            }, dto.getLmsURL(), headers, params,cookiestring);
                }
            }
        });
    }

    /**
     * Deletes only the first saved record and toasts the count that delete returns.
     */
    void testDeleteSavedLMS() {
        LMSProvider provider=new LMSProvider(getContext());
        provider.get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
            @Override
            public void onResult(List<LMSDTO> results) {
                Lib.log(results.toString());
                int ret = LMSDBHelper.with(getContext()).delete(results.get(0));
                Lib.toaster(getContext(), "ret: " + ret);
            }
        });
    }

    /**
     * Toasts how many records are saved, then deletes each one and logs its delete count.
     */
    void testDeleteAllSavedLMS() {
        LMSProvider provider=new LMSProvider(getContext());
        provider.get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
            @Override
            public void onResult(List<LMSDTO> results) {
                Lib.log(results.toString());
                Lib.toaster(getContext(), results.size());
                for(LMSDTO dto : results) {
                    int ret = LMSDBHelper.with(getContext()).delete(dto);
                    Lib.log("ret: " + ret);
                }
            }
        });
    }

    /**
     * Packs the download metadata into one JSON object. The subtitle, bookmark and index arrays
     * are added only when they are non-empty.
     */
    private void startPlayIntent(ZoneDownloadData downData, String mrl, String cookies) {
        JSONObject json = new JSONObject();
        Intent intent = null;
        String jsonstr = null;
        try {
            json.put("site-id", downData.siteID);
            json.put("code", "1");
            json.put("user-id", downData.userID);
            json.put("course-id", downData.courseID);
            json.put("lecture-id", downData.lectureID);
            json.put("cookie", cookies);
            json.put("mrl", mrl);
            json.put("play-title", downData.lectureName);
            if (downData.arrayListSubtitles != null && downData.arrayListSubtitles.size() > 0) {
                JSONArray jsonSubArray = new JSONArray();

                for (SubtitlesData subtitlesData : downData.arrayListSubtitles) {
                    JSONObject jsonSubObject = new JSONObject();
                    jsonSubObject.put("subtitles-url", subtitlesData.subtitlesURL);
                    jsonSubObject.put("subtitles-path", subtitlesData.subtitlesPath);
                    jsonSubObject.put("subtitles-charset", subtitlesData.subtitlesCharSet);
                    jsonSubArray.put(jsonSubObject);
                }
                json.put("subtitles-list", jsonSubArray);
            }
            json.put("lms-url", downData.lmsURL);
            json.put("lms-time", downData.lmsTime);
            json.put("play-cur-time", downData.playCurTime);
            json.put("progress-time", downData.progressTime);

            if (downData.arrayListBookmark != null && downData.arrayListBookmark.size() > 0) {
                JSONArray jsonBookmarkArray = new JSONArray();

                for (BookmarkData bookmarkData : downData.arrayListBookmark) {
                    JSONObject jsonBookmarkObject = new JSONObject();
                    jsonBookmarkObject.put("title", bookmarkData.title);
                    jsonBookmarkObject.put("time", bookmarkData.startTime);
                    jsonBookmarkArray.put(jsonBookmarkObject);
                }
                json.put("bookmark-list", jsonBookmarkArray);
            }

            if (downData.arrayListIndex != null && downData.arrayListIndex.size() > 0) {
                JSONArray jsonIndexArray = new JSONArray();

                for (IndexData indexData : downData.arrayListIndex) {
                    JSONObject jsonIndexObject = new JSONObject();
                    jsonIndexObject.put("title", indexData.title);
                    jsonIndexObject.put("start-time", indexData.startTime);
                    jsonIndexObject.put("end-time", indexData.endTime);
                    jsonIndexArray.put(jsonIndexObject);
                }
                json.put("index-list", jsonIndexArray);
            }
            json.put("ext-info", downData.extInfo);
            json.put("tcd", downData.tcd);
            json.put("drm-url", downData.drmURL);
            json.put("drm-time", downData.drmTime);
            json.put("file-id", downData.fileID);

            // The JSON is URL-encoded as UTF-8 and becomes the whole encoded query, not a set of
            // key=value pairs.
            jsonstr = URLEncoder.encode(json.toString(), "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 플레이어 실행 호출
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(getString(R.string.scheme_kg)).authority(getString(R.string.host_download_play)).encodedQuery(jsonstr);

        try {
            intent = Intent.parseUri(uri.build().toString(), Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // A failed parse leaves intent null, and nothing is launched.
        if (intent != null) {
            try {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                intent.setPackage(getActivity().getPackageName());
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // When no activity handles the intent, the url_play_store resource plus the
                // intent's package is opened. setPackage set that package to this app's own.
                Uri appUri = Uri.parse(getResources().getString(R.string.url_play_store)
                                + intent.getPackage());
                Intent appIntent = new Intent(Intent.ACTION_VIEW, appUri);
                startActivity(appIntent);
            }
        }
    }

    /**
     * Returns true only when a local certificate exists and its endDate, in seconds, is after
     * today's local midnight. Example: with midnight T, an endDate of T + 3600 stays valid for the
     * whole day, even after that hour, while an endDate of T is already invalid.
     */
    private boolean isValidCert(String filePath) {
        boolean result = false;
        LibZoneDRM libzonedrm = new LibZoneDRM(getContext());
        CertificateInfo certInfo = libzonedrm.getLocalCertificate(filePath);

        if (certInfo == null) {
            return false;
        }
        // 유효 기간 체크
        long todayzerohour = getTodayZeroHour();
        long expireTime = certInfo.endDate;
        if (todayzerohour < expireTime) {
            result = true;
        }
        return result;
    }

    /**
     * Returns today's local midnight in epoch seconds, the same unit as endDate. MILLISECOND is
     * cleared separately because set(year, month, day, h, m, s) does not change it.
     */
    private long getTodayZeroHour() {
        Calendar todayZeroHour = Calendar.getInstance();
        todayZeroHour.setTimeInMillis(System.currentTimeMillis());
        todayZeroHour.set(todayZeroHour.get(Calendar.YEAR), todayZeroHour.get(Calendar.MONTH),
                todayZeroHour.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        todayZeroHour.set(Calendar.MILLISECOND, 0);
        return todayZeroHour.getTimeInMillis() / 1000;
    }
    // return 값을 위한 receiver
    BroadcastReceiver playDataReceiver;
    /**
     * Unregisters any earlier receiver first, so repeated plays keep at most one registration.
     * From Android O the ApiHelper FragmentActivity overload is used with RECEIVER_NOT_EXPORTED,
     * so broadcasts from other apps do not reach it. Earlier versions use the two-argument call.
     */
    public void insert_playreceiver() {
        if (playDataReceiver != null) {
            getActivity().unregisterReceiver(playDataReceiver);
            playDataReceiver = null;
        }
        playDataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 재생된 컨텐츠 정보 수신 ( seek bar 표시 사용)
                Lib.log("playDataReceiver: " + intent.getStringExtra("data_latest_play"));
                String latestPlayInfo = intent.getStringExtra("data_latest_play");
            }
        };
        // Only broadcasts with action action_receive_play_data reach the receiver until onDestroy
        // unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_receive_play_data");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ApiHelper.registerReceiver(getActivity(), playDataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(playDataReceiver, filter);
    }


    /**
     * An AsyncTask that shows a WaitDialog in onPreExecute and dismisses it in onPostExecute.
     * dialog is set only in onPreExecute, so dismissing it depends on AsyncTask running
     * onPreExecute before onPostExecute.
     */
    public class PackageAsync extends AsyncTask<String, String, String> {
        WaitDialog dialog;
        private Context mContext;

        public PackageAsync(Context context) {
            mContext = context;
        }

        String filePath = "";
        @Override
        protected void onPreExecute() {
            dialog = WaitDialog.show(mContext, "", "");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String file_url) {
            // 프로그레스 다이얼로그 해제
            dialog.dismiss();

        }

        @Override
        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected String doInBackground(String... path) {

            return null;
        }
    }

}
