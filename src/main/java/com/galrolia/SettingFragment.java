/*
 * Runs the settings screen: it shows the user id, app version and storage usage, toggles push
 * consent and SD-card storage, deletes downloaded videos, measures download speed and logs out.
 * onCreateView binds the views, opens a database handle that is kept in db until onDestroy, and
 * then calls init; onResume calls init again to resync the checkboxes and usage figures. A push
 * change goes to the server through RegisterApi and comes back in onResponseReceived, which saves
 * the choice through setPushchk only after the user confirms the notice, while the SD choice is
 * written straight to the appinfo table. The speed test runs testDownload, which opens a dialog,
 * starts the DownLoad and starts the seconds timer in doTask; the DownLoad callbacks update the
 * shared bytetotal, and drm_download_end divides it by elapsedSeconds. Deleting files also removes
 * the matching rows from the three download tables.
 */
package com.galrolia;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrolia.adapter.Api;
import com.galrolia.adapter.DBmanager;
import com.galrolia.adapter.HttpHelper;
import com.galrolia.adapter.OnResponseListener;
import com.galrolia.common.CUser;
import com.galrolia.common.Constants;
import com.galrolia.common.DownLoad;
import com.galrolia.common.IntentModelFragment;
import com.galrolia.common.Util;
import com.galrolia.common.WebViewActivity;
import com.galrolia.container.ApiResult;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click listener, as the communicator for the speed-test download and as the
 * listener for the push registration reply. After its own switch, onClick passes every click to
 * the base class.
 */
public class SettingFragment extends IntentModelFragment implements View.OnClickListener, DownLoad.Communicator, OnResponseListener {
    Context context;
    SQLiteDatabase db;
    DBmanager db_manager;
    ImageButton btn_login;
    CheckBox chk_push, chk_sd;
    ProgressBar progress_internal, progress_sd;
    TextView tv_usein, tv_usesd;
    Typeface typeface;
    LinearLayout layout_gochange, layout_change, layout_manage;
    String simplepwd = "";

    //dialog
    Dialog dialog;
    /**
     * Holds the running speed-test download. It is set in testDownload and set back to null by
     * both the end callback and the cancel callback, so the dialog button only cancels a download
     * that is still held.
     */
    DownLoad drmdownload;
    ImageButton btn_dcancel;
    ProgressBar down_progress;

    /**
     * Created in onCreateView on the main thread, so runnables posted to it from the download and
     * timer threads run on the UI thread.
     */
    Handler handler;
    /**
     * Kept so the anonymous click listener in init can pass this fragment to the API as the target
     * of the reply.
     */
    OnResponseListener callback;

    /**
     * Path of the second external files directory, or null when there is none; init sets it.
     */
    String sdCardDir = "";
    int[] jumprate = {5000, 10000, 15000, 30000, 60000};
    final String[] jumpNames = {"5초", "10초", "15초", "30초", "60초"};
    int choicePos = 0;
    /**
     * Push state asked for by the last checkbox click, 0 for off and 1 for on. It is read back
     * when the server replies, both to word the notice and to be saved.
     */
    int pushchk = 0;
    Button btn_sddelete;

    TimerTask task;
    /**
     * Number of one-second timer ticks since the speed test started. doTask resets it to 0 and
     * drm_download_end reads it.
     */
    int elapsedSeconds = 1;
    /**
     * Byte count of the speed-test download so far, updated on the UI thread from the progress
     * callbacks.
     */
    long bytetotal = 0;
    Timer mTimer;
    String testurl = "http://cdn.example/gosi/test.mp4";

    /**
     * Local destination of the speed-test file, resolved in init.
     */
    String filePath = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must be bound before init runs, because init sets their state and attaches
        // their listeners.
        View v = inflater.inflate(R.layout.setting, container, false);
        ((TextView) v.findViewById(R.id.tv_userid)).setText(CUser.userid);
        context = this.getActivity();
        callback = this;

        // This handle is opened for the life of the view and closed when the next view opens its
        // own or in onDestroy.
        if (db != null)
            db.close();
        // The writable handle kept in db serves the SD toggle and both delete actions.
        db_manager = new DBmanager(context, Constants.DATABASE_NAME);
        db = db_manager.getWritableDatabase();

        handler = new Handler();

