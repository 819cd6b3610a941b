package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener,
        IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    private static ZonePlayerData data;

    private Timer timerLMS, timerTimes, timerDRM;
    private boolean mPlaying, mUseMaxTime, mLocalPlay, mLastLMSSend;
    private int restoreVolume;
    private long mStudyTime, mMaxTime;
    private MediaPlayer player;
    private float mCurrentPlayRate;
    private Timer timerDetectCapture;
    private HDMIPluggedReceiver hdmiReceiver;
    private HeadsetStateReceiver headsetReceiver;
    private MediaRouter mMediaRouter;
    private MediaRouter.SimpleCallback mMediaRouterCallback;
    private AudioManager mAudioManager;
    private ContentsDatabase2 cb;
    private View mSkipNext;
    private Handler mAsyncTaskHandler;

    private class HeadsetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                int state = intent.getIntExtra("state", 0);
                if (action == null) {
                    return;
                }

                if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    pausePlay();
                } else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG) && state != 0) {
                    resumePlay();
                }
            }
        }
    }

    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")
                    || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                boolean state = intent.getBooleanExtra("state", false);
                // The pause happens only while playing, but the Miracast dialog appears on every
                // plug event whose state is true.
                if (state) {
                    if (player != null && player.isPlaying()) {
                        pausePlay();
                    }

                    // Miracast detected.
                    dialogMiracastDetect();
                }
            }
        }
    }

    private class DetectCaptureTask extends TimerTask {
        private final String[] detectProcess = new String[] {
                "com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad",
                "com.samsung.smartview"
        };

        @Override
        public void run() {
            // Once the capture alert has been shown, the task cancels its own timer instead of
            // checking again.
            if (isViewCaptureAlert) {
                stopDetectCaptureTimer();
                return;
            }

            // This runs on the Timer thread, so UI work is posted to mAsyncTaskHandler. Each
            // matching process posts its own pause and dialog, so two matches in one pass post
            // twice.
            for (String process : detectProcess) {
                if (Lib.isRunningProcess(getApplicationContext(), process)) {
                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pausePlay();
                            dialogCaptureDetect();
                        }
                    });
                }
            }
        }
    }

    private class TimesTimerTask extends TimerTask {
        @Override
        public void run() {
            // This runs once a second on the timer thread. Study time counts only while playing,
            // not finished and not paused.
            if (mPlaying && !mFinished && !mPaused) {
                mStudyTime++;
            }
            // player must be non-null whenever the study timer runs with mUseMaxTime set. mMaxTime
            // keeps the furthest position in milliseconds.
            if (mUseMaxTime && !mFinished && !mPaused) {
                // 최대 재생 위치 기억하기
                long curTime = player.getCurrentPosition();
                if (curTime > mMaxTime) {
                    mMaxTime = curTime;
                }
            }
        }
    }

    private void startHeadsetStateReceiver() {
        if (headsetReceiver != null) {
            return;
        }

        if (ConfigurationManager.getHeadsetDetect(getApplicationContext())) {
            final IntentFilter filter = new IntentFilter();
            // Highest priority, so this receiver sees headset broadcasts before lower-priority
            // ones.
            filter.setPriority(Integer.MAX_VALUE);
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            headsetReceiver = new HeadsetStateReceiver();

            // The flags overload of registerReceiver exists from API 26; older releases use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= 26) {
                registerReceiver(headsetReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(headsetReceiver, filter);
            }
        }
    }

    /**
     * This only unregisters under the same setting that start used to register.
     */
    private void stopHeadsetStateReceiver() {
        if (ConfigurationManager.getHeadsetDetect(getApplicationContext())) {
            if (headsetReceiver != null) {
                unregisterReceiver(headsetReceiver);
                headsetReceiver = null;
            }
        }
    }

    private void startHDMIReceiver() {
        if (hdmiReceiver != null) {
            return;
        }

        if (data == null) {
            return;
        }

        // The same Miracast/capture condition guards the matching stop method, so start and stop
        // stay paired.
        if (ConfigurationManager.getAllowMiracast(getApplicationContext()) || data.captureOn) {
            return;
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HDMI_PLUGGED");
        filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
        hdmiReceiver = new HDMIPluggedReceiver();

        if (Build.VERSION.SDK_INT >= 26) {
            registerReceiver(hdmiReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(hdmiReceiver, filter);
        }
    }

    private void stopHDMIReceiver() {
        if (data == null) {
            return;
        }

        if (ConfigurationManager.getAllowMiracast(getApplicationContext()) || data.captureOn) {
            return;
        }

        if (hdmiReceiver != null) {
            unregisterReceiver(hdmiReceiver);
            hdmiReceiver = null;
        }
    }

    private void startMediaRouterCallback() {
        // Both fields set means the callback is already registered; this keeps it to a single
        // registration.
        if (mMediaRouter != null && mMediaRouterCallback != null) {
            return;
        }

        if (data == null) {
            return;
        }

        if (ConfigurationManager.getAllowMiracast(getApplicationContext()) || data.captureOn) {
            return;
        }

        mMediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);

        // The route selected at start is checked here because the callback below reports only
        // later changes. Playback is stopped, not paused.
        MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        Display presentationDisplay = route.getPresentationDisplay();
        if (presentationDisplay != null) {
            if (player != null && player.isPlaying()) {
                player.stop();
            }
            // Miracast detected.
            dialogMiracastDetect();
        }

        mMediaRouterCallback = new MediaRouter.SimpleCallback() {
            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                Display presentationDisplay = info.getPresentationDisplay();
                if (presentationDisplay != null) {
                    if (player != null && player.isPlaying()) {
                        player.stop();
                    }
                    dialogMiracastDetect();
                }
            }
        };
        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
    }

    private void stopMediaRouterCallback() {
        if (mMediaRouter == null || mMediaRouterCallback == null) {
            return;
        }

        if (data == null) {
            return;
        }

        if (ConfigurationManager.getAllowMiracast(getApplicationContext()) || data.captureOn) {
            return;
        }

        if (mMediaRouter != null) {
            mMediaRouter.removeCallback(mMediaRouterCallback);
            mMediaRouterCallback = null;
        }
    }

    private void getHardwareSettings() {
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
            // Remember current volume
            restoreVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    private void restoreHardwareSettings() {
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
            if (mAudioManager != null) {
                // Restore volume
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVolume, 0);
            }
        }
    }

    private void saveLatestInfo(long videoDuration, long playCurTime) {
        if (data == null)
            return;

        // Values are stored as truncated seconds strings, e.g. 125999 ms becomes "125".
        data.durationTime = Long.toString(videoDuration / 1000);
        data.playCurTime = Long.toString(playCurTime / 1000);
        cb.addLatestInfo(data);
    }

    private String makeBookmarkList() {
        JSONArray jsonArray = new JSONArray();
        // data must be non-null here. An item whose put fails is still added, with only the fields
        // set before the failure.
        for (BookmarkData item : data.arrayListBookmark) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("title", item.title);
                jsonObject.put("time", item.startTime);
                jsonObject.put("flag", item.flag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }

        try {
            // On UnsupportedEncodingException the bookmark list is sent as an empty string.
            return URLEncoder.encode(jsonArray.toString(), "EUC-KR");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private void parseAuthResponse(final JSONObject json) {
        if (json == null) {
            return;
        }

        try {
            // A missing code defaults to "1", and only an exact "0" ends playback. A missing
            // message falls back to the generic auth-failure string.
            String code = json.has("code") ? json.getString("code") : "1";
            final String message = json.has("message") ? json.getString("message") : getResources().getString(R.string.toast_fail_auth_user);

            if (StringUtil.equals(code, "0")) { // authorization fail
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        toast(message);
                    }
                });

                // The toast is only posted to the handler, so finishActivity runs before it is
                // shown.
                finishActivity();
            }
        } catch (JSONException e) {
            Lib.log("auth response json fail: " + json.toString());
        }
    }

    private void parseDRMResponse(JSONObject json) {
        if (json == null) {
            return;
        }

        try {
            String code = json.has("code") ? json.getString("code") : null;
            String message = json.has("message") ? json.getString("message") : null;
            // Any code other than "1", including a missing one, stops playback and shows the DRM
            // error.
            if (!StringUtil.equals(code, "1")) {
                if (player != null && player.isPlaying()) {
                    player.stop();
                }

                dialogDRMError(message);
            }
        } catch (JSONException e) {
            // failed to parse from the drm response
            dialogDRMError(null);
        }
    }

    private void saveLMSInfoToLocalDB(long studyTime, long maxTime, long videoDuration, long playCurTime) {
        if (mLocalPlay && StringUtil.isNotBlank(data.fileID)) {
            // Integer percent of the position over the duration, e.g. 30 s of 120 s gives 25. If
            // the duration is 0, the float division gives NaN (cast to 0) for a position of 0, or
            // Infinity (cast to Integer.MAX_VALUE) for a later position.
            int studyProgress = (int) (((float) playCurTime / (float) videoDuration) * 100f);
            if (mUseMaxTime) {
                cb.saveStudyProgress(data.fileID, Long.toString(playCurTime), Long.toString(studyTime), Long.toString(maxTime), studyProgress);
            } else {
                cb.saveStudyProgress(data.fileID, Long.toString(playCurTime), Long.toString(studyTime), null, studyProgress);
            }
        }
    }

    private void stopAllTimerScheduler(String lmsMode) {
        long videoDuration = 0;
        long playCurTime = 0;

        if (player != null) {
            videoDuration = player.getDuration();
            playCurTime = player.getCurrentPosition();

            // The pause position is stored in whole seconds.
            ConfigurationManager.setPauseProgress(getApplicationContext(), playCurTime / 1000);
            // The rate is saved in every case except when the rate feature or rate saving is off
            // and offRatePlay is set, or data is null.
            if (!ConfigurationManager.getPlayRateUse(getApplicationContext())
                    || !ConfigurationManager.getSavePlayRate(getApplicationContext())) {
                // 재생속도 조절 사용을 하지 않거나 재생속도 저장을 하지 않은 경우 현재 재생속도 저장
                // offRatePlay 인 경우 건너 뜀
                if (data != null && !data.offRatePlay) {
                    ConfigurationManager.setPlayRate(getApplicationContext(), mCurrentPlayRate);
                }
            } else {
                // 재생속도 저장을 사용하는 경우 현재 재생속도 저장
                ConfigurationManager.setPlayRate(getApplicationContext(), mCurrentPlayRate);
            }

            // The final LMS send and the latest-info save use the position read above, before the
            // timers below are cancelled.
            startSingleLMSSend(lmsMode, videoDuration, playCurTime);
            saveLatestInfo(videoDuration, playCurTime);
        }

        // Timers are cancelled even when there is no player.
        stopLMSSend();
        stopDRMSend();

        stopStudyTimer();
        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();

        stopDetectCaptureTimer();
    }

    private void startDetectCaptureTimer() {
        if (data == null) {
            return;
        }

        if (ConfigurationManager.getAllowCapture(getApplicationContext())
                || data.captureOn) {
            return;
        }

        // Only one detection timer exists. The first check runs after 3 s, then every 3 s.
        if (timerDetectCapture == null) {
            timerDetectCapture = new Timer();
            timerDetectCapture.schedule(new DetectCaptureTask(), 3000, 3000);
        }
    }

    private void stopDetectCaptureTimer() {
        if (timerDetectCapture != null) {
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

    private void startStudyTimer() {
        mPlaying = true;
        if (timerTimes == null) {
            timerTimes = new Timer();
            // Only one study timer exists. The first tick comes after 1 s; mPlaying is set even
            // when the timer is already running.
            timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
        }
    }

    private void stopStudyTimer() {
        if (timerTimes != null) {
            timerTimes.cancel();
            timerTimes = null;
        }
    }

    private void startLMSSend(long delayTime, long sec) {
        // A zero interval leaves no timer at all. Any running timer is cancelled first, so a
        // restart never leaves two senders.
        if (sec == 0) return;

        stopLMSSend();

        timerLMS = new Timer();
        // Both arguments are seconds and are turned into milliseconds. The period is never below
        // 10 s: sec 3 repeats every 10 s, sec 60 every 60 s.
        timerLMS.schedule(new LMSTimerTask2(), delayTime * 1000, Math.max(sec, 10) * 1000);
    }

    private void stopLMSSend() {
        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    private void startDRMSend(long delayTime, long sec) {
        if (sec == 0) return;

        stopDRMSend();

        timerDRM = new Timer();
        timerDRM.schedule(new DRMTimerTask(), delayTime * 1000, Math.max(sec, 10) * 1000);
    }

    private void stopDRMSend() {
        if (timerDRM != null) {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    void startSkipNextViewTimer() {
        // nextVisibleTime is in seconds, e.g. 5 shows the button after 5000 ms. The one-shot timer
        // is not kept, so it cannot be cancelled.
        if (data.nextVisibleTime <= 0) {
            return;
        }

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The view change runs on the UI thread and is skipped once the activity
                        // is finishing.
                        if (!isFinishing()) {
                            mSkipNext.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }, data.nextVisibleTime * 1000);
    }

    private void startSingleLMSSend(final String lmsMode, final long videoDuration, final long playCurTime) {
        // The flag is set before the worker thread starts, so a second call returns early even
        // while the first send is still running.
        if (mLastLMSSend) {
            return;
        }

        if (data == null)
            return;

        mLastLMSSend = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // mStudyTime is already whole seconds, one tick per second. mMaxTime is a player
                // position in milliseconds, so it is divided here.
                saveLMSInfoToLocalDB(mStudyTime, mMaxTime / 1000, videoDuration / 1000, playCurTime / 1000);

                if (StringUtil.isNotBlank(data.lmsURL)) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("site-id", data.siteID);
                    params.put("user-id", data.userID);
                    try {
                        if (StringUtil.isNotBlank(data.extInfo)) {
                            // The encoding is EUC-KR, matching makeBookmarkList. If encoding
                            // fails, ext-info is left out.
                            params.put("ext-info", URLEncoder.encode(data.extInfo, "EUC-KR"));
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    params.put("duration-time", String.valueOf((videoDuration / 1000)));
                    params.put("play-cur-time", String.valueOf((playCurTime / 1000)));
                    params.put("progress-time", String.valueOf((mMaxTime / 1000)));
                    params.put("normal-time", String.valueOf(getNormalTime()));
                    params.put("rate-time", String.valueOf(getRateTime()));
                    params.put("device-info", Lib.getDeviceUUID(getApplicationContext()));
                    params.put("mode", lmsMode);
                    // Epoch seconds are sent as the key, so two sends within the same second share
                    // one key.
                    params.put("lms-key", String.valueOf(System.currentTimeMillis() / 1000));

                    if (ConfigurationManager.getDebug(getApplicationContext())) {
                        mAsyncTaskHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Lib.toaster(getApplicationContext(), params.toString(), Toast.LENGTH_LONG);
                            }
                        });

                        Lib.log("LMS: " + params.toString());
                    }

                    // A missing or non-numeric lmsTime leaves 0, which selects the single-attempt
                    // path.
                    int lmsTime = 0;
                    try {
                        lmsTime = Integer.parseInt(data.lmsTime);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    boolean send = false;
                    // An lmsTime above 30 gets up to 5 attempts, with a 1 s sleep after each reply
                    // that lacks "1". A null response or body retries at once without sleeping. An
                    // unparsable lmsTime stays 0, so only one attempt is made.
                    if (lmsTime > 30) {
                        // up to 5 attempts
                        for (int i = 0; i < 5; i++) {
                            SimpleHttpResponse simpleHttpResponse = HttpUtil.with().get(data.lmsURL, null, params, data.cookie);
                            if (simpleHttpResponse != null && simpleHttpResponse.getHttpResponseBody() != null) {
                                String responseBody = new String(simpleHttpResponse.getHttpResponseBody());
                                // Any body that contains the character "1" anywhere counts as a
                                // successful send.
                                if (StringUtil.contains(responseBody, "1")) {
                                    send = true;
                                    break;
                                } else {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else {
                        SimpleHttpResponse simpleHttpResponse = HttpUtil.with().get(data.lmsURL, null, params, data.cookie);
                        if (simpleHttpResponse != null && simpleHttpResponse.getHttpResponseBody() != null) {
                            String responseBody = new String(simpleHttpResponse.getHttpResponseBody());
                            if (StringUtil.contains(responseBody, "1")) {
                                send = true;
                            }
                        }
                    }

                    // keep the unsent record in the local database
                    if (!send) {
                        LMSDTO lmsdto = new LMSDTO();
                        lmsdto.setLmsID(-1);
                        lmsdto.setUserID(data.userID);
                        lmsdto.setCourseID(data.courseID);
                        lmsdto.setLectureID(data.lectureID);
                        lmsdto.setLmsURL(data.lmsURL);
                        lmsdto.setLmsTime(data.lmsTime);
                        lmsdto.setExtInfo(data.extInfo);
                        lmsdto.setDurationTime((int) (videoDuration / 1000));
                        lmsdto.setCurrentTime((int) (playCurTime / 1000));
                        lmsdto.setProgressTime((int) (mMaxTime / 1000));
                        lmsdto.setNormalTime(getNormalTime());
                        lmsdto.setRateTime(getRateTime());
                        lmsdto.setBookmarkList(makeBookmarkList());
                        lmsdto.setDeviceInfo(Lib.getDeviceUUID(getApplicationContext()));
                        lmsdto.setMode(lmsMode);
                        lmsdto.setSendTime(System.currentTimeMillis());

                        final int ret = LMSDBHelper.with(getApplicationContext()).insert(lmsdto);

                        if (ConfigurationManager.getDebug(getApplicationContext())) {
                            mAsyncTaskHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Lib.toaster(getApplicationContext(), "LMSDBHelper.insert: " + ret);
                                }
                            });
                        }
                    }

                    // These counters are cleared after every send attempt, whether or not it
                    // succeeded. With a blank lmsURL they are left as they are.
                    mStudyTime = 0;
                    mMaxTime = 0;

                    if (data != null) {
                        data.mNormalTime = 0.0f;
                        data.mRateTime = 0.0f;
                    }
                }
            }
        }).start();
    }
}
