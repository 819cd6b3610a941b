/*
 * Plays one video in a view added straight to the WindowManager, either filling the screen or as a
 * movable, resizable popup, chosen by ConfigurationManager.getWindowPlayer. startPopup adds the
 * view and hands the ZonePlayerData to SetContentsTask, which loads subtitles off the main thread
 * and then prepares the player. The player listener turns ExoPlayer state changes into messages
 * for MediaPlayerHandler, and its PREPARED case starts the study, rate, capture, LMS and DRM
 * timers. Those timers run on their own threads, share the mPlaying/mPaused/mFinished flags,
 * mStudyTime, mMaxTime and the counters in data, and post view work back through Handlers.
 * stopPopup removes the view, sends a closing report, cancels the timers and releases the player.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.gui.video.CatExoPlayer;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.subtitles.MediaTimeProvider;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view is also the listener of its own PopupWindowResizeMoveMgr, which calls onEvent to toggle
 * the controls. BaseInterface and IntentDataDefine add no methods that the code here uses.
 */
public class ExoPopupPlayerView extends RelativeLayout implements BaseInterface, IntentDataDefine, PopupWindowResizeMoveMgr.ResizeMoveMgrListener {

    /**
     * Set as the action of the intent the back button sends to MediaPlayer2Activity, so the intent
     * started from the popup carries this marker.
     */
    public static final String ACTION_RETURN_FROM_POPUP = "action_return_from_popup";

    /**
     * Message codes for mMediaPlayerHandler; MediaPlayerHandler.handleMessage switches on these
     * values, and some cases only clear a flag or do nothing.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_OVERLAY = 2;
    private static final int HIDE_OVERLAY = 3;
    private static final int SHOW_PROGRESS = 4;
    private static final int SURFACE_SIZE = 5;
    private static final int PREPARED = 6;
    private static final int PREPARED_ERROR = 7;
    private static final int BUFFERING_END = 9;
    private static final int END_REACHED = 12;
    private static final int SCHEDULE_SUBTITLE = 13;
    private static final int SYSTEM_UI = 40;

    private static final int THRESHOLD = 80;

    Context mContext;

    /**
     * Down point of the current full-screen drag; later moves are measured against it, so a drag's
     * delta is its total travel, not the step since the last move.
     */
    private float touchX;
    private float touchY;
    /**
     * Brightness on the 0-255 scale and stream volume captured when a drag is first recognised;
     * the new value is this start value plus the drag's delta.
     */
    private float gestureDownBrightness;
    private int gestureDownVolume;
    /**
     * Window parameters the view was added with; the brightness gesture writes screenBrightness
     * here and only takes effect once updateViewLayout pushes them to the window.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * Which gesture the current drag has locked onto. Both are cleared on ACTION_DOWN and at most
     * one is set per drag, so one drag never changes both volume and brightness.
     */
    private boolean changeVolume;
    private boolean changeBrightness;

    /**
     * Playback flags shared with the timer threads: the timer tasks count or report only while
     * mPlaying is set and mPaused and mFinished are clear. mShowing tracks whether the controls
     * are visible, and mExistSubtitles is set once subtitle track 0 is ready.
     */
    boolean mPlaying;
    boolean mFinished;
    boolean mPaused;
    boolean mShowing;
    boolean mExistSubtitles;

    /**
     * A null timer means that schedule is not running; each start method creates one Timer and
     * each stop method cancels it and nulls the field, so a later start can create a new one.
     */
    Timer timerTimes;
    Timer timerLMS;
    Timer timerRate;
    Timer timerDRM;
    Timer timerDetectCapture;

    // down 버튼 (비율을 0.1씩 낮춤, 최소 0.5까지만 가능)
    final float RATE_MIN = 0.5f;
    // up 버튼 (비율을 0.1씩 높임, 최대 2까지만 가능)
    final float RATE_MAX = 2f;
    /**
     * Current playback speed, changed in 0.1 steps by setRateDelta and kept between RATE_MIN and
     * mCurrentRateMax; stopPopup may save it to the settings.
     */
    float mCurrentPlayRate = 1.0f;
    // 최대 배속 (기본 2)
    float mCurrentRateMax = 2f;

    /**
     * One rate-timer tick in seconds: 400 ms gives 0.4, matching PERIOD_RATE_TIME, so the two must
     * change together for the counters in data to stay in seconds.
     */
    final static float UNIT_RATE_TIME = 400 / 1000f;
    final static int PERIOD_RATE_TIME = 400;

    // DRM 확인 요청마다 전송하는 상태 값
    int drm_status;

    /**
     * Content being played plus the report fields; besides the view, RateTimerTask and the LMS
     * senders write its mNormalTime and mRateTime from their own threads.
     */
    ZonePlayerData data;
    ContentsDatabase2 contentsDatabase;

    Toast mToast;

    /**
     * A Handler made with no Looper binds to the looper of the thread that builds the view; timer
     * threads post their view changes and toasts through it.
     */
    Handler mAsyncTaskHandler = new Handler();

    /**
     * The player wrapper; released and set to null in stopPopup, and rebuilt by surfaceCreated if
     * a surface appears while it is null.
     */
    CatExoPlayer device;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    ViewGroup progress_brightness;
    ViewGroup progress_volume;

    View layout_seek_bar;
    View mHeader;
    View view_layout;
    View mLoading;
    View mFastForward;
    View mFastRewind;

    View mPlayerControlRight;
    TextView mRate;

    ImageView mBack;
    ImageView mFinish;
    ImageView mPlayPause;

    ImageView ivMode;

    StrokeTextView currentTime;
    StrokeTextView durationTime;

    RangeSeekBar<Integer> rangeSeekBar;