        chk_push = (CheckBox) v.findViewById(R.id.chk_push);
        chk_sd = (CheckBox) v.findViewById(R.id.chk_sd);
        progress_internal = (ProgressBar) v.findViewById(R.id.progress_internal);
        tv_usein = (TextView) v.findViewById(R.id.tv_usein);
        progress_sd = (ProgressBar) v.findViewById(R.id.progress_sd);
        tv_usesd = (TextView) v.findViewById(R.id.tv_usesd);
        // Kept as a field so init can hide it when no card is found.
        btn_sddelete = v.findViewById(R.id.btn_sddelete);

        //apptitle
        ((TextView) v.findViewById(R.id.tv_apptitle)).setText("설정");
        ((ImageView) v.findViewById(R.id.btn_back)).setVisibility(View.GONE);

        //listener
        v.findViewById(R.id.btn_indelete).setOnClickListener(this);
        v.findViewById(R.id.btn_sddelete).setOnClickListener(this);
        v.findViewById(R.id.btn_logout).setOnClickListener(this);
        v.findViewById(R.id.btn_speedtest).setOnClickListener(this);
        v.findViewById(R.id.layout_faq).setOnClickListener(this);
        v.findViewById(R.id.layout_qna).setOnClickListener(this);
        v.findViewById(R.id.layout_notice).setOnClickListener(this);

        ((TextView) v.findViewById(R.id.tv_version)).setText("Version " + Util.getVersion(getActivity()));

        // onResume also calls init, so every return to this screen refreshes the checkboxes and
        // the storage figures.
        init();

