package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media.session.MediaButtonReceiver;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    private static ZonePlayerData data; //전달 받은 contentsData

    private MediaPlayer player;
    private PlayerDialog dialog;
    private String mCurrentSourceURL; // 파일경로
    private RangeSeekBar<Integer> mSeekBar;
    private ContentsDatabase2 cb;
    private boolean mLocked;
    private boolean mShowing;
    private boolean mPlaying;
    private boolean mLastLMSSend;
    private boolean mPaused;
    private ImageView mPlayPause;
    private View mSkipPerv;
    private View mSkipNext;
    private ImageView mFinish;
    private DisplayMetrics mScreen;
    private AudioManager mAudioManager;
    private Handler mAsyncTaskHandler;
    boolean isViewDialog;
    private PopupWindow mPwMoreMenu;
    private View mFastRewind;
    private View mFastForward;
    long keyDownTime;
    private MediaSessionCompat mMediaSessionCompat;
    private SurfaceView surfaceView;
    private int mScreenWidth;
    private int mScreenHeight;
    private boolean isViewScale;
    private boolean isBackground;
    private boolean mPlayCompleteDialog;
    private boolean mNetworkChangeAlert;
    ServiceConnection serviceConnection;
    boolean isBind;
    private MediaRouter mMediaRouter;
    float playerBrightness;
    private boolean changeMediaButton;
    private final Handler mMediaPlayerHandler;
    private final MediaSessionCompat.Callback mMediaSessionCallback2;

    /**
     * The data is static, so all instances share it and the last call wins. It must be set before
     * dialog 5 resumes from data.playCurTime.
     */
    public static void setContentsData(ZonePlayerData data) { // 외부에서 호출하는 함수이므로 수정하지 말것
        MediaPlayer2Activity.data = data;
    }

    private void initMediaSession() {
        ComponentName mCr = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "Tag", mCr, null);
        //콜백 생성
        mMediaSessionCompat.setCallback(mMediaSessionCallback2);
        //미디어 버튼과 전송제어 버튼에 반응하도록함
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        //세션 활성화
        mMediaSessionCompat.setActive(true);
        // The media button setting is read once, when the session is created.
        changeMediaButton = ConfigurationManager.getChangeMediaButton();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player_2);

        initMediaSession();
        initView();
        initAnimation();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // setAllowedCapturePolicy exists from API 29; on those versions other apps are blocked
        // from capturing this playback audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mAudioManager.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE);
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        cb = ContentsDatabase2.getInstance(getApplicationContext());
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Whenever the system bars come back, they are hidden again in sticky
                        // immersive mode so video stays full screen.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            getWindow().getDecorView().setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent service = new Intent(this, PlayDataSendService.class);
        bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared after unbinding so a later onStop does not unbind a connection that is no longer
        // bound, which would throw.
        if (isBind) {
            unbindService(serviceConnection);
            isBind = false;
        }
        // Closes only when onPause marked a real leave and the background-close setting is on.
        if (isBackground) {
            if (ConfigurationManager.getBackgroundClose()) {
                finishActivity();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMediaRouter != null)
            mediaRouterAddCallback(false);

        mLastLMSSend = false;
        stopAllTimerScheduler("close");

        // A rotation also passes through onPause. Only a real leave marks the activity as
        // backgrounded, so onStop does not close the player on rotation.
        if (!isChangingConfigurations()) {
            isBackground = true;
        }

        mPaused = true;
        mPlaying = false;
        if (surfaceView != null)
            surfaceView.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The position is reset to 0 after pausing; the saved resume point is not taken from the
        // player's current position.
        if (player != null) {
            player.pause();
            player.seekTo(0);
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // Brightness is saved only when the player manages its own brightness, the same condition
        // under which onResume applies it.
        if (!ConfigurationManager.getUseBrightness(getApplicationContext())) {
            ConfigurationManager.setPlayerBrightness(getApplicationContext(), playerBrightness);
        }
        // Microphone mute is switched on in onResume and off here, so it holds only while this
        // screen is in the foreground.
        mAudioManager.setMicrophoneMute(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isBackground) {
            isBackground = false;
        }
        loadInitializer();
        if (mMediaRouter != null)
            mediaRouterAddCallback(true);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        mScreen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mScreen);


        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;

        if (!ConfigurationManager.getUseBrightness(getApplicationContext())) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // The stored player brightness is applied, with the window's current value as the
            // fallback, and kept in playerBrightness for onPause to save.
            layoutParams.screenBrightness = ConfigurationManager.getPlayerBrightness(getApplicationContext(), layoutParams.screenBrightness);
            playerBrightness = layoutParams.screenBrightness;
        }
        mAudioManager.setMicrophoneMute(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        completeDestroy();
        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.release();
            mMediaSessionCompat = null;
        }
    }

    @Override
    public void onBackPressed() {
        // While the screen is locked, Back does nothing.
        if (mLocked)
            return;
        dialogFinishDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The surface is re-fitted to the new orientation unless the user has set a scale.
        if (!isViewScale) {
            initSurfaceScale();
        }
        mMediaPlayerHandler.sendEmptyMessage(3);
        if (mPwMoreMenu != null) {
            if (mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            }
        }
        // Screen size is read again because width and height swap on rotation.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        showOverlay(8000);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // A key whose down time falls within 300 ms of the last handled press is swallowed.
            // The UP of a press already handled on DOWN carries that same down time, so it is
            // always swallowed here. The UP cases below therefore act only for presses whose DOWN
            // did not record keyDownTime, such as ALT or SHIFT presses that went to super.
            if (event.getDownTime() - 300 < keyDownTime) {
                return true;
            }
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    mFinish.performClick();
                    keyDownTime = event.getDownTime();
                    return true;
                case KeyEvent.KEYCODE_SPACE:
                    mPlayPause.performClick();
                    keyDownTime = event.getDownTime();
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                    if (!mShowing) {
                        showOverlay(8000);
                    } else {
                        hideOverlay();
                    }
                    keyDownTime = event.getDownTime();
                    return true;
                case KeyEvent.KEYCODE_ESCAPE:
                    mFinish.performClick();
                    keyDownTime = event.getDownTime();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    mFastRewind.performClick();
                    keyDownTime = event.getDownTime();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    mFastForward.performClick();
                    keyDownTime = event.getDownTime();
                    return true;
                default:
                    break;
            }
        }
        // Each handled DOWN must store its down time in keyDownTime, or its matching UP would run
        // the action a second time.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // 300ms 이내의 반복 입력은 무시
            if (event.getDownTime() - 300 < keyDownTime) {
                return true;
            }
            // ALT and SHIFT combinations are left to the default handling and never drive
            // playback.
            if (event.hasModifiers(KeyEvent.META_ALT_ON)) {
                return super.dispatchKeyEvent(event);
            } else if (event.hasModifiers(KeyEvent.META_CTRL_ON)) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        setRateDelta(true);
                        keyDownTime = event.getDownTime();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        setRateDelta(false);
                        keyDownTime = event.getDownTime();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // Skip keys are consumed even when the skip button is hidden, so
                        // Ctrl+Left/Right never reaches the default handler.
                        if (mSkipPerv != null)
                            if (mSkipPerv.getVisibility() == View.VISIBLE) {
                                mSkipPerv.performClick();
                            }
                        keyDownTime = event.getDownTime();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (mSkipNext != null)
                            if (mSkipNext.getVisibility() == View.VISIBLE) {
                                mSkipNext.performClick();
                            }
                        keyDownTime = event.getDownTime();
                        return true;
                    default:
                        break;
                }
            } else if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                return super.dispatchKeyEvent(event);
            } else {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_SPACE:
                        mPlayPause.performClick();
                        keyDownTime = event.getDownTime();
                        return true;
                    case KeyEvent.KEYCODE_ESCAPE:
                    case KeyEvent.KEYCODE_BACK:
                        mFinish.performClick();
                        keyDownTime = event.getDownTime();
                        return true;
                    case KeyEvent.KEYCODE_ENTER:
                        if (!mShowing) {
                            showOverlay(8000);
                        } else {
                            hideOverlay();
                        }
                        keyDownTime = event.getDownTime();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        mFastRewind.performClick();
                        keyDownTime = event.getDownTime();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        mFastForward.performClick();
                        keyDownTime = event.getDownTime();
                        return true;
                    default:
                        break;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onDialog(int dialogId, int requestCode, int buttonIndex) {
        // Any dialog answer clears the dialog-shown flag, whatever the id.
        isViewDialog = false;
        if (dialogId == 1) {
            if (buttonIndex == 1) {
                new InitializeAsyncTask().execute(null, null, null);
            } else {
                finishActivity();
            }
        } else if (dialogId == 2) {
            if (buttonIndex == 1) {
                finishActivity();
            }
        } else if (dialogId == 3) {
            mPlayCompleteDialog = false;
            switch (buttonIndex) {
                case 0:
                    new RequestContentsAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                // Replay from the start: the seek bar is moved to 0 on the handler thread, and the
                // player is prepared from position "0".
                case -1: // 처음부터 다시 재생
                    startLoadingAnimation();
                    mAsyncTaskHandler.post(new Runnable() { // SEEKBAR 좌측 이동
                        @Override
                        public void run() {
                            mSeekBar.setCurrentValue(0);
                        }
                    });
                    preparePlayBack(mCurrentSourceURL, "0");
                    initVariables();
                    break;
                default: // 종료
                    finishActivity();
                    break;
            }
        } else if (dialogId == 5) {
            switch (buttonIndex) {
                // Button 1 resumes from the saved position, -1 starts over, and any other button
                // finishes with mLastLMSSend set.
                case 1:
                    preparePlayBack(mCurrentSourceURL, data.playCurTime);
                    break;
                case -1:
                    preparePlayBack(mCurrentSourceURL, "0");
                    break;
                default:
                    mLastLMSSend = true;
                    finishActivity();
                    break;
            }
        } else if (dialogId == 7) {
            mNetworkChangeAlert = false;
            if (buttonIndex == 1) {
                resumePlay();
            } else {
                finishActivity();
            }
        } else if (dialogId == 8) {
            if (buttonIndex == 1) {
                updateStore();
            } else {
                mLastLMSSend = true;
                finishActivity();
            }
        } else if (dialogId == 9) {
            finishActivity();
        } else if (dialogId == 10) {
            finishActivity();
        } else if (dialogId == 11) {
            finishActivity();
        } else if (dialogId == 12) {
            finishActivity();
        } else if (dialogId == 26) {
            finishActivity();
        } else if (dialogId == 21) {
            finishActivity();
        } else if (dialogId == 42) {
            if (buttonIndex == 1) {
                showOverlayPermissionWindow();
            }
        } else {
            // For ids not listed above, only button 1 closes the player; other buttons just
            // dismiss.
            if (buttonIndex == 1) {
                mLastLMSSend = true;
                finishActivity();
            }
        }
    }

    @Override
    public void onAuthorization(String result) {
        // A blank result is ignored. Malformed JSON is logged and dropped without reaching
        // parseAuthResponse.
        if (StringUtil.isNotBlank(result)) {
            JSONObject json = null;
            try {
                json = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            parseAuthResponse(json);
        }
    }

    @Override
    public void onParseFail(int i) {
        dialogError(i);
    }

    @Override
    public void onParseMessage(int i, String str) {
        dialogError(i, str);
    }

    @Override
    public void onMediaButtonTabbed(String action, int event, int keyCode, int keyAction) {
        // Headset events are ignored until a player exists.
        if (player != null) {
            if (action.equalsIgnoreCase("android.media.AUDIO_BECOMING_NOISY")) {
                // 잭을 뽑았을때
                if (player.isPlaying()) {
                    pausePlay();
                }
            } else if (action.equalsIgnoreCase("android.intent.action.MEDIA_BUTTON")) {
                // Only the DOWN of a media key acts, so one press toggles once instead of twice.
                if (keyAction == KeyEvent.ACTION_DOWN) {
                    // Separate PLAY and PAUSE keys also toggle, so PLAY on a running player pauses
                    // it.
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) { // 버튼 한번 눌렀을때.
                        if (player.isPlaying()) {
                            pausePlay();
                        } else {
                            resumePlay();
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                        // Previous and next keys seek within the current content instead of
                        // changing tracks.
                        fastRewind();
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                        fastForward();
                    }
                }
            }
        }
    }

}