    StrokeTextView subtitlesView;
    /**
     * Holds the view through WeakHandler and runs every overlay, progress, prepare and subtitle
     * step on the looper of the constructing thread.
     */
    final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);
    /**
     * Receives subtitle readiness and cue text from mSmiTrack; playback time is fed to the track
     * by the SCHEDULE_SUBTITLE loop instead.
     */
    final PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    MultiSmiTrack mSmiTrack = new MultiSmiTrack();
    /**
     * Field initialisers run after super(context), so getContext() already returns the context
     * here.
     */
    SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(getContext());

    /**
     * Registered only when neither Miracast nor capture is allowed; a non-null value means it is
     * registered.
     */
    HDMIPluggedReceiver hdmiReceiver;

    MediaRouter mMediaRouter;
    MediaRouter.SimpleCallback mMediaRouterCallback;

    /**
     * Study timer period in ms; each tick adds one second to mStudyTime.
     */
    final long PLAY_REALTIME_UPDATE_TIME = 1000;
    /**
     * mStudyTime counts seconds of play; mMaxTime holds the furthest position reached, in ms,
     * while the forward limit is in use, and is sent in seconds.
     */
    long mStudyTime;
    long mMaxTime;

    /**
     * Size reported by onVideoSizeChanged; changeSurfaceView fits the surface to this ratio.
     */
    int mVideoHeight;
    int mVideoWidth;

    /**
     * Seconds jumped by the rewind and forward buttons, read once from the settings in init.
     */
    int mSkipTime;

    /**
     * mLocalPlay comes from isLocalData and picks local subtitle paths and the DRM mode;
     * mBuffering blocks new seeks until BUFFERING_END; mPrepared makes PREPARED fire once per
     * load.
     */
    boolean mLocalPlay;
    boolean mBuffering;
    boolean mPrepared;

    /**
     * When set, forward seeks and seek-bar drops may not pass mMaxTime.
     */
    boolean mUseMaxTime;

    /**
     * Display size in px, refreshed in startPopup and onConfigurationChanged and used by the drag
     * gestures and bar heights.
     */
    int screenWidth;
    int screenHeight;

    /**
     * Second Handler on the constructing thread's looper, used by the DRM, error and detection
     * paths to reach the player and the toasts.
     */
    Handler handler = new Handler();

    private AudioManager audioManager;

    /**
     * Owns the popup position, size and touch handling when the view is not in full-screen mode,
     * and supplies the window parameters.
     */
    PopupWindowResizeMoveMgr mResizeMoveMgr;

    /**
     * Kept only so the media error toast can show which URI failed.
     */
    Uri mediaUri;

    public ExoPopupPlayerView(Context context) {
        super(context);
        init();
    }

    /**
     * Sets mContext and data before init, which reads data's video size for the popup; mContext is
     * later used to start MediaPlayer2Activity from the back button.
     */
    public ExoPopupPlayerView(Context context, ZonePlayerData data) {
        super(context);
        this.mContext = context;
        this.data = data;
        init();
    }

    /**
     * In popup mode the window is clamped back into the new screen and resized first; then the
     * cached screen size and subtitle size follow the new orientation, and the immersive flags are
     * set again.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if (!ConfigurationManager.getWindowPlayer(getContext())) {
            mResizeMoveMgr.checkMovingRange();
            mResizeMoveMgr.resizePopupPlayView();
        }
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Point windowSize = new Point();
            windowManager.getDefaultDisplay().getSize(windowSize);
            screenWidth = windowSize.x;
            screenHeight = windowSize.y;
            // Landscape uses the subtitles_text dimension and portrait popup_subtitles_text, the
            // same choice startPopup makes.
            if (windowSize.x > windowSize.y) {
                subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.subtitles_text));
            } else {
                subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_subtitles_text));
            }
        }
        forceFullScreen();
    }

    /**
     * Returning true consumes the whole touch stream, so MOVE and UP keep arriving after DOWN.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Full-screen mode turns drags into brightness and volume changes; lifting the finger also
        // hands the up event to the resize manager and hides both level bars.
        if (ConfigurationManager.getWindowPlayer(getContext())) {
            switch (event.getAction() & event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    touchDragEvent(event);
                    break;

                case MotionEvent.ACTION_UP: {
                    mResizeMoveMgr.touchUp(event);
                    progress_brightness.setVisibility(GONE);
                    progress_volume.setVisibility(GONE);
                }
                break;

                default:
                    break;
            }
        } else {
            // Popup mode forwards every phase, including second-finger down and up, to the resize
            // manager, which moves or resizes the window.
            switch (event.getAction() & event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mResizeMoveMgr.touchDown(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    mResizeMoveMgr.touchMove(event);
                    break;

                case MotionEvent.ACTION_UP:
                    mResizeMoveMgr.touchUp(event);
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    mResizeMoveMgr.touchPointerDown(event);
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    mResizeMoveMgr.touchPointerUp(event);
                    break;

                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Called back by mResizeMoveMgr; the mode and size arguments are ignored and each call flips
     * the controls between shown and hidden.
     */
    @Override
    public void onEvent(MotionEvent event, int mode, int width, int height) {
        if (!mShowing)
            showOverlay();
        else
            hideOverlay();
    }

    /**
     * Volume and brightness follow a vertical drag in full-screen mode: the left half of the
     * screen drives brightness and the right half volume, with upward drags raising the level.
     */
    void touchDragEvent(MotionEvent event) {
        float newX = event.getX();
        float newY = event.getY();
        // Computed before the switch, so on ACTION_DOWN it is against the previous down point and
        // unused; on a move it is the travel since this drag began.
        float deltaY = newY - touchY;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = newX;
                touchY = newY;
                changeVolume = false;
                changeBrightness = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // The gesture is chosen once per drag: the down point must lie more than 40 px
                // from the top and bottom edges, and the drag must have moved more than 40 px
                // vertically.
                if (!changeBrightness && !changeVolume) {
                    // The side is taken from the down point, not the current finger position, so a
                    // drag that crosses the middle keeps its gesture.
                    if (touchX < screenWidth * 0.5f) {
                        // 왼쪽
                        if (touchY > 40 && touchY < screenHeight - 40) {
                            if (Math.abs(deltaY) > 40) {
                                changeBrightness = true;
                                // A negative screenBrightness means the window follows the system
                                // level, so the start value is read from the system setting,
                                // already 0-255; if that lookup fails the previous start value is
                                // kept.
                                if (layoutParams.screenBrightness < 0) {
                                    try {
                                        gestureDownBrightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                                    } catch (Settings.SettingNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // A window override is stored as 0-1, so it is scaled to 0-255
                                    // to match the system value.
                                    gestureDownBrightness = layoutParams.screenBrightness * 255;
                                }
                            }
                        }
                    } else {
                        // 오른쪽
                        if (touchY > 40 && touchY < screenHeight - 40) {
                            if (Math.abs(deltaY) > 40) {
                                changeVolume = true;
                                gestureDownVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            }
                        }
                    }
                }

                if (changeVolume) {
                    progress_volume.setVisibility(VISIBLE);
                    // 위로 드래그하면 증가
                    deltaY = -deltaY;
                    // Volume moves 1.2 full ranges per screen height.
                    final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Example: max volume 15, screen height 1000 px and an upward drag of 250 px
                    // give 15 * 250 * 1.2 / 1000 = 4.5, cast to 4 steps.
                    final int deltaVolume = (int) (maxVolume * deltaY * 1.2 / screenHeight);
                    // Clamped to 0..maxVolume, so long drags stop at the ends instead of wrapping.
                    int volume = gestureDownVolume + deltaVolume;
                    if (volume > maxVolume) {
                        volume = maxVolume;
                    } else if (volume < 0) {
                        volume = 0;
                    }
                    // The bar uses its own 1.5 scale: with the start volume 5 of 15, 100 * 5 / 15
                    // is integer division giving 33, and a 250 px drag on a 1000 px screen adds
                    // 37.5, so the bar shows 70 percent.
                    int volPer = (int) (100 * gestureDownVolume / maxVolume + deltaY * 1.5 * 100 / screenHeight);
                    if (volPer > 100) {
                        volPer = 100;
                    } else if (volPer < 0) {
                        volPer = 0;
                    }
                    // The level bar is half the screen wide and as tall as the percentage of the
                    // screen height.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) progress_volume.getLayoutParams();
                    lp.width = (screenWidth / 2);
                    lp.height = (int) (((float) screenHeight) * ((float) volPer / 100));
                    progress_volume.setLayoutParams(lp);
                    progress_volume.requestLayout();
                    // Flag 0 sets the stream volume without showing the system volume panel.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

                } else if (changeBrightness) {
                    progress_brightness.setVisibility(VISIBLE);
                    // 위로 드래그하면 증가
                    deltaY = -deltaY;
                    // Example: start level 100, an upward drag of 500 px on a 1000 px screen adds
                    // (int) 153, giving 253 / 255, about 0.99.
                    final int deltaBrightness = (int) (deltaY * 255 * 1.2 / screenHeight);
                    // Clamped to 0.01..1; the lower bound stays above 0 for any drag down.
                    if ((gestureDownBrightness + deltaBrightness) / 255 >= 1) {
                        layoutParams.screenBrightness = 1;
                    } else if ((gestureDownBrightness + deltaBrightness) / 255 <= 0) {
                        layoutParams.screenBrightness = 0.01f;
                    } else {
                        layoutParams.screenBrightness = (gestureDownBrightness + deltaBrightness) / 255;
                    }

                    // Uses the same 1.5 scale as the volume bar: start level 127 and a 200 px drag
                    // on a 1000 px screen give 49.8 + 30, shown as 79 percent.
                    int brightPer = (int) (100 * gestureDownBrightness / 255 + deltaY * 1.5 * 100 / screenHeight);
                    if (brightPer > 100) {
                        brightPer = 100;
                    } else if (brightPer < 0) {
                        brightPer = 0;
                    }
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) progress_brightness.getLayoutParams();
                    lp.width = (screenWidth / 2);
                    lp.height = (int) (((float) screenHeight) * ((float) brightPer / 100));
                    progress_brightness.setLayoutParams(lp);
                    progress_brightness.requestLayout();

                    // screenBrightness in layoutParams only reaches the screen when the window is
                    // updated with it.
                    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    if (windowManager != null) {
                        windowManager.updateViewLayout(this, layoutParams);
                    }
                }

                break;
        }
    }

    /**
     * Builds the view tree once per instance: inflates the layout, makes the resize manager from
     * data's video size, finds and wires the controls, attaches the surface callback, sets the
     * audio policy and creates the player. data must be set before this runs.
     */
    void init() {

        View.inflate(getContext(), R.layout.popup_exo_player, this);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setClickable(true);

        // The manager is given this view both as the window content and as the listener for
        // onEvent.
        mResizeMoveMgr = new PopupWindowResizeMoveMgr(this, data.videoWidth, data.videoHeight, this);

        // finish + control layout
        mHeader = findViewById(R.id.player_header);

        view_layout = findViewById(R.id.view_layout);

        mBack = (ImageView) findViewById(R.id.player_back);
        mFinish = (ImageView) findViewById(R.id.player_finish);
        ivMode = (ImageView) findViewById(R.id.iv_mode);
        // control layout
        mLoading = findViewById(R.id.player_loading);
        mFastRewind = findViewById(R.id.player_fast_rewind);
        mPlayPause = (ImageView) findViewById(R.id.player_play);
        mFastForward = findViewById(R.id.player_fast_forward);

        // control layout right
        mPlayerControlRight = findViewById(R.id.player_controller_right);
        mRate = (TextView) findViewById(R.id.player_rate);
        View mRateUp = findViewById(R.id.rate_up);
        View mRateDown = findViewById(R.id.rate_down);

        subtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);

        mBack.setOnClickListener(mBackListener);
        mFinish.setOnClickListener(mFinishListener);
        mFastRewind.setOnClickListener(mFastRewindListener);
        mPlayPause.setOnClickListener(mPlayPauseListener);
        mFastForward.setOnClickListener(mFastForwardListener);
        mRateUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateUp();
            }
        });
        mRateDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateDown();
            }
        });

        surfaceView = (SurfaceView) findViewById(R.id.surface_player);
        surfaceHolder = surfaceView.getHolder();

        // The surface may be created only after the view is added in startPopup; the callback
        // attaches it to the player at that moment.
        surfaceHolder.addCallback(mSurfaceCallback);

        // bottom layout
        layout_seek_bar = findViewById(R.id.layout_seek_bar);

        currentTime = (StrokeTextView) findViewById(R.id.player_time);

        rangeSeekBar = (RangeSeekBar) findViewById(R.id.player_seek_bar);

        rangeSeekBar.setOnRangeSeekBarListener(seekBarChangeListener);

        durationTime = (StrokeTextView) findViewById(R.id.player_length);

        progress_brightness = (ViewGroup) findViewById(R.id.progress_brightness);
        progress_volume = (ViewGroup) findViewById(R.id.progress_volume);

        // Shared database used by saveLMSInfoToLocalDB to store progress of local files.
        contentsDatabase = ContentsDatabase2.getInstance(getContext());

        mSkipTime = ConfigurationManager.getFastSeekTime(getContext());

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // From Android Q, ALLOW_CAPTURE_BY_NONE stops other apps from capturing this app's
        // playback audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            audioManager.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE);
        }
        // The player exists before any surface; surfaceCreated only rebuilds it if it was
        // released.
        initPlayer();

        // Undone by setMicrophoneMute(false) at the end of stopPopup.
        audioManager.setMicrophoneMute(true);
    }

    /**
     * Both the track selector and the player get the application context; mPlayerEventListener
     * receives every state change.
     */
    void initPlayer() {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(getContext().getApplicationContext());
        device = new CatExoPlayer(getContext().getApplicationContext(), trackSelector, mPlayerEventListener);
    }

    /**
     * Adds the view to the window and starts a load. The view is in the window before setContents,
     * and SetContentsTask waits one second in the background before it prepares playback, so the
     * surface has time to appear.
     */
    public void startPopup() {

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {

            Point windowSize = new Point();
            windowManager.getDefaultDisplay().getSize(windowSize);

            screenWidth = windowSize.x;
            screenHeight = windowSize.y;

            if (windowSize.x > windowSize.y) {
                subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.subtitles_text));
            } else {
                subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_subtitles_text));
            }

            // Full-screen mode takes the manager's parameters and overrides them to fill the
            // screen, show over the lock screen, lay out under the system bars and lock to sensor
            // landscape, with immersive flags hiding the bars.
            if (ConfigurationManager.getWindowPlayer(getContext())) {
                layoutParams = mResizeMoveMgr.getLayoutParam();
                layoutParams.format = PixelFormat.RGBA_8888;
                layoutParams.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

                int newUiOptions = SYSTEM_UI_FLAG_IMMERSIVE_STICKY | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                setSystemUiVisibility(newUiOptions);
            } else {
                // Popup mode uses the manager's parameters unchanged, so its position and size
                // define the window.
                layoutParams = mResizeMoveMgr.getLayoutParam();
            }

            windowManager.addView(this, layoutParams);

            setKeepScreenOn(true);

            // With mPaused set, the loading view is shown; setPlayReady hides it again when it
            // seeks to a saved position while paused.
            if (mPaused) {
                startLoadingAnimation();
            }

            // Without data nothing is loaded and no receivers or route callbacks are registered.
            if (data != null) {
                startHDMIReceiver();
                startMediaRouterCallback();

                // A secure surface is left out of screenshots and non-secure displays; it is
                // applied unless the capture setting or the content allows capture.
                if (!ConfigurationManager.getAllowCapture(getContext()) && !data.captureOn) {
                    surfaceView.setSecure(true);
                }
                setContents(data);
            }

        }

    }

    /**
     * Undoes startPopup. The closing report in stopAllTimerScheduler reads the player's duration
     * and position, so it runs before the player is released and nulled.
     */
    public void stopPopup() {
        // The current rate is saved only when the rate feature and the save-rate setting are both
        // on.
        if (ConfigurationManager.getPlayRateUse(getContext())) {
            if (ConfigurationManager.getSavePlayRate(getContext()))
                ConfigurationManager.setPlayRate(getContext(), mCurrentPlayRate);
        }

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.removeView(this);
        }
        setKeepScreenOn(false);

        stopHDMIReceiver();
        stopMediaRouterCallback();
        stopAllTimerScheduler();
        initVariables();

        if (device != null) {
            device.release();
            device = null;
        }

        audioManager.setMicrophoneMute(false);
    }

    /**
     * Applies the same immersive flags startPopup uses; onConfigurationChanged calls it after
     * every configuration change.
     */
    public void forceFullScreen() {
        int newUiOptions = SYSTEM_UI_FLAG_IMMERSIVE_STICKY | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_STABLE
                | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        setSystemUiVisibility(newUiOptions);
    }

    /**
     * All cases touch views, so they run on the looper the handler was made on; timer and player
     * callbacks send messages here instead of changing views themselves.
     */
    static class MediaPlayerHandler extends WeakHandler<ExoPopupPlayerView> {

        MediaPlayerHandler(ExoPopupPlayerView owner) {
            super(owner);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            ExoPopupPlayerView videoView = getOwner();
            switch (msg.what) {
                case FADE_OUT:

                    videoView.hideOverlay();
                    break;

                // The icon follows playWhenReady, and the rate buttons are shown only when the
                // rate feature is on; a second SHOW_OVERLAY while shown does nothing.
                case SHOW_OVERLAY:
                    if (!videoView.mShowing) {
                        videoView.mShowing = true;
                        if (videoView.device != null && videoView.device.getPlayWhenReady()) {
                            videoView.mPlayPause.setImageResource(R.drawable.vector_pause);
                        } else {
                            videoView.mPlayPause.setImageResource(R.drawable.vector_play);
                        }
                        videoView.mHeader.setVisibility(View.VISIBLE);
                        videoView.view_layout.setVisibility(View.VISIBLE);
                        if (ConfigurationManager.getPlayRateUse(videoView.getContext())) {
                            videoView.mPlayerControlRight.setVisibility(View.VISIBLE);
                        }
                        videoView.layout_seek_bar.setVisibility(View.VISIBLE);
                    }
                    break;

                // Hides the same views SHOW_OVERLAY shows and clears mShowing; a repeat while
                // hidden does nothing.
                case HIDE_OVERLAY:
                    if (videoView.mShowing) {
                        videoView.mHeader.setVisibility(View.GONE);
                        videoView.view_layout.setVisibility(View.GONE);
                        if (ConfigurationManager.getPlayRateUse(videoView.getContext())) {
                            videoView.mPlayerControlRight.setVisibility(View.GONE);
                        }
                        videoView.layout_seek_bar.setVisibility(View.GONE);
                        videoView.mShowing = false;
                    }
                    break;

                // Reschedules itself to land just after the next whole second of position: at
                // 12,340 ms the delay is 1000 - 340 = 660 ms. While buffering or paused the
                // position is 0, so the delay is 1000 ms. hideOverlay removes the pending message
                // to end the loop.
                case SHOW_PROGRESS:

                    int pos = videoView.setOverlayProgress();

                    msg = obtainMessage(SHOW_PROGRESS);
                    sendMessageDelayed(msg, 1000 - (pos % 1000));
                    break;

                case SURFACE_SIZE:

                    break;

                // Sent once per load, guarded by mPrepared in the player listener. In full-screen
                // mode the surface is fitted to the video ratio before playback starts.
                case PREPARED:

                    if (ConfigurationManager.getWindowPlayer(videoView.getContext())) {
                        videoView.changeSurfaceView();
                    }

                    videoView.startPlayBack();

                    videoView.stopLoadingAnimation();

                    if (videoView.data != null) {
                        // Study time and rate time are counted only for loaded content; the seek
                        // bar range is the duration in ms, matching the positions
                        // setOverlayProgress writes.
                        videoView.startStudyTimer();

                        // 배속 사용시간 측정
                        videoView.startRateTimer();

                        if (videoView.device != null) {
                            int trackLength = (int) videoView.device.getDuration();
                            videoView.rangeSeekBar.setRangeValues(0, trackLength);
                        }
                    }

                    // The capture check starts even without data, since startDetectCaptureTimer
                    // checks data itself.
                    videoView.startDetectCaptureTimer();

                    // A blank URL, a blank time or "0" disables periodic reports. The first report
                    // goes out at once (delay 0); a time that fails to parse stays 0, and
                    // startLMSSend then returns.
                    if (StringUtil.isNotBlank(videoView.data.lmsURL) && StringUtil.isNotBlank(videoView.data.lmsTime) && !StringUtil.equals(videoView.data.lmsTime, "0")) {
                        int lmsSeconds = 0;
                        try {
                            lmsSeconds = Integer.parseInt(videoView.data.lmsTime.trim());
                        } catch (NumberFormatException e) {
                        }

                        videoView.startLMSSend(0, lmsSeconds);

                    }

                    // Unlike the LMS report, the first DRM check waits one full period, e.g. "60"
                    // gives checks at 60 s, 120 s and so on.
                    if (StringUtil.isNotBlank(videoView.data.drmURL) && StringUtil.isNotBlank(videoView.data.drmTime) && !StringUtil.equals(videoView.data.drmTime, "0")) {

                        int drmSeconds = 0;
                        try {
                            drmSeconds = Integer.parseInt(videoView.data.drmTime.trim());
                        } catch (NumberFormatException e) {
                        }

                        videoView.startDRMSend(drmSeconds, drmSeconds);

                    }

                    break;

                case PREPARED_ERROR:

                    // 재생 중이면 무시
                    if (!videoView.mPlaying)
                        videoView.dialogError(100);

                    break;

                // Ends a seek started by seekTo: clearing mBuffering lets the next seek through
                // and lets setOverlayProgress read positions again.
                case BUFFERING_END:

                    videoView.mBuffering = false;

                    videoView.stopLoadingAnimation();

                    break;

                // Sent 300 ms after STATE_ENDED. The icon switches to play, then dialogEndReached
                // stops the report timers and asks whether to replay.
                case END_REACHED:

                    videoView.mPlaying = false;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        videoView.mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                        ((Animatable) videoView.mPlayPause.getDrawable()).start();
                    } else
                        videoView.mPlayPause.setImageResource(R.drawable.vector_play);

                    videoView.dialogEndReached();

                    break;

                // Every 500 ms the selected track index and the current position in ms go to
                // mSmiTrack; cancelScheduleSubtitle removes the pending message to stop the loop.
                case SCHEDULE_SUBTITLE:
                    if (videoView.device != null) {
                        videoView.mSmiTrack.onTimedEvent(videoView.data.subtitlesIndex, videoView.device.getCurrentPosition());
                    }
                    videoView.mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 500);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * playCurTime is in seconds: "90" starts at 90,000 ms. A value that is not a number, or that
     * is 0 or less, starts from the beginning.
     */
    void preparePlayBack(String videoPath, String playCurTime) {
        long seekPosition;
        try {
            seekPosition = Long.parseLong(playCurTime);
        } catch (NumberFormatException e) {
            seekPosition = 0;
        }

        if (seekPosition > 0) {
            mPlaySeekPosition = seekPosition * 1000;
        } else {
            mPlaySeekPosition = 0;
        }

        setPlayReady(videoPath, mPlaySeekPosition);
    }

    /**
     * Takes seconds and stores milliseconds, e.g. 300 becomes 300,000, and turns the forward limit
     * on.
     */
    void setMaxTime(long maxTime) {
        mUseMaxTime = true;
        mMaxTime = maxTime * 1000;
    }

    void notUseMaxTime() {
        mUseMaxTime = false;
    }

    /**
     * Builds a progressive source over DefaultDataSource, which serves file, content and http
     * URIs, with a user agent tagged "zoneplayer". Without a player it returns after building the
     * source and leaves mPaused as it was.
     */
    void setPlayReady(String videoPath, final long position) {
        mediaUri = Uri.parse(videoPath);
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(getContext().getApplicationContext(), new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(getContext().getApplicationContext(), "zoneplayer")));
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(mediaUri));
        if (device == null) {
            return;
        }
        // Clearing mPrepared lets the next READY with playWhenReady send PREPARED again, as a
        // replay from dialogEndReached needs.
        mPrepared = false;
        device.prepare(mediaSource);

        // 기본 속도 또는 설정에서 선택한 속도로 재생
        mRate.setText("X " + Lib.formatRateString(mCurrentPlayRate));
        // The rate label is set first; the player is only given new parameters when the rate
        // differs from 1.
        if (mCurrentPlayRate != 1f) {
            try {
                setPlaybackParams(mCurrentPlayRate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A saved position is restored by seeking. If mPaused is set, playWhenReady is not turned
        // on and the button shows play; the loading view is hidden because no PREPARED will follow
        // until play starts.
        if (position > 0) {
            device.seekTo(position);
            if (!mPaused) {
                device.setPlayWhenReady(true);
            } else {
                stopLoadingAnimation();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                    ((Animatable) mPlayPause.getDrawable()).start();
                } else
                    mPlayPause.setImageResource(R.drawable.vector_play);
            }
        } else {
            device.setPlayWhenReady(true);
        }

        // Cleared in every path that reaches it, so a pause only carries over into one load.
        mPaused = false;
    }

    /**
     * Fits the surface inside the view keeping the video ratio. Example: a 1920x1080 view (ratio
     * 1.78) and a 2.35 video give 1920 x ceil(1920 / 2.35) = 1920 x 818; a 4:3 video gives 1440 x
     * 1080.
     */
    void changeSurfaceView() {
        double playerW = getWidth();
        double playerH = getHeight();
        double playerRatio = playerW / playerH;

        double videoRatio = (double) mVideoWidth / (double) mVideoHeight;

        double calW;
        double calH;
        if (playerRatio < videoRatio) {
            calW = playerW;
            calH = playerW / videoRatio;
        } else {
            calW = playerH * videoRatio;
            calH = playerH;
        }

        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        layoutParams.width = (int) Math.ceil(calW);
        layoutParams.height = (int) Math.ceil(calH);
        surfaceView.setLayoutParams(layoutParams);
    }

    void startLoadingAnimation() {
        if (mLoading != null) {
            mLoading.setVisibility(VISIBLE);
        }
    }

    void stopLoadingAnimation() {
        if (mLoading != null) {
            mLoading.setVisibility(GONE);
        }
    }

    /**
     * Sets the flags the study and rate timers check, then starts the player.
     */
    void startPlayBack() {
        mPlaying = true;
        mPaused = false;

        if (device != null) {
            device.setPlayWhenReady(true);
        }
    }

    /**
     * A seek while another is still buffering is dropped. Positions inside the last 10 s are
     * pulled back 10 s: with a 600,000 ms duration, 595,000 becomes 585,000. mBuffering stays set
     * until the READY state sends BUFFERING_END.
     */
    void seekTo(long pos) {

        if (mBuffering)
            return;

        startLoadingAnimation();

        if (device != null) {

            if (pos > (device.getDuration() - 10 * 1000)) {
                pos = pos - 10 * 1000;
            }

            mBuffering = true;

            device.seekTo((int) pos);

        }

    }

    /**
     * Does nothing if the player is already set to play. The icon change is posted to
     * mAsyncTaskHandler, so the view is changed on that handler's thread even when the caller runs
     * on another.
     */
    void resumePlay() {
        if (device != null) {
            if (!device.getPlayWhenReady()) {
                mPlaying = true;
                device.setPlayWhenReady(true);

                mAsyncTaskHandler.post(new Runnable() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                            ((Animatable) mPlayPause.getDrawable()).start();
                        } else
                            mPlayPause.setImageResource(R.drawable.vector_pause);
                    }
                });

            }
        }
    }

    /**
     * Mirror of resumePlay: acts only while the player is set to play, and the icon change is
     * posted.
     */
    void pausePlay() {
        if (device != null) {
            if (device.getPlayWhenReady()) {
                mPlaying = false;
                device.setPlayWhenReady(false);

                mAsyncTaskHandler.post(new Runnable() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                            ((Animatable) mPlayPause.getDrawable()).start();
                        } else
                            mPlayPause.setImageResource(R.drawable.vector_play);
                    }
                });
            }
        }
    }

    /**
     * Any pending SHOW_OVERLAY is removed so at most one is queued; SHOW_PROGRESS then starts the
     * once-per-second refresh of the seek bar and times.
     */
    void showOverlay() {
        mMediaPlayerHandler.removeMessages(SHOW_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(SHOW_OVERLAY);

        mMediaPlayerHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    /**
     * Removing SHOW_PROGRESS ends the refresh loop while the controls are hidden.
     */
    void hideOverlay() {
        mMediaPlayerHandler.removeMessages(HIDE_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(HIDE_OVERLAY);

        mMediaPlayerHandler.removeMessages(SHOW_PROGRESS);
    }

    /**
     * Writes the current position to the seek bar and both time labels, all in ms, and returns the
     * position for the next delay. It returns 0 with no player, while paused, or during a seek,
     * and the labels are left unchanged then.
     */
    private int setOverlayProgress() {
        int position = 0;
        int duration = 0;
        if (device != null && !mPaused) {
            // return current position if buffering
            if (mBuffering) {
                return position;
            }

            position = (int) device.getCurrentPosition();

            duration = (int) device.getDuration();

            rangeSeekBar.setCurrentValue(position);

            if (position >= 0) {
                currentTime.setText(Lib.millisToString(position));
            }

            if (duration >= 0) {
                durationTime.setText(Lib.millisToString(duration));
            }
        }

        return position;
    }

    /**
     * Writes the position and study time in seconds, and the furthest position in seconds or ""
     * when there is no limit, into data, stops the popup service, then opens MediaPlayer2Activity
     * with that data. FLAG_ACTIVITY_NEW_TASK is required because the context starting it is not an
     * activity.
     */
    final View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            data.playCurTime = Long.toString(device.getCurrentPosition() / 1000);
            data.studyTime = Long.toString(mStudyTime);
            if (mUseMaxTime) {
                data.progressTime = Long.toString(mMaxTime / 1000);
            } else {
                data.progressTime = "";
            }

            new PopupPlayerService().stopService(getContext());

            Intent intent;
            // offRatePlay and every decoder mode return to MediaPlayer2Activity.
            if (data.offRatePlay) {
                MediaPlayer2Activity.setContentsData(data);
                intent = new Intent(mContext, MediaPlayer2Activity.class);
            } else if (ConfigurationManager.getDecoderMode(mContext) == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    MediaPlayer2Activity.setContentsData(data);
                    intent = new Intent(mContext, MediaPlayer2Activity.class);
                } else {
                    MediaPlayer2Activity.setContentsData(data);
                    intent = new Intent(mContext, MediaPlayer2Activity.class);
                }
            } else {
                MediaPlayer2Activity.setContentsData(data);
                intent = new Intent(mContext, MediaPlayer2Activity.class);
            }
            intent.setAction(ACTION_RETURN_FROM_POPUP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    };

    /**
     * Only stops the popup service; no position is written to data.
     */
    final View.OnClickListener mFinishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new PopupPlayerService().stopService(getContext());
        }
    };

    /**
     * Clamped at 0: at 4,000 ms with a 10 s skip, -6,000 becomes 0.
     */
    final View.OnClickListener mFastRewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long pos = device.getCurrentPosition() - mSkipTime * 1000;
            seekTo(pos < 0 ? 0 : pos);
        }
    };

    /**
     * With the limit on, forward seeks stop at mMaxTime: at 115,000 ms with a 10 s skip and a
     * limit of 120,000, the seek goes to 120,000 and a toast explains it.
     */
    final View.OnClickListener mFastForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long pos = device.getCurrentPosition() + mSkipTime * 1000;
            if (mUseMaxTime) {
                if (pos > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(pos);
                }
            } else {
                seekTo(pos);
            }
        }
    };

    /**
     * Toggles on playWhenReady, not on mPlaying; the icon change is posted, and the controls are
     * shown again afterwards.
     */
    final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (device.getPlayWhenReady()) {
                mPlaying = false;
                device.setPlayWhenReady(false);

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                            ((Animatable) mPlayPause.getDrawable()).start();
                        } else
                            mPlayPause.setImageResource(R.drawable.vector_play);
                    }
                });
            } else {
                mPlaying = true;
                device.setPlayWhenReady(true);

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                            ((Animatable) mPlayPause.getDrawable()).start();
                        } else
                            mPlayPause.setImageResource(R.drawable.vector_pause);
                    }
                });
            }

            showOverlay();
        }
    };

    RangeSeekBar.OnRangeSeekBarChangeListener seekBarChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {

        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {

        }

        // Seeks only when the thumb is released. The value is in ms since the range was set to the
        // duration, and the same limit rule as fast forward applies.
        @Override
        public void onStopTrackingTouch(RangeSeekBar bar, Object value) {

            int currentPos = (Integer) value;

            if (mUseMaxTime) {

                if (currentPos > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));

                } else {

                    seekTo(currentPos);

                    setOverlayProgress();
                    // The label is set to the target at once because setOverlayProgress returns
                    // early while the seek is still buffering.
                    currentTime.setText(Lib.millisToString(currentPos));

                }
            } else {

                seekTo(currentPos);

                setOverlayProgress();
                currentTime.setText(Lib.millisToString(currentPos));

            }
        }
    };

    /**
     * Start position in ms computed by preparePlayBack.
     */
    long mPlaySeekPosition;

    // 동영상재생 관련 메서드 및 변수 선언
    SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        // After stopPopup the player is null; a new one is built before the surface is attached.
        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            if (device == null) {
                initPlayer();
            }

            device.setVideoSurfaceHolder(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    /**
     * Loads one piece of content: onPreExecute clears the old subtitle on the main thread,
     * doInBackground waits one second and fetches subtitles, and onPostExecute reads the saved
     * times on the main thread and starts playback.
     */
    private class SetContentsTask extends AsyncTask<ZonePlayerData, Void, Void> {

        ZonePlayerData playerData;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            subtitlesView.setText("");
        }

        @Override
        protected Void doInBackground(ZonePlayerData... params) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // setSubtitlesBundles reads mLocalPlay, so the mode is set before the subtitles are
            // read.
            playerData = params[0];

            // A local file keeps its local subtitles, so the mode is known before they are read.
            mLocalPlay = isLocalData(playerData.mrl);
            if (ConfigurationManager.getUseSubtitles(getContext())) {
                setSubtitlesBundles();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Set again on the main thread before the mode icon is chosen.
            mLocalPlay = isLocalData(playerData.mrl);
            ivMode.setImageResource(mLocalPlay ? R.drawable.ic_insert_drive_file : R.drawable.ic_cell_wifi);
            try {
                // On a parse failure the earlier value stays, which is 0 on a first load or after
                // startSingleLMSSend reset it.
                mStudyTime = Long.parseLong(playerData.studyTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            try {
                // progressTime is in seconds; setMaxTime turns it into ms, e.g. "300" becomes
                // 300,000. A value of 0 or less turns the limit off.
                mMaxTime = Long.parseLong(playerData.progressTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if (mMaxTime > 0) {
                setMaxTime(mMaxTime);
            } else {
                notUseMaxTime();
            }

            // A saved rate above mCurrentRateMax is capped, e.g. 2.5 plays at 2.0; with the rate
            // feature off playback is at 1.0.
            if (ConfigurationManager.getPlayRateUse(getContext()))
                mCurrentPlayRate = (ConfigurationManager.getPlayRate(getContext()) > mCurrentRateMax) ? mCurrentRateMax : ConfigurationManager.getPlayRate(getContext());
            else
                mCurrentPlayRate = 1.0f;
            preparePlayBack(playerData.mrl, playerData.playCurTime);
        }
    }

    void setContents(final ZonePlayerData data) {
        SetContentsTask task = new SetContentsTask();
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in
        // the serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * Runs on the background thread. Keeps only usable subtitles, renumbers their IDs from 0 in
     * list order and replaces data's list in place: local play keeps entries with a path, remote
     * play downloads each URL into a cache file and keeps it when getSubtitlesFile returns 0.
     */
    public void setSubtitlesBundles() {
        ArrayList<SubtitlesData> tempSubtitlesList = new ArrayList<SubtitlesData>();

        if (mLocalPlay) {
            int tempID = 0;
            for (SubtitlesData item : data.arrayListSubtitles) {
                if (StringUtil.isNotBlank(item.subtitlesPath)) {
                    item.subtitlesID = tempID++;
                    tempSubtitlesList.add(item);
                }
            }
        } else {
            int tempID = 0;
            for (SubtitlesData item : data.arrayListSubtitles) {
                if (StringUtil.isNotBlank(item.subtitlesURL)) {
                    File subtitlesFile = mSubtitlesFileMgr.createCacheFile(getContext(), item.subtitlesURL);
                    int downloadSubtitles = mSubtitlesFileMgr.getSubtitlesFile(item.subtitlesURL, subtitlesFile);
                    // Example: three URLs where the second fails give IDs 0 and 1, and the kept
                    // items get their cache file path.
                    if (downloadSubtitles == 0) {
                        item.subtitlesID = tempID++;
                        item.subtitlesPath = subtitlesFile.getAbsolutePath();
                        tempSubtitlesList.add(item);
                    }
                }
            }
        }

        data.arrayListSubtitles.clear();
        data.arrayListSubtitles.addAll(tempSubtitlesList);

        // With subtitles left, mSmiTrack loads them through mMediaTimeProvider, whose onPrepared
        // for track 0 sets mExistSubtitles; with none, mExistSubtitles is cleared.
        if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
            mSmiTrack.setTimeProvider(mMediaTimeProvider, data.arrayListSubtitles);
        } else {
            mExistSubtitles = false;
        }
    }

    boolean isLocalData(String videoPath) {
        return StringUtil.isNotBlank(videoPath) && (StringUtil.startsWith(videoPath, "content")
                || StringUtil.startsWith(videoPath, "http://localhost")
                || StringUtil.startsWith(videoPath, "file://"));
    }

    /**
     * Clears the flags the timers check and the DRM status counter, and sets the saved pause
     * progress back to 0.
     */
    void initVariables() {
        mPlaying = false;
        mFinished = false;
        mPaused = false;
        drm_status = 0;

        ConfigurationManager.setPauseProgress(getContext(), 0);
    }

    /**
     * Creates the timer only if none is running, so repeated PREPARED messages do not stack
     * timers; the first tick comes after one second.
     */
    void startStudyTimer() {
        mPlaying = true;

        if (timerTimes == null) {
            timerTimes = new Timer();
            timerTimes.schedule(new TimesTimerTask(), PLAY_REALTIME_UPDATE_TIME, PLAY_REALTIME_UPDATE_TIME);
        }

    }

    void stopStudyTimer() {
        if (timerTimes != null) {
            timerTimes.cancel();
            timerTimes = null;
        }
    }

    /**
     * 0 disables reports. Any running timer is replaced, periods under 10 s are raised to 10, e.g.
     * "5" reports every 10 s, and both arguments are in seconds.
     */
    void startLMSSend(long firstDelaySeconds, long lmsSeconds) {
        if (lmsSeconds == 0)
            return;

        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
        timerLMS = new Timer();

        if (lmsSeconds < 10) {
            lmsSeconds = 10;
        }

        timerLMS.schedule(new LMSTimerTask(), firstDelaySeconds * 1000, lmsSeconds * 1000);
    }

    void stopLMSSend() {
        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    /**
     * Runs only when neither the setting nor the content allows capture; checks start after 3 s
     * and repeat every 3 s.
     */
    void startDetectCaptureTimer() {
        if (data == null)
            return;

        if (!ConfigurationManager.getAllowCapture(getContext()) && !data.captureOn) {
            if (timerDetectCapture == null) {
                timerDetectCapture = new Timer();
                timerDetectCapture.schedule(new DetectCaptureTask(), 3000, 3000);
            }
        }
    }

    void stopDetectCaptureTimer() {
        if (timerDetectCapture != null) {
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

    /**
     * Same rules as startLMSSend: 0 disables, an existing timer is cancelled first, and the period
     * is at least 10 s.
     */
    void startDRMSend(long firstDelaySeconds, long drmSeconds) {
        if (drmSeconds == 0)
            return;

        stopDRMSend();

        timerDRM = new Timer();

        if (drmSeconds < 10) {
            drmSeconds = 10;
        }

        timerDRM.schedule(new DRMTimerTask(), firstDelaySeconds * 1000, drmSeconds * 1000);
    }

    // DRM 확인 전송 중지
    void stopDRMSend() {
        if (timerDRM != null) {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    /**
     * Runs only once subtitles exist. Visibility follows the subtitle setting, and the pending
     * tick is removed before the new one so only one SCHEDULE_SUBTITLE loop runs.
     */
    void scheduleSubtitleListener() {
        if (mExistSubtitles) {

            if (ConfigurationManager.getUseSubtitles(getContext())) {

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        subtitlesView.setVisibility(VISIBLE);
                    }
                });
            } else {

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        subtitlesView.setVisibility(GONE);
                    }
                });
            }

            mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
            mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 0);
        }
    }

    /**
     * Stops the 500 ms subtitle loop; with no subtitles there is nothing queued.
     */
    void cancelScheduleSubtitle() {
        if (mExistSubtitles) {
            mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
        }
    }

    /**
     * Runs once a second on the timer's thread: adds one second of study time while playing, and
     * raises mMaxTime to the position when the limit is on, e.g. a limit of 60,000 and a position
     * of 61,020 give 61,020.
     */
    class TimesTimerTask extends TimerTask {

        @Override
        public void run() {

            if (mPlaying && !mFinished && !mPaused) {
                mStudyTime++;
            }

            if (mUseMaxTime && !mFinished && !mPaused) {
                long currentTime = device.getCurrentPosition();
                if (currentTime > mMaxTime)
                    mMaxTime = currentTime;
            }

        }
    }

    /**
     * Periodic progress report on the timer's thread; times go out in seconds and ext-info is
     * URL-encoded as EUC-KR.
     */
    class LMSTimerTask extends TimerTask {

        @Override
        public void run() {
            if (device != null && !mPaused && !mFinished && getContext() != null) {

                final long duration = device.getDuration();
                final long current = device.getCurrentPosition();

                if (data != null) {
                    final HashMap<String, String> params = new HashMap<String, String>();
                    params.put("site-id", data.siteID);
                    params.put("user-id", data.userID);
                    try {
                        if (StringUtil.isNotBlank(data.extInfo)) {
                            params.put("ext-info", URLEncoder.encode(data.extInfo, "EUC-KR"));
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    params.put("duration-time", String.valueOf(duration / 1000));
                    params.put("play-cur-time", String.valueOf(current / 1000));
                    params.put("progress-time", String.valueOf(mMaxTime / 1000));
                    params.put("normal-time", String.valueOf(getNormalTime()));
                    params.put("rate-time", String.valueOf(getRateTime()));
                    params.put("device-info", Lib.getDeviceUUID(getContext()));
                    params.put("mode", "play");

                    if (ConfigurationManager.getDebug(getContext())) {
                        mAsyncTaskHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Lib.toaster(getContext(), "LMSTimerTask: lecture-id: " + data.lectureID + " / current: " + current, Toast.LENGTH_LONG);
                            }
                        });

                    }

                    // With a period above 30 s the report is retried up to 5 times until the body
                    // contains "1", sleeping 1 s after each reply without it; a null response is
                    // retried at once. Shorter periods send once and ignore the reply.
                    if (Integer.parseInt(data.lmsTime.trim()) > 30) {
                        for (int i = 0; i < 5; i++) {
                            SimpleHttpResponse response = HttpUtil.with().get(data.lmsURL, null, params, data.cookie);
                            if (response != null && response.getHttpResponseBody() != null) {
                                String contents = new String(response.getHttpResponseBody());
                                if (StringUtil.contains(contents, "1")) {
                                    break;
                                }
                                try {
                                    Thread.sleep(1000l);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else
                        HttpUtil.with().get(data.lmsURL, null, params, data.cookie);
                }

                // 배속, 보통 사용시간 데이터 리셋
                if (data != null) {
                    // The counters are reset after every attempt, whatever the reply, so each
                    // report carries the time since the previous one.
                    data.mNormalTime = 0f;
                    data.mRateTime = 0f;
                }
            }
        }
    }

    /**
     * One-off report for a mode such as "close" or "end", run on a new thread. The local database
     * is updated first; a report that no reply confirms is stored through LMSDBHelper with its
     * bookmarks and send time.
     */
    void startSingleLMSSend(final String mode, final long duration, final long position) {

        if (data == null || getContext() == null)
            return;

        new Thread(new Runnable() {
            public void run() {

                // Arguments are in ms and converted here to seconds; mStudyTime is already in
                // seconds.
                saveLMSInfoToLocalDB(mStudyTime, mMaxTime / 1000, duration / 1000, position / 1000);

                if (StringUtil.isNotBlank(data.lmsURL)) {

                    final long current = position;
                    final HashMap<String, String> params = new HashMap<String, String>();

                    params.put("site-id", data.siteID);
                    params.put("user-id", data.userID);
                    try {
                        if (StringUtil.isNotBlank(data.extInfo)) {
                            params.put("ext-info", URLEncoder.encode(data.extInfo, "EUC-KR"));
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    params.put("duration-time", String.valueOf(duration / 1000));
                    params.put("play-cur-time", String.valueOf(current / 1000));
                    params.put("progress-time", String.valueOf(mMaxTime / 1000));
                    params.put("normal-time", String.valueOf(getNormalTime()));
                    params.put("rate-time", String.valueOf(getRateTime()));
                    params.put("device-info", Lib.getDeviceUUID(getContext()));
                    params.put("mode", mode);

                    if (ConfigurationManager.getDebug(getContext())) {
                        mAsyncTaskHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Lib.toaster(getContext(), "SingleLMSSend: lecture-id: " + data.lectureID + " / current: " + current, Toast.LENGTH_LONG);
                            }
                        });
                    }

                    boolean lmsSend = false;
                    int lmsSeconds = 0;
                    try {
                        lmsSeconds = Integer.parseInt(data.lmsTime);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Same retry rule as LMSTimerTask: above 30 s up to 5 tries, otherwise a
                    // single try; lmsSend is set only when a body contains "1".
                    if (lmsSeconds > 30) {
                        for (int i = 0; i < 5; i++) {
                            SimpleHttpResponse response = HttpUtil.with().get(data.lmsURL, null, params, data.cookie);
                            if (response != null && response.getHttpResponseBody() != null) {
                                String contents = new String(response.getHttpResponseBody());
                                if (StringUtil.contains(contents, "1")) {
                                    lmsSend = true;
                                    break;
                                }
                                try {
                                    Thread.sleep(1000l);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        SimpleHttpResponse response = HttpUtil.with().get(data.lmsURL, null, params, data.cookie);
                        if (response != null && response.getHttpResponseBody() != null) {
                            String contents = new String(response.getHttpResponseBody());
                            if (StringUtil.contains(contents, "1")) {
                                lmsSend = true;
                            }
                        }
                    }

                    if (!lmsSend) {
                        LMSDTO lmsdto = new LMSDTO();
                        // An ID of -1 is passed to insert; the returned value is only shown in
                        // debug mode.
                        lmsdto.setLmsID(-1);
                        lmsdto.setUserID(data.userID);
                        lmsdto.setCourseID(data.courseID);
                        lmsdto.setLectureID(data.lectureID);
                        lmsdto.setLmsURL(data.lmsURL);
                        lmsdto.setLmsTime(data.lmsTime);
                        lmsdto.setExtInfo(data.extInfo);
                        lmsdto.setDurationTime((int) (duration / 1000));
                        lmsdto.setCurrentTime((int) (current / 1000));
                        lmsdto.setProgressTime((int) (mMaxTime / 1000));
                        lmsdto.setNormalTime(getNormalTime());
                        lmsdto.setRateTime(getRateTime());
                        lmsdto.setBookmarkList(makeBookmarkList());
                        lmsdto.setDeviceInfo(Lib.getDeviceUUID(getContext()));
                        lmsdto.setMode(mode);
                        lmsdto.setSendTime(System.currentTimeMillis());

                        final int ret = LMSDBHelper.with(getContext()).insert(lmsdto);
                        if (ConfigurationManager.getDebug(getContext())) {
                            mAsyncTaskHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Lib.toaster(getContext(), "LMSDBHelper.insert: " + ret);
                                }
                            });
                        }
                    }

                    // Study time and the furthest position start again from 0 after this report,
                    // and the LMS counters are cleared as in LMSTimerTask.
                    mStudyTime = 0;
                    mMaxTime = 0;

                    if (data != null) {
                        data.mNormalTime = 0f;
                        data.mRateTime = 0f;
                    }
                }

            }
        }).start();

    }

    /**
     * Encodes bookmarks as a JSON array of title/time objects and URL-encodes it as EUC-KR; an
     * empty list gives the encoding of "[]", and an encoding failure gives "".
     */
    private String makeBookmarkList() {

        JSONArray jArray = new JSONArray();
        for (BookmarkData item : data.arrayListBookmark) {
            JSONObject json = new JSONObject();
            try {
                json.put("title", item.title);
                json.put("time", item.startTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jArray.put(json);
        }

        String bookmarkList = "";
        try {
            bookmarkList = URLEncoder.encode(jArray.toString(), "EUC-KR");
        } catch (UnsupportedEncodingException e) {
        }
        return bookmarkList;
    }

    /**
     * All values arrive in seconds. Only local content with a file ID is saved; streams save
     * nothing here.
     */
    void saveLMSInfoToLocalDB(long studyTime, long maxTime, long duration, long current) {
        if (mLocalPlay) {
            if (StringUtil.isNotBlank(data.fileID)) {
                // Percent is position over duration, e.g. 300 s of 600 s gives 50. The furthest
                // position is stored only while the forward limit is in use.
                int percent = (int) (((float) current / (float) duration) * 100f);
                if (mUseMaxTime) {
                    contentsDatabase.saveStudyProgress(data.fileID, Long.toString(current), Long.toString(studyTime), Long.toString(maxTime), percent);
                } else {
                    contentsDatabase.saveStudyProgress(data.fileID, Long.toString(current), Long.toString(studyTime), null, percent);
                }
            }
        }
    }

    /**
     * Registered once and only when neither Miracast nor capture is allowed; listens for the
     * platform HDMI broadcast and a vendor HDMI broadcast. From Android O it uses the flags
     * overload with RECEIVER_EXPORTED so broadcasts from outside the app are delivered.
     */
    void startHDMIReceiver() {
        if (hdmiReceiver != null)
            return;

        if (data == null)
            return;

        if (!ConfigurationManager.getAllowMiracast(getContext()) && !data.captureOn) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HDMI_PLUGGED");
            filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");

            hdmiReceiver = new HDMIPluggedReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().registerReceiver(hdmiReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                getContext().registerReceiver(hdmiReceiver, filter);
            }
        }
    }

    /**
     * Checks the same condition as startHDMIReceiver, so it unregisters only a receiver that
     * condition allowed.
     */
    void stopHDMIReceiver() {
        if (data == null)
            return;

        if (!ConfigurationManager.getAllowMiracast(getContext()) && !data.captureOn) {
            if (hdmiReceiver != null) {
                getContext().unregisterReceiver(hdmiReceiver);
                hdmiReceiver = null;
            }
        }
    }

    /**
     * Checks the current live-video route for a presentation display right away, then adds a
     * callback so a display that appears later stops playback too.
     */
    void startMediaRouterCallback() {
        if (mMediaRouter != null && mMediaRouterCallback != null)
            return;

        if (data == null)
            return;

        if (!ConfigurationManager.getAllowMiracast(getContext()) && !data.captureOn) {
            mMediaRouter = (MediaRouter) getContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);
            if (mMediaRouter != null) {
                MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
                if (route.getPresentationDisplay() != null) {
                    dialogMiracastDetect();
                }
            }

            mMediaRouterCallback = new MediaRouter.SimpleCallback() {

                @Override
                public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                    if (info.getPresentationDisplay() != null) {
                        dialogMiracastDetect();
                    }
                }
            };

            mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
        }
    }

    /**
     * Removes the callback when the same condition as startMediaRouterCallback holds.
     */
    void stopMediaRouterCallback() {
        if (mMediaRouter == null || mMediaRouterCallback == null)
            return;

        if (data == null)
            return;

        if (!ConfigurationManager.getAllowMiracast(getContext()) && !data.captureOn) {
            mMediaRouter.removeCallback(mMediaRouterCallback);
            mMediaRouterCallback = null;
        }
    }

    /**
     * Counts only while playing, not paused and not finished; above rate 1 mRateTime grows faster
     * than mNormalTime and below rate 1 slower.
     */
    class RateTimerTask extends TimerTask {

        @Override
        public void run() {
            if (mPlaying && !mFinished && !mPaused) {
                data.mNormalTime += UNIT_RATE_TIME;
                data.mRateTime += mCurrentPlayRate * UNIT_RATE_TIME;
            }
        }
    }

    /**
     * Code "1" allows playback. Any other code, or none, stops the player on the main thread and
     * shows the server's message or the default one; an unreadable field shows the default
     * message.
     */
    void parseDRMResponse(JSONObject json) {
        if (json != null) {

            try {
                String replyCode = null;
                String defaultMessage = null;

                if (json.has("code")) {
                    replyCode = json.getString("code");
                }
                if (json.has("message")) {
                    defaultMessage = json.getString("message");
                }

                if (!StringUtil.equals(replyCode, "1")) {
                    // The reply comes on the timer's thread: the player is stopped on the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (device != null) {
                                if (device.getPlayWhenReady()) {
                                    device.stop();
                                }
                            }
                        }
                    });
                    dialogDRMError(defaultMessage);
                }

            } catch (JSONException e) {
                dialogDRMError(null);
            }

        }
    }

    /**
     * The previous toast is cancelled so quick messages replace each other instead of queueing.
     */
    void toast(String msg) {
        if (getContext() == null) {
            return;
        }

        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }

        mToast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Truncates the seconds counted by RateTimerTask, e.g. 12.8 is sent as 12.
     */
    int getNormalTime() {
        return (int) data.mNormalTime;
    }

    int getRateTime() {
        return (int) data.mRateTime;
    }

    /**
     * Raises the rate by one step and shows the controls so the new rate label is visible.
     */
    public void onRateUp() {
        setRateDelta(true);
        showOverlay();
    }

    public void onRateDown() {
        setRateDelta(false);
        showOverlay();
    }

    /**
     * Steps the rate by 0.1 and checks the value after it is formatted by Lib.formatRateString and
     * parsed back, so float drift in mCurrentPlayRate does not reach the player. Example: 1.0 goes
     * to 1.1; at 2.0 a step up gives 2.1, which fails the range check and is reverted.
     */
    void setRateDelta(boolean mode) {
        float deltaRate = 0.1f;

        if (mode) { // up
            mCurrentPlayRate += deltaRate;
        } else { // down
            mCurrentPlayRate -= deltaRate;
        }

        float rate = Float.parseFloat(Lib.formatRateString(mCurrentPlayRate));

        if ((RATE_MIN <= rate) && (mCurrentRateMax >= rate)) {

            try {
                setPlaybackParams(rate);
                mRate.setText("X " + String.format("%s", rate));
            } catch (Exception e) {
                e.printStackTrace();
                toast(getContext().getString(R.string.toast_speed_fail));
            }

        } else { // revert
            if (mode) {
                mCurrentPlayRate -= deltaRate;
            } else {
                mCurrentPlayRate += deltaRate;
            }

        }
    }

    /**
     * From Android N, rates above 1 are lowered by 0.0000001 before use, e.g. 1.5 becomes about
     * 1.4999999; failures are printed and the old rate stays.
     */
    void setPlaybackParams(float rate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && rate > 1)
            rate = rate - 0.0000001f;

        try {
            final PlaybackParameters parameters = new PlaybackParameters(rate);
            device.setPlaybackParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops any running timer first, so only one timer feeds the counters. Each 400 ms tick adds
     * 0.4 s to the normal counter and 0.4 s times the rate to the rate counter, e.g. 10 s of play
     * at 1.5 gives 25 ticks, or 10.0 and 15.0.
     */
    void startRateTimer() {
        // Stops any running timer first, so only one timer feeds the counters.
        stopRateTimer();
        if (timerRate == null) {
            timerRate = new Timer();
            timerRate.schedule(new RateTimerTask(), 0, PERIOD_RATE_TIME);
        }
    }

    void stopRateTimer() {
        if (timerRate != null) {
            timerRate.cancel();
            timerRate = null;
        }
    }

    /**
     * Sends the "close" report while the player still exists, then stops every timer and the
     * subtitle loop.
     */
    void stopAllTimerScheduler() {

        if (device != null)
            startSingleLMSSend("close", device.getDuration(), device.getCurrentPosition());

        stopLMSSend();
        stopDRMSend();
        stopStudyTimer();
        stopRateTimer();
        stopDetectCaptureTimer();
        cancelScheduleSubtitle();
    }

    /**
     * Posted to handler because DRM checks run on the timer's thread; a blank message falls back
     * to the default DRM text.
     */
    void dialogDRMError(final String msg) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (StringUtil.isNotBlank(msg)) {
                    toast(msg);
                } else {
                    toast(getResources().getString(R.string.dialog_message_drm_error));
                }
                // The check runs on the timer's thread: the player and the service are reached
                // from the main thread.
                pausePlay();
                new PopupPlayerService().stopService(getContext());
            }
        });
    }

    /**
     * The toast is posted; the pause and the service stop run on the calling thread.
     */
    void dialogMiracastDetect() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(getResources().getString(R.string.dialog_message_miracast_detect));
            }
        });

        pausePlay();
        new PopupPlayerService().stopService(getContext());

    }

    /**
     * The detection timer is stopped first, so later checks do not start this again.
     */
    void dialogCaptureDetect() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(getResources().getString(R.string.dialog_message_detect_capture));
            }
        });

        stopDetectCaptureTimer();
        pausePlay();
        new PopupPlayerService().stopService(getContext());
    }

    /**
     * Checks the DRM server on the timer's thread. Unlike the LMS report it does not check
     * mPaused, so checks go on while paused. status counts the checks up from 0, and the mode is
     * "DRM" for local play and "STREAMING" otherwise.
     */
    class DRMTimerTask extends TimerTask {

        @Override
        public void run() {

            if (data != null && !mFinished && getContext() != null) {

                final HashMap<String, String> params = new HashMap<String, String>();
                params.put("site-id", data.siteID);
                params.put("user-id", data.userID);
                try {
                    if (StringUtil.isNotBlank(data.extInfo)) {
                        params.put("ext-info", URLEncoder.encode(data.extInfo, "EUC-KR"));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("device-info", Lib.getDeviceUUID(getContext()));
                params.put("status", String.valueOf(drm_status++));
                params.put("mode", (mLocalPlay ? "DRM" : "STREAMING"));
                SimpleHttpResponse response = HttpUtil.with().get(data.drmURL, null, params, data.cookie);
                if (ConfigurationManager.getDebug(getContext())) {
                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Lib.toaster(getContext(), params.toString());
                        }
                    });
                    Lib.log("DRMTimerTask: " + params.toString());
                }

                // An empty body counts as a DRM failure; a body that is not JSON is only printed,
                // and a null response does nothing.
                if (response != null && response.getHttpResponseBody() != null) {
                    JSONObject json = null;
                    String contents = new String(response.getHttpResponseBody());
                    if (StringUtil.isNotBlank(contents)) {
                        try {
                            json = new JSONObject(contents);
                            parseDRMResponse(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        dialogDRMError(null);
                    }
                }

            }
        }
    }

    /**
     * Every 3 s looks for any of a fixed list of running package names; a match posts a pause and
     * the capture message to mAsyncTaskHandler.
     */
    class DetectCaptureTask extends TimerTask {

        final String detectProcess[] = {"com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad", "com.samsung.smartview"};

        @Override
        public void run() {

            for (final String s : detectProcess) {
                if (Lib.isRunningProcess(getContext(), s)) {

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

    /**
     * Reacts only to the two registered HDMI actions with state true, meaning a display was
     * connected: playback is paused if playing and the popup is closed.
     */
    class HDMIPluggedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")
                        || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                    boolean state = intent.getBooleanExtra("state", false);
                    if (state) {
                        if (device != null) {
                            if (device.getPlayWhenReady()) {
                                pausePlay();
                            }
                        }
                        dialogMiracastDetect();
                    }
                }
            }
        }
    }

    /**
     * Stops the subtitle loop and the LMS, DRM and study timers, sends the "end" report, then asks
     * to replay or close. Replay resets the flags and reloads from position 0 through setContents;
     * close and cancel stop the service.
     */
    void dialogEndReached() {

        cancelScheduleSubtitle();
        stopLMSSend();
        stopDRMSend();
        stopStudyTimer();

        if (device != null)
            startSingleLMSSend("end", device.getDuration(), device.getCurrentPosition());

        PopupDialog.with(getContext(), 0, 0, getResources().getString(R.string.dialog_message_end_reached), getResources().getString(R.string.replay_first), getResources().getString(R.string.close), this, new PopupDialogListener() {
            @Override
            public void onDialog(int requestCode, int resultCode, int which) {
                if (which == 0) {
                    initVariables();
                    if (data != null) {
                        data.playCurTime = "0";
                        setContents(data);
                    }
                } else if (which == 1) {
                    new PopupPlayerService().stopService(getContext());
                }
            }

            @Override
            public void onCancel() {
                new PopupPlayerService().stopService(getContext());
            }

        });
    }

    /**
     * Only shows a toast with the code; playback and the service are left as they are.
     */
    void dialogError(final int errorCode) {

        handler.post(new Runnable() {
            public void run() {
                toast(errorCode + " " + getResources().getString(R.string.dialog_message_error_finish));
            }
        });

    }

    /**
     * mSmiTrack's time source. Timing is pushed by the SCHEDULE_SUBTITLE loop, so getCurrentTimeUs
     * returns 0 and notifyAt does nothing here.
     */
    class PlayerMediaTimeProvider implements MediaTimeProvider {
        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, String title, String mrl, String path) {
            if (StringUtil.isNotBlank(mrl)) {
                listener.initialize(title, mrl, path);
            } else {
                listener.initialize(title, path);
            }
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> parsedData) {
            if (listener != null) {
                listener.initialize(parsedData);
            }
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
        }

        @Override
        public long getCurrentTimeUs(boolean precise, boolean monotonic) throws IllegalStateException {
            return 0;
        }

        @Override
        public void notifyAt(long timeUs, OnMediaTimeListener listener) {
        }

        /**
         * Only track 0 marks subtitles as present.
         */
        @Override
        public void onPrepared(int subtitlesIndex) {
            if (subtitlesIndex == 0) {
                mExistSubtitles = true;
            }
        }

        /**
         * When track 0 is parsed, subtitles are marked present, the selected track is refreshed if
         * it is not track 0, and the 500 ms loop starts.
         */
        @Override
        public void onPrepared(int subtitlesIndex, final ArrayList<SubtitlesData> parsedData) {
            if (subtitlesIndex == 0) {
                mExistSubtitles = true;

                mAsyncTaskHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        ArrayList<String> titleList = new ArrayList<String>();
                        for (int i = 0; i < parsedData.size(); i++) {
                            titleList.add(parsedData.get(i).subtitlesTitle);
                        }

                        if (data.subtitlesIndex > 0) {
                            mSmiTrack.refreshSubtitles(data.subtitlesIndex);
                        }

                    }
                });
                scheduleSubtitleListener();
            }
        }

        /**
         * Cue text is HTML markup, rendered with Html.fromHtml.
         */
        @Override
        public void onData(SmiData smiData) {
            subtitlesView.setText(Html.fromHtml(smiData.getText()));
        }

    }

    /**
     * Turns player events into handler messages and icon changes.
     */
    Player.Listener mPlayerEventListener = new Player.Listener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playbackState == ExoPlayer.STATE_READY && device != null) {
                device.patchonPlayerStateChanged(playWhenReady, playbackState);
            }

            // READY with playWhenReady after a load sends PREPARED once; a READY that ends a seek,
            // resume or rebuffer sends only BUFFERING_END and sets the pause icon.
            if (playbackState == ExoPlayer.STATE_READY && playWhenReady) {
                // PREPARED is sent once per load. While mBuffering is set, READY marks the end of
                // a seek, and a later READY follows a resume or a rebuffer, so timers, the seek bar
                // range and the LMS/DRM schedules are not restarted then.
                if (mBuffering || mPrepared) {
                } else {
                    mPrepared = true;
                    mMediaPlayerHandler.sendEmptyMessage(PREPARED);
                }
                mPlaying = true;
                mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                    ((Animatable) mPlayPause.getDrawable()).start();
                } else
                    mPlayPause.setImageResource(R.drawable.vector_pause);
            } else if (playbackState == ExoPlayer.STATE_READY) {
                // A seek made while paused ends here.
                mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);
            } else if (playbackState == ExoPlayer.STATE_IDLE) {

                // IDLE closes the popup and shows the URI; a DRM refusal that calls device.stop()
                // also leads here.
                new PopupPlayerService().stopService(getContext());

                if (mediaUri != null)
                    Lib.toaster(getContext(), "media error: " + mediaUri.toString(), Toast.LENGTH_LONG);
                else
                    Lib.toaster(getContext(), "media error");
            } else if (playbackState == ExoPlayer.STATE_ENDED) {
                // The 300 ms delay comes before END_REACHED marks playback stopped and opens the
                // end dialog.
                mMediaPlayerHandler.sendEmptyMessageDelayed(END_REACHED, 300);

            }
        }

        // Only stores the size; changeSurfaceView reads it when PREPARED runs, and SURFACE_SIZE
        // does nothing.
        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            mVideoWidth = videoSize.width;
            mVideoHeight = videoSize.height;

            mMediaPlayerHandler.sendEmptyMessage(SURFACE_SIZE);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (device != null) {
                device.patchonIsPlayingChanged(isPlaying);
            }
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            if (device != null) {
                device.patchonMediaItemTransition();
            }
        }
    };
}