        return v;

    }

    /**
     * Reloads the user info, resolves the storage paths, syncs both checkboxes with the stored
     * globals and recomputes the storage bars and texts. Each call attaches new listeners, and
     * these replace the earlier ones because a view holds one click listener and one
     * checked-change listener.
     */
    public void init() {
        loadUserInfo();

        filePath = Util.getFilePath(context, "test.mp4");

        // the second external files dir, if present, is the removable SD card
        if (getActivity().getExternalFilesDirs(null).length <= 1) {
            sdCardDir = null;
        } else if (getActivity().getExternalFilesDirs(null).length > 1) {
            if (getActivity().getExternalFilesDirs(null)[1] != null)
                sdCardDir = getActivity().getExternalFilesDirs(null)[1].toString();
            else
                sdCardDir = null;
        } else {
            sdCardDir = null;
        }

        // setChecked does not fire the click listener attached below, so restoring the state here
        // sends no request.
        if (CUser.pushchk == 1)
            chk_push.setChecked(true);
        else chk_push.setChecked(false);

        // A click listener is used rather than a checked-change listener, so setChecked calls made
        // in code, here and when onResponseReceived reverts a failed change, send no new
        // registration request.
        chk_push.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a click listener runs, isChecked already shows the new state. The two calls
                // differ only in their second argument, "N" when unchecking and "Y" when checking,
                // and the reply arrives in onResponseReceived.
                if (!chk_push.isChecked()) {
                    pushchk = 0;
                    _api.RegisterApi("N", "N", CUser.device_token, CUser.device_token, context, callback);
                } else {
                    pushchk = 1;
                    _api.RegisterApi("N", "Y", CUser.device_token, CUser.device_token, context, callback);

                }

            }
        });

        // A card counts only when its directory path does not appear inside the primary external
        // files path. The listener below repeats the same test.
        if (sdCardDir != null && !getActivity().getExternalFilesDir(null).toString().contains(sdCardDir)) {

            if (CUser.isExternal)
                chk_sd.setChecked(true);
            else chk_sd.setChecked(false);

        } else {
            // Without a usable card the box is shown off, but CUser.isExternal keeps its stored
            // value.
            chk_sd.setChecked(false);
        }

        // The listener is attached after the box has been set above, so the first sync of the box
        // writes nothing to the database.
        chk_sd.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (sdCardDir != null && !getActivity().getExternalFilesDir(null).toString().contains(sdCardDir)) {
                    // appinfo is handled as a single-row table. The update has no where clause, so
                    // it rewrites every row, and a row is inserted only when the update touched
                    // none. The app version is stored with the flag.
                    ContentValues values = new ContentValues();
                    CUser.isExternal = isChecked;
                    if (CUser.isExternal)
                        values.put("useSD", 1);
                    else values.put("useSD", 0);
                    values.put("version", Util.getVersion(context));
                    int count = db.update("appinfo", values, null, null);
                    Util.debug("update sd :" + count);
                    if (count == 0)
                        db.insert("appinfo", "", values);

                } else {
                    Toast.makeText(getActivity(), "SD카드가 장착되어있지 않습니다.", Toast.LENGTH_LONG).show();
                    buttonView.setChecked(false);
                }

            }
        });


        // Sizes are divided down to megabytes before the int cast, so sizes above 2 GB cannot
        // overflow the bar; for example 64 GB becomes a max of 65,536.
        progress_internal.setMax((int) (Util.getExternalMemoryTotalSize() / (1024 * 1024)));
        progress_internal.setProgress((int) (Util.getExternalMemoryUseSize() / (1024 * 1024)));
        // The pattern "###.##" prints at most two decimals and adds no trailing zeros, so
        // 12,884,901,888 bytes / 1024³ prints as "12", and 1.5 GB prints as "1.5".
        String availableSize = new DecimalFormat("###.##").format(Util.getExternalMemoryAvailableSize() / (1024.0 * 1024.0 * 1024.0));

        String path = context.getExternalFilesDir(null).toString();

        // The in-use figure counts only the app's own external files directory, summed recursively
        // by folderMemoryCheck.
        String usesize = new DecimalFormat("###.##").format(folderMemoryCheck(path) / (1024.0 * 1024.0 * 1024.0));

        tv_usein.setText(availableSize + "GB 사용가능 (" + usesize + "GB 사용 중)");

        if (sdCardDir != null) {
            progress_sd.setMax((int) (Util.getSDCardMemoryTotalSize(context) / (1024 * 1024)));
            progress_sd.setProgress((int) (Util.getSDCardMemoryUseSize(context) / (1024 * 1024)));

            String availableSDSize = new DecimalFormat("###.##").format(Util.getSDCardMemoryAvailableSize(context) / (1024.0 * 1024.0 * 1024.0));

            String usesdsize = new DecimalFormat("###.##").format(folderMemoryCheck(sdCardDir) / (1024.0 * 1024.0 * 1024.0));

            tv_usesd.setText(availableSDSize + "GB 사용가능 (" + usesdsize + "GB 사용 중)");


            // A negative available size is treated as no card, even when a card directory path was
            // found.
            if (Util.getSDCardMemoryAvailableSize(context) < 0) {
                tv_usesd.setText("SD카드가 없습니다.");
                btn_sddelete.setVisibility(View.GONE);
            }
        } else {
            // A max of 100 with zero progress shows an empty bar when there is no card.
            progress_sd.setMax(100);
            progress_sd.setProgress(0);
            tv_usesd.setText("SD카드가 없습니다.");
            btn_sddelete.setVisibility(View.GONE);
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_notice:

                // The notice address is built by filling the format pattern with the API prefix
                // and "V12", then adding the page name.
                startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("url", String.format(Constants.noticeUrl, getString(R.string.api_prefix), "V12") + "smart.html").putExtra("title", "공지사항"));
                break;
            case R.id.layout_qna:

                startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("url", Constants.qnaUrl).putExtra("title", "문의하기"));
                break;
            case R.id.layout_faq:

                startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("url", Constants.faqUrl).putExtra("title", "FAQ"));
                break;
            case R.id.btn_speedtest:

                testDownload();
                break;
            case R.id.btn_indelete:
                // Nothing is deleted unless the confirm button is pressed; the cancel callback
                // does nothing.
                Util.alert(getActivity(), getString(R.string.app_name), "동영상 파일을 전부 삭제하시겠습니까?", "확인", "취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the top-level entries of the app's external files directory are
                        // deleted. File.delete does not remove a directory that still has content,
                        // so filled subfolders stay.
                        String save_Path = context.getExternalFilesDir(null).toString();

                        File dir = new File(save_Path);

                        String[] fileList = dir.list();
                        if (fileList != null) {
                            for (int i = 0; i < fileList.length; i++) {
                                String name = fileList[i];

                                Util.debug("save_Path:" + save_Path + name);

                                File file = new File(save_Path + "/" + name);

                                if (file.exists()) {
                                    file.delete();
                                }

                            }

                            //delete cache voca
                            File cache = new File(Util.getDownloadPath("voca/"));
                            String[] flst = cache.list();

                            if (flst != null) {
                                for (int i = 0; i < flst.length; ++i) {
                                    File f = new File(cache, flst[i]);
                                    f.delete();
                                }
                            }


                            // The bar and the text are recomputed after deletion so they show the
                            // freed space.
                            progress_internal.setProgress((int) (Util.getExternalMemoryUseSize() / (1024 * 1024)));
                            String availableSize = new DecimalFormat("###.##").format(Util.getExternalMemoryAvailableSize() / (1024.0 * 1024.0 * 1024.0));
                            String usesize = new DecimalFormat("###.##").format(folderMemoryCheck(save_Path) / (1024.0 * 1024.0 * 1024.0));

                            tv_usein.setText(availableSize + "GB 사용가능 (" + usesize + "GB 사용 중)");

                            //테이블 정리

                            String sql = "filename like ? ";
                            // Rows whose filename contains the cleared directory path are removed
                            // from all three download tables. With save_Path "/x/files", the
                            // pattern "%/x/files%" matches "/x/files/a.mp4".
                            db.delete("download", sql, new String[]{"%" + save_Path + "%"});
                            db.delete("free_download", sql, new String[]{"%" + save_Path + "%"});
                            db.delete("time_download", sql, new String[]{"%" + save_Path + "%"});

                        }

                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });
                break;
            case R.id.btn_sddelete:

                // The card is checked before the confirm dialog is shown, so without one only a
                // toast appears.
                if (sdCardDir != null) {

                    Util.alert(getActivity(), getString(R.string.app_name), "동영상 파일을 전부 삭제하시겠습니까?", "확인", "취소", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Follows the same steps as the internal deletion, but on the card
                            // directory; the "voca/" cache is not touched here.
                            String save_Path = sdCardDir;
                            File sdCard = new File(save_Path);
                            String[] flst = sdCard.list();
                            if (flst != null) {
                                for (int i = 0; i < flst.length; ++i) {
                                    String name = flst[i];
                                    File f = new File(save_Path + "/" + name);

                                    Util.debug("delete sd file:" + save_Path + "/" + name);

                                    if (f.exists()) {
                                        f.delete();
                                    }
                                }

                                progress_sd.setMax((int) (Util.getSDCardMemoryTotalSize(context) / (1024 * 1024)));
                                progress_sd.setProgress((int) (Util.getSDCardMemoryUseSize(context) / (1024 * 1024)));

                                String availableSDSize = new DecimalFormat("###.##").format(Util.getSDCardMemoryAvailableSize(context) / (1024.0 * 1024.0 * 1024.0));

                                String usesdsize = new DecimalFormat("###.##").format(folderMemoryCheck(sdCardDir) / (1024.0 * 1024.0 * 1024.0));

                                tv_usesd.setText(availableSDSize + "GB 사용가능 (" + usesdsize + "GB 사용 중)");

                                //테이블 정리

                                String sql = "filename like ? ";
                                db.delete("download", sql, new String[]{"%" + sdCardDir + "%"});
                                db.delete("free_download", sql, new String[]{"%" + sdCardDir + "%"});
                                db.delete("time_download", sql, new String[]{"%" + sdCardDir + "%"});

                            }


                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                        }
                    });

                } else {
                    Util.ToastMessage(getActivity(), "SD카드가 없습니다.");
                }

                break;
            case R.id.btn_logout:
                // This local handle hides the db field inside this case; it runs the delete and is
                // closed here, and the fragment's own handle stays open until onDestroy.
                SQLiteDatabase db = new DBmanager(context, Constants.DATABASE_NAME).getReadableDatabase();


                HttpHelper helper = new HttpHelper();

                // Cookies are cleared both in the HTTP helper and in the WebView cookie store used
                // by the pages this screen opens.
                helper.clearCookie();

                CookieManager.getInstance().removeAllCookie();


                CUser.mno = "";
                CUser.userid = "";
                CUser.username = "";

                db.execSQL("delete from userinfo");

                if (db != null) {
                    db.close();
                }


                // The host activity is finished after login starts, so going back does not return
                // to this screen.
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();

                break;

        }

        // This runs for every click, including the ids handled above.
        super.onClick(v);
    }

    /**
     * Returns the total bytes of the files under path, recursing into subdirectories. It returns 0
     * when the path is missing, is not a directory or cannot be read, since listFiles then gives
     * null. Example: a 100-byte a.mp4 plus sub/b.mp4 of 50 bytes gives 150.
     */
    public long folderMemoryCheck(String path) {
        File dir = new File(path);

        Util.debug("file exists:" + path + dir.exists());


        long size = 0;
        File[] flist = dir.listFiles();

        if (flist == null) return 0;

        for (File file : flist) {
            if (file.isDirectory()) {
                size += folderMemoryCheck(file.getAbsolutePath());
            } else {
                size += file.length();
            }
        }


        return size;
    }

    @Override
    public void onResume() {
        // init runs before the base onResume so the figures are fresh when the screen shows.
        init();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Only the handle kept in the field is closed here; the logout case and setPushchk close
        // their own handles.
        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }

    /**
     * Builds a full-screen translucent dialog that back and outside touches cannot close, so it
     * closes only through its button or through drm_download_cancel. The button cancels the test
     * at first and becomes the close button after drm_download_end swaps its image. Either way it
     * dismisses the dialog and cancels any download still held in drmdownload.
     */
    private void showDownload() {
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.speed_dialog);
        dialog.setCancelable(false);

        down_progress = (ProgressBar) dialog.findViewById(R.id.down_progress);
        btn_dcancel = (ImageButton) dialog.findViewById(R.id.btn_dcancel);
        btn_dcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (drmdownload != null)
                    drmdownload.drm_download_cancel();
                // Setting dialog to null makes the next testDownload build a fresh dialog.
                dialog = null;
            }
        });

        dialog.show();
    }

    /**
     * Reuses a dialog that is still open, otherwise builds one. It deletes any earlier copy of the
     * test file before the download starts, and starts the timer right after the download begins.
     */
    public void testDownload() {
        if (dialog == null)
            showDownload();


        drmdownload = new DownLoad();
        drmdownload.setCommunicator(this);
        File f = new File(filePath);
        f.delete();

        Util.debug("down filepath:" + filePath);
        drmdownload.drm_download_start(testurl, filePath);
        doTask();
    }

    /**
     * Runs on the UI thread from drm_download_cancel. It shows an alert for the two known error
     * codes and none for other codes.
     */
    class Notifier implements Runnable {
        private int error = 0;

        public Notifier(int error) {


            this.error = error;
        }

        @Override
        public void run() {
            switch (error) {
                // not enough free space
                case DownLoad.ERROR_NO_SPACE:
                    Util.alert(context, "다운로드 오류", "남은 여유 공간이 요청한 파일크기 보다 작습니다.", "확인", "null", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                        }
                    }, null);
                    break;
                case DownLoad.ERROR_NETWORK:
                    Util.alert(context, "알림", "다시 시도해주세요..", "확인", null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                        }
                    }, null);
                    break;
                default:
                    break;
            }

            // The partial test file is deleted for every error code, including codes that show no
            // alert.
            File f = new File(filePath);
            f.delete();
        }

    }


    /**
     * The bar uses fileLength as its max and total as its progress, both rounded to int, and total
     * also becomes bytetotal for the speed figure.
     */
    @Override
    public void drm_download_ing(final float total, final float fileLength) {


        // The fragment's own handler posts to the UI thread even after the fragment is detached
        // (the screen turned mid-test), when getActivity() is null.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (down_progress != null) {
                    bytetotal = (long) total;
                    down_progress.setMax(Math.round(fileLength));
                    down_progress.setProgress(Math.round(total));

                }

            }
        });

    }

    /**
     * Closes the dialog and stops the timer first, then reports the error code through Notifier.
     * When the user pressed cancel, dialog is already null and only the timer is stopped.
     */
    @Override
    public void drm_download_cancel(int error) {
        drmdownload = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // Cancelling the Timer stops its thread, so no more ticks are posted.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }


        // A detached fragment has no screen left for the alert.
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(new Notifier(error));

    }

    /**
     * The speed is computed on the UI thread from bytetotal and elapsedSeconds as they are when
     * the posted runnable runs. The timer is cancelled only after this runnable has been queued.
     */
    @Override
    public void drm_download_end(String downfile) {


        handler.post(new Runnable() {

            @Override
            public void run() {


                // Speed is kilobytes per second, counting whole elapsed seconds. For example,
                // 6,144,000 bytes over 20 ticks gives 6,144,000 / 1024 / 20 = 300 kb/s, which
                // lands in the top band. A download that ends before the first tick counts as one
                // second.
                long speed = bytetotal / 1024 / Math.max(elapsedSeconds, 1);
                ((TextView) dialog.findViewById(R.id.tv_speedrate)).setText("속도: " + speed + "kb/s");

                String text;

                // The bands are 300 and above, 200 to 299, and below 200; for example 250 kb/s
                // gets the middle message.
                if (speed >= 300)
                    text = "원활한 수강이 가능합니다.";
                else if (speed < 300 && speed >= 200)
                    text = "끊김이 발생할 수 있습니다.";
                else
                    text = "수강에 적합하지 않습니다.";

                ((ImageButton) dialog.findViewById(R.id.btn_dcancel)).setImageResource(R.drawable.btn_poptestok);
                ((TextView) dialog.findViewById(R.id.tv_speedstate)).setText(text);

            }


        });

        Util.debug("downfile:" + downfile);


        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // Set to null so that the close button does not try to cancel a finished download.
        drmdownload = null;

    }

    /**
     * Starts a Timer that runs at once and then every 1000 ms. Each run posts an increment to the
     * UI thread, so elapsedSeconds changes only on that thread. Because the first tick fires at
     * once, ticks at 0, 1, …, 19 s give 20 for a test that lasts 19.5 s.
     */
    public void doTask() {
        elapsedSeconds = 0;

        // counts elapsed seconds of the speed test download
        task = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {


                    @Override
                    public void run() {
                        try {
                            elapsedSeconds++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        mTimer = new Timer();
        mTimer.schedule(task, 0, 1000);
    }

    /**
     * Handles only REGISTERAPI replies. When the result is "OK", with surrounding spaces ignored,
     * it shows a consent notice with today's date and saves the choice when the notice is
     * confirmed. A null result or any other value flips the box back and shows an error toast.
     */
    @Override
    public void onResponseReceived(int requestCode, Object result) {
        Util.debug("Login result    :   " + result);
        if (requestCode == Api.REGISTERAPI) {

            try {
                if (result != null) {
                    ApiResult ret = (ApiResult) result;
                    Date today = Calendar.getInstance().getTime();
                    // The pattern prints the year, a two-digit month and a two-digit day, each
                    // followed by its Korean unit mark.
                    SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy년 MM월 dd일");
                    String name = simpleDateformat.format(today);

                    String state = "";
                    if (pushchk == 0)
                        state = "알림 수신거부 처리 완료";
                    else if (pushchk == 1)
                        state = "알림 수신동의 처리 완료";

                    if (ret.result != null && ret.result.trim().equals("OK")) {
                        Util.alert(getActivity(), "광고성 푸시 알림 수신 동의 안내", "1. 전송자: 예시학원 \n\n2. 처리 일자: " + name + "\n\n3. 처리 내용: 해당 기기 " + state + "\n\n설정 메뉴에서 알림 설정 변경 가능합니다.",
                                "확인", null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        setPushchk(pushchk);
                                    }
                                }, null);
                    } else {
                        // setChecked does not fire the push click listener, so flipping the box
                        // back sends no new request.
                        chk_push.setChecked(!chk_push.isChecked());
                        Util.ToastMessage(getActivity(), "서버와의 통신에 일시적으로 문제가 발생되었습니다. 차후 다시 시도해주세요.");
                    }
                } else {
                    chk_push.setChecked(!chk_push.isChecked());
                    Util.ToastMessage(getActivity(), "서버와의 통신에 일시적으로 문제가 발생되었습니다. 차후 다시 시도해주세요.");
                }
            } catch (NullPointerException e) {

            }

        }
    }

    /**
     * Saves the push choice in the device table and in CUser.pushchk. device is handled as a
     * single row: every row is updated, and a row with an empty token is inserted only when none
     * exists. value is an int, so the text added to the SQL contains only digits.
     */
    public void setPushchk(int value) {
        SQLiteDatabase db = new DBmanager(getActivity(), Constants.DATABASE_NAME).getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("pushchk", value);
        int count = db.update("device", values, null, null);
        if (count == 0)
            db.execSQL("insert into device (device_token,pushchk) values(''," + value + ")");

        db.close();
        CUser.pushchk = value;
    }


}
