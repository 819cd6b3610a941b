/*
 * Plays one lecture video with ExoPlayer inside a full-screen view added straight to the
 * WindowManager, with a tap-toggled overlay of controls, a seek bar, rate buttons, subtitles and
 * drag gestures for brightness and volume. startPopup adds the window and starts SetContentsTask,
 * which fetches subtitles off the main thread and then picks a downloaded copy, the progress limit
 * and the rate before calling preparePlayBack and setPlayReady. The player itself is created in
 * the surface callback, and its listener feeds MediaPlayerHandler, whose PREPARED message starts
 * the study, rate, capture, LMS and DRM timers. Those timers run on their own threads and share
 * the playback flags, mStudyTime, mMaxTime and the counters on data with the main thread.
 * stopPopup removes the window, sends a final "close" report while the player still exists, and
 * then releases it.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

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

import kr.ixtevio.lib.zoneplayer.IMGApplication;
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
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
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
 * Besides the playback code, the class is the resize/move manager's listener: that manager gets
 * every touch-up, and its onEvent callback toggles the overlay.
 */
public class WindowExoPlayerView extends RelativeLayout implements BaseInterface, IntentDataDefine, PopupWindowResizeMoveMgr.ResizeMoveMgrListener {

    /**
     * Turns each message code below into UI work on the owning view, so timer threads and player
     * callbacks can reach the views by sending a code instead of touching them directly.
     */
    static class MediaPlayerHandler extends WeakHandler<WindowExoPlayerView> {
        MediaPlayerHandler(WindowExoPlayerView owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            WindowExoPlayerView player = getOwner();

            switch (msg.what) {
                case FADE_OUT :
                    player.hideOverlay();
                    break;

                case SHOW_OVERLAY :
                    // Acts only when the overlay is hidden, so repeated SHOW_OVERLAY messages do
                    // nothing more; the play/pause icon is chosen from playWhenReady at the moment
                    // the overlay appears.
                    if (!player.mShowing) {
                        player.mShowing = true;

                        if (player.device != null && player.device.getPlayWhenReady()) {
                            player.mPlayPause.setImageResource(R.drawable.vector_pause);
                        } else {
                            player.mPlayPause.setImageResource(R.drawable.vector_play);
                        }

                        player.mHeader.setVisibility(View.VISIBLE);
                        player.view_layout.setVisibility(View.VISIBLE);
                        // The right-hand rate controls are shown and hidden only when play-rate
                        // use is enabled in the configuration, so with it off they keep whatever
                        // visibility the layout gave them.
                        if (ConfigurationManager.getPlayRateUse(player.getContext())) {
                            player.mPlayerControlRight.setVisibility(View.VISIBLE);
                        }
                        player.layout_seek_bar.setVisibility(View.VISIBLE);
                    }
                    break;

                case HIDE_OVERLAY :
                    // Mirror of SHOW_OVERLAY: hides the header, controls and seek bar only if they
                    // are showing, then clears mShowing so the next tap shows them again.
                    if (player.mShowing) {
                        player.mHeader.setVisibility(View.GONE);
                        player.view_layout.setVisibility(View.GONE);
                        if (ConfigurationManager.getPlayRateUse(player.getContext())) {
                            player.mPlayerControlRight.setVisibility(View.GONE);
                        }
                        player.layout_seek_bar.setVisibility(View.GONE);
                        player.mShowing = false;
                    }
                    break;

                case SHOW_PROGRESS :
                    int pos = player.setOverlayProgress();
                    // Reschedules itself to land on the next whole second of playback: at position
                    // 12,340 ms the delay is 1000 - 340 = 660 ms. A return of 0 (no player, paused
                    // or buffering) gives a flat 1000 ms; the loop ends only when hideOverlay
                    // removes SHOW_PROGRESS.
                    sendMessageDelayed(obtainMessage(SHOW_PROGRESS), 1000 - (pos%1000));
                    break;

                case SURFACE_SIZE :
                    player.changeSurfaceView();
                    break;

                // Sent once per load by the player listener when the media first becomes ready and
                // playing; the surface is refitted now that the video size is known, and the seek
                // bar range is set to 0..duration in milliseconds.
                case PREPARED :
                    player.changeSurfaceView();
                    player.stopLoadingAnimation();
                    if (player.data != null) {
                        player.startStudyTimer();
                        player.startRateTimer();
                        if (player.device != null) {
                            int maxTime = (int)player.device.getDuration();
                            player.rangeSeekBar.setRangeValues(0, maxTime);
                        }
                    }

                    player.startDetectCaptureTimer();

                    // Periodic LMS reports start only when a URL and a non-zero interval are
                    // given; an interval that fails to parse stays 0, and startLMSSend ignores 0.
                    // Delay 0 sends the first report at once, then one every lmsTime seconds, for
                    // example "5" becomes 10 because of the 10-second floor.
                    if (StringUtil.isNotBlank(player.data.lmsURL) && StringUtil.isNotBlank(player.data.lmsTime) && !StringUtil.equals(player.data.lmsTime, "0")) {
                        int lmsTime = 0;
                        try {
                            lmsTime = Integer.parseInt(player.data.lmsTime.trim());
                        } catch (NumberFormatException e) {
                        }
                        player.startLMSSend(0, lmsTime);
                    }

                    if (StringUtil.isNotBlank(player.data.drmURL) && StringUtil.isNotBlank(player.data.drmTime) &&
                            !StringUtil.equals(player.data.drmTime, "0")) {
                        int drmTime = 0;
                        try {
                            drmTime = Integer.parseInt(player.data.drmTime.trim());
                        } catch (NumberFormatException e) {
                        }
                        // The DRM check uses drmTime as both delay and period, so the first check
                        // runs one interval after playback starts: "60" checks at 60 s, 120 s and
                        // so on, while "5" waits 5 s and then repeats every 10 s because only the
                        // period gets the 10-second floor.
                        player.startDRMSend(drmTime, drmTime);
                    }
                    break;

                case PREPARED_ERROR :
                    // A preparation error is shown only while playback has not started; once
                    // mPlaying is set the error message is dropped.
                    if (!player.mPlaying) {
                        player.dialogError(100);
                    }
                    break;

                case FADE_OUT_INFO :
                    player.fadeOutInfo();
                    break;

                case BUFFERING_END :
                    player.mBuffering = false;
                    player.stopLoadingAnimation();
                    break;

                // On the end of the media the play/pause button morphs to the play icon (animated
                // on API 23 and up, static below), and the replay-or-close dialog is opened.
                case END_REACHED :
                    player.mPlaying = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        player.mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                        Drawable drawable = player.mPlayPause.getDrawable();
                        if (drawable instanceof Animatable) {
                            ((Animatable) drawable).start();
                        }
                    } else {
                        player.mPlayPause.setImageResource(R.drawable.vector_play);
                    }
                    player.dialogEndReached();
                    break;

                case SCHEDULE_SUBTITLE :
                    // Feeds the current player position to the subtitle track for the selected
                    // subtitle index every 500 ms; the message keeps reposting itself even without
                    // a player, and only cancelScheduleSubtitle or scheduleSubtitleListener
                    // removes it.
                    if (player.device != null) {
                        player.mSmiTrack.onTimedEvent(player.data.subtitlesIndex, player.device.getCurrentPosition());
                    }
                    player.mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 500);
                    break;
            }
        }
    }

    /**
     * Message codes handled by MediaPlayerHandler; each must stay distinct because removeMessages
     * and sendEmptyMessage match on these values alone.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_OVERLAY = 2;
    private static final int HIDE_OVERLAY = 3;
    private static final int SHOW_PROGRESS = 4;
    private static final int SURFACE_SIZE = 5;
    private static final int PREPARED = 6;
    private static final int PREPARED_ERROR = 7;
    private static final int FADE_OUT_INFO = 8;
    private static final int BUFFERING_END = 9;
    private static final int END_REACHED = 12;
    private static final int SCHEDULE_SUBTITLE = 13;

    private static final int SYSTEM_UI = 0x0028;
    private static final int THRESHOLD = 80;

    /**
     * Set as the intent action when returning to MediaPlayer2Activity, so that activity can tell
     * it was opened from the popup.
     */
    public static final String ACTION_RETURN_FROM_POPUP = "action_return_from_popup";

    /**
     * Single handler for all overlay, progress, subtitle and lifecycle messages; removeMessages
     * calls on it are what keep each code from running twice.
     */
    final Handler mMediaPlayerHandler = new MediaPlayerHandler(WindowExoPlayerView.this);

    Context mContext;
    ImageView mBack;
    View mHeader;
    View mLoading;
    TextView playerInfo;
    View mFastRewind;
    View mFastForward;
    ImageView mPlayPause;
    View mPlayerControlRight;
    TextView mRate;

    View layout_seek_bar;
    StrokeTextView currentTime;
    StrokeTextView durationTime;
    RangeSeekBar<Integer> rangeSeekBar;

    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;

    CatExoPlayer device;
    Animation fadeOut;
    Animation fadeIn;

    int mVideoWidth;
    int mVideoHeight;
    Uri mediaUri;

    ZonePlayerData data;

    /**
     * True while the overlay controls are visible; read by onEvent to decide whether a tap shows
     * or hides them.
     */
    boolean mShowing;
    /**
     * Set by seekTo and cleared by BUFFERING_END when the player reports ready; while true,
     * further seeks are ignored and setOverlayProgress returns 0.
     */
    boolean mBuffering;
    /**
     * Whether PREPARED has already been sent for the current load; setPlayReady and a replay reset
     * it so the next ready state sends PREPARED again.
     */
    boolean mPrepared;
    /**
     * Read on the timer threads: study seconds and rate counters only advance while this is true.
     */
    boolean mPlaying;
    boolean mFinished;
    /**
     * Read by setPlayReady to decide whether to auto-start after seeking to a saved position, and
     * by the LMS, rate and progress code to skip work.
     */
    boolean mPaused;

    /**
     * Allowed playback-rate range; setRateDelta undoes any step that would leave [RATE_MIN,
     * mCurrentRateMax].
     */
    final float RATE_MIN = 0.5f;
    final float RATE_MAX = 2.0f;
    float mCurrentPlayRate = 1.0f;
    float mCurrentRateMax = RATE_MAX;

    /**
     * Bound to the thread that builds the view, so background tasks and timer threads post their
     * view updates through it.
     */
    Handler mAsyncTaskHandler = new Handler();

    /**
     * When mUseMaxTime is set, seeks past mMaxTime (milliseconds once setMaxTime has run) are
     * clamped to it, and the study timer keeps raising mMaxTime to the furthest position played.
     */
    boolean mUseMaxTime;
    /**
     * Fast-forward and rewind step, in seconds, read from the configuration in init.
     */
    int mSkipTime;
    long mMaxTime;

    /**
     * Status number sent with each DRM request; incremented per request and reset to 0 by
     * initVariables.
     */
    int drm_status;
    /**
     * Start position in milliseconds, derived from the saved playCurTime seconds.
     */
    long mPlaySeekPosition;

    /**
     * The time provider only hands the subtitle list to the track and receives its callbacks;
     * positions reach the track through SCHEDULE_SUBTITLE instead.
     */
    PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    MultiSmiTrack mSmiTrack = new MultiSmiTrack();
    StrokeTextView subtitlesView;
    /**
     * Set by the time provider once subtitle index 0 is prepared; the subtitle schedule methods
     * return early while it is false.
     */
    boolean mExistSubtitles;
    SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(getContext());

    /**
     * Kept so toast can cancel the previous message before showing a new one.
     */
    Toast mToast;
    Handler handler = new Handler();

    ContentsDatabase2 contentsDatabase;
    /**
     * Seconds of playback counted by TimesTimerTask; reported and stored by startSingleLMSSend,
     * which then resets it.
     */
    long mStudyTime;
    /**
     * True for content, local-http and file sources; decides whether subtitles come from paths or
     * URLs, the DRM mode string and whether progress is saved to the local database.
     */
    boolean mLocalPlay;

    /**
     * The same params object given to WindowManager.addView; brightness changes are written into
     * it and pushed back with updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams;
    private AudioManager audioManager;
    /**
     * Touch position at ACTION_DOWN; every move measures its distance from here, so a drag sets an
     * absolute change from the gesture start rather than adding up moves.
     */
    private float touchX;
    private float touchY;
    int screenWidth;
    int screenHeight;
    /**
     * At most one of these is set per gesture, chosen on the first move that passes the thresholds
     * in touchDragEvent.
     */
    private boolean changeVolume;
    private boolean changeBrightness;
    /**
     * Brightness on a 0–255 scale and stream volume in steps, captured when the gesture is chosen,
     * as the base for every later move.
     */
    private float gestureDownBrightness;
    private int gestureDownVolume;
    ViewGroup progress_brightness;
    ViewGroup progress_volume;
    HDMIPluggedReceiver hdmiReceiver;
    MediaRouter mMediaRouter;
    MediaRouter.SimpleCallback mMediaRouterCallback;

    /**
     * Each timer is null while stopped; the start methods test or replace it so that at most one
     * of each kind runs.
     */
    Timer timerTimes = null;
    Timer timerLMS = null;
    Timer timerDRM = null;
    Timer timerDetectCapture = null;
    Timer mTimerRateTime = null;

    PopupWindowResizeMoveMgr mResizeMoveMgr;

    public WindowExoPlayerView(Context context) {
        super(context);
        init();
    }

    /**
     * data must be set before init runs, because init passes its video width and height to the
     * resize/move manager.
     */
    public WindowExoPlayerView(Context context, ZonePlayerData data) {
        super(context);
        mContext = context;
        this.data = data;
        init();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Re-reads the display size used by the drag gestures and bar sizes; a landscape screen
        // (width greater than height) gets the larger subtitle dimension, portrait the popup one.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);

            screenWidth = size.x;
            screenHeight = size.y;

            if (size.x > size.y) {
                subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.subtitles_text));
            } else {
                subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_subtitles_text));
            }
        }

        // Rotation can bring the system bars back, so the immersive flags are applied again.
        forceFullScreen();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action & event.getActionMasked()) {
            // Down and move drive the brightness/volume gesture; up goes to the resize/move
            // manager and hides both level bars.
            case MotionEvent.ACTION_DOWN :
            case MotionEvent.ACTION_MOVE :
                touchDragEvent(event);
                break;

            case MotionEvent.ACTION_UP :
                mResizeMoveMgr.touchUp(event);
                progress_brightness.setVisibility(GONE);
                progress_volume.setVisibility(GONE);
                break;

            default :
                break;
        }

        return true;
    }

    @Override
    public void onEvent(MotionEvent event, int mode, int width, int height) {
        if (!mShowing) {
            showOverlay();
        } else {
            hideOverlay();
        }
    }

    void touchDragEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Vertical distance from the gesture start; an upward drag makes dy negative, which is why
        // the code below uses -dy.
        float dy = y - touchY;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN :
                touchX = x;
                touchY = y;
                changeVolume = false;
                changeBrightness = false;
                break;

            case MotionEvent.ACTION_MOVE :
                // The kind of gesture is fixed once: the left half of the screen controls
                // brightness, the right half volume, and only when the touch began more than 40 px
                // from the top and bottom edges and has moved more than 40 px vertically.
                if (!changeBrightness && !changeVolume) {
                    if (touchX < screenWidth * 0.5f) {
                        if (touchY > 40 && touchY < screenHeight - 40 && Math.abs(dy) > 40) {
                            changeBrightness = true;

                            // A negative screenBrightness means the window follows the system
                            // setting, so the start value comes from the system brightness
                            // (0–255); otherwise the window's 0–1 value is scaled to 0–255.
                            if (layoutParams.screenBrightness < 0) {
                                try {
                                    gestureDownBrightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                                } catch (Settings.SettingNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                gestureDownBrightness = layoutParams.screenBrightness * 255;
                            }
                        }
                    } else {
                        if (touchY > 40 && touchY < screenHeight - 40 && Math.abs(dy) > 40) {
                            changeVolume = true;
                            gestureDownVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        }
                    }
                }

                if (changeVolume) {
                    progress_volume.setVisibility(VISIBLE);
                    float f = -dy;
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Example: maximum 15 steps on a 1080 px screen, dragged 540 px up: 15 * 540 *
                    // 1.20 / 1080 = 9.7, truncated to +9 steps, then clamped to 0..maxVolume.
                    int deltaV = (int) (maxVolume * f * 1.20 / (float)screenHeight);
                    int volume = gestureDownVolume + deltaV;
                    if (volume > maxVolume) {
                        volume = maxVolume;
                    } else if (volume < 0) {
                        volume = 0;
                    }

                    // Bar height percentage uses a 1.5 factor on the drag plus the start level;
                    // with the drag above and a start volume of 5, 540 * 150 / 1080 = 75 plus 500
                    // / 15 = 33 (integer division) gives 108, clamped to 100.
                    int per = (int)((f * 1.5 * 100) / (float)screenHeight + ((gestureDownVolume * 100) / maxVolume));
                    if (per > 100) {
                        per = 100;
                    } else if (per < 0) {
                        per = 0;
                    }

                    RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams)progress_volume.getLayoutParams();
                    // The bar is half the screen wide and as tall as the percentage of screen
                    // height, so 100 fills the full height.
                    llp.width = screenWidth / 2;
                    llp.height = (int)(screenHeight * (per / 100.0f));

                    progress_volume.setLayoutParams(llp);
                    progress_volume.requestLayout();
                    // Flags 0 changes the volume without showing the system volume panel or
                    // playing a sound.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                } else if (changeBrightness) {
                    progress_brightness.setVisibility(VISIBLE);

                    float f = -dy;
                    // Same scale as volume but in 0–255 units; the window value is clamped to
                    // 0.01..1, so a long drag down dims to 0.01 rather than 0. Example: start 128,
                    // 540 px up on 1080 px: delta 153, (128 + 153) / 255 is at least 1, so
                    // brightness becomes 1.
                    int deltaV = (int)(255 * f * 1.20 / (float)screenHeight);
                    if ((gestureDownBrightness + deltaV) / 255 >= 1) {
                        layoutParams.screenBrightness = 1;
                    } else if ((gestureDownBrightness + deltaV) / 255 <= 0) {
                        layoutParams.screenBrightness = (float)0.01;
                    } else {
                        layoutParams.screenBrightness = (gestureDownBrightness + deltaV) / 255;
                    }

                    int per = (int)((f * 1.5 * 100) / (float)screenHeight + ((gestureDownBrightness * 100) / 255.0f));
                    if (per > 100) {
                        per = 100;
                    } else if (per < 0) {
                        per = 0;
                    }

                    RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams)progress_brightness.getLayoutParams();
                    llp.width = screenWidth / 2;
                    llp.height = (int)(screenHeight * (per / 100.0f));

                    progress_brightness.setLayoutParams(llp);
                    progress_brightness.requestLayout();

                    // Changing layoutParams alone has no effect; the new brightness only applies
                    // once the window's layout is updated.
                    WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                    if (wm != null) {
                        wm.updateViewLayout(WindowExoPlayerView.this, layoutParams);
                    }
                }
                break;

            case MotionEvent.ACTION_UP :
                break;
        }

    }

    /**
     * Inflates the layout, builds the resize/move manager, binds every control and listener, and
     * sets up audio; it needs data to be non-null for the video size.
     */
    void init() {
        inflate(getContext(), R.layout.window_player, this);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setClickable(true);

        mResizeMoveMgr = new PopupWindowResizeMoveMgr(this, data.videoWidth, data.videoHeight, this);

        mHeader = findViewById(R.id.player_header);
        view_layout = findViewById(R.id.view_layout);
        mBack = (ImageView) findViewById(R.id.player_back);

        ivMode = (ImageView) findViewById(R.id.iv_mode);
        Switch simple_mode = (Switch) findViewById(R.id.sw_simple_mode);
        // Stores the chosen player mode in the configuration and shows the matching message for 3
        // seconds.
        simple_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConfigurationManager.setWindowPlayer(getContext(), isChecked);
                String message;
                if (isChecked) {
                    message = "심플 플레이어 모드가 설정되었습니다.";
                } else {
                    message = getResources().getString(R.string.message_change_basic_mode);
                }
                showInfo(message, 3000);
            }
        });

        mLoading = findViewById(R.id.player_loading);
        playerInfo = (TextView) findViewById(R.id.player_info);
        mFastRewind = findViewById(R.id.player_fast_rewind);
        mPlayPause = (ImageView) findViewById(R.id.player_play);
        mFastForward = findViewById(R.id.player_fast_forward);
        mPlayerControlRight = findViewById(R.id.player_controller_right);

        mRate = (TextView) findViewById(R.id.player_rate);
        View up = findViewById(R.id.rate_up);
        View down = findViewById(R.id.rate_down);
        subtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);

        mBack.setOnClickListener(mFinishListener);
        mFastRewind.setOnClickListener(mFastRewindListener);
        mPlayPause.setOnClickListener(mPlayPauseListener);
        mFastForward.setOnClickListener(mFastForwardListener);
        up.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateUp();
            }
        });
        down.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateDown();
            }
        });

        surfaceView = (SurfaceView) findViewById(R.id.surface_player);
        surfaceHolder = surfaceView.getHolder();
        // The player is created when this surface first appears, so nothing can be prepared before
        // the surface exists.
        surfaceHolder.addCallback(mSurfaceCallback);

        layout_seek_bar = findViewById(R.id.layout_seek_bar);
        currentTime = (StrokeTextView) findViewById(R.id.player_time);
        rangeSeekBar = (RangeSeekBar<Integer>) findViewById(R.id.player_seek_bar);
        rangeSeekBar.setOnRangeSeekBarListener(seekBarChangeListener);
        durationTime = (StrokeTextView) findViewById(R.id.player_length);

        progress_brightness = (ViewGroup) findViewById(R.id.progress_brightness);
        progress_volume = (ViewGroup) findViewById(R.id.progress_volume);

        contentsDatabase = ContentsDatabase2.getInstance(getContext());

        mSkipTime = ConfigurationManager.getFastSeekTime(getContext());

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // From API 29 other apps may not capture this app's audio playback; the microphone is also
        // muted here and unmuted in stopPopup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            audioManager.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE);
        }
        audioManager.setMicrophoneMute(true);

        initAnimation();
    }

    private void initAnimation() {
        fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
    }

    void initPlayer() {
        // Built on the application context, with mPlayerEventListener passed in so all state
        // changes reach this view.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(getContext().getApplicationContext());
        device = new CatExoPlayer(getContext().getApplicationContext(), trackSelector, mPlayerEventListener);
    }

    public void startPopup() {

        // Nothing happens without a WindowManager: the window is not added and the contents are
        // not loaded.
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);

            screenWidth = size.x;
            screenHeight = size.y;

            // Landscape gets the larger subtitle dimension and portrait the popup one, the same
            // rule onConfigurationChanged applies later.
            if (size.x > size.y) {
                subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.subtitles_text));
            } else {
                subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_subtitles_text));
            }

            // The resize/move manager's params are the base, then overridden to a full-screen,
            // sensor-landscape window that also shows over the lock screen.
            layoutParams = mResizeMoveMgr.getLayoutParam();
            layoutParams.format = PixelFormat.RGBA_8888;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            setSystemUiVisibility(SYSTEM_UI_FLAG_IMMERSIVE_STICKY | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            // Adds this view as its own window; the matching removeView is in stopPopup.
            wm.addView(WindowExoPlayerView.this, layoutParams);
            setKeepScreenOn(true);

            startLoadingAnimation();
            if (data != null) {
                // The HDMI receiver and media-router callback each register only when mirroring is
                // not allowed by the configuration and data.captureOn is false.
                startHDMIReceiver();
                startMediaRouterCallback();

                if (!ConfigurationManager.getAllowCapture(getContext()) && !data.captureOn) {
                    // A secure surface keeps the video out of screenshots and off non-secure
                    // displays; it is set only when capture is not allowed in the configuration
                    // and data.captureOn is false.
                    surfaceView.setSecure(true);
                }
                // Loading goes through SetContentsTask, which ends by preparing playback on the
                // main thread.
                setContents(data);
            }
        }
    }

    public void stopPopup() {
        // The current rate is saved only when rate use and rate saving are both enabled, so the
        // next start reads it back in SetContentsTask.
        if (ConfigurationManager.getPlayRateUse(getContext()) && ConfigurationManager.getSavePlayRate(getContext())) {
            ConfigurationManager.setPlayRate(getContext(), mCurrentPlayRate);
        }

        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.removeView(WindowExoPlayerView.this);
        }
        setKeepScreenOn(false);
        stopHDMIReceiver();
        stopMediaRouterCallback();

        // Must run before the player is released: it reads duration and position from device for
        // the final "close" report.
        stopAllTimerScheduler(); // timer scheduler 종료.
        initVariables(); // 모든 변수 초기화.
        if (device != null) {
            device.release();
            device = null;
        }

        // Undoes the microphone mute set in init.
        audioManager.setMicrophoneMute(false);
    }

    public void forceFullScreen() {
        setSystemUiVisibility(SYSTEM_UI_FLAG_IMMERSIVE_STICKY | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_STABLE
                | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * playCurTime is in seconds; a value that fails to parse or is not positive starts from the
     * beginning. Example: "95" gives mPlaySeekPosition 95,000 ms.
     */
    void preparePlayBack(String mrl, String playCurTime) {
        long seekPosition = 0;
        try {
            seekPosition = Long.parseLong(playCurTime);
        } catch (NumberFormatException e) {
        }

        if (seekPosition > 0) {
            mPlaySeekPosition = seekPosition * 1000; // millisecond
        } else {
            mPlaySeekPosition = 0;
        }

        setPlayReady(mrl, mPlaySeekPosition);
    }

    /**
     * Takes seconds and stores milliseconds, and turns on the limit used by the seek bar,
     * fast-forward and the study timer.
     */
    void setMaxTime(long maxtime) {
        mUseMaxTime = true;
        mMaxTime = maxtime * 1000;
    }

    void notUseMaxTime() {
        mUseMaxTime = false;
    }

    void setPlayReady(String mrl, long seekPosition) {
        // DefaultDataSource covers file, content and HTTP sources, with the HTTP side sending the
        // "zoneplayer" user agent.
        mediaUri = Uri.parse(mrl);
        String userAgent = Util.getUserAgent(getContext().getApplicationContext(), "zoneplayer");
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(getContext().getApplicationContext(),
                new DefaultHttpDataSource.Factory().setUserAgent(userAgent));
        ProgressiveMediaSource mediaSource =
                new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(mediaUri));

        // With no player yet, because the surface has not been created, nothing is prepared or
        // started.
        if (device == null) {
            return;
        }
        // Cleared before prepare so the listener sends PREPARED again when this load becomes
        // ready.
        mPrepared = false;
        device.prepare(mediaSource);

        mRate.setText("X " + Lib.formatRateString(mCurrentPlayRate));

        // Parameters are applied only for a rate other than 1.0, the player's default.
        if (mCurrentPlayRate != 1.0f) {
            try {
                setPlaybackParams(mCurrentPlayRate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With a saved position the player seeks first; if the view is marked paused it stays
        // stopped with the spinner hidden and the play icon shown, otherwise it starts.
        if (seekPosition > 0) {
            device.seekTo(seekPosition);
            if (!mPaused) {
                device.setPlayWhenReady(true);
            } else {
                stopLoadingAnimation();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                    Drawable drawable = mPlayPause.getDrawable();
                    if (drawable instanceof Animatable) {
                        ((Animatable) drawable).start();
                    }
                } else {
                    mPlayPause.setImageResource(R.drawable.vector_play);
                }
            }
        } else {
            device.setPlayWhenReady(true);
        }

        // Cleared after use, so any later load starts playing on its own.
        mPaused = false;
    }

    /**
     * Scales the surface to fit inside the view at the video's aspect ratio. Example: a 1920x1080
     * view (ratio 1.78) with 640x480 video (1.33) keeps the height 1080 and sets the width to 1080
     * * 1.33 = 1440; a wider video keeps the width instead.
     */
    void changeSurfaceView() {
        double playerW = getWidth();
        double playerH = getHeight();
        double videoRatio = (double)mVideoWidth / (double)mVideoHeight;
        double playerRatio = playerW / playerH;
        double aX = playerW, aY = playerH;

        if (playerRatio < videoRatio) {
            aY = playerW / videoRatio;
        } else {
            aX = playerH * videoRatio;
        }
        // Rounded up so the fitted size never falls a pixel short of the view on either axis.
        aX = Math.ceil(aX);
        aY = Math.ceil(aY);

        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.width = (int)aX;
        lp.height = (int)aY;
        surfaceView.setLayoutParams(lp);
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

    void startPlayBack() {
        mPlaying = true;
        mPaused = false;
        if (device != null) {
            device.setPlayWhenReady(true);
        }
    }

    void seekTo(long pos) {
        // Only one seek at a time: while the previous seek has not reached the ready state, the
        // request is dropped.
        if (mBuffering) {
            return;
        }
        startLoadingAnimation();

        if (device != null) {
            // Targets inside the last 10 seconds are moved 10 seconds back: with a 600,000 ms
            // duration, 595,000 becomes 585,000, so a seek does not land right at the end.
            if (pos > (device.getDuration() - (10 * 1000))) {
                pos = pos - 10 * 1000;
            }

            // Cleared by BUFFERING_END when the player reports ready after the seek.
            mBuffering = true;
            device.seekTo((int) pos);
        }
    }

    void resumePlay() {
        // Acts only if the player is not already set to play, so a second call makes no duplicate
        // icon animation.
        if (device != null && !device.getPlayWhenReady()) {
            mPlaying = true;
            device.setPlayWhenReady(true);
            // The icon change is posted so it runs on the view's thread even when called from
            // elsewhere.
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                        Drawable drawable = mPlayPause.getDrawable();
                        if (drawable instanceof Animatable) {
                            ((Animatable) drawable).start();
                        }
                    } else {
                        mPlayPause.setImageResource(R.drawable.vector_pause);
                    }
                }
            });
        }
    }

    void pausePlay() {
        // Acts only if the player is set to play; the icon morph to play is posted the same way as
        // in resumePlay.
        if (device != null && device.getPlayWhenReady()) {
            mPlaying = false;
            device.setPlayWhenReady(false);
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                        Drawable drawable = mPlayPause.getDrawable();
                        if (drawable instanceof Animatable) {
                            ((Animatable) drawable).start();
                        }
                    } else {
                        mPlayPause.setImageResource(R.drawable.vector_play);
                    }
                }
            });
        }
    }

    void showOverlay() {
        // Any pending SHOW_OVERLAY is removed first so only one is queued; SHOW_PROGRESS starts
        // the once-a-second progress loop.
        mMediaPlayerHandler.removeMessages(SHOW_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(SHOW_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    void hideOverlay() {
        mMediaPlayerHandler.removeMessages(HIDE_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(HIDE_OVERLAY);
        // Removing SHOW_PROGRESS stops the progress loop while the controls are hidden.
        mMediaPlayerHandler.removeMessages(SHOW_PROGRESS);
    }

    /**
     * Updates the seek bar and both time labels and returns the position in milliseconds, or 0
     * when there is no player, the view is marked paused, or a seek is pending.
     */
    private int setOverlayProgress() {
        int position = 0;
        if (device != null && !mPaused) {
            if (mBuffering) {
                return 0;
            }

            position = (int) device.getCurrentPosition();
            int duration = (int) device.getDuration();

            rangeSeekBar.setCurrentValue(position);
            // Negative values are not written to the labels, so the previous text stays.
            if (position >= 0) {
                currentTime.setText(Lib.millisToString(position));
            }
            if (duration >= 0) {
                durationTime.setText(Lib.millisToString(duration));
            }
        }
        return position;
    }

    void stopAllTimerScheduler() {
        if (device != null) {
            // The final "close" report is sent first, while the player can still give its duration
            // and position.
            startSingleLMSSend("close", device.getDuration(), device.getCurrentPosition());
        }

        stopLMSSend();
        stopDRMSend();
        stopStudyTimer();
        stopRateTimer();
        stopDetectCaptureTimer();
        cancelScheduleSubtitle();
    }

    /**
     * Resets the playback flags and the DRM status counter, and sets the stored pause progress
     * back to 0.
     */
    void initVariables() {
        mPlaying = false;
        mFinished = false;
        mPaused = false;
        drm_status = 0;

        ConfigurationManager.setPauseProgress(getContext(), 0);
    }

    void setContents(ZonePlayerData data) {
        // Runs on the thread pool, so it does not wait behind other AsyncTasks on the default
        // serial executor.
        new SetContentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * The background step sets the local flag and prepares subtitles; the main-thread step chooses
     * the source, limits and rate, then prepares playback.
     */
    private class SetContentsTask extends AsyncTask<ZonePlayerData, Void, Void> {
        ZonePlayerData playerData;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears any subtitle text left from an earlier load before the new subtitles are
            // fetched.
            subtitlesView.setText("");
        }

        @Override
        protected Void doInBackground(ZonePlayerData... inputs) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            playerData = inputs[0];

            // A local file keeps its local subtitles, so the mode is known before they are read.
            mLocalPlay = isLocalData(playerData.mrl);
            if (ConfigurationManager.getUseSubtitles(getContext())) {
                // Runs off the main thread because remote subtitles are downloaded to cache files
                // here.
                setSubtitlesBundles();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // When a downloaded copy of this lecture exists, data.mrl is pointed at it first, so
            // the mode below is worked out from the final source.
            ZoneDownloadData zoneDownloadData = getDownloadData(playerData);
            if (zoneDownloadData != null) {
                applyZoneDownloadData(zoneDownloadData);
            }
            mLocalPlay = isLocalData(playerData.mrl);
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The mode icon shows a file for local playback and a network icon for
                    // streaming.
                    ivMode.setImageResource(mLocalPlay ? R.drawable.ic_insert_drive_file : R.drawable.ic_cell_wifi);
                }
            });

            // Both values arrive as strings; one that fails to parse leaves the field at its
            // previous value.
            try {
                mStudyTime = Long.parseLong(playerData.studyTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            try {
                mMaxTime = Long.parseLong(playerData.progressTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // progressTime is in seconds; a positive value turns on the seek limit (setMaxTime
            // converts it to milliseconds), and 0 or less turns the limit off.
            if (mMaxTime > 0) {
                setMaxTime(mMaxTime);
            } else {
                notUseMaxTime();
            }

            if (ConfigurationManager.getPlayRateUse(getContext())) {
                // The saved rate is capped at mCurrentRateMax (2.0) but otherwise used as stored;
                // with rate use off playback is always 1.0.
                mCurrentPlayRate = ConfigurationManager.getPlayRate(getContext()) > mCurrentRateMax ?
                        mCurrentRateMax : ConfigurationManager.getPlayRate(getContext());
            } else {
                mCurrentPlayRate = 1.0f;
            }

            preparePlayBack(playerData.mrl, playerData.playCurTime);
        }
    }

    /**
     * Rebuilds data.arrayListSubtitles with only the usable entries, numbered from 0: local
     * playback keeps entries with a path, streaming downloads each URL to a cache file and keeps
     * it only when getSubtitlesFile returns 0. Example: three URLs where the second fails leaves
     * IDs 0 and 1.
     */
    public void setSubtitlesBundles() {
        ArrayList<SubtitlesData> arrayList = new ArrayList<>();
        File file;
        if (mLocalPlay) {
            int id = 0;
            for (SubtitlesData subtitlesData : data.arrayListSubtitles) {
                if (StringUtil.isNotBlank(subtitlesData.subtitlesPath)) {
                    subtitlesData.subtitlesID = id;
                    arrayList.add(subtitlesData);
                    id++;
                }
            }
        } else {
            int id = 0;
            for (SubtitlesData subtitlesData : data.arrayListSubtitles) {
                if (StringUtil.isNotBlank(subtitlesData.subtitlesURL)) {
                    file = mSubtitlesFileMgr.createCacheFile(getContext(), subtitlesData.subtitlesURL);
                    if (mSubtitlesFileMgr.getSubtitlesFile(subtitlesData.subtitlesURL, file) == 0) {
                        subtitlesData.subtitlesID = id;
                        subtitlesData.subtitlesPath = file.getAbsolutePath();
                        arrayList.add(subtitlesData);
                        id++;
                    }
                }
            }
        }

        // The list is cleared and refilled in place, so anything else holding the same list sees
        // only the usable entries.
        data.arrayListSubtitles.clear();
        data.arrayListSubtitles.addAll(arrayList);

        // The track gets the list only when at least one entry remains; otherwise subtitles are
        // marked absent and no polling starts.
        if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
            mSmiTrack.setTimeProvider(mMediaTimeProvider, data.arrayListSubtitles);
        } else {
            mExistSubtitles = false;
        }
    }

    boolean isLocalData(String mrl) {
        return StringUtil.isNotBlank(mrl) &&
                (StringUtil.startsWith(mrl, "content") || StringUtil.startsWith(mrl, "http://localhost") || StringUtil.startsWith(mrl, "file://"));
    }

    /**
     * Links the subtitle track to this view: initialization calls go to the listener, the timing
     * methods are inert, and readiness and text arrive through onPrepared and onData.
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
        public void scheduleUpdate(OnMediaTimeListener listener, final ArrayList<SubtitlesData> arrayList) {
            if (listener != null) {
                listener.initialize(arrayList);
            }
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
            // empty
        }

        @Override
        public long getCurrentTimeUs(boolean precise, boolean monotonic) throws IllegalStateException {
            return 0;
        }

        @Override
        public void notifyAt(long timeUs, OnMediaTimeListener listener) {
            // empty
        }

        @Override
        public void onPrepared(int subtitlesIndex) {
            // Only the first subtitle index marks subtitles as present.
            if (subtitlesIndex == 0) {
                mExistSubtitles = true;
            }
        }

        @Override
        public void onPrepared(int subtitlesIndex, final ArrayList<SubtitlesData> arrayList) {
            // When the first subtitle set is ready, a selected index other than 0 is reloaded on
            // the main thread, and position polling starts.
            if (subtitlesIndex == 0) {
                mExistSubtitles = true;

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> tempArrayList = new ArrayList<String>();
                        for (int i = 0; i < arrayList.size(); i++) {
                            tempArrayList.add(arrayList.get(i).subtitlesTitle);
                        }
                        if (data.subtitlesIndex > 0) {
                            mSmiTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });
                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SmiData smiData) {
            // Subtitle text is HTML, so markup in the cue is rendered rather than shown as text.
            subtitlesView.setText(Html.fromHtml(smiData.getText()));
        }
    }

    void startStudyTimer() {
        // Also marks playback as running; a timer that already exists is kept, so repeated
        // PREPARED messages never double the count.
        mPlaying = true;
        if (timerTimes == null) {
            timerTimes = new Timer();
            // First tick after 1 second, then every second, so mStudyTime counts whole seconds.
            timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
        }
    }

    void stopStudyTimer() {
        if (timerTimes != null) {
            timerTimes.cancel();
            timerTimes = null;
        }
    }

    /**
     * Runs on the timer thread, reading flags and the player that the main thread also changes.
     */
    class TimesTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mPlaying && !mFinished) {
                mStudyTime++;
            }

            // With the limit on, the furthest point reached is kept: playing to 125,000 ms when
            // mMaxTime is 120,000 raises it to 125,000, so later seeks may go that far.
            if (mUseMaxTime && !mFinished) {
                long current = device.getCurrentPosition();
                if (current > mMaxTime) {
                    mMaxTime = current;
                }
            }
        }
    }

    /**
     * Delay and interval are seconds; an interval of 0 turns reporting off, anything under 10
     * becomes 10, and a running LMS timer is replaced.
     */
    void startLMSSend(long delay, long interval) {
        if (interval == 0) {
            return;
        }

        stopLMSSend();
        timerLMS = new Timer();
        interval = interval < 10 ? 10 : interval;
        timerLMS.schedule(new LMSTimerTask(), delay * 1000, interval * 1000);
    }

    void stopLMSSend() {
        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    /**
     * Periodic "play" report to the LMS URL with duration, position and furthest point in seconds,
     * plus the normal and rate counters.
     */
    class LMSTimerTask extends TimerTask {
        @Override
        public void run() {
            // No report when the player is gone, the view is paused, playback has finished, there
            // is no context, or there is no data.
            if (device == null) {
                return;
            }
            // 만약 player 가 일시정지되었다면,
            // LMS 를 보내지 않고, 그냥 return 해버린다.
            if (mPaused) {
                return;
            }
            // 만약 동영상 플레이가 끝났으면 lms 를 보내지 않는다.
            if (mFinished) {
                return;
            }

            if (getContext() == null) {
                return;
            }

            final long duration = device.getDuration();
            final long current = device.getCurrentPosition();

            if (data == null) {
                return;
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("site-id", data.siteID);
            params.put("user-id", data.userID);
            try {
                if (StringUtil.isNotBlank(data.extInfo)) {
                    // ext-info is URL-encoded as EUC-KR before it goes into the parameters.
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

            // With an interval over 30 seconds the request is tried up to 5 times, 1 second apart,
            // until the body contains "1"; a null response is retried at once without the pause.
            // Shorter intervals send once and ignore the answer.
            if (Integer.parseInt(data.lmsTime.trim()) > 30) {
                SimpleHttpResponse response;
                for (int i = 0; i < 5; i++) {
                    response = HttpUtil.with().get(data.lmsURL, null, params, data.cookie);
                    if (response != null && response.getHttpResponseBody() != null) {
                        if (StringUtil.contains(new String(response.getHttpResponseBody()), "1")) {
                            break;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                HttpUtil.with().get(data.lmsURL, null, params, data.cookie);
            }

            // The counters are reset after each report, so every report carries only the time
            // since the previous one.
            if (data != null) {
                data.mNormalTime = 0;
                data.mRateTime = 0;
            }
        }
    }

    /**
     * Called with seconds. Saves progress for a local file that has a file ID; percent is current
     * over duration, for example 300 of 600 gives 50, and the furthest point is stored only when
     * the limit is in use.
     */
    void saveLMSInfoToLocalDB(long duration, long current, long studyTime, long maxTime) {
        if (mLocalPlay && StringUtil.isNotBlank(data.fileID)) {
            int percent = (int)((float)current / (float)duration * 100);
            if (mUseMaxTime) {
                contentsDatabase.saveStudyProgress(data.fileID, Long.toString(current), Long.toString(studyTime), Long.toString(maxTime), percent);
            } else {
                contentsDatabase.saveStudyProgress(data.fileID, Long.toString(current), Long.toString(studyTime), null, percent);
            }
        }
    }

    /**
     * Starts only when capture is not allowed by the configuration and data.captureOn is false; it
     * checks every 3 seconds after a 3-second delay, and an existing timer is kept.
     */
    void startDetectCaptureTimer() {
        if (data == null) {
            return;
        }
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

    class DetectCaptureTask extends TimerTask {
        // package names whose running process stops playback
        final String[] detectProcess = {
                "com.rsupport",
                "com.ahranta.android.scrd.m",
                "com.samsung.smartviewad",
                "com.samsung.smartview",
        };

        @Override
        public void run() {
            // Every listed package is checked on each run; a match posts a pause and the detection
            // message to the main thread.
            for (String process: detectProcess) {
                if (Lib.isRunningProcess(getContext(), process)) {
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
     * Same scheme as startLMSSend: seconds, 0 turns it off, a 10-second floor on the period, and
     * an existing DRM timer is replaced.
     */
    void startDRMSend(long delay, long interval) {
        if (interval == 0) {
            return;
        }

        stopDRMSend();
        timerDRM = new Timer();
        interval = interval < 10 ? 10 : interval;
        timerDRM.schedule(new DRMTimerTask(), delay * 1000, interval * 1000);
    }

    void stopDRMSend() {
        if (timerDRM != null) {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    class DRMTimerTask extends TimerTask {
        @Override
        public void run() {
            // Unlike the LMS task this does not check pause or the player, so checks continue
            // while paused until playback finishes.
            if (data == null || mFinished || getContext() == null) {
                return;
            }

            final HashMap<String, String> params = new HashMap<>();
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
            // The status starts at 0 after initVariables and goes up by one per request; the mode
            // tells the server whether playback is local or streaming.
            params.put("status", String.valueOf(drm_status++));
            params.put("mode", mLocalPlay ? "DRM" : "STREAMING");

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
            // A null response or body changes nothing; a blank body is treated as a DRM error; a
            // body that is not JSON is logged and ignored; JSON goes to parseDRMResponse.
            if (response != null && response.getHttpResponseBody() != null) {
                String resultString = new String(response.getHttpResponseBody());
                if (StringUtil.isNotBlank(resultString)) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(resultString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    parseDRMResponse(jsonObject);
                } else {
                    dialogDRMError(null);
                }
            }
        }
    }

    void parseDRMResponse(final JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                // Missing fields become null, so a response without "code" never matches "0"
                // below.
                String code = jsonObject.has("code") ? jsonObject.getString("code") : null;
                String message = jsonObject.has("message") ? jsonObject.getString("message") : null;

                // A code of "0" is treated as denial: dialogDRMError pauses playback on the main
                // thread and the popup service stops. A body with no code, or any other code, is left alone.
                if (StringUtil.equals(code, "0")) {
                    dialogDRMError(message);
                }
            } catch (JSONException e) {
                // A field that cannot be read as a string is only logged, and playback goes on.
                Lib.log("drm auth response json fail: " + jsonObject.toString());
            }
        }
    }

    void scheduleSubtitleListener() {
        // Nothing is scheduled until the time provider has marked subtitles as present.
        if (!mExistSubtitles) {
            return;
        }

        // The subtitle view follows the subtitles setting, but polling starts either way.
        if (ConfigurationManager.getUseSubtitles(getContext())) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    subtitlesView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    subtitlesView.setVisibility(View.GONE);
                }
            });
        }

        // Any queued poll is removed first so only one SCHEDULE_SUBTITLE loop runs.
        mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
        mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 0);
    }

    void cancelScheduleSubtitle() {
        if (!mExistSubtitles) {
            return;
        }
        mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
    }

    /**
     * One-off report (for example "close" or "end") sent on a new thread; duration and current are
     * in milliseconds and become seconds here.
     */
    void startSingleLMSSend(final String mode, final long duration, final long current) {
        if (data == null || getContext() == null) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Local progress is saved before the network report and does not depend on an LMS
                // URL being set.
                saveLMSInfoToLocalDB(duration / 1000, current / 1000, mStudyTime, mMaxTime / 1000);

                if (StringUtil.isNotBlank(data.lmsURL)) {
                    HashMap<String, String> params = new HashMap<>();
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

                    boolean success = false;
                    int lmsTime = 0;
                    try {
                        // An interval that fails to parse becomes 0, so the single-attempt branch
                        // is used.
                        lmsTime = Integer.parseInt(data.lmsTime);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // Same retry rule as LMSTimerTask, but the result is recorded: success means a
                    // body containing "1".
                    if (lmsTime > 30) {
                        SimpleHttpResponse response;
                        for (int i = 0; i < 5; i++) {
                            response = HttpUtil.with().get(data.lmsURL, null, params, data.cookie);
                            if (response != null && response.getHttpResponseBody() != null) {
                                if (StringUtil.contains(new String(response.getHttpResponseBody()), "1")) {
                                    success = true;
                                    break;
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        SimpleHttpResponse response = HttpUtil.with().get(data.lmsURL, null, params, data.cookie);
                        if (response != null && response.getHttpResponseBody() != null) {
                            if (StringUtil.contains(new String(response.getHttpResponseBody()), "1")) {
                                success = true;
                            }
                        }
                    }

                    // A failed report is stored in the local LMS database with its send time, so
                    // the data is not lost.
                    if (!success) {
                        LMSDTO dto = new LMSDTO();
                        dto.setLmsID(-1);
                        dto.setUserID(data.userID);
                        dto.setCourseID(data.courseID);
                        dto.setLectureID(data.lectureID);
                        dto.setLmsURL(data.lmsURL);
                        dto.setLmsTime(data.lmsTime);
                        dto.setExtInfo(data.extInfo);
                        dto.setDurationTime((int) (duration / 1000));
                        dto.setCurrentTime((int) (current / 1000));
                        dto.setProgressTime((int) (mMaxTime / 1000));
                        dto.setNormalTime(getNormalTime());
                        dto.setRateTime(getRateTime());
                        dto.setBookmarkList(makeBookmarkList());
                        dto.setDeviceInfo(Lib.getDeviceUUID(getContext()));
                        dto.setMode(mode);
                        dto.setSendTime(System.currentTimeMillis());
                        final int ret = LMSDBHelper.with(getContext()).insert(dto);
                        if (ConfigurationManager.getDebug(getContext())) {
                            mAsyncTaskHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Lib.toaster(getContext(), "LMSDBHelper.insert: " + ret);
                                }
                            });
                        }
                    }

                    // Study time and the furthest point are reset after the report, together with
                    // the rate counters; this only happens when an LMS URL is set.
                    mStudyTime = 0;
                    mMaxTime = 0;

                    if (data != null) {
                        data.mNormalTime = 0;
                        data.mRateTime = 0;
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Builds a JSON array of {title, time} from the bookmarks and URL-encodes it as EUC-KR; if
     * that encoding were missing, an empty string is returned.
     */
    private String makeBookmarkList() {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;
        for (BookmarkData bookmarkData : data.arrayListBookmark) {
            jsonObject = new JSONObject();
            try {
                jsonObject.put("title", bookmarkData.title);
                jsonObject.put("time", bookmarkData.startTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }

        try {
            return URLEncoder.encode(jsonArray.toString(), "EUC-KR");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    void startHDMIReceiver() {
        // Registers at most once, and only when mirroring is not allowed by the configuration and
        // data.captureOn is false.
        if (hdmiReceiver != null) {
            return;
        }
        if (data == null) {
            return;
        }
        if (!ConfigurationManager.getAllowMiracast(getContext()) && !data.captureOn) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.HDMI_PLUGGED");
            intentFilter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
            hdmiReceiver = new HDMIPluggedReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().registerReceiver(hdmiReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                getContext().registerReceiver(hdmiReceiver, intentFilter);
            }
        }

    }

    void stopHDMIReceiver() {
        // Checks the same conditions as startHDMIReceiver, so only a receiver registered under
        // them is unregistered.
        if (data == null) {
            return;
        }
        if (!ConfigurationManager.getAllowMiracast(getContext()) && !data.captureOn) {
            if (hdmiReceiver != null) {
                getContext().unregisterReceiver(hdmiReceiver);
                hdmiReceiver = null;
            }
        }
    }

    class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") ||
                        StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                    // The "state" extra is true when a cable is connected; only then is playback
                    // paused and the service stopped.
                    boolean isHdmi = intent.getBooleanExtra("state", false);
                    if (isHdmi) {
                        pausePlay();
                        dialogMiracastDetect();
                    }
                }
            }
        }
    }

    void startMediaRouterCallback() {
        // Registers at most once; the route selected right now is checked first, so a display that
        // is already connected stops playback at once.
        if (mMediaRouter != null && mMediaRouterCallback != null) {
            return;
        }
        if (data == null) {
            return;
        }
        if (!ConfigurationManager.getAllowMiracast(getContext()) && !data.captureOn) {
            mMediaRouter = (MediaRouter)getContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);
            if (mMediaRouter != null) {
                MediaRouter.RouteInfo routeInfo = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
                if (routeInfo.getPresentationDisplay() != null) {
                    pausePlay();
                    dialogMiracastDetect();
                }
            }

            // Later changes to the live-video route are watched too: as soon as a presentation
            // display appears, playback pauses and the service stops.
            mMediaRouterCallback = new MediaRouter.SimpleCallback() {
                @Override
                public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                    if (info.getPresentationDisplay() != null) {
                        pausePlay();
                        dialogMiracastDetect();
                    }
                }
            };
            mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
        }
    }

    void stopMediaRouterCallback() {
        // Removes the callback only under the same conditions that registered it.
        if (mMediaRouter == null || mMediaRouterCallback == null) {
            return;
        }
        if (data == null) {
            return;
        }
        if (!ConfigurationManager.getAllowMiracast(getContext()) && !data.captureOn) {
            mMediaRouter.removeCallback(mMediaRouterCallback);
            mMediaRouterCallback = null;
        }
    }

    void toast(String message) {
        if (getContext() == null) {
            return;
        }
        // The previous toast is cancelled so messages replace each other instead of queuing.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    ImageView ivMode;
    View view_layout;

    /**
     * The float counters are truncated when reported: 12.8 seconds is sent as 12.
     */
    int getNormalTime() {
        return (int) data.mNormalTime;
    }

    int getRateTime() {
        return (int) data.mRateTime;
    }

    /**
     * Play rate 설정 시작
     */
    static final float UNIT_RATE_TIME = 0.4f;
    /**
     * Each tick adds 0.4 every 400 ms, so the normal counter advances by one per second of
     * playback and the rate counter by the playback rate. They are reported truncated to int.
     */
    static final int PERIOD_RATE_TIME = 400; // 0.4 second

    void startRateTimer() {
        // Any running rate timer is stopped first, so a replay's new PREPARED does not leave two
        // running; it ticks at once and then every 400 ms.
        stopRateTimer();
        if (mTimerRateTime == null) {
            mTimerRateTime = new Timer();
            mTimerRateTime.schedule(new RateTimerTask(), 0, PERIOD_RATE_TIME);
        }
    }

    void stopRateTimer() {
        if (mTimerRateTime != null) {
            mTimerRateTime.cancel();
            mTimerRateTime = null;
        }
    }

    class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mPlaying && !mFinished && !mPaused) {
                // Rate time grows by the normal amount times the playback rate. Both are reset
                // after each LMS send.
                data.mNormalTime += UNIT_RATE_TIME;
                data.mRateTime += mCurrentPlayRate * UNIT_RATE_TIME;
            }
        }
    }

    /**
     * Steps the rate by 0.1 and rounds it through formatRateString; a result outside [RATE_MIN,
     * mCurrentRateMax] undoes the step. Example: 2.0 + 0.1 = 2.1 is above 2.0, so the rate goes
     * back to 2.0 and nothing changes.
     */
    void setRateDelta(boolean up) {
        if (up) {
            mCurrentPlayRate += 0.1f;
        } else {
            mCurrentPlayRate -= 0.1f;
        }
        float tempRate = Float.parseFloat(Lib.formatRateString(mCurrentPlayRate));
        // The stored rate keeps its unrounded sum while the player and the label get the rounded
        // value.
        if (RATE_MIN <= tempRate && mCurrentRateMax >= tempRate) {
            try {
                setPlaybackParams(tempRate);
                mRate.setText(String.format("X %s", tempRate));
            } catch (Exception e) {
                e.printStackTrace();
                toast(getContext().getString(R.string.toast_speed_fail));
            }
        } else {
            if (up) {
                mCurrentPlayRate -= 0.1f;
            } else {
                mCurrentPlayRate += 0.1f;
            }
        }
    }

    /**
     * Both rate buttons also show the overlay, which shows the new label and starts the progress
     * loop.
     */
    public void onRateUp() {
        setRateDelta(true);
        showOverlay();
    }

    public void onRateDown() {
        setRateDelta(false);
        showOverlay();
    }

    void setPlaybackParams(float rate) {
        // On API 24 and up, rates above 1.0 are lowered by 0.0000001 before use: 1.5 becomes
        // 1.4999999.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && rate > 1.0f) {
            rate = rate - 0.0000001f;
        }

        try {
            PlaybackParameters param = new PlaybackParameters(rate);
            device.setPlaybackParameters(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes position and study time (in seconds) and the furthest point back into data, stops the
     * popup service, and opens MediaPlayer2Activity with the same data in a new task.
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

            Intent intent = null;
            // offRatePlay and every decoder mode return to MediaPlayer2Activity.
            if (data.offRatePlay) {
                MediaPlayer2Activity.setContentsData(data);
                intent = new Intent(mContext, MediaPlayer2Activity.class);
            } else {
                if (ConfigurationManager.getDecoderMode(mContext) == 0) {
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
            }
            // Every branch above sets intent, so it is never null here.
            intent.setAction(ACTION_RETURN_FROM_POPUP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    };

    final View.OnClickListener mFinishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closing only stops the popup service; nothing is saved here.
            new PopupPlayerService().stopService(getContext());
        }
    };

    final RangeSeekBar.OnRangeSeekBarChangeListener seekBarChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
            // empty
        }

        @Override
        public void onStopTrackingTouch(RangeSeekBar bar, Object value) {
            int target = (int)value;
            if (mUseMaxTime) {
                if (target > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(target);
                    setOverlayProgress();
                    currentTime.setText(Lib.millisToString(target));
                }
            } else {
                seekTo(target);
                setOverlayProgress();
                currentTime.setText(Lib.millisToString(target));
            }
        }
    };

    final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (device == null) {
                initPlayer();
            }
            device.setVideoSurfaceHolder(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {}
    };

    final View.OnClickListener mFastRewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rewinds by mSkipTime seconds and stops at 0: with a 10-second step at 5,000 ms the
            // target is 0.
            long pos = device.getCurrentPosition();
            pos -= (mSkipTime * 1000);
            if (pos < 0) {
                pos = 0;
            }
            seekTo(pos);
        }
    };

    final View.OnClickListener mFastForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Forwards by mSkipTime seconds, clamped to mMaxTime when the limit is on; without it,
            // seekTo's last-10-seconds rule still applies.
            long pos = device.getCurrentPosition();
            pos += (mSkipTime * 1000);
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

    final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Chooses from the player's own playWhenReady rather than mPlaying, then shows the
            // overlay.
            if (device.getPlayWhenReady()) {
                pausePlay();
            } else {
                resumePlay();
            }
            showOverlay();
        }
    };

    void dialogDRMError(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The server message is shown when present, otherwise the default DRM error text.
                if (StringUtil.isNotBlank(message)) {
                    toast(message);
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

    void dialogMiracastDetect() {
        // The message is posted to the main thread, but the pause and the service stop run on the
        // caller's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(getResources().getString(R.string.dialog_message_miracast_detect));
            }
        });
        pausePlay();
        new PopupPlayerService().stopService(getContext());
    }

    void dialogCaptureDetect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(getResources().getString(R.string.dialog_message_detect_capture));
            }
        });
        // The detection timer is stopped first so later runs do not raise the same detection
        // again.
        stopDetectCaptureTimer();
        pausePlay();
        new PopupPlayerService().stopService(getContext());
    }

    private void dialogEndReached() {
        // Stops the subtitle poll, the LMS and DRM timers and the study timer before asking
        // whether to replay or close.
        cancelScheduleSubtitle();
        stopLMSSend();
        stopDRMSend();
        stopStudyTimer();
        PopupDialog.with(getContext(),
                0,
                0,
                getResources().getString(R.string.dialog_message_end_reached),
                getResources().getString(R.string.replay_first),
                getResources().getString(R.string.close),
                WindowExoPlayerView.this,
                new PopupDialogListener() {
                    @Override
                    public void onDialog(int requestCode, int resultCode, int which) {
                        // Choice 0 replays from the start. The timers stopped above come back
                        // through PREPARED, sent once more when playback is ready again. Choice 1
                        // sends a final "end" report and closes.
                        if (which == 0) {
                            // Replay resets the flags, clears mPrepared so PREPARED is sent again,
                            // and seeks straight to 0 without going through seekTo's end-of-media
                            // rule.
                            initVariables();
                            mPrepared = false;
                            startLoadingAnimation();
                            if (device != null) {
                                device.seekTo(0);
                            }
                            resumePlay();
                        } else if (which == 1) {
                            if (device != null) {
                                long duration = device.getDuration();
                                long current = device.getCurrentPosition();
                                startSingleLMSSend("end", duration, current); // 최종 진행상황을 전송한다(mode=end).
                            }
                            new PopupPlayerService().stopService(getContext());
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Dismissing the dialog closes the popup the same way as the close choice,
                        // but without the final report.
                        new PopupPlayerService().stopService(getContext());
                    }
                });
    }

    void dialogError(final int errorCode) {
        // The error code is shown in front of the message.
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(errorCode + " " + getResources().getString(R.string.dialog_message_error_finish));
            }
        });
    }

    public void showInfo(String message, int duration) {
        // A blank message is ignored; otherwise it fades after duration milliseconds, and any
        // earlier fade is pushed back by removing it.
        if (StringUtil.isBlank(message)) {
            return;
        }
        playerInfo.setVisibility(View.VISIBLE);
        playerInfo.setText(message);
        mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
        mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    /**
     * Shows the message with no fade scheduled, so it stays until hideInfo is called.
     */
    private void showInfo(String message) {
        playerInfo.setVisibility(View.VISIBLE);
        playerInfo.setText(message);
        mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
    }

    private void hideInfo(int duration) {
        mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    private void hideInfo() {
        hideInfo(0);
    }

    private void fadeOutInfo() {
        // Ends INVISIBLE rather than GONE, so the info view keeps its space in the layout.
        if (playerInfo.getVisibility() == View.VISIBLE) {
            playerInfo.startAnimation(fadeOut);
            playerInfo.setVisibility(View.INVISIBLE);
        }
    }

    final Player.Listener mPlayerEventListener = new Player.Listener() {
        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // The size is stored for changeSurfaceView, and the refit runs on the handler rather
            // than in the player callback.
            mVideoWidth = videoSize.width;
            mVideoHeight = videoSize.height;
            mMediaPlayerHandler.sendEmptyMessage(SURFACE_SIZE);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Ready states are also passed to the player wrapper's own handler.
            if (Player.STATE_READY == playbackState) {
                if (device != null) {
                    device.patchonPlayerStateChanged(playWhenReady, playbackState);
                }
            }

            // PREPARED is sent the first time the player becomes ready with playWhenReady set
            // after a load (or a replay), unless a seekTo from this class is pending. A resume or
            // a rebuffer does not send it again, so the timers and schedules it starts run on.
            if (Player.STATE_READY == playbackState && playWhenReady) {
                if (!mBuffering && !mPrepared) {
                    mPrepared = true;
                    mMediaPlayerHandler.sendEmptyMessage(PREPARED);
                }
                // Every ready-and-playing state clears the seek flag through BUFFERING_END and
                // shows the pause icon.
                mPlaying = true;
                mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                    Drawable drawable = mPlayPause.getDrawable();
                    if (drawable instanceof Animatable) {
                        ((Animatable) drawable).start();
                    }
                } else {
                    mPlayPause.setImageResource(R.drawable.vector_pause);
                }
            } else if (Player.STATE_READY == playbackState) {
                // A seek made while paused ends here, with the player ready and still paused.
                mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);
            } else if (Player.STATE_IDLE == playbackState) {
                // An idle state stops the popup service and shows the media URI in an error
                // message.
                new PopupPlayerService().stopService(getContext());
                if (mediaUri != null) {
                    Lib.toaster(getContext(), "media error: " + mediaUri.toString(), Toast.LENGTH_LONG);
                } else {
                    Lib.toaster(getContext(), "media error");
                }
            } else if (Player.STATE_ENDED == playbackState) {
                // The end dialog opens 500 ms after the player reports the end of the media.
                mMediaPlayerHandler.sendEmptyMessageDelayed(END_REACHED, 500);
            }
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

    ZoneDownloadData getDownloadData(ZonePlayerData data) {
        if (data == null) {
            return null;
        }

        if (StringUtil.isNotBlank(data.mrl) &&
                (StringUtil.startsWith(data.mrl, "http://localhost") || StringUtil.startsWith(data.mrl, "file://"))) {
            return null;
        }

        if (StringUtil.isNotBlank(data.siteID) && StringUtil.isNotBlank(data.courseID) && StringUtil.isNotBlank(data.lectureID)) {
            return contentsDatabase.getFileInfoDetail(data.siteID, data.courseID, data.lectureID);
        } else {
            return null;
        }
    }

    void applyZoneDownloadData(ZoneDownloadData zoneDownloadData) {
        String mrl = zoneDownloadData.isCert > 0 ? "http://localhost:" + IMGApplication.mZoneHttpDPort + zoneDownloadData.filePath :
                "file://" + zoneDownloadData.filePath;
        data.mrl = mrl;
        data.fileID = String.valueOf(zoneDownloadData.fileID);
    }
}
