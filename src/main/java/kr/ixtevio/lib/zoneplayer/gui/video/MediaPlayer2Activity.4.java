package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

/**
 * Full-screen video activity that plays through MediaPlayer on a SurfaceView. It covers overlay
 * controls, a lock, pinch zoom, repeat, subtitles and rate selection.
 */
public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine,
        MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * Static, so the parsed data outlives a single activity instance.
     */
    private static ZonePlayerData data;

    private FrameLayout surfaceFrame;
    private SurfaceView surfaceView;
    private View mBackgroundLayout;
    private View mOverlayControllerRight;
    private View mOverlayController;
    private View mOverlayProgress;
    private ImageView mFinish;
    private StrokeTextView mTitle;
    private ImageView mLock;
    private ImageView mRatio;
    private View mMore;
    private ImageView ivMode;
    private View mZoom;
    private ImageView mZoomReset;
    private StrokeTextView mZoomText;
    private View mSkipPerv;
    private View mSkipNext;
    private View mFastRewind;
    private ImageView mPlayPause;
    private View mFastForward;
    private StrokeTextView mTime;
    private RangeSeekBar<Integer> mSeekBar;
    private StrokeTextView mDuration;
    private View mRotation;
    private View mRepeatLayout;
    private ImageView mRepeat;
    private TextView mRate;

    private ProgressBar mLoading;
    private TextView mInfo;

    private boolean mLocked;
    private boolean mShowing;
    private boolean mRepeatMode;
    private long mRepeatStart;
    private long mRepeatEnd;

    private boolean mPlaying;
    private boolean mFinished;
    private boolean mPaused;
    private boolean mBuffering;
    private boolean mReturnToPopup;
    private boolean mNetworkAllowed;
    private boolean mExistSubtitles;
    private boolean mLastLMSSend;
    private boolean mLocalPlay;
    private int drm_status;
    private boolean mUseMaxTime;
    private long mStudyTime;
    private long mMaxTime;
    private float mCurrentPlayRate;// 배속 재생 현재 값


    private int mSkipTime;
    private TextView mTvSkipTime;

    private TextView mTvRotation;

    private float mCurrentRateMax;

    private PopupWindow mPwMoreMenu;

    private MediaPlayer player;

    private AudioManager mAudioManager;

    private SurfaceHolder surfaceHolder;
    private boolean isViewScale;
    private float resizeScale;
    private float newDist;
    private float oldDist;
    private double resizeWidth;
    private double resizeHeight;

    private Animation mFadeOut;
    private Animation mFadeIn;
    private Animation mLeftEnter;

    private SubtitlesFileManager mSubtitlesFileMgr;
    private SubtitlesLangAdapter mSubtitlesAdapter;
    private StrokeTextView mSubtitlesView;
    private PopupWindow mPwSubtitles;

    private final Handler mMediaPlayerHandler;
    private View.OnTouchListener mOnTouch;
    private final SurfaceHolder.Callback mSurfaceCallback;
    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener;
    private final View.OnClickListener mMoreMenuListener;
    private final View.OnClickListener mSkipPrevListener;
    private final View.OnClickListener mSkipNextListener;
    private final View.OnClickListener mFastRewindListener;
    private final View.OnClickListener mFastForwardListener;
    private final View.OnClickListener mPlayPauseListener;
    private final View.OnClickListener mLockListener;
    private final SubtitlesLangSelectListener mLangSelectedListener;
    private final View.OnClickListener mZoomResetListener;
    private final View.OnClickListener mPopupPlayerStartListener;
    private final View.OnClickListener mRatioListener;
    private final View.OnClickListener mFinishListener;
    private final View.OnClickListener mRepeatListener;
    private final View.OnClickListener mRemainingTimeListener;
    private final View.OnClickListener mSubtitlesListener;

    private void initView() {

        surfaceFrame = (FrameLayout) findViewById(R.id.frame_player);
        surfaceView = (SurfaceView) findViewById(R.id.surface_player);
        // The same touch listener is set on the root layout and on each overlay panel, so touches
        // on the controls are handled like touches on the video.
        findViewById(R.id.layout_player).setOnTouchListener(mOnTouch);

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(mSurfaceCallback);

        mLoading = (ProgressBar) findViewById(R.id.player_loading);
        mInfo = (TextView) findViewById(R.id.player_info);
        mBackgroundLayout = findViewById(R.id.player_background);
        mOverlayControllerRight = findViewById(R.id.player_controller_right);
        mOverlayController = findViewById(R.id.player_controller);
        mOverlayProgress = findViewById(R.id.layout_seek_bar);

        mOverlayControllerRight.setOnTouchListener(mOnTouch);
        mOverlayController.setOnTouchListener(mOnTouch);
        findViewById(R.id.player_header).setOnTouchListener(mOnTouch);
        findViewById(R.id.player_progress).setOnTouchListener(mOnTouch);

        mFinish = (ImageView) findViewById(R.id.player_finish);
        mFinish.setOnClickListener(mFinishListener);
        mTitle = (StrokeTextView) findViewById(R.id.player_title);
        mLock = (ImageView) findViewById(R.id.player_lock);
        mLock.setOnClickListener(mLockListener);
        mRatio = (ImageView) findViewById(R.id.player_ratio);
        mRatio.setOnClickListener(mRatioListener);
        mMore = findViewById(R.id.player_more);
        ivMode = findViewById(R.id.iv_mode);
        mZoom = findViewById(R.id.player_zoom);
        mZoomReset = (ImageView) findViewById(R.id.player_zoom_reset);
        mZoomReset.setOnClickListener(mZoomResetListener);
        mZoomText = (StrokeTextView) findViewById(R.id.player_zoom_text);

        mSkipPerv = findViewById(R.id.player_skip_prev);
        mSkipNext = findViewById(R.id.player_skip_next);
        mSkipPerv.setOnClickListener(mSkipPrevListener);
        mSkipNext.setOnClickListener(mSkipNextListener);
        mFastRewind = findViewById(R.id.player_fast_rewind);
        mFastRewind.setOnClickListener(mFastRewindListener);
        mPlayPause = (ImageView) findViewById(R.id.player_play);
        mPlayPause.setOnClickListener(mPlayPauseListener);
        mFastForward = findViewById(R.id.player_fast_forward);
        mFastForward.setOnClickListener(mFastForwardListener);
        mTime = (StrokeTextView) findViewById(R.id.player_time);
        mTime.setOnClickListener(mRemainingTimeListener);
        mSeekBar = (RangeSeekBar<Integer>) findViewById(R.id.player_seek_bar);
        mSeekBar.setOnRangeSeekBarListener(mSeekBarListener);
        mDuration = (StrokeTextView) findViewById(R.id.player_length);
        mDuration.setOnClickListener(mRemainingTimeListener);
        mRotation = findViewById(R.id.player_rotation);
        mRepeatLayout = findViewById(R.id.player_repeat_layout);
        mRepeat = (ImageView) findViewById(R.id.player_repeat);
        mRepeat.setOnClickListener(mRepeatListener);

        if (ConfigurationManager.getUseRepeatButton(getApplicationContext())) {
            mRepeatLayout.setVisibility(View.VISIBLE);
        } else {
            mRepeatLayout.setVisibility(View.GONE);
        }

        mRate = (TextView) findViewById(R.id.player_rate);
        mRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the rate label always returns to normal speed and updates the label to
                // match.
                mCurrentPlayRate = 1.0f;
                setPlaybackParams(mCurrentPlayRate);
                mRate.setText("X 1.0");
            }
        });

        mPwMoreMenu = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), WindowManager.LayoutParams.WRAP_CONTENT);
        View layout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_more_menu, null);
        View layoutDecoder = layout.findViewById(R.id.layout_decoder);
        TextView tvDecoderOption = (TextView) layout.findViewById(R.id.tv_decoder_option);
        // The stored decoder mode is used as an index into decoderModeName, so it must stay within
        // that array.
        tvDecoderOption.setText(IMGApplication.decoderModeName[ConfigurationManager.getDecoderMode(getApplicationContext())]);
        layoutDecoder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDecoderSetting();
                hideOverlay();
            }
        });
        View layoutSkip = layout.findViewById(R.id.layout_skip_setting);
        mTvSkipTime = (TextView) layout.findViewById(R.id.tv_skip_setting);
        mTvSkipTime.setText(ConfigurationManager.getFastSeekTime(getApplicationContext()) + getResources().getString(R.string.seconds));
        layoutSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSkipSetting();
                hideOverlay();
            }
        });

        View layoutPopupPlayer = layout.findViewById(R.id.layout_popup_player);
        View popupDivide = layout.findViewById(R.id.view_popup_divide);
        // The popup player entry and its divider are shown or hidden together.
        if (ConfigurationManager.getUsePopupPlayer(getApplicationContext())) {
            layoutPopupPlayer.setVisibility(View.VISIBLE);
            popupDivide.setVisibility(View.VISIBLE);
            layoutPopupPlayer.setOnClickListener(mPopupPlayerStartListener);
        } else {
            layoutPopupPlayer.setVisibility(View.GONE);
            popupDivide.setVisibility(View.GONE);
        }

        Switch swSimpleMode = (Switch) layout.findViewById(R.id.sw_simple_mode);
        swSimpleMode.setChecked(ConfigurationManager.getWindowPlayer(getApplicationContext()));
        swSimpleMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only the stored setting changes here. Nothing in this handler alters the current
                // playback.
                ConfigurationManager.setWindowPlayer(getApplicationContext(), b);
                Lib.toaster(getApplicationContext(), R.string.toast_settings_change);
            }
        });

        View layoutRotation = layout.findViewById(R.id.layout_rotation);
        mTvRotation = (TextView) layout.findViewById(R.id.tv_rotation);
        CharSequence[] rotationOption = getResources().getTextArray(R.array.rotation_option);
        // The stored rotation is an index into the rotation_option array and must stay in range.
        mTvRotation.setText(rotationOption[ConfigurationManager.getRotation(getApplicationContext())]);
        layoutRotation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogRotationSetting();
                hideOverlay();
            }
        });
        // The saved rotation is applied once while the views are built, before playback starts.
        setRotation(ConfigurationManager.getRotation(getApplicationContext())); // 회전 설정

        mPwMoreMenu.setContentView(layout);
        mMore.setOnClickListener(mMoreMenuListener);

        mSubtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);

        mSubtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);
        mSubtitlesAdapter = new SubtitlesLangAdapter(getApplicationContext());
        mSubtitlesAdapter.setOnSubtitlesLangSelectListener(mLangSelectedListener);
        mPwSubtitles = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), WindowManager.LayoutParams.WRAP_CONTENT);
        layout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_subtitles, null);

        View ivClose = layout.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(mSubtitlesListener);

        Switch swSubtitlesOnOff = (Switch) layout.findViewById(R.id.sw_subtitles_on_off);
        swSubtitlesOnOff.setChecked(ConfigurationManager.getUseSubtitles(getApplicationContext()));
        swSubtitlesOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The subtitle view follows the switch right away, and the choice is saved for
                // later sessions.
                if (b) {
                    mSubtitlesView.setVisibility(View.VISIBLE);
                } else {
                    mSubtitlesView.setVisibility(View.GONE);
                }
                ConfigurationManager.setUseSubtitles(getApplicationContext(), b);
            }
        });

        ListView listViewSubtitles = (ListView) layout.findViewById(R.id.list_subtitles_lang);
        listViewSubtitles.setAdapter(mSubtitlesAdapter);

        mPwSubtitles.setContentView(layout);

        // Places the title to the right of the finish button.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
        params.addRule(RelativeLayout.RIGHT_OF, R.id.player_finish);
        mTitle.setLayoutParams(params);

        // The rate ceiling is raised to 4x only when the setting allows it.
        if (ConfigurationManager.getAllowRate4x(getApplicationContext())) {
            mCurrentRateMax = 4.0f;
        }

        // The seek step is read once here. A later change to the setting is not seen through this
        // field.
        mSkipTime = ConfigurationManager.getFastSeekTime(getApplicationContext());
    }

    private void initAnimation() {
        mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);
    }

    /**
     * Returns the surface to 1x scale with no pan, and leaves zoom mode.
     */
    private void initSurfaceScale() {
        resizeScale = 1f;
        surfaceView.setTranslationX(0f);
        surfaceView.setTranslationY(0f);

        oldDist = 0;
        newDist = 0;
        resizeWidth = 0;
        resizeHeight = 0;

        hideZoomMode();
        isViewScale = false;
    }

    /**
     * Resets playback, repeat and study-time state. The stored pause progress is cleared too, so a
     * later load starts with no saved pause position.
     */
    private void initVariables() {
        mPlaying = false;
        mFinished = false;
        mPaused = false;
        mRepeatMode = false;
        mBuffering = false;
        mReturnToPopup = false;
        mUseMaxTime = false;

        mRepeatStart = 0;
        mRepeatEnd = 0;
        mStudyTime = 0;
        mMaxTime = 0;
        drm_status = 0;

        ConfigurationManager.setPauseProgress(getApplicationContext(), 0L);
    }

    private boolean isLocalData(String s) {
        return StringUtil.isNotBlank(s) && (StringUtil.startsWith(s, "http://localhost") || StringUtil.startsWith(s, "file://"));
    }

    /**
     * Sets the finished flag, stops the player only if it is playing, then finishes. Releasing the
     * player is left to completeDestroy.
     */
    private void finishActivity() {
        mFinished = true;
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        this.finish();
    }

    /**
     * Tears down receivers, hardware settings, audio focus and subtitle schedules before releasing
     * the player. After this, loadInitializer must build a new MediaPlayer.
     */
    private void completeDestroy() {
        // This also resets the stored pause progress to 0.
        initVariables();
        stopNetworkStateReceiver();
        stopHDMIReceiver();
        stopMediaRouterCallback();
        restoreHardwareSettings();
        changeAudioFocus(false);

        // The reference is dropped after audio focus is released above.
        if (mAudioManager != null) {
            mAudioManager = null;
        }

        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();

        // cached subtitles of a streamed video are not kept
        if (mSubtitlesFileMgr != null && mExistSubtitles && !mLocalPlay) {
            mSubtitlesFileMgr.deleteCacheFile();
        }

        if (player != null) {
            // Stop comes before release, and the field is cleared so no released player is reused.
            player.stop();
            player.release();
            player = null;
        }
    }

    private void loadInitializer() {
        surfaceView.setVisibility(View.VISIBLE);

        // An existing player is reused across loads until completeDestroy releases it.
        if (player == null) {
            player = new MediaPlayer();
        }

        // Resuming from pause skips the network check, the receiver start, the zoom reset and the
        // hardware snapshot, and always allows loading.
        if (!mPaused) {
            // Playback may use the network when on Wi-Fi, when the Wi-Fi-only setting is off, or
            // when the source is local download playback.
            mNetworkAllowed = Lib.isWifi(this) || !ConfigurationManager.getWiFiOnly(getApplicationContext()) || isDownloadPlay();
            startNetworkStateReceiver();
            initSurfaceScale();
            getHardwareSettings();
        } else {
            mNetworkAllowed = true;
        }

        if (mNetworkAllowed) {
            // The thread pool executor lets initialization run beside other AsyncTasks instead of
            // waiting in the default serial queue.
            new InitializeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            dialogNetworkWarning();
        }

        // The allowance is used only by this call, so every later load checks the network again.
        mNetworkAllowed = false;
        mLastLMSSend = false;

        // Keeps the display on while the video is loading and playing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Once data is parsed, this is decided by the mrl scheme. Before that, it falls back to
     * comparing the launch URI host with the download-play host string.
     */
    private boolean isDownloadPlay() {
        if (data != null) {
            return isLocalData(data.mrl);
        } else {
            return StringUtil.equals(getIntent().getData().getHost(), getString(R.string.host_download_play));
        }
    }

    private ZonePlayerData initData() {
        Intent intent = getIntent();
        return (ZonePlayerData) new IntentDataParser(getApplicationContext(), intent, this).parseIntentData();
    }

    /**
     * Shows the controls for the default 8000 ms. Does nothing while paused.
     */
    private void showOverlay() {
        if (mPaused) {
            return;
        }
        showOverlay(8000);
    }

    /**
     * Shows the controls and reschedules their timeout. Calls made while paused are ignored.
     */
    private void showOverlay(int timeout) {
        if (mPaused) {
            return;
        }

        // Message 2 is sent on every call, even when the overlay is already up. hideOverlay
        // removes any pending copy.
        mMediaPlayerHandler.sendEmptyMessage(2);

        if (!mShowing) {
            mShowing = true;
            // While locked, only the background and the lock icon appear, so the user can still
            // reach the unlock control.
            if (!mLocked) {
                showHeaderWithoutLock(mFadeIn, View.VISIBLE);
                ivMode.startAnimation(mFadeIn);
                ivMode.setVisibility(View.VISIBLE);


                // With play rate use off, the right-hand controller shows only for parsed data
                // that does not set offRatePlay. If data is null it stays hidden.
                if (!ConfigurationManager.getPlayRateUse(getApplicationContext())) {

                    if (data != null) {
                        if (!data.offRatePlay) {
                            mOverlayControllerRight.startAnimation(mFadeIn);
                            mOverlayControllerRight.setVisibility(View.VISIBLE);
                        }
                    }
                } else { // 기본값
                    mOverlayControllerRight.startAnimation(mFadeIn);
                    mOverlayControllerRight.setVisibility(View.VISIBLE);
                }
                mOverlayController.startAnimation(mFadeIn);
                mOverlayController.setVisibility(View.VISIBLE);

                mOverlayProgress.startAnimation(mFadeIn);
                mOverlayProgress.setVisibility(View.VISIBLE);

                if (isViewScale) {
                    mZoom.startAnimation(mFadeIn);
                    mZoom.setVisibility(View.VISIBLE);
                }

                // While controls are visible, the subtitles drop their bottom alignment (0 clears
                // the rule).
                if (mExistSubtitles) {
                    RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
                    rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    mSubtitlesView.setLayoutParams(rp);
                }
            }
            mBackgroundLayout.startAnimation(mFadeIn);
            mBackgroundLayout.setVisibility(View.VISIBLE);

            mLock.startAnimation(mFadeIn);
            mLock.setVisibility(View.VISIBLE);
        }
        // A timeout of 0 schedules nothing and leaves any earlier message 1 pending. Otherwise the
        // earlier one is removed, so only the latest timeout counts.
        Message message = mMediaPlayerHandler.obtainMessage(1);
        if (timeout != 0) {
            mMediaPlayerHandler.removeMessages(1);
            mMediaPlayerHandler.sendMessageDelayed(message, timeout);
        }
    }

    private void hideOverlay() {
        // Subtitles are pinned to the bottom again (-1 is RelativeLayout.TRUE). This happens on
        // every call, even when the overlay is already hidden.
        if (mExistSubtitles) {
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
            rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            mSubtitlesView.setLayoutParams(rp);
        }

        if (mShowing) {
            mMediaPlayerHandler.removeMessages(2);
            if (!mLocked) {
                showHeaderWithoutLock(mFadeOut, View.INVISIBLE);
                ivMode.startAnimation(mFadeOut);
                ivMode.setVisibility(View.INVISIBLE);

                // This must mirror the condition in showOverlay, so the right-hand controller is
                // hidden only when it could have been shown.
                if (!ConfigurationManager.getPlayRateUse(getApplicationContext())) {

                    if (data != null) {
                        if (!data.offRatePlay) {
                            mOverlayControllerRight.startAnimation(mFadeOut);
                            mOverlayControllerRight.setVisibility(View.INVISIBLE);
                        }
                    }
                } else { // 기본값
                    mOverlayControllerRight.startAnimation(mFadeOut);
                    mOverlayControllerRight.setVisibility(View.INVISIBLE);
                }
                mOverlayController.startAnimation(mFadeOut);
                mOverlayController.setVisibility(View.INVISIBLE);

                mOverlayProgress.startAnimation(mFadeOut);
                mOverlayProgress.setVisibility(View.INVISIBLE);

                if (isViewScale) {
                    mZoom.startAnimation(mFadeOut);
                    mZoom.setVisibility(View.INVISIBLE);
                }
            }
            mBackgroundLayout.startAnimation(mFadeOut);
            // The background becomes GONE rather than INVISIBLE, so it takes no layout space while
            // hidden.
            mBackgroundLayout.setVisibility(View.GONE);

            mLock.startAnimation(mFadeOut);
            mLock.setVisibility(View.INVISIBLE);
            mShowing = false;

            // The more menu is dismissed along with the overlay so it never floats without its
            // controls.
            if (mPwMoreMenu != null) {
                if (mPwMoreMenu.isShowing()) {
                    mPwMoreMenu.dismiss();
                }
            }
        }
    }

    private void showHeaderWithoutLock(Animation animation, int visibility) {
        mFinish.startAnimation(animation);
        mFinish.setVisibility(visibility);
        mTitle.startAnimation(animation);
        mTitle.setVisibility(visibility);
        mMore.startAnimation(animation);
        mMore.setVisibility(visibility);
        mRatio.startAnimation(animation);
        mRatio.setVisibility(visibility);
        mRotation.startAnimation(animation);
        mRotation.setVisibility(visibility);
        mRepeat.startAnimation(animation);
        mRepeat.setVisibility(visibility);
    }

    /**
     * true hides the system bars and false shows them.
     */
    private void dimStatusBarEx(boolean dim) {
        if (dim) {
            hideSystemUI();
        } else {
            showSystemUI();
        }
    }

    /**
     * With immersive sticky mode, a swipe reveals the bars briefly and they hide again by
     * themselves. The layout flags keep the content from resizing when that happens.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

}
