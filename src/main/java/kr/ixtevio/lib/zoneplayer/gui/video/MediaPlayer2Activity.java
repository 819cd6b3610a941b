/*
 * Plays a video in full screen with android.media.MediaPlayer drawing into a SurfaceView, with
 * overlay controls, touch gestures (seek, volume, brightness, pinch zoom), subtitles, A-B repeat,
 * playback rate and switching to the previous or next lecture. Playback data comes from the
 * launching intent or from the static data set by setContentsData. InitializeAsyncTask resolves it
 * off the main thread and prepares the player asynchronously; onPrepared then posts PREPARED or
 * PREPARED_SEEK to MediaPlayerHandler, which starts playback and the timers. Timer threads count
 * study time, add up rate time, send periodic LMS and DRM requests and look for capture apps,
 * sharing plain fields with the main thread. stopAllTimerScheduler cancels them all and sends one
 * final report.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media.session.MediaButtonReceiver;
import java.io.File;
import java.io.IOException;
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
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BottomSheetListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.popup.PopupPlayerService;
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
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.MoreBottomSheet;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayer2Activity extends AppCompatActivity implements
        BaseDialogListener,
        AuthorizationListener,
        IntentDataParserListener,
        BaseInterface,
        IntentDataDefine,
        MediaButtonIntentReceiver.HeadsetEventListener {

    private static final int SYSTEM_UI = 40;
    private static final int INIT_LIST = 11;
    /**
     * Posted when the repeat end is set. While mRepeatMode stays true, the handler checks the
     * position and reposts this message every second.
     */
    private static final int REPEAT_MODE = 10;
    /**
     * One hour in milliseconds. It is used while the seek bar is dragged or the more menu opens,
     * so FADE_OUT is pushed far enough out that the overlay stays up until a later call resets the
     * timeout.
     */
    private static final int OVERLAY_INFINITE = 3600000;
    /**
     * Eight seconds: the usual delay before FADE_OUT hides the overlay. Each showOverlay call with
     * a nonzero timeout starts it again.
     */
    private static final int OVERLAY_TIMEOUT = 8000;
    /**
     * What-codes for MediaPlayerHandler. Each must differ from every other code the handler
     * switches on, including REPEAT_MODE, END_REACHED and SCHEDULE_SUBTITLE declared nearby.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private static final int SURFACE_SIZE = 3;
    private static final int FADE_OUT_INFO = 4;
    private static final int PREPARED = 5;
    private static final int PREPARED_SEEK = 6;
    private static final int PREPARED_ERROR = 7;
    private static final int BUFFERING_START = 8;
    private static final int BUFFERING_END = 9;
    /**
     * The rate timer period in milliseconds. It must equal UNIT_RATE_TIME in seconds, because each
     * tick credits that many seconds. At 1.5x, 2.5 ticks per second add 1.0 s to mNormalTime and
     * 1.5 s to mRateTime.
     */
    private static final int PERIOD_RATE_TIME = 400;
    private static final float UNIT_RATE_TIME = 0.4f;

    /**
     * Posted one second after completion when the end alert setting is on. The handler then
     * releases audio focus and shows the end dialog.
     */
    private static final int END_REACHED = 12;
    /**
     * Subtitle polling message. The handler reposts it every 500 ms and passes the player position
     * to the subtitle track.
     */
    private static final int SCHEDULE_SUBTITLE = 13;
    private static final int SCHEDULE_CHECK_PLAY_ALERT = 14;

    /**
     * Session that receives hardware and headset media buttons. It is created in initMediaSession
     * from onCreate and released in onDestroy.
     */
    private MediaSessionCompat mMediaSessionCompat;
    /**
     * Used only below API 26 by changeAudioFocus; the listener does nothing when focus changes.
     */
    private android.media.AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    private AudioManager mAudioManager;

    /**
     * Pauses when audio output becomes noisy and resumes when a headset plug event reports a
     * nonzero state. pausePlay and resumePlay do nothing unless the player exists and is in the
     * opposite state, so repeated broadcasts change nothing further.
     */
    private class HeadsetStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            int state = intent.getIntExtra("state", 0); //0 = Unplugged, 1 = Plugged

            if (action == null) {
                return;
            }

            // The noisy broadcast carries no state extra, so it is matched by action alone; state
            // is only looked at for the plug action.
            if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                pausePlay();
            } else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                if (state != 0) {
                    resumePlay();
                }
            }
        }
    }

    /**
     * Pixels the finger must travel from the touch-down point, in either axis, before a seek,
     * volume or brightness gesture is chosen. Shorter moves end as a tap that toggles the overlay.
     */
    private static final int THRESHOLD = 80;
    /**
     * Display size modes that mRatioListener steps through in numeric order, wrapping from
     * SURFACE_ORIGINAL back to SURFACE_BEST_FIT. changeSurfaceSize switches on the current one,
     * held in mCurrentSize.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_HORIZONTAL = 1;
    private static final int SURFACE_FIT_VERTICAL = 2;
    private static final int SURFACE_FILL = 3;
    private static final int SURFACE_16_9 = 4;
    private static final int SURFACE_4_3 = 5;
    private static final int SURFACE_ORIGINAL = 6;

    private View mOverlayController;
    /**
     * Rate control panel. It is shown or hidden together with the other controls only when the
     * rate setting is on or the data allows rate play (offRatePlay false).
     */
    private View mOverlayControllerRight;
    // media contorller view -> play related
    private ImageView mPlayPause, mLock, mZoomReset, mRepeat, mFinish;
    private View mZoom, mMore, mSkipNext, mSkipPrev, mFastForward, mFastRewind;
    private TextView mRate;
    private StrokeTextView mTitle, mTime;
    private StrokeTextView mDuration;
    private StrokeTextView mZoomText;
    /**
     * Surface view
     */
    private SurfaceView surfaceView;
    /**
     * Surface holder
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Surface frame
     */
    private FrameLayout surfaceFrame;
    /**
     * The one player instance. It is created lazily in surfaceCreated or loadInitializer and reset
     * for each new source in setPlayReady. completeDestroy releases it, and so does PREPARED_ERROR
     * while in background, which is why most callers check for null first.
     */
    private MediaPlayer player;

    /**
     * Static, so it outlives the activity and is shared with setContentsData callers and the popup
     * handoff. Timer threads, background tasks and the main thread all read and replace it without
     * locking.
     */
    private static ZonePlayerData data;

    /**
     * True while the overlay is visible. showOverlay sets it and hideOverlay clears it;
     * unlockScreen clears it first so the next showOverlay runs the full show path.
     */
    boolean mShowing;
    int mUiVisibility;
    /**
     * While locked, touches only toggle the lock button, back is ignored, and the header and
     * control bars stay hidden.
     */
    private boolean mLocked;
    /**
     * Toggled by tapping either time label. setOverlayProgress then shows the time left instead of
     * the duration.
     */
    private boolean mDisplayRemainingTime;
    /**
     * Video size from the size-change callback, zero until the first report. changeSurfaceSize
     * returns without laying out while either value is zero.
     */
    private int mVideoHeight;
    private int mVideoWidth;
    // 컨텐츠 정지 포지션 관련
    private int mCurrentPosition;
    private View mBackgroundLayout;
    /**
     * mPlaying gates the study and rate counters and PREPARED_ERROR. mPaused marks that the
     * activity went through onPause, not a user pause; most dialog methods refuse to show while it
     * is set.
     */
    private boolean mPlaying;
    private boolean mPaused;
    /**
     * Set by finishActivity. Timer tasks stop counting or reporting once it is true.
     */
    private boolean mFinished;
    /**
     * 미디어 플레이어의 Prepared flag
     */
    private boolean mPrepared;
    /**
     * Container of the repeat button, shown only when the repeat button setting is on.
     */
    private View mRepeatLayout;
    /**
     * Shows the position and holds the repeat range. PREPARED and PREPARED_SEEK set its range to
     * 0..duration in milliseconds.
     */
    private RangeSeekBar<Integer> mSeekBar;
    /**
     * mRepeatMode turns true only after both ends are set. mRepeatStart and mRepeatEnd are
     * positions in milliseconds, set to -1 by a repeat reset and to 0 by initVariables.
     */
    private boolean mRepeatMode;
    private long mRepeatStart;
    private long mRepeatEnd;
    /**
     * Set once the capture dialog shows. DetectCaptureTask then cancels its timer, and
     * dialogCaptureDetect does not show a second dialog.
     */
    private boolean isViewCaptureAlert;

    /**
     * Set once the mirroring dialog shows. It blocks further mirroring dialogs and makes PREPARED
     * and PREPARED_SEEK return before starting playback.
     */
    private boolean isViewMiracastAlert;
    protected ProgressBar mDialogVolumeProgressBar, mDialogBrightnessProgressBar;
    protected TextView mDialogVolumeTextView, mDialogBrightnessTextView;
    protected ImageView mDialogVolumeImageView, mDialogBrightnessImageView;
    protected TextView mDialogSeekTime;
    protected TextView mDialogCurrentTime;
    protected Dialog mProgressDialog;
    protected ImageView mDialogIcon;
    /**
     * Created on the main thread during construction, so runnables posted from timer threads and
     * background tasks run on the UI thread.
     */
    private Handler mAsyncTaskHandler = new Handler();
    /**
     * Down time of the last key dispatchKeyEvent acted on. Key events whose down time is less than
     * 300 ms after it are consumed and ignored.
     */
    long keyDownTime;
    /**
     * Music stream volume captured by getHardwareSettings on a fresh start.
     * restoreHardwareSettings writes it back in completeDestroy when the restore setting is on.
     */
    private int restoreVolume;
    protected Dialog mBrightnessDialog;
    /**
     * Window brightness from 0.01 to 1, chosen by the brightness gesture or loaded in onResume.
     * onPause saves it when the use-brightness setting is off.
     */
    float playerBrightness;
    private ProgressBar mLoading;
    /**
     * Computed in loadInitializer to choose between starting InitializeAsyncTask and the network
     * warning dialog, then reset to false at the end of that method.
     */
    private boolean mNetworkAllowed;
    /**
     * Keeps at most one network change dialog up; cleared when that dialog is answered.
     */
    private boolean mNetworkChangeAlert;

    /**
     * Set by seekTo and cleared by BUFFERING_END after the seek completes. While it is set,
     * setOverlayProgress returns 0 without touching the views, so the bar does not jump back to
     * the old position mid-seek.
     */
    private boolean mBuffering;
    /**
     * Set when the activity comes back from the popup player. The next seekTo skips the ten-second
     * end rule once and clears it.
     */
    private boolean mReturnToPopup;

    private StrokeTextView mSubtitlesView;
    /**
     * True when the data carries a progress time. Seeks past mMaxTime are then refused and clamped
     * to it.
     */
    private boolean mUseMaxTime;
    private ContentsDatabase2 contentsDatabase;

    private PopupWindow mPwMoreMenu;

    // Last LMS Send
    private boolean mLastLMSSend;
    /**
     * True when the source is a localhost URL or a file URL. It selects local subtitle paths, the
     * DRM mode value, local database progress saving and the mode icon.
     */
    private boolean mLocalPlay;
    /**
     * Base surface size from the last changeSurfaceSize; changeSurfaceScale multiplies it by
     * resizeScale.
     */
    private double resizeWidth;
    private double resizeHeight;
    private PopupWindow mPwSubtitles;
    private ImageView mRatio;
    private TextView mInfo;
    /**
     * Playback rate bounds. setRateDelta accepts a new rate only between RATE_MIN and
     * mCurrentRateMax, which becomes RATE_MAX_4X when the 4x setting is on.
     */
    final float RATE_MIN = 0.5f;
    final float RATE_MAX = 2.0f;
    final float RATE_MAX_4X = 4.0f;
    /**
     * Pinch zoom bounds for resizeScale, 50% to 200%.
     */
    final float SCALE_MIN = 0.5f;
    final float SCALE_MAX = 2.0f;
    /**
     * Current playback rate. It is applied to the player again on every prepare and saved by
     * stopAllTimerScheduler.
     */
    private float mCurrentPlayRate = 1.0f;
    private float mCurrentRateMax = RATE_MAX;

    /**
     * 총 학습시간.
     */
    private long mStudyTime;

    /**
     * timerLMS and timerDRM are recreated by their start methods and cancelled by
     * stopAllTimerScheduler. timerTimes drives TimesTimerTask, and timerDetectCapture runs
     * DetectCaptureTask every three seconds.
     */
    private Timer timerLMS;
    private Timer timerTimes;
    private Timer timerDetectCapture;

    /**
     * True while the end-of-play dialog is pending. LMS and DRM timer tasks skip their requests
     * meanwhile.
     */
    private boolean mPlayCompleteDialog;
    /**
     * Index into the SURFACE_* modes, starting at SURFACE_BEST_FIT.
     */
    private int mCurrentSize = 0;
    protected Dialog mVolumeDialog;

    /**
     * Display metrics refreshed in onResume; doResizeScale divides its zoom step by their density.
     */
    private DisplayMetrics mScreen;
    /**
     * Screen size in pixels, refreshed in onResume and onConfigurationChanged. Gesture edges and
     * scale factors are measured against it.
     */
    private int mScreenHeight;
    private int mScreenWidth;
    private TextView mTvSkipTime;
    private TextView mTvRotation;
    private View mRotation;

    private NetworkStateReceiver netStateReceiver;
    /**
     * Counter sent as the DRM status parameter and incremented on every DRM request; initVariables
     * resets it to 0.
     */
    private int drm_status;
    private Timer timerDRM;
    /**
     * At most one of these is set per touch sequence. The choice is made at the first move past
     * THRESHOLD and cleared at the next touch-down.
     */
    private boolean mChangePosition;
    private boolean mChangeVolume;
    private boolean mChangeBrightness;
    private boolean mDragging;
    /**
     * Set as soon as two pointers are seen and kept until ACTION_UP, so a pinch never ends as a
     * seek, a volume change or a tap.
     */
    private boolean isMultiTouch;
    /**
     * 현재 미디어의 멀티 자막 정보를 가지고 있다.
     */
    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();
    /**
     * Downloads remote subtitle files into cache files; completeDestroy deletes that cache for
     * streamed video.
     */
    private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);
    /**
     * Receives callbacks from mSmiTrack when subtitle tracks are prepared and when subtitle text
     * changes.
     */
    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    /**
     * Distance between the two pointers at the last and at the current move. An oldDist of 0 means
     * there is no earlier sample, so the first pinch move only records the distance.
     */
    private float oldDist, newDist;
    /**
     * Gesture message
     */
    private float mTouchX;
    /**
     * Touch-down point. When zoomed, ACTION_DOWN stores it relative to the surface position, so
     * doPanTouch can subtract it from raw coordinates and keep the grabbed point under the finger.
     */
    private float mTouchY;
    /**
     * Brightness at the start of a brightness gesture on a 0..255 scale, read from the window or
     * from the system setting.
     */
    private float mGestureDownBrightness;
    /**
     * Music stream volume, in steps, at the start of a volume gesture.
     */
    private int mGestureDownVolume;
    /**
     * Furthest position reached, in milliseconds. TimesTimerTask raises it each second, and every
     * seek path clamps to it while mUseMaxTime is set. Reports send it in seconds.
     */
    private long mMaxTime;
    private SubtitlesLangAdapter mSubtitlesAdapter;
    /**
     * True once the first subtitle track is prepared. It gates subtitle polling, the subtitle menu
     * and the bottom pinning in showOverlay and hideOverlay.
     */
    private boolean mExistSubtitles = false;
    /**
     * Zoom factor where 1 is 100%. It may hold one step past a bound, which is shown as the bound
     * but not applied.
     */
    private float resizeScale;
    private MediaRouter mMediaRouter;
    private MediaRouter.SimpleCallback mMediaRouterCallback;
    private ComponentName mMediaButtonReceiverComponent;
    // UI change flag
    private boolean changeMediaButton;
    /**
     * Icon showing whether the source is a local file or a network stream; it fades with the
     * overlay.
     */
    private ImageView ivMode;

    /**
     * Set in onPause unless the pause is a configuration change. onStop then finishes the activity
     * if the background close setting is on.
     */
    private boolean isBackground;

    /**
     * True after a pinch changed the scale. While it is set, single-finger moves pan the surface
     * instead of starting gestures, and finger seeks are not committed.
     */
    private boolean isViewScale;
    /**
     * Set while the continue-playback dialog is shown. InitializeAsyncTask then clears mPaused so
     * dialogs can show again.
     */
    boolean isViewDialog;
    private Timer mTimerRateTime;

    /**
     * Encoded URL of the playing source, passed to setPlayReady and handed to the popup player.
     */
    private String mCurrentSourceURL;
    /**
     * A pending start position, with mPlaySeekPosition in milliseconds. PREPARED_SEEK applies it
     * after start when mPlaySeek is true.
     */
    private boolean mPlaySeek;
    private long mPlaySeekPosition;
    /**
     * The PlayerDialog shown last; onPause dismisses it and drops the reference.
     */
    private PlayerDialog dialog;
    /**
     * Previous toast, cancelled before a new one so only the latest message shows.
     */
    private Toast mToast;

    private Animation mFadeIn;
    private Animation mFadeOut;
    private Animation mLeftEnter;

    private HDMIPluggedReceiver hdmiReceiver;
    private HeadsetStateReceiver headsetReceiver;
    /**
     * Handles media button intents sent to the session. Only key-down events act; other actions
     * and up events go to the default handling. When changeMediaButton is set, next and previous
     * seek by mSkipTime instead of switching lecture.
     */
    private final MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback(){
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

            String intentAction = mediaButtonEvent.getAction();
            if(!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)){
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if(event == null){
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            int keycode = event.getKeyCode();
            int action = event.getAction();

            if (action == KeyEvent.ACTION_DOWN) {
                switch (keycode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        if (player != null) {
                            if (player.isPlaying()) {
                                pausePlay();
                            } else {
                                resumePlay();
                            }
                        }
                        return true;
                    // Stop is consumed but does nothing.
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        // Switching lecture needs the next button visible, which means a next URL
                        // exists and any reveal delay has passed.
                        if (mSkipNext != null && mSkipNext.getVisibility() == View.VISIBLE && !changeMediaButton) {
                            mSkipNext.performClick();
                        } else if (changeMediaButton) {
                            fastForward();
                        }
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        if (mSkipPrev != null && mSkipPrev.getVisibility() == View.VISIBLE && !changeMediaButton) {
                            mSkipPrev.performClick();
                        } else if (changeMediaButton) {
                            fastRewind();
                        }
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        fastRewind();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        fastForward();
                        return true;
                    // Returning false leaves other key codes unhandled by this session.
                    default:
                        return false;
                }
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    };

    /**
     * Messenger to PlayDataSendService, set only while bound; broadcastLatestPlay sends through
     * it.
     */
    Messenger playDataSendService = null;
    /**
     * Bound in onStart and unbound in onStop; isBind tracks whether unbindService is needed.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            playDataSendService = new Messenger(service);
            isBind = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {


            playDataSendService = null;
            isBind = false;

        }
    };
    boolean isBind;
    // Handler messages: 4 = hide info, 10 = check repeat end, 13 = subtitle listener, 14 = max time notice
    private final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);

    /**
     * 오른쪽,왼쪽의 skip시간 크기
     */
    private int mSkipTime;

    /**
     * Pauses playback and shows the mirroring dialog when an HDMI plug broadcast reports state
     * true. It is registered only when mirroring and capture are both disallowed.
     */
    private class HDMIPluggedReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                    // A missing state extra counts as unplugged, so such broadcasts do nothing.
                    boolean state = intent.getBooleanExtra("state", false);
                    if (state) {
                        if (player != null && player.isPlaying()) {
                            pausePlay();
                        }
                        dialogMiracastDetect();
                    }
                }
            }
        }
    }

    /**
     * Touch handler for the player layout and the overlay bars. It consumes every event, but only
     * layout_player drives gestures, so touches on the bars do nothing else. ACTION_DOWN records
     * the start and clears the flags, ACTION_MOVE chooses and applies one gesture, and ACTION_UP
     * commits a seek or toggles the overlay.
     */
    private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {

            if (view.getId() != R.id.layout_player) {
                return true;
            }

            if (mLocked) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!mShowing) {
                        showOverlay(OVERLAY_TIMEOUT);
                    } else {
                        hideOverlay();
                    }
                }
                return true;
            }

            // A second pointer switches the whole sequence to pinch zoom.
            if( event.getPointerCount() == 2 ){
                isMultiTouch = true;
            }

            float x = event.getX();
            float y = event.getY();
            // Deltas are measured from the touch-down point, not from the previous move, so each
            // move recomputes the whole change.
            float leftRight = x - mTouchX;
            float topBottom = y - mTouchY;
            float sumX = Math.abs(leftRight);
            float sumY = Math.abs(topBottom);
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    dismissBrightnessDialog();
                    dismissVolumeDialog();
                    dismissProgressDialog();
                    mTouchX = x;
                    mTouchY = y;
                    mChangeVolume = false;
                    mChangePosition = false;
                    mChangeBrightness = false;
                    // When zoomed, keep the finger's offset from the surface's top-left for
                    // panning.
                    if (isViewScale) {
                        mTouchX = mTouchX - surfaceView.getX();
                        mTouchY = mTouchY - surfaceView.getY();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if( isMultiTouch ){
                        showZoomMode();
                        doResizeScale( event );
                    }else {
                        if (isViewScale) {
                            doPanTouch(event);
                        } else {
                            // The gesture is chosen once per sequence. Horizontal seek wins when
                            // the x travel reaches THRESHOLD, even if the y travel did too;
                            // otherwise the half of the screen picks brightness or volume. A start
                            // within 40 px of the top or bottom edge chooses nothing.
                            if (!mChangePosition && !mChangeVolume && !mChangeBrightness && (sumX > THRESHOLD || sumY > THRESHOLD)) {
                                if (sumX >= THRESHOLD) { // Seek
                                    // 터치 시작점이 위아래 가장자리 40 안쪽인 경우만 동작
                                    if (mTouchY > 40 && mTouchY < mScreenHeight - 40) {
                                        mChangePosition = true;
                                    }
                                } else { // up down
                                    if (mTouchX < mScreenWidth * 0.5f) { // left change
                                        if (mTouchY > 40 && mTouchY < mScreenHeight - 40) {
                                            mChangeBrightness = true;
                                            WindowManager.LayoutParams lp = getWindow().getAttributes();
                                            // A negative window brightness means the window
                                            // follows the system, so the baseline comes from the
                                            // system setting, which is already on 0..255. If that
                                            // setting is missing, the baseline keeps its earlier
                                            // value.
                                            if (lp.screenBrightness < 0) {
                                                try {
                                                    mGestureDownBrightness = android.provider.Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                                                } catch (Settings.SettingNotFoundException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                // A set window brightness is on 0..1 and is scaled
                                                // to the same 0..255 baseline.
                                                mGestureDownBrightness = lp.screenBrightness * 255;
                                            }


                                        }
                                    } else { // right change
                                        if (mTouchY > 40 && mTouchY < mScreenHeight - 40) {
                                            mChangeVolume = true;
                                            mGestureDownVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        }
                                    }
                                }
                            }

                            if (mChangePosition) {
                                doSeekTouch(leftRight, false);
                            } else if (mChangeVolume) {
                                // Screen y grows downward, so the sign is flipped to make an
                                // upward drag raise the volume.
                                topBottom = -topBottom;
                                final int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                // Two thirds of the screen height spans the whole volume range.
                                // With max 15 and height 1000, an upward drag of 200 px gives 15 ×
                                // 200 × 1.5 / 1000 = 4.5, truncated to 4 steps.
                                int deltaVolume = (int) (max * topBottom * 1.5 / mScreenHeight);
                                int volume = mGestureDownVolume + deltaVolume;

                                if (volume > max) {
                                    volume = max;
                                } else if (volume < 0) {
                                    volume = 0;
                                }
                                // The shown percent uses the drag directly rather than volume
                                // steps. Starting at 5 of 15 with the same drag, 500 / 15 = 33 by
                                // integer division, plus 30, gives 63.
                                int percent = (int) (mGestureDownVolume * 100 / max + topBottom * 1.5 * 100 / mScreenHeight);
                                if (percent > 100) {
                                    percent = 100;
                                } else if (percent < 0) {
                                    percent = 0;
                                }
                                showVolumeDialog(percent, 100);
                                // Flag 0 sets the volume without the system volume UI, since the
                                // percent dialog above shows it.
                                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                            } else if (mChangeBrightness) {
                                topBottom = -topBottom;
                                // Same scale as volume, but on 0..255: a 200 px upward drag on a
                                // 1000 px screen adds 76.
                                int deltaBrightness = (int) (topBottom * 255 * 1.5 / mScreenHeight);
                                WindowManager.LayoutParams lp = getWindow().getAttributes();
                                // The result is clamped to 0.01..1, so the floor is 0.01 rather
                                // than 0. From a baseline of 128, adding 76 gives 204 / 255 = 0.8.
                                if ((mGestureDownBrightness + deltaBrightness) / 255.0f >= 1) {
                                    lp.screenBrightness = 1;
                                    playerBrightness = 1f;
                                } else if ((mGestureDownBrightness + deltaBrightness) / 255.0f <= 0) {
                                    lp.screenBrightness = 0.01f;
                                    playerBrightness = 0.01f;
                                } else {
                                    lp.screenBrightness = (mGestureDownBrightness + deltaBrightness) / 255.0f;
                                    playerBrightness = lp.screenBrightness;
                                }
                                // With 128 and the 200 px drag, 128 × 100 / 255 = 50.2 plus 30
                                // gives 80 after truncation.
                                int percent = (int) (mGestureDownBrightness * 100 / 255.0f + topBottom * 1.5 * 100 / mScreenHeight);
                                if (percent > 100) {
                                    percent = 100;
                                } else if (percent < 0) {
                                    percent = 0;
                                }
                                showBrightnessDialog(percent, 100);
                                getWindow().setAttributes(lp);
                            }
                        }
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    if( isMultiTouch ){
                        isMultiTouch = false;
                    }else {
                        // No gesture was chosen, so the release counts as a tap.
                        if (! mChangePosition && ! mChangeVolume && ! mChangeBrightness)
                            if (!mShowing) {
                                showOverlay(OVERLAY_TIMEOUT);
                            } else {
                                hideOverlay();
                            }
                        // The seek is committed only on release and not while zoomed; moves before
                        // it only preview the target.
                        if( mChangePosition && !isViewScale ){
                            doSeekTouch(leftRight, true);
                        }
                    }

                case MotionEvent.ACTION_CANCEL:
                default:
                    break;
            }
            return true;
        }
    };
    // 스마트폰 디코더 설정
    private final SingleChoiceDialogListener mDecoderSettingListener = new SingleChoiceDialogListener() {
        // Stores the chosen decoder mode and announces the change; the current playback is not
        // prepared again here.
        public void onDialog(int request, int which) {
            ConfigurationManager.setDecoderMode(getApplicationContext(), which);
            Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
        }
    };

    // 빠른 감기 시간 설정
    private final EditTextDialogListener mSkipSettingListener = new EditTextDialogListener() {
        public void onDialog(int requestCode, String text) {

            // Accepts only whole numbers from 5 to 60 seconds. Anything else shows a toast and
            // leaves the setting unchanged.
            int value = 0;
            try {
                value = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                Lib.toaster(getApplicationContext(), R.string.value_actually);
                return;
            }

            if (value < 5) {
                Lib.toaster(getApplicationContext(), R.string.value_5sec_over);
                return;
            }
            if (value > 60) {
                Lib.toaster(getApplicationContext(), R.string.value_60sec_under);
                return;
            }
            ConfigurationManager.setFastSeekTime(getApplicationContext(), value);
            mSkipTime = value;
            // The label shows the text as typed, so an entry of 07 shows 07 while 7 is stored.
            if (mTvSkipTime != null)
                mTvSkipTime.setText(text + getResources().getString(R.string.seconds));
        }
    };

    // 회전 설정
    private final SingleChoiceDialogListener mRotationSettingListener = new SingleChoiceDialogListener() {
        // Stores the rotation choice, updates its label from the option array and applies it at
        // once.
        public void onDialog(int request, int which) {
            ConfigurationManager.setRotation(getApplicationContext(), which);
            mTvRotation.setText(getResources().getTextArray(R.array.rotation_option)[which]);
            setRotation(which);
        }
    };

    private View mOverlayProgress;
    /**
     * surfaceCreated runs each time the surface comes back, for example after onResume makes the
     * view visible. The display and listeners are then attached to the existing player, or to a
     * new one.
     */
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        public void surfaceCreated(SurfaceHolder holder) {

            if (player == null) {
                player = new MediaPlayer();
            }
            player.setDisplay(holder);
            player.setOnPreparedListener(mPreparedListener);
            player.setOnErrorListener(mErrorListener);
            player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
            player.setOnSeekCompleteListener(mSeekCompleteListener);
            player.setOnCompletionListener(mCompletionListener);
        }

        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        }
    };

    /*
    * 플레이어의 비디오 해상도 변경시 이벤트를 담당한다.
    */
    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        // Records the new size and lets the handler lay out the surface on the main thread.
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

            mVideoWidth = width;
            mVideoHeight = height;
            mMediaPlayerHandler.sendEmptyMessage(SURFACE_SIZE);

        }
    };

    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        // Marks the player prepared, which also lets NetworkStateReceiver act, and animates the
        // play-pause button.
        public void onPrepared(MediaPlayer player) {

            mPrepared = true;
            mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
            Drawable drawable = mPlayPause.getDrawable();
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }

            // After prepare, a pending seek posts PREPARED_SEEK after 1000 ms, otherwise PREPARED
            // after 500 ms.
            if (mPlaySeek) {
                mMediaPlayerHandler.sendEmptyMessageDelayed(PREPARED_SEEK, 1000);
            } else {
                mMediaPlayerHandler.sendEmptyMessageDelayed(PREPARED, 500);
            }

        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        // Returning true marks the error handled, so MediaPlayer does not go on to call the
        // completion listener. Only code -38 is swallowed without posting PREPARED_ERROR.
        public boolean onError(MediaPlayer mp, int what, int extra) {

            // 에러일경우 무조건 true 로 넘어간다.
            if (what != -38)
                mMediaPlayerHandler.sendEmptyMessage(PREPARED_ERROR);
            return true;
        }
    };

    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        // Every finished seek ends the buffering state set by seekTo.
        public void onSeekComplete(MediaPlayer mp) {
            mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        // A duration of 0 or less, as for media without a known length, never posts END_REACHED.
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (ConfigurationManager.getIsPlayEndAlert(getApplicationContext()) && mp.getDuration() > 0) {
                mMediaPlayerHandler.sendEmptyMessageDelayed(END_REACHED, 1000);
            }
        }
    };

    /**
     * Listener for the range seek bar: dragging holds the overlay open, and release seeks.
     */
    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        public void onRangeSeekBarValuesChanged(RangeSeekBar rsBar, Object min, Object max) {
            mDragging = true;
            showOverlay(OVERLAY_INFINITE);
        }

        public void onStopTrackingTouch(RangeSeekBar rsBar, Object item) {
            mDragging = false;
            showOverlay(OVERLAY_TIMEOUT);
            hideInfo();

            int currentValue = (Integer) item;

            // Maximum Time와 체크하기위한 부분
            if (mUseMaxTime) {
                // Example: with mMaxTime 120000 and a drop at 300000, the player seeks to 120000
                // and a toast explains why; the labels wait for the next progress update.
                if (currentValue > mMaxTime) {
                    seekTo(mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(currentValue);
                    setOverlayProgress();
                    mTime.setText(Lib.millisToString(currentValue));
                }
            } else {
                seekTo(currentValue);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(currentValue));
            }
            // BUFFERING_START is posted whether or not the seek was capped.
            mMediaPlayerHandler.sendEmptyMessage(BUFFERING_START);


        }
    };

    /**
     * Plain SeekBar version of the same seek flow. Progress is in milliseconds, and a live time
     * label shows while the user drags.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {

            mDragging = true;
            showOverlay(OVERLAY_INFINITE);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser) {
                return;
            }
            showInfo(Lib.millisToString(progress));
        }

        // Release applies the same max-time clamp as the range seek bar.
        public void onStopTrackingTouch(SeekBar bar) {

            mDragging = false;
            showOverlay(OVERLAY_TIMEOUT);
            hideInfo();

            int currentValue = bar.getProgress();

            // Maximum Time와 체크하기위한 부분
            if (mUseMaxTime) {
                if (currentValue > mMaxTime) {
                    seekTo(mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(currentValue);
                    setOverlayProgress();
                    mTime.setText(Lib.millisToString(currentValue));
                }
            } else {
                seekTo(currentValue);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(currentValue));
            }
            mMediaPlayerHandler.sendEmptyMessage(BUFFERING_START);

        }
    };

    /**
     * Holds the overlay open while the more menu is toggled; hideOverlay dismisses the menu.
     */
    private final View.OnClickListener mMoreMenuListener = new View.OnClickListener() {
        public void onClick(View v) {
            showOverlay(OVERLAY_INFINITE);
            toggleShowMoreMenu();
        }

    };

    private final View.OnClickListener mSkipPrevListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Before the previous lecture loads, playback pauses and stopAllTimerScheduler sends
            // the final close report. Clearing mLastLMSSend first makes sure that report is not
            // skipped.
            pausePlay();
            mLastLMSSend = false;
            stopAllTimerScheduler("close");
            new RequestContentsAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    };

    private final View.OnClickListener mSkipNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Same sequence as the previous button, requesting the next lecture instead.
            pausePlay();
            mLastLMSSend = false;
            stopAllTimerScheduler("close");
            new RequestContentsAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    private final View.OnClickListener mFastRewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fastRewind();
        }
    };

    private final View.OnClickListener mFastForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fastForward();
        }
    };

    /**
     * Toggles between pause and resume and restarts the overlay timeout; it assumes the player
     * exists.
     */
    private final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (player.isPlaying()) {
                pausePlay();
            } else {
                resumePlay();
            }
            showOverlay(OVERLAY_TIMEOUT);
        }

    };

    /**
     * 컨트롤러 잠금 OnClickListener
     */
    private final View.OnClickListener mLockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Flips the lock and runs the matching show or hide path.
            if (mLocked) {
                mLocked = false;
                unlockScreen();
            } else {
                mLocked = true;
                lockScreen();
            }
        }
    };

    /**
     * 자막선택 리스너
     */
    private final SubtitlesLangSelectListener mLangSelectedListener = new SubtitlesLangSelectListener() {
        // Stores the chosen subtitle index in the shared data and makes the track show that
        // language.
        public void onSelectSubtitlesLang(int index, String path) {
            Lib.log("mLangSelectedListener::onSelectSubtitlesLang: " + index);
            data.subtitlesIndex = index;
            mSmiTrack.refreshSubtitles(data.subtitlesIndex);
        }
    };

    /**
     * 확대 축소 리셋 버튼
     */
    private final View.OnClickListener mZoomResetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Acts only while zoomed: it resets scale and pan, lays out the current size mode
            // again and shows 100%.
            if (isViewScale) {
                initSurfaceScale();
                changeSurfaceSize();
                showInfo("100%", 1000);
            }
        }
    };

    /**
     * 팝업 플레이어로 전환하는 버튼 클릭 이벤트
     */
    private final View.OnClickListener mPopupPlayerStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Closes the more menu before handing off to the popup player.
            if (mPwMoreMenu != null && mPwMoreMenu.isShowing())
                mPwMoreMenu.dismiss();

            // From API 23 the popup needs the overlay permission; without it, dialog 42 offers to
            // open the settings page.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if(Settings.canDrawOverlays(getApplicationContext())) {

                    // The activity finishes first. The shared data is then filled with the current
                    // source, position, study time and max time for the popup player.
                    finishActivity();
                    if(data == null) data = new ZonePlayerData();
                    data.mrl = mCurrentSourceURL;
                    // Positions are handed over in whole seconds: an mCurrentPosition of 95500
                    // becomes "95".
                    data.playCurTime = Integer.toString( ( mCurrentPosition / 1000 ) );
                    data.studyTime = Long.toString( mStudyTime );
                    data.progressTime = Long.toString( ( mMaxTime / 1000 ) );

                    if(player != null){
                        data.videoWidth = player.getVideoWidth();
                        data.videoHeight = player.getVideoHeight();
                    }

                    // Playback continues in PopupPlayerService with the same static data.
                    PopupPlayerService playService = new PopupPlayerService();
                    playService.startService(getApplicationContext(),data);


                }else{
                    dialogOverlayPermission();
                }

            }else{
                finishActivity();

                if(data == null) data = new ZonePlayerData();
                data.mrl = mCurrentSourceURL;
                data.playCurTime = Integer.toString( ( mCurrentPosition / 1000 ) );
                data.studyTime = Long.toString( mStudyTime );
                data.progressTime = Long.toString( ( mMaxTime / 1000 ) );
                if(player != null){
                    data.videoWidth = player.getVideoWidth();
                    data.videoHeight = player.getVideoHeight();
                }

                PopupPlayerService playService = new PopupPlayerService();
                playService.startService(getApplicationContext(),data);
            }
        }
    };

    private final View.OnClickListener mMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the bottom sheet with the video size and the app name and version; its
            // listener does nothing.
            MoreBottomSheet.getInstance(getMediaInfo(), getPlayerInfo(), mMoreBottomSheetListener).show(getSupportFragmentManager(), "MoreBottomSheet");
        }
    };
    private final BottomSheetListener mMoreBottomSheetListener = new BottomSheetListener() {
        @Override
        public void onBottomSheetListen(int commandCode, int value) {

        }
    };
    private final View.OnClickListener mRatioListener = new View.OnClickListener() {
        public void onClick(View v) {
            showOverlay(OVERLAY_TIMEOUT);
            // Changing the size mode drops any zoom or pan first.
            initSurfaceScale();
            // Moves to the next mode, wrapping from SURFACE_ORIGINAL back to SURFACE_BEST_FIT.
            if (mCurrentSize < SURFACE_ORIGINAL)
                mCurrentSize++;
            else
                mCurrentSize = SURFACE_BEST_FIT;
            changeSurfaceSize();
            switch (mCurrentSize) {
                case SURFACE_BEST_FIT:
                    showInfo(R.string.surface_best_fit, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen);
                    break;
                case SURFACE_FIT_HORIZONTAL:
                    showInfo(R.string.surface_fit_horizontal, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_horizon);
                    break;
                case SURFACE_FIT_VERTICAL:
                    showInfo(R.string.surface_fit_vertical, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_vertical);
                    break;
                case SURFACE_FILL:
                    showInfo(R.string.surface_fill, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_full);
                    break;
                case SURFACE_16_9:
                    showInfo(R.string.surface_16_9, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_169);
                    break;
                case SURFACE_4_3:
                    showInfo(R.string.surface_4_3, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_43);
                    break;
                case SURFACE_ORIGINAL:
                    showInfo(R.string.surface_original, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_center);
                    break;
            }
            showOverlay(OVERLAY_TIMEOUT);
        }
    };
    private final View.OnClickListener mFinishListener = new View.OnClickListener() {
        public void onClick(View v) {
            dialogFinishDialog();
        }
    };
    private final View.OnClickListener mRepeatListener = new View.OnClickListener() {
        public void onClick(View v) {
            showOverlay(OVERLAY_TIMEOUT);
            setRepeatSection();
        }
    };
    private final View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {
        public void onClick(View v) {
            showOverlay(OVERLAY_TIMEOUT);
            // Only flips the flag; the labels update on the next progress refresh.
            mDisplayRemainingTime = !mDisplayRemainingTime;
        }
    };
    /**
     * Opens or closes the subtitle popup centred on the screen. Nothing happens when no subtitles
     * were loaded. Opening from this menu button also hides the overlay.
     */
    private final View.OnClickListener mSubtitlesMenuListener = new View.OnClickListener() {
        public void onClick(View v) {
            if( mExistSubtitles && mPwSubtitles != null) {
                if (mPwSubtitles.isShowing())
                    mPwSubtitles.dismiss();
                else{
                    mPwSubtitles.showAtLocation(mMore, Gravity.CENTER, 0, 0);
                    hideOverlay();
                }
            }
        }
    };
    /**
     * Used by the popup's close icon. It is the same toggle as the menu button but leaves the
     * overlay as it is.
     */
    private final View.OnClickListener mSubtitlesListener = new View.OnClickListener() {
        public void onClick(View v) {
            if( mExistSubtitles && mPwSubtitles != null) {
                if (mPwSubtitles.isShowing())
                    mPwSubtitles.dismiss();
                else{
                    mPwSubtitles.showAtLocation(mMore, Gravity.CENTER, 0, 0);
                }
            }
        }
    };

    /**
     * Sets the static data before this activity starts. The popup-return path and a resume from
     * background read it instead of the intent.
     */
    public static void setContentsData(ZonePlayerData data) { // 외부에서 호출하는 함수이므로 수정하지 말것
        MediaPlayer2Activity.data = data;
    }

    /**
     * The session is built with the library's MediaButtonReceiver component and made active, so
     * media buttons reach mMediaSessionCallback.
     */
    private void initMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "Tag", mediaButtonReceiver, null);
        //콜백 생성
        mMediaSessionCompat.setCallback(mMediaSessionCallback);
        //미디어 버튼과 전송제어 버튼에 반응하도록함
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        //세션 활성화
        mMediaSessionCompat.setActive(true);
        // Read once here. It decides whether the next and previous keys switch lecture or seek.
        changeMediaButton = ConfigurationManager.getChangeMediaButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views and listeners must exist before onResume starts loading. The audio
        // manager is fetched after initView, which does not use it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player_2);

        initMediaSession();
        initView();
        initAnimation();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // From API 29, other apps may not capture this app's audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mAudioManager.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE);
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        contentsDatabase = ContentsDatabase2.getInstance(getApplicationContext());
        // Whenever the system bars come back (fullscreen flag cleared), navigation is hidden again
        // in sticky immersive mode.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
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
        // Bound for each visible period; onStop unbinds.
        Intent service = new Intent(this, PlayDataSendService.class);
        bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isBind) {
            unbindService(serviceConnection);
            isBind = false;
        }
        // A real trip to the background, not a rotation, can close the player when the background
        // close setting is on.
        if (isBackground) {
            if (ConfigurationManager.getBackgroundClose()) {
                finishActivity();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops watching display routes while paused; onResume adds the callback back.
        if (mMediaRouter != null)
            mediaRouterAddCallback(false);

        // Clearing mLastLMSSend forces stopAllTimerScheduler to send a close report and to save
        // the position as the pause progress.
        mLastLMSSend = false;
        stopAllTimerScheduler("close");

        // Rotation and other configuration changes do not count as going to background.
        if (!isChangingConfigurations()) {
            isBackground = true;
        }

        mPaused = true;
        mPlaying = false;
        if (surfaceView != null)
            surfaceView.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The player is paused and rewound to 0. A resume through the view-intent path prepares
        // again from the pause progress saved above, not from the player position.
        if (player != null) {
            player.pause();
            player.seekTo(0);
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // Saves the gesture brightness only when the use-brightness setting is off.
        if (!ConfigurationManager.getUseBrightness(getApplicationContext())) {
            ConfigurationManager.setPlayerBrightness(getApplicationContext(), playerBrightness);
        }
        // Undoes the microphone mute set in onResume.
        mAudioManager.setMicrophoneMute(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back clears the background mark set in onPause.
        if (isBackground) {
            isBackground = false;
        }
        // Starts or restarts loading each time the activity becomes visible. The mPaused flag set
        // in onPause tells loadInitializer which path to take.
        loadInitializer();
        if (mMediaRouter != null)
            mediaRouterAddCallback(true);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        mScreen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mScreen);


        // Gesture math uses these sizes, so they are refreshed on every resume.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;

        if (!ConfigurationManager.getUseBrightness(getApplicationContext())) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // Loads the saved player brightness into playerBrightness, using the current window
            // value as the default.
            layoutParams.screenBrightness = ConfigurationManager.getPlayerBrightness(getApplicationContext(), layoutParams.screenBrightness);
            playerBrightness = layoutParams.screenBrightness;
        }
        // The microphone stays muted while the activity is in the foreground.
        mAudioManager.setMicrophoneMute(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases receivers, timers, the subtitle cache and the player after the base class has
        // run its destroy step.
        completeDestroy();
        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.release();
            mMediaSessionCompat = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while locked; otherwise it asks before finishing.
        if (mLocked)
            return;
        dialogFinishDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation resets zoom only when not zoomed; a zoomed view keeps its scale and offset.
        if (!isViewScale) {
            initSurfaceScale();
        }
        // The surface is laid out again for the new decor size, on the main thread.
        mMediaPlayerHandler.sendEmptyMessage(SURFACE_SIZE);
        if (mPwMoreMenu != null) {
            if (mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            }
        }
        // Gesture edges and scales use the new width and height.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        showOverlay(OVERLAY_TIMEOUT);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Each action of a handled key is checked against keyDownTime. A down handled at down time
        // 1000 sets keyDownTime to 1000; its up has down time 1000, and 700 < 1000, so the up is
        // consumed. A new press at 1250 is dropped (950 < 1000), while one at 1400 is handled.
        if (event.getAction() == KeyEvent.ACTION_UP) {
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
                        showOverlay(OVERLAY_TIMEOUT);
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
        // Alt and Shift combinations go to the default dispatch. Ctrl combinations change the rate
        // or switch lecture. Plain keys act like the on-screen buttons.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // 300ms 이내의 반복 입력은 무시
            if (event.getDownTime() - 300 < keyDownTime) {
                return true;
            }
            if (event.hasModifiers(KeyEvent.META_ALT_ON)) {
                return super.dispatchKeyEvent(event);
            } else if (event.hasModifiers(KeyEvent.META_CTRL_ON)) {
                // Ctrl with up or down steps the rate by 0.1. Ctrl with left or right presses the
                // previous or next button, but only if it is visible.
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
                        if (mSkipPrev != null)
                            if (mSkipPrev.getVisibility() == View.VISIBLE) {
                                mSkipPrev.performClick();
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
                            showOverlay(OVERLAY_TIMEOUT);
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
        // Dialog ids match those passed to PlayerDialog.getInstance in the dialog methods: 1
        // network warning, 2 finish, 3 end reached, 5 continue, 7 network change, 8 update, 9
        // media error, 12 mirroring, 21 DRM, 26 capture, 42 overlay permission. For most ids,
        // button 1 confirms. Ids not listed, such as the error dialog 4, finish on button 1.
        isViewDialog = false;
        if (dialogId == 1) {
            if (buttonIndex == 1) {
                // Accepting the network warning loads the content anyway.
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
                    // Button 0 of the end dialog loads the next lecture.
                    new RequestContentsAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case -1: // 처음부터 다시 재생
                    startLoadingAnimation();
                    mAsyncTaskHandler.post(new Runnable() { // SEEKBAR 좌측 이동
                        @Override
                        public void run() {
                            mSeekBar.setCurrentValue(0);
                        }
                    });
                    // Prepares the same source again from 0 and clears counters, repeat state and
                    // max time.
                    preparePlayBack(mCurrentSourceURL, "0");
                    initVariables();
                    break;
                default: // 종료
                    finishActivity();
                    break;
            }
        } else if (dialogId == 5) {
            switch (buttonIndex) {
                case 1:
                    // Continues from the saved position in seconds. Button -1 starts from 0, and
                    // any other answer finishes.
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
            // Cleared so that a later network change can ask again.
            mNetworkChangeAlert = false;
            if (buttonIndex == 1) {
                resumePlay();
            } else {
                finishActivity();
            }
        } else if (dialogId == 8) {
            if (buttonIndex == 1) {
                // Button 1 opens the store listing; the activity finishes either way.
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
            if (buttonIndex == 1) {
                mLastLMSSend = true;
                finishActivity();
            }
        }
    }

    @Override
    public void onAuthorization(String result) {
        // A blank result is ignored. Unparsable JSON is logged and ignored.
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
    public void onParseFail(int resId) {
        dialogError(resId);
    }

    @Override
    public void onParseMessage(int code, String message) {
        dialogError(code, message);
    }

    @Override
    public void onMediaButtonTapped(String action, int event, int keyCode, int keyAction) {
        // Called by MediaButtonIntentReceiver once PREPARED registers this activity. Unlike the
        // session callback, previous and next always seek here.
        if (player != null) {
            if (action.equalsIgnoreCase("android.media.AUDIO_BECOMING_NOISY")) {
                // 잭을 뽑았을때
                if (player.isPlaying()) {
                    pausePlay();
                }
            } else if (action.equalsIgnoreCase("android.intent.action.MEDIA_BUTTON")) {
                if (keyAction == KeyEvent.ACTION_DOWN) {
                    // A single press of play, pause, play-pause or the headset hook toggles
                    // playback.
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) { // 버튼 한번 눌렀을때.
                        if (player.isPlaying()) {
                            pausePlay();
                        } else {
                            resumePlay();
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                        fastRewind();
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                        fastForward();
                    }
                }
            }
        }
    }

    private void initView() {

        // Finds views and wires listeners. It must run before onResume, which relies on
        // surfaceView and the overlay views.
        surfaceFrame = (FrameLayout) findViewById(R.id.frame_player);
        surfaceView = (SurfaceView) findViewById(R.id.surface_player);
        findViewById(R.id.layout_player).setOnTouchListener(mOnTouch);

        surfaceHolder = surfaceView.getHolder();
        // The surface callback creates or re-attaches the player whenever the surface exists.
        surfaceHolder.addCallback(mSurfaceCallback);

        mLoading = (ProgressBar) findViewById(R.id.player_loading);
        mInfo = (TextView) findViewById(R.id.player_info);
        mBackgroundLayout = findViewById(R.id.player_background);
        mOverlayControllerRight = findViewById(R.id.player_controller_right);
        mOverlayController = findViewById(R.id.player_controller);
        mOverlayProgress = findViewById(R.id.layout_seek_bar);

        // The overlay bars share the touch handler, so they consume touches without starting
        // gestures.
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

        mSkipPrev = findViewById(R.id.player_skip_prev);
        mSkipNext = findViewById(R.id.player_skip_next);
        mSkipPrev.setOnClickListener(mSkipPrevListener);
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
        // Tapping the rate label resets the rate to 1.0.
        mRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentPlayRate = 1.0f;
                setPlaybackParams(mCurrentPlayRate);
                mRate.setText("X 1.0");
            }
        });

        // More menu with decoder, skip time, popup player, simple mode and rotation settings; it
        // is built once and reused.
        mPwMoreMenu = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), WindowManager.LayoutParams.WRAP_CONTENT);
        View layout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_more_menu, null);
        View layoutDecoder = layout.findViewById(R.id.layout_decoder);
        TextView tvDecoderOption = (TextView) layout.findViewById(R.id.tv_decoder_option);
        // The saved decoder mode indexes the name array, so it must stay within that array's
        // bounds.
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
        // Skip time label built from the stored value in seconds.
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
        // The popup player entry is hidden, together with its divider, when the popup setting is
        // off.
        if (ConfigurationManager.getUsePopupPlayer(getApplicationContext())) {
            layoutPopupPlayer.setVisibility(View.VISIBLE);
            popupDivide.setVisibility(View.VISIBLE);
            layoutPopupPlayer.setOnClickListener(mPopupPlayerStartListener);
        } else {
            layoutPopupPlayer.setVisibility(View.GONE);
            popupDivide.setVisibility(View.GONE);
        }

        Switch swSimpleMode = (Switch) layout.findViewById(R.id.sw_simple_mode);
        // The simple mode switch only stores the setting here and announces the change.
        swSimpleMode.setChecked(ConfigurationManager.getWindowPlayer(getApplicationContext()));
        swSimpleMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ConfigurationManager.setWindowPlayer(getApplicationContext(), b);
                Lib.toaster(getApplicationContext(), R.string.toast_settings_change);
            }
        });

        View layoutRotation = layout.findViewById(R.id.layout_rotation);
        mTvRotation = (TextView) layout.findViewById(R.id.tv_rotation);
        CharSequence[] rotationOption = getResources().getTextArray(R.array.rotation_option);
        mTvRotation.setText(rotationOption[ConfigurationManager.getRotation(getApplicationContext())]);
        layoutRotation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogRotationSetting();
                hideOverlay();
            }
        });
        // Applies the stored rotation before the first frame.
        setRotation(ConfigurationManager.getRotation(getApplicationContext())); // 회전 설정

        mPwMoreMenu.setContentView(layout);
        mMore.setOnClickListener(mMoreMenuListener);

        mSubtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);

        mSubtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);
        // Subtitle popup with an on/off switch, a language list and a close icon. It is built once
        // and filled when tracks are prepared.
        mSubtitlesAdapter = new SubtitlesLangAdapter(getApplicationContext());
        mSubtitlesAdapter.setOnSubtitlesLangSelectListener(mLangSelectedListener);
        mPwSubtitles = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), WindowManager.LayoutParams.WRAP_CONTENT);
        layout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_subtitles, null);

        View ivClose = layout.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(mSubtitlesListener);
        findViewById(R.id.player_subtitles).setOnClickListener(mSubtitlesMenuListener);

        Switch swSubtitlesOnOff = (Switch) layout.findViewById(R.id.sw_subtitles_on_off);
        // Turning subtitles off hides the view and stores the choice; polling keeps running.
        swSubtitlesOnOff.setChecked(ConfigurationManager.getUseSubtitles(getApplicationContext()));
        swSubtitlesOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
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

        if (ConfigurationManager.getAllowRate4x(getApplicationContext())) {
            mCurrentRateMax = RATE_MAX_4X;
        }

        // Skip time in seconds, used by rewind, fast forward and media keys.
        mSkipTime = ConfigurationManager.getFastSeekTime(getApplicationContext());
    }

    private void initAnimation() {
        mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);
    }

    private void initSurfaceScale() {
        // Resets zoom to 100% and removes any pan. hideZoomMode checks isViewScale, so it runs
        // before the flag is cleared; that way the zoom label is hidden when it was shown.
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

    private void initVariables() {
        // Resets per-playback state. It also clears the saved pause progress, so a later resume
        // from background starts at 0 unless onPause stores a new value.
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
        // Local means served by the local HTTP server on localhost, or a file URL; blank counts as
        // not local.
        return StringUtil.isNotBlank(s) && (StringUtil.startsWith(s, "http://localhost") || StringUtil.startsWith(s, "file://"));
    }

    private void finishActivity() {
        // mFinished stops the timer tasks. The player is stopped here only if it is playing;
        // completeDestroy stops and releases it later in any case.
        mFinished = true;
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        this.finish();
    }

    private void completeDestroy() {
        // Teardown order: reset state, unregister receivers and callbacks, restore volume, drop
        // audio focus, cancel scheduled messages, delete the streamed subtitle cache, then stop
        // and release the player.
        initVariables();
        stopNetworkStateReceiver();
        stopHDMIReceiver();
        stopMediaRouterCallback();
        restoreHardwareSettings();
        changeAudioFocus(false);

        if (mAudioManager != null) {
            mAudioManager = null;
        }

        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();

        // cached subtitles of a streamed video are not kept
        if (mSubtitlesFileMgr != null && mExistSubtitles && !mLocalPlay) {
            mSubtitlesFileMgr.deleteCacheFile();
        }

        // Release frees the native player; setting null lets a later surfaceCreated build a new
        // one.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    private void loadInitializer() {
        // Making the surface visible again recreates it, which re-attaches the player in
        // surfaceCreated.
        surfaceView.setVisibility(View.VISIBLE);

        if (player == null) {
            player = new MediaPlayer();
        }

        // A fresh start checks the network rule, registers the network receiver, resets zoom and
        // remembers the volume. A return from background skips those steps and always loads.
        if (!mPaused) {
            // Loading goes ahead on Wi-Fi, when Wi-Fi only is off, or for downloaded content. For
            // example, Wi-Fi only on, mobile data and a streamed URL give false, and dialog 1
            // shows.
            mNetworkAllowed = Lib.isWifi(this) || !ConfigurationManager.getWiFiOnly(getApplicationContext()) || isDownloadPlay();
            startNetworkStateReceiver();
            initSurfaceScale();
            getHardwareSettings();
        } else {
            mNetworkAllowed = true;
        }

        if (mNetworkAllowed) {
            new InitializeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            dialogNetworkWarning();
        }

        mNetworkAllowed = false;
        mLastLMSSend = false;

        // The screen stays on during playback; onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private boolean isDownloadPlay() {
        // Without data, the intent's host is compared with the download host string, which assumes
        // the intent carries a data URI.
        if (data != null) {
            return isLocalData(data.mrl);
        } else {
            return StringUtil.equals(getIntent().getData().getHost(), getString(R.string.host_download_play));
        }
    }

    private ZonePlayerData initData() {
        Intent intent = getIntent();
        // Parse errors come back through onParseFail or onParseMessage, which show an error
        // dialog.
        return new IntentDataParser(getApplicationContext(), intent, this).parseIntentData();
    }

    private void showOverlay() {
        // Does nothing while in background.
        if (mPaused) {
            return;
        }
        showOverlay(OVERLAY_TIMEOUT);
    }

    void showOverlay(int timeout) {
        // Does nothing while in background, so no progress or fade messages are queued then.
        if (mPaused) {
            return;
        }

        // SHOW_PROGRESS is sent on every call, even when the overlay is already up. hideOverlay
        // removes any pending copy.
        mMediaPlayerHandler.sendEmptyMessage(SHOW_PROGRESS);

        if (!mShowing) {
            mShowing = true;
            // Locked mode shows only the background and the lock button; the other controls stay
            // hidden.
            if (!mLocked) {
                showHeaderWithoutLock(mFadeIn, View.VISIBLE);
                ivMode.startAnimation(mFadeIn);
                ivMode.setVisibility(View.VISIBLE);


                // With rate control off, the rate panel appears only when data exists and allows
                // rate play. With it on, the panel always appears.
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

                // Removing the bottom rule (value 0) unpins the subtitles from the bottom while
                // the overlay is up; hideOverlay pins them back.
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
        // A timeout of 0 schedules nothing and leaves any earlier FADE_OUT pending. Otherwise the
        // earlier one is removed, so only the latest timeout counts.
        Message message = mMediaPlayerHandler.obtainMessage(FADE_OUT);
        if (timeout != 0) {
            mMediaPlayerHandler.removeMessages(FADE_OUT);
            mMediaPlayerHandler.sendMessageDelayed(message, timeout);
        }
    }

    private void hideOverlay() {
        // Subtitles are pinned to the bottom again. This happens on
        // every call, even when the overlay is already hidden.
        if (mExistSubtitles) {
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
            rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            mSubtitlesView.setLayoutParams(rp);
        }

        if (mShowing) {
            // Stops the once-a-second progress updates, which only run while the overlay is shown.
            mMediaPlayerHandler.removeMessages(SHOW_PROGRESS);
            if (!mLocked) {
                showHeaderWithoutLock(mFadeOut, View.INVISIBLE);
                ivMode.startAnimation(mFadeOut);
                ivMode.setVisibility(View.INVISIBLE);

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
            // The background uses GONE, while the other views use INVISIBLE.
            mBackgroundLayout.startAnimation(mFadeOut);
            mBackgroundLayout.setVisibility(View.GONE);

            mLock.startAnimation(mFadeOut);
            mLock.setVisibility(View.INVISIBLE);
            mShowing = false;

            // The more menu closes together with the overlay.
            if (mPwMoreMenu != null) {
                if (mPwMoreMenu.isShowing()) {
                    mPwMoreMenu.dismiss();
                }
            }
        }
    }

    private void showHeaderWithoutLock(Animation animation, int visibility) {
        // Fades the header buttons and the repeat button together; callers handle the lock button.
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

    private void dimStatusBarEx(boolean dim) {
        if (dim) {
            hideSystemUI();
        } else {
            showSystemUI();
        }
    }

    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void updateOverlayPausePlay() {
        // Does nothing without a player or while locked. The icon change runs on the UI thread.
        if (player == null)
            return;

        if (mLocked) {
            return;
        }

        mAsyncTaskHandler.post(new Runnable() {
            @Override
            public void run() {
                mPlayPause.setImageResource(player.isPlaying() ? R.drawable.avd_morph_pause_play
                        : R.drawable.avd_morph_play_pause);

                Drawable pausePlay = mPlayPause.getDrawable();
                if (pausePlay instanceof Animatable) {
                    ((Animatable) pausePlay).start();
                }
            }
        });
    }

    private int setOverlayProgress() {
        // Returns the position so SHOW_PROGRESS can time its next tick. It returns 0 while in
        // background or buffering, and then no view changes.
        if (player == null || mPaused) {
            return 0;
        }
        if (mBuffering) {
            return 0;
        }
        // Reading the position also updates mCurrentPosition, which the popup handoff uses.
        int position = mCurrentPosition = player.getCurrentPosition();
        int duration = player.getDuration();
        mSeekBar.setCurrentValue(position);

        if (mCurrentPosition >= 0) {
            mTime.setText(Lib.millisToString(mCurrentPosition));
        }
        if (duration >= 0) {
            // Example with remaining time on: a duration of 600000 and a position of 150000 show
            // "- " followed by 450000 ms formatted. A duration of 0 always shows the plain
            // duration.
            mDuration.setText(mDisplayRemainingTime && duration > 0 ? "- " + Lib.millisToString(duration - mCurrentPosition) : Lib.millisToString(duration));
        }
        return mCurrentPosition;
    }

    private boolean canShowProgress() {
        // Progress ticks continue only while the video plays, the overlay is visible and nothing
        // is being dragged.
        return player != null && !mDragging && mShowing && player.isPlaying();
    }

    private void showInfo(String text, int duration) {
        // Shows text for a fixed time; blank text is ignored. FADE_OUT_INFO is shared with the
        // gesture dialogs, so a later call restarts the timer for all of them.
        if (StringUtil.isBlank(text)) {
            return;
        }
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);
        mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
        mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    private void showInfo(int textid, int duration) {
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(textid);
        mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
        mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    private void showInfo(String text) {
        // Shows text without a timeout. The caller must hide it with hideInfo, as the seek bar
        // release does.
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);
        mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
    }

    private void hideInfo(int duration) {
        // Schedules the info fade; a delay of 0 fades on the next handler turn.
        mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    private void hideInfo() {
        hideInfo(0);
    }

    private void fadeOutInfo() {
        // Also closes the brightness, volume and progress dialogs, since they share FADE_OUT_INFO.
        if (mInfo.getVisibility() == View.VISIBLE) {
            mInfo.startAnimation(mFadeOut);
            mInfo.setVisibility(View.INVISIBLE);
        }
        dismissBrightnessDialog();
        dismissVolumeDialog();
        dismissProgressDialog();
    }

    private void lockScreen() {
        // When the overlay is up, the controls fade here. hideOverlay then sees mLocked, fades
        // only the background and the lock button, and clears mShowing, so a later tap shows just
        // the lock.
        showInfo(R.string.locked, 1000);
        mLock.setImageResource(R.drawable.ic_player_lock);

        if (mShowing) {
            showHeaderWithoutLock(mFadeOut, View.INVISIBLE);
            ivMode.startAnimation(mFadeOut);
            ivMode.setVisibility(View.INVISIBLE);
            mLock.startAnimation(mFadeOut);
            mLock.setVisibility(View.INVISIBLE);
            if (!ConfigurationManager.getPlayRateUse(getApplicationContext())) {
                if (data != null && !data.offRatePlay) {
                    mOverlayControllerRight.startAnimation(mFadeOut);
                    mOverlayControllerRight.setVisibility(View.INVISIBLE);
                }
            } else {
                mOverlayControllerRight.startAnimation(mFadeOut);
                mOverlayControllerRight.setVisibility(View.INVISIBLE);
            }

            mOverlayController.startAnimation(mFadeOut);
            mOverlayController.setVisibility(View.INVISIBLE);
            mOverlayProgress.startAnimation(mFadeOut);
            mOverlayProgress.setVisibility(View.INVISIBLE);
        }
        hideOverlay();
    }

    private void unlockScreen() {
        showInfo(R.string.unlocked, 1000);
        mLock.setImageResource(R.drawable.ic_player_lock_open);
        // Clearing mShowing makes showOverlay run its full show path, even if the lock button
        // alone was visible.
        mShowing = false;
        showOverlay();
    }

    private void lockScreenOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    private void unlockScreenOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    private void monitorRepeatEnd() {
        // Any queued repeat check is removed first; the handler posts a new one after this
        // returns. Past the end point, playback jumps back to the start.
        mMediaPlayerHandler.removeMessages(REPEAT_MODE);
        if (player != null && mRepeatMode
                && player.getCurrentPosition() > mRepeatEnd) {
            seekTo(mRepeatStart);
        }
    }

    private void setRepeatSection() {
        // The range seek bar decides whether the current position starts the range, ends it,
        // resets it or is rejected.
        int repeat = player.getCurrentPosition();
        if (mSeekBar == null) {
            return;
        }
        // setRepeatRange result: -2 invalid, -1 too short, 1001 reset, 1002 start set, 1003 end set
        switch (mSeekBar.setRepeatRange(repeat)) {
            case RangeSeekBar.REPEAT_INVALID:
                toast(getResources().getString(R.string.toast_invalid_repeat));
                break;
            case RangeSeekBar.REPEAT_TOO_SHORT:
                toast(getResources().getString(R.string.toast_too_short_repeat));
                break;
            // REPEAT_START stores the start. REPEAT_END turns repeat on and starts the
            // once-a-second check. REPEAT_RESET turns it off.
            case RangeSeekBar.REPEAT_START:
                mRepeatStart = repeat;
                mRepeat.setImageResource(R.drawable.ic_repeat_03);
                break;
            case RangeSeekBar.REPEAT_END:
                mRepeatMode = true;
                mRepeatEnd = repeat;
                mMediaPlayerHandler.sendEmptyMessage(REPEAT_MODE);
                mRepeat.setImageResource(R.drawable.ic_repeat_02);
                break;
            case RangeSeekBar.REPEAT_RESET:
                mRepeatMode = false;
                mRepeatEnd = mRepeatStart = -1;
                mRepeat.setImageResource(R.drawable.ic_repeat_01);
                break;
        }
    }

    private void changeAudioFocus(boolean acquire) {
        // Audio focus is requested or abandoned explicitly only below API 26; on newer versions
        // this method does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (mAudioFocusListener == null) {
                mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                    }
                };
            }
            final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                if (acquire) {
                    am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
                } else {
                    am.abandonAudioFocus(mAudioFocusListener);
                }
            }
        }
    }

    private void scheduleSubtitleListener() {
        // Without subtitles, nothing is scheduled.
        if (!mExistSubtitles)
            return;

        // Visibility follows the stored on/off setting before polling starts.
        if (ConfigurationManager.getUseSubtitles(getApplicationContext())) {
            mAsyncTaskHandler.post(new Runnable() {
                public void run() {
                    mSubtitlesView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            mAsyncTaskHandler.post(new Runnable() {
                public void run() {
                    mSubtitlesView.setVisibility(View.GONE);
                }
            });
        }

        // Removing first keeps a single polling chain even if this runs more than once.
        mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
        mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 0);
    }

    private void cancelScheduleSubtitle() {
        if (!mExistSubtitles)
            return;

        mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
    }

    private void cancelSchedulePlayAlert() {
        // There is nothing to cancel unless max time is in use.
        if (!mUseMaxTime) {
            return;
        }
        mMediaPlayerHandler.removeMessages(SCHEDULE_CHECK_PLAY_ALERT);
    }

    private void showZoomMode() {
        if (isViewScale == false) {
            mZoom.startAnimation(mLeftEnter);
            mZoom.setVisibility(View.VISIBLE);
        }
    }

    private void hideZoomMode() {
        if (isViewScale == true) {
            mZoom.startAnimation(mFadeOut);
            mZoom.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Takes the start position as a string of whole seconds. For example, "95" sets a pending seek
     * to 95000 ms. "0", a negative value, null or text that is not a number starts from the
     * beginning.
     */
    private void preparePlayBack(String identifier, String seek) {

        long position = 0;

        try {
            position = Long.parseLong(seek);
        } catch (NumberFormatException e) {
        }

        if (position > 0) {
            mPlaySeek = true;
            mPlaySeekPosition = position * 1000;
        } else {
            mPlaySeek = false;
            mPlaySeekPosition = 0L;
        }

        setPlayReady(identifier);
    }

    private void startPlayBack() {
        // Marks the video as playing and clears the background flag before starting the player.
        mPlaying = true;
        mPaused = false;
        if (player != null) {
            player.start();
        }
    }

    private void seekTo(long pos) {
        startLoadingAnimation();
        // 종료 시점 근접 seek 제한
        if (player != null) {
            // Example: with a duration of 600000, a seek to 595000 lands at 585000. Targets in the
            // last ten seconds are moved ten seconds back, unless the activity is returning from
            // the popup.
            long seekTime = pos > (player.getDuration() - 10 * 1000) && !mReturnToPopup
                    ? pos - 10 * 1000
                    : pos;

            // mBuffering stays set until onSeekComplete posts BUFFERING_END.
            mBuffering = true;
            mReturnToPopup = false;
            player.seekTo((int) seekTime);
        }
    }

    private void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Each move while pinching steps the scale by 0.08 / density, for example 0.04 at a density of
     * 2. The scale grows when the pointers move apart and shrinks when they close.
     */
    private void doResizeScale(MotionEvent evt) {
        if (evt.getPointerCount() == 2) {
            float newX = (evt.getX(0) - evt.getX(1));
            float newY = (evt.getY(0) - evt.getY(1));
            newDist = (float) Math.sqrt(Math.pow(newX, 2) + Math.pow(newY, 2));
            // Both distances must be positive, so the first move of a pinch only records oldDist.
            if (newDist > 0 && oldDist > 0) {
                if (newDist > oldDist) {
                    if (resizeScale < SCALE_MAX) {
                        resizeScale = Lib.formatFloat((resizeScale + (0.08f / mScreen.density)));
                        // A step past 200% is stored but not applied. The label shows 200%, and
                        // the outer check stops further growth.
                        if (resizeScale > SCALE_MAX) {
                            showInfo("200%", 1000);
                            mZoomText.setText("200%");
                        } else {
                            changeSurfaceScale();
                            showInfo((int) (resizeScale * 100) + "%", 1000);
                            mZoomText.setText((int) (resizeScale * 100) + "%");
                        }
                        isViewScale = true;
                    }
                } else {
                    // The same rule applies when shrinking below 50%.
                    if (resizeScale > SCALE_MIN) {
                        resizeScale = Lib.formatFloat((resizeScale - (0.08f / mScreen.density)));
                        if (resizeScale < SCALE_MIN) {
                            showInfo("50%", 1000);
                            mZoomText.setText("50%");
                        } else {
                            changeSurfaceScale();
                            showInfo((int) (resizeScale * 100) + "%", 1000);
                            mZoomText.setText((int) (resizeScale * 100) + "%");
                        }
                        isViewScale = true;
                    }
                }
            }
            oldDist = newDist;
        }
    }

    private void doSeekTouch(float x, boolean fromUser) {
        // A finger seek covers 80 seconds across the full screen width. For example, width 1920
        // and a 480 px drag add 20000 ms; the target is clamped to 0..duration.
        long length = player.getDuration();
        long time = player.getCurrentPosition();
        float scale = 80000f * x / mScreenWidth;
        long position = (long) (time + scale);
        if (position > length)
            position = length;
        else if (position < 0)
            position = 0;
        // Only the release seeks, and only for media with a known length.
        if (fromUser && !(length <= 0)) {
            if (mUseMaxTime) {
                if (position > mMaxTime) {
                    seekTo(mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(position);
                }
            } else {
                seekTo(position);
            }
        }
        // The dialog shows the target time and the signed change, for example "+" followed by
        // 20000 ms formatted.
        if (length > 0) {
            String seekTime = Lib.millisToStringWithoutHour(position);
            StringBuilder sb = new StringBuilder();
            long delta = position - time;
            sb.append((delta >= 0) ? "+" : "");
            sb.append(Lib.millisToStringWithoutHour(delta));
            showProgressDialog(x, seekTime, sb.toString(), 100);
        } else {
            showInfo(R.string.un_seek_able_stream, 1000);
        }
    }

    private void doPanTouch(MotionEvent event) {
        // Moves the surface so the point grabbed at touch-down follows the finger.
        float newX = event.getRawX() - mTouchX;
        float newY = event.getRawY() - mTouchY;
        SurfaceHolder holder = surfaceView.getHolder();
        holder.setFixedSize(mVideoWidth, mVideoHeight);
        surfaceView.setX(newX);
        surfaceView.setY(newY);
        surfaceView.invalidate();
    }

    private void changeSurfaceSize() {
        // get screen size
        double dw = getWindow().getDecorView().getWidth();
        double dh = getWindow().getDecorView().getHeight();
        // Decor width and height are swapped when they disagree with the orientation; for example,
        // 1080 × 1920 in landscape becomes 1920 × 1080.
        boolean isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        if ((dw > dh && isPortrait) || (dw < dh && !isPortrait)) {
            double d = dw;
            dw = dh;
            dh = d;
        }

        // sanity check
        if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
            Lib.log("Invalid surface size");
            return;
        }

        // compute the aspect ratio
        double ar;
        // The video aspect ratio; 1920x1080 gives about 1.778.
        double videoRatio = (double) mVideoWidth / (double) mVideoHeight;
        double dar = dw / dh;

        // Example on 1920 × 1080 (dar 1.778) with a 640 × 480 video (1.333). Best fit keeps the
        // height at 1080 and sets the width to 1080 × 1.333 = 1440. Fit horizontal sets the height
        // to 1920 / 1.333 = 1440, taller than the screen.
        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                if (dar < videoRatio)
                    dh = dw / videoRatio;
                else
                    dw = dh * videoRatio;
                break;
            case SURFACE_FIT_HORIZONTAL:
                dh = dw / videoRatio;
                break;
            case SURFACE_FIT_VERTICAL:
                dw = dh * videoRatio;
                break;
            // Fill keeps the full decor size and stretches the picture.
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            // Original uses the video's own pixel size.
            case SURFACE_ORIGINAL:
                dh = mVideoHeight;
                dw = mVideoWidth;
                break;
        }
        // Stored as the base for pinch zoom.
        resizeWidth = dw;
        resizeHeight = dh;
        // The buffer keeps the video's own size; only the view size changes how large it is shown.
        surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();

        lp.width = (int) Math.ceil(dw);
        lp.height = (int) Math.ceil(dh);
        surfaceView.setLayoutParams(lp);
        // The frame wraps its content again, undoing the MATCH_PARENT set by changeSurfaceScale.
        lp = surfaceFrame.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        surfaceFrame.setLayoutParams(lp);
        surfaceView.invalidate();
        surfaceFrame.invalidate();
    }

    private void changeSurfaceScale() {
        // Example: a base of 1440 × 1080 at scale 1.2 gives 1728 × 1296, rounded up.
        double dw = resizeWidth;
        double dh = resizeHeight * resizeScale;
        dw *= resizeScale;
        SurfaceHolder holder = surfaceView.getHolder();
        holder.setFixedSize(mVideoWidth, mVideoHeight);
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();

        lp.width = (int) Math.ceil(dw);
        lp.height = (int) Math.ceil(dh);
        surfaceView.setLayoutParams(lp);
        lp = surfaceFrame.getLayoutParams();
        // 줌 미리보기모드로 고정
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        surfaceFrame.setLayoutParams(lp);
        surfaceView.invalidate();
        surfaceFrame.invalidate();
    }

    private void startLoadingAnimation() {
        if (mLoading != null) {
            mLoading.setVisibility(View.VISIBLE);
        }
    }

    private void stopLoadingAnimation() {
        if (mLoading != null) {
            mLoading.setVisibility(View.INVISIBLE);
        }
    }

    private void setRateDelta(boolean increase) {
        // Steps the rate by 0.1. For example, 1.0 up gives 1.1. With a maximum of 2.0, 2.0 up
        // gives 2.1, which is out of range, so the step is undone and the player keeps 2.0.
        if (increase) {
            mCurrentPlayRate += 0.1f;
        } else {
            mCurrentPlayRate -= 0.1f;
        }

        // Formatting and parsing again removes float drift, so repeated 0.1 steps stay at one
        // decimal.
        mCurrentPlayRate = Float.parseFloat(Lib.formatRateString(mCurrentPlayRate));

        if (RATE_MIN <= mCurrentPlayRate && mCurrentRateMax >= mCurrentPlayRate) {

            try {
                setPlaybackParams(mCurrentPlayRate);
                mRate.setText("X " + String.format("%s", mCurrentPlayRate));
            } catch (Exception e) {
                e.printStackTrace();
                toast(getString(R.string.toast_speed_fail));
            }
        } else {
            if (increase) {
                mCurrentPlayRate -= 0.1f;
            } else {
                mCurrentPlayRate += 0.1f;
            }
        }
    }

    private void resetRate() {
        try {
            mCurrentPlayRate = 1f;
            setPlaybackParams(mCurrentPlayRate);
            mRate.setText("X 1.0");
        } catch (Exception e) {
            e.printStackTrace();
            toast(getString(R.string.toast_speed_fail));
        }
    }

    private void mediaRouterAddCallback(boolean add) {
        // No router exists when mirroring or capture is allowed, so then nothing is added or
        // removed.
        if (mMediaRouter == null)
            return;

        if (add) {
            mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
        } else {
            mMediaRouter.removeCallback(mMediaRouterCallback);
        }
    }

    private void startNetworkStateReceiver() {
        // Registered once, and only when the Wi-Fi only setting is on.
        if (netStateReceiver != null)
            return;

        if (!ConfigurationManager.getWiFiOnly(getApplicationContext()))
            return;

        // Listens for connectivity changes. The Wi-Fi state and signal actions are delivered too,
        // but NetworkStateReceiver acts only on the connectivity one.
        IntentFilter intentF = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentF.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentF.addAction(WifiManager.RSSI_CHANGED_ACTION);

        netStateReceiver = new NetworkStateReceiver();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            this.registerReceiver(netStateReceiver, intentF, Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(netStateReceiver, intentF);
        }
    }

    private void stopNetworkStateReceiver() {

        // Unregisters only when the Wi-Fi only setting is on, matching the start condition.
        if (!ConfigurationManager.getWiFiOnly(getApplicationContext()))
            return;

        if (netStateReceiver != null) {
            this.unregisterReceiver(netStateReceiver);
            netStateReceiver = null;
        }
    }

    private class DetectCaptureTask extends TimerTask {
        /**
         * Package names checked every three seconds with Lib.isRunningProcess.
         */
        private final String[] detectProcess = new String[] {
                "com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad",
                "com.samsung.smartview"
        };

        @Override
        public void run() {
            if (isViewCaptureAlert) {
                stopDetectCaptureTimer();
                return;
            }

            // Each matching name posts a pause and the capture dialog. dialogCaptureDetect shows
            // only the first, and the next tick cancels the timer.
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
            // Runs once a second, so mStudyTime counts seconds of unpaused playback.
            if (mPlaying && !mFinished && !mPaused) {
                mStudyTime++;
            }
            if (mUseMaxTime && !mFinished && !mPaused) {
                // 최대 재생 위치 기억하기
                long curTime = player.getCurrentPosition();
                // Here mMaxTime only rises, tracking the furthest position in milliseconds.
                if (curTime > mMaxTime) {
                    mMaxTime = curTime;
                }
            }
        }
    }

    private void startHeadsetStateReceiver() {
        // Registered at most once, and only when headset detection is on.
        if (headsetReceiver != null) {
            return;
        }

        if (ConfigurationManager.getHeadsetDetect(getApplicationContext())) {
            final IntentFilter filter = new IntentFilter();
            filter.setPriority(Integer.MAX_VALUE);
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            headsetReceiver = new HeadsetStateReceiver();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(headsetReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(headsetReceiver, filter);
            }
        }
    }

    private void stopHeadsetStateReceiver() {
        if (ConfigurationManager.getHeadsetDetect(getApplicationContext())) {
            if (headsetReceiver != null) {
                unregisterReceiver(headsetReceiver);
                headsetReceiver = null;
            }
        }
    }

    private void startHDMIReceiver() {
        // Registered at most once, only after data exists, and only when neither mirroring nor
        // capture is allowed.
        if (hdmiReceiver != null) {
            return;
        }

        if (data == null) {
            return;
        }

        if (ConfigurationManager.getAllowMiracast(getApplicationContext()) || data.captureOn) {
            return;
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HDMI_PLUGGED");
        filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
        hdmiReceiver = new HDMIPluggedReceiver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
        // Setup is skipped when both the router and the callback already exist.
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

        // A presentation display on the selected live video route stops playback and shows the
        // mirroring dialog at once; the callback below covers later changes.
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
        // Removal uses the same conditions as registration.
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
        // Captured only when the restore setting is on.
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

        // Stores duration and position in whole seconds, then saves the latest play info to the
        // contents database.
        data.durationTime = Long.toString(videoDuration / 1000);
        data.playCurTime = Long.toString(playCurTime / 1000);
        contentsDatabase.addLatestInfo(data);
    }

    private String makeBookmarkList() {
        // Builds a JSON array with title, start time and flag for each bookmark, then URL-encodes
        // it as EUC-KR. It assumes data and its bookmark list exist.
        JSONArray jsonArray = new JSONArray();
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
            // A missing code defaults to "1", so only an explicit "0" counts as failure. In that
            // case the server message is toasted and the activity finishes.
            String code = json.has("code") ? json.getString("code") : "1";
            final String message = json.has("message") ? json.getString("message") : getResources().getString(R.string.toast_fail_auth_user);

            if (StringUtil.equals(code, "0")) { // authorization fail
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        toast(message);
                    }
                });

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
            // Any code other than "1", including a missing one, stops playback and shows the DRM
            // error, with the server message if there is one.
            String code = json.has("code") ? json.getString("code") : null;
            String message = json.has("message") ? json.getString("message") : null;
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
        // Saves progress only for local play with a known file id. For example, position 150 of
        // 600 seconds gives 25 percent. Max time is stored only when it is in use.
        if (mLocalPlay && StringUtil.isNotBlank(data.fileID)) {
            int studyProgress = (int) (((float) playCurTime / (float) videoDuration) * 100f);
            if (mUseMaxTime) {
                contentsDatabase.saveStudyProgress(data.fileID, Long.toString(playCurTime), Long.toString(studyTime), Long.toString(maxTime), studyProgress);
            } else {
                contentsDatabase.saveStudyProgress(data.fileID, Long.toString(playCurTime), Long.toString(studyTime), null, studyProgress);
            }
        }
    }

    private void stopAllTimerScheduler(String lmsMode) {
        // Runs on every stop path. With a player, it saves the pause progress in seconds, stores
        // the rate, sends the final report and saves the latest info; it then cancels all timers
        // and scheduled messages.
        long videoDuration = 0;
        long playCurTime = 0;

        if (player != null) {
            videoDuration = player.getDuration();
            playCurTime = player.getCurrentPosition();

            ConfigurationManager.setPauseProgress(getApplicationContext(), playCurTime / 1000);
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

            // startSingleLMSSend does nothing unless the caller cleared mLastLMSSend.
            startSingleLMSSend(lmsMode, videoDuration, playCurTime);
            saveLatestInfo(videoDuration, playCurTime);
        }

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

        // Capture checking runs only when capture is disallowed by both the setting and the data;
        // the first check comes after three seconds.
        if (ConfigurationManager.getAllowCapture(getApplicationContext())
                || data.captureOn) {
            return;
        }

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
        // Sets mPlaying so counting starts at once. A timer is created only if none is running.
        mPlaying = true;
        if (timerTimes == null) {
            timerTimes = new Timer();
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
        // An lmsTime or drmTime of 0 turns reporting off. Delay and period are in seconds, and the
        // period is at least 10: a value of 5 gives a first report after 5 s and then one every 10
        // s, while 60 gives one after 60 s and then every 60 s.
        if (sec == 0) return;

        // Any earlier timer is cancelled so only one runs.
        stopLMSSend();

        timerLMS = new Timer();
        timerLMS.schedule(new LMSTimerTask(), delayTime * 1000, Math.max(sec, 10) * 1000);
    }

    private void stopLMSSend() {
        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    private void startDRMSend(long delayTime, long sec) {
        // Same timing rules as startLMSSend, applied to the DRM check.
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
        // Assumes data is set. The next button is revealed after nextVisibleTime seconds by a
        // one-shot timer that is not kept or cancelled; the finishing check guards the view
        // update.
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
                        if (!isFinishing()) {
                            mSkipNext.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }, data.nextVisibleTime * 1000);
    }

    private void startSingleLMSSend(final String lmsMode, final long videoDuration, final long playCurTime) {
        // mLastLMSSend makes this one report per stop. It is set before the thread starts, so a
        // second call in the meantime does nothing.
        if (mLastLMSSend) {
            return;
        }

        if (data == null)
            return;

        mLastLMSSend = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread. It saves local progress first, then reports to the LMS
                // URL when one is set.
                saveLMSInfoToLocalDB(mStudyTime, mMaxTime / 1000, videoDuration / 1000, playCurTime / 1000);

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

                    params.put("duration-time", String.valueOf((videoDuration / 1000)));
                    params.put("play-cur-time", String.valueOf((playCurTime / 1000)));
                    params.put("progress-time", String.valueOf((mMaxTime / 1000)));
                    params.put("normal-time", String.valueOf(getNormalTime()));
                    params.put("rate-time", String.valueOf(getRateTime()));
                    params.put("device-info", Lib.getDeviceUUID(getApplicationContext()));
                    params.put("mode", lmsMode);
                    // lms-key is the current Unix time in seconds.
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

                    // An lmsTime that is not a number counts as 0, which gives a single attempt.
                    int lmsTime = 0;
                    try {
                        lmsTime = Integer.parseInt(data.lmsTime);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    boolean send = false;
                    // Above 30, up to five attempts are made. After a response body without
                    // success, the loop waits one second; after a null response, it retries at
                    // once.
                    if (lmsTime > 30) {
                        // up to 5 attempts
                        for (int i = 0; i < 5; i++) {
                            SimpleHttpResponse simpleHttpResponse = HttpUtil.with().get(data.lmsURL, null, params, data.cookie);
                            if (simpleHttpResponse != null && simpleHttpResponse.getHttpResponseBody() != null) {
                                String responseBody = new String(simpleHttpResponse.getHttpResponseBody());
                                // Success is any response body containing the character "1".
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
                        // A report that was not sent is stored in the local LMS table with id -1
                        // and the send time.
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

                    // Counters reset after the attempt, whether or not it succeeded, but only when
                    // an LMS URL exists.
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

    private class RateTimerTask extends TimerTask {

        @Override
        public void run() {

            // Counts only while playing and not finished or in background; PERIOD_RATE_TIME gives
            // the amounts.
            if (mPlaying && !mFinished && !mPaused) {
                if (data != null) {
                    data.mNormalTime += UNIT_RATE_TIME;
                    data.mRateTime += (mCurrentPlayRate * UNIT_RATE_TIME);
                }
            }
        }
    }

    private void dialogFinishDialog() {
        // Dialog 2 asks whether to finish; button 1 confirms.
        if (!mPaused && !isFinishing()) {
            dialog = PlayerDialog.getInstance(2, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        }
    }

    private void dialogPlayContinue(String time) {
        if (!mPaused && !isFinishing()) {
            // Marks the dialog so that InitializeAsyncTask can clear mPaused while it waits.
            isViewDialog = true;
            dialog = PlayerDialog.getInstance(5, 0, String.format(getResources().getString(R.string.dialog_message_continue_yes_no), time), this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        }
    }

    private void dialogError(int resId) {
        if (!mPaused && !isFinishing()) {
            dialog = PlayerDialog.getInstance(4, resId, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        }
    }

    private void dialogError(int resId, String message) {
        if (!mPaused && !isFinishing()) {
            dialog = PlayerDialog.getInstance(4, resId, message, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        }
    }

    private void dialogNetworkWarning() {
        if (!mPaused && !isFinishing()) {
            dialog = PlayerDialog.getInstance(1, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        }
    }

    private void dialogNetworkChangeAlert() {
        if (!mPaused && !isFinishing()) {
            // Shown once, until it is answered.
            if (!mNetworkChangeAlert) {
                dialog = PlayerDialog.getInstance(7, this);
                dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                mNetworkChangeAlert = true;
            }
        }
    }

    private void dialogMediaError() {
        if (!mPaused && !isFinishing()) {
            dialog = PlayerDialog.getInstance(9, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        }
    }

    private void dialogMiracastDetect() {

        // Shown once per activity, although the mirroring checks call this repeatedly.
        if (isViewMiracastAlert)
            return;

        if (!mPaused && !isFinishing()) {
            pausePlay();
            dialog = PlayerDialog.getInstance(12, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            isViewMiracastAlert = true;
        }
    }

    private void dialogCaptureDetect() {

        if (isViewCaptureAlert)
            return;

        if (!mPaused && !isFinishing()) {
            pausePlay();
            dialog = PlayerDialog.getInstance(26, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            isViewCaptureAlert = true;
        }
    }

    private void dialogDRMError(String errorMsg) {
        if (!mPaused && !isFinishing()) {
            pausePlay();
            // Without a server message, a fixed built-in text is shown. DRM checks stop either
            // way.
            if (StringUtil.isNotBlank(errorMsg)) {
                dialog = PlayerDialog.getInstance(21, 0, errorMsg, this);
            } else {
                dialog = PlayerDialog.getInstance(21, 0, "네트워크 연결이 원활하지 않습니다. 잠시후 다시 시도해주세요.", this);
            }
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            stopDRMSend();
        }
    }

    private void dialogEndReached() {
        // Forces the final "end" report before asking. The dialog offers the next lecture only
        // when a next URL exists, and it is shown once until answered.
        mLastLMSSend = false;
        stopAllTimerScheduler("end");
        if (!mPaused && !isFinishing()) {
            if (!mPlayCompleteDialog) {
                if (StringUtil.isNotBlank(data.requestNextURL)) {
                    dialog = PlayerDialog.getInstance(3, 1, this);
                } else {
                    dialog = PlayerDialog.getInstance(3, 0, this);
                }
                dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                mPlayCompleteDialog = true;
            }
        }
    }

    private void dialogUpdateAlert() {
        if (!mPaused && !isFinishing()) {
            dialog = PlayerDialog.getInstance(8, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        }
    }

    private void dialogOverlayPermission() {
        if (!mPaused && !isFinishing()) {
            dialog = PlayerDialog.getInstance(42, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        }
    }

    private void dialogDecoderSetting() {
        if (!mPaused && !isFinishing()) {
            SingleChoiceDialog dlgSetting = SingleChoiceDialog.getInstance(0, ConfigurationManager.getDecoderMode(getApplicationContext()), mDecoderSettingListener);
            dlgSetting.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
        }
    }

    private void dialogSkipSetting() {
        if (!mPaused && !isFinishing()) {
            EditTextDialog dlgSetting = EditTextDialog.getInstance(2, mSkipSettingListener);
            dlgSetting.show(getSupportFragmentManager(), "EDIT_TEXT_DIALOG");
        }
    }

    private void dialogRotationSetting() {
        if (!mPaused && !isFinishing()) {
            SingleChoiceDialog dlgSetting = SingleChoiceDialog.getInstance(2, ConfigurationManager.getRotation(getApplicationContext()), mRotationSettingListener);
            dlgSetting.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
        }
    }

    private void setRotation(int rotationMode) {
        // 0 follows the sensor, 1 follows the sensor in landscape, 2 follows the sensor in
        // portrait; other values change nothing.
        switch (rotationMode) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
        }
    }

    private void toggleShowMoreMenu() {
        if (mPwMoreMenu != null) {
            if (mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            } else {
                mPwMoreMenu.showAsDropDown(mMore);
            }
        }
    }

    private void resumePlay() {
        if (player != null) {
            // Starts only a player that is not playing. The icon and loading state change on the
            // UI thread.
            if (!player.isPlaying()) {
                mPlaying = true;
                player.start();
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopLoadingAnimation();
                        mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                        final Drawable avd = mPlayPause.getDrawable();
                        if (avd instanceof Animatable) {
                            ((Animatable) avd).start();
                        }
                    }
                });
            }
        }
    }

    private void pausePlay() {
        // Pauses only a playing player and clears mPlaying, which stops the study and rate
        // counters.
        if (player != null) {
            if (player.isPlaying()) {
                mPlaying = false;
                player.pause();
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                        final Drawable avd = mPlayPause.getDrawable();
                        if (avd instanceof Animatable) {
                            ((Animatable) avd).start();
                        }
                    }
                });
            }
        }
    }

    private void fastRewind() {

        // Example: at 3000 ms with a 10 s skip, the target is -7000, clamped to 0.
        long rewindCurrentTime = (player.getCurrentPosition() - (mSkipTime * 1000));

        if (rewindCurrentTime < 0) {
            rewindCurrentTime = 0;
        }

        seekTo(rewindCurrentTime);
        setOverlayProgress();
        mTime.setText(Lib.millisToString(rewindCurrentTime));
    }

    private void fastForward() {

        // Forward targets are clamped to mMaxTime when max time is in use; seekTo applies its end
        // rule to the rest.
        long forwardCurrentTime = (player.getCurrentPosition() + (mSkipTime * 1000));

        if (mUseMaxTime) {
            if (forwardCurrentTime > mMaxTime) {
                seekTo(mMaxTime);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            } else {
                seekTo(forwardCurrentTime);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(forwardCurrentTime));
            }
        } else {
            seekTo(forwardCurrentTime);
            setOverlayProgress();
            mTime.setText(Lib.millisToString(forwardCurrentTime));
        }
    }

    private void updateStore() {
        // Finishes, then opens the store page for this package.
        finishActivity();

        Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getPackageName());
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void setMaxTime(String progressTime) {
        // Progress time is in seconds: "120" gives 120000 ms. Text that is not a number gives 0,
        // so forward seeks are clamped to the start until TimesTimerTask raises the value.
        mUseMaxTime = true;
        try {
            mMaxTime = Long.parseLong(progressTime) * 1000L;
        } catch (NumberFormatException e) {
            mMaxTime = 0;
        }
    }

    private void notUseMaxTime() {
        mUseMaxTime = false;
    }

    private void toast(String message) {
        // Cancels the previous toast so messages do not queue up.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    private void setPlayReady(String uri) {

        if (player == null) {
            return;
        }

        // The map is passed as request headers for the data source.
        Uri mUri = Uri.parse(uri);
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("player", "zoneplayer");

        try {
            // MediaPlayer accepts setDataSource only in the Idle state, so reset comes first.
            // Preparation then finishes asynchronously. An IOException is reported like a player
            // error (PREPARED_ERROR), and playback does not start.
            player.reset();
            player.setDataSource(getApplicationContext(), mUri, options);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            mMediaPlayerHandler.sendEmptyMessage(PREPARED_ERROR);
        }
    }

    public String parseEncodedURL(String inputURL) {

        // Characters outside the listed set are percent-encoded. % is kept, so existing escapes
        // are not encoded twice; for example, a space becomes %20.
        return Uri.encode(inputURL, "@#&=*+-_.,:!?()/~'%");
    }

    private int getNormalTime() {
        // Truncates the accumulated seconds to whole seconds for reports.
        return (int) data.mNormalTime;
    }

    private int getRateTime() {
        return (int) data.mRateTime;
    }

    public void showOverlayPermissionWindow() {
        // Opens the overlay permission page for this package, with request code 9999.
        startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                Uri.parse("package:" + getPackageName())), 9999);
    }

    private void broadcastLatestPlay() {
        if (data != null) {
            // Needs both course and lecture ids. It sends them as JSON, both in the bundle and as
            // the message object. Without a bound service, the send fails and is only logged.
            if (StringUtil.isNotBlank(data.courseID) && StringUtil.isNotBlank(data.lectureID)) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("course-id", data.courseID);
                    obj.put("lecture-id", data.lectureID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Bundle bundle = new Bundle();
                bundle.putString(PlayDataSendService.DATA_LATEST_PLAY, obj.toString());
                Message msg = Message.obtain(null, PlayDataSendService.MSG_PLAY_DATA, obj);
                msg.setData(bundle);
                try {
                    playDataSendService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void startRateTimer() {

        // Restarts the rate timer: the old one is cancelled, and the new one ticks at once and
        // then every 400 ms.
        stopRateTimer();

        if (mTimerRateTime == null) {
            mTimerRateTime = new Timer();
            mTimerRateTime.schedule(new RateTimerTask(), 0, PERIOD_RATE_TIME);
        }
    }

    private void stopRateTimer() {

        if (mTimerRateTime != null) {
            mTimerRateTime.cancel();
            mTimerRateTime = null;
        }
    }

    public void setSubtitlesBundles() {

        // Runs on the calling task's background thread. It keeps entries with a local path, or
        // downloads remote ones into cache files, and numbers the kept entries from 0. For
        // example, three remote entries where the second fails end up with ids 0 and 1.
        ArrayList<SubtitlesData> sbtList = new ArrayList<SubtitlesData>();
        int index = 0;

        if (mLocalPlay) {

            for (SubtitlesData subData : data.arrayListSubtitles) {
                if (StringUtil.isNotBlank(subData.subtitlesPath)) {
                    subData.subtitlesID = index;
                    sbtList.add(subData);
                    index++;
                }
            }

        } else {

            for (SubtitlesData subData : data.arrayListSubtitles) {

                if (StringUtil.isNotBlank(subData.subtitlesURL)) {

                    File targetFile = mSubtitlesFileMgr.createCacheFile(getApplicationContext(), subData.subtitlesURL);
                    int responseCode = mSubtitlesFileMgr.getSubtitlesFile(subData.subtitlesURL, targetFile);

                    // The download call returns 0 on success; only those entries are kept.
                    if (responseCode == 0) {
                        subData.subtitlesID = index;
                        subData.subtitlesPath = targetFile.getAbsolutePath();
                        sbtList.add(subData);
                        index++;
                    }
                }
            }
        }

        // The list is replaced in place, so holders of the same list see only the kept entries.
        data.arrayListSubtitles.clear();
        data.arrayListSubtitles.addAll(sbtList);

        // When tracks were kept, mSmiTrack loads them and reports back through mMediaTimeProvider;
        // when none were, subtitles are marked absent.
        if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
            mSmiTrack.setTimeProvider(mMediaTimeProvider, data.arrayListSubtitles);
        } else {
            mExistSubtitles = false;
        }
    }

    private String getMediaInfo() {
        // Width x height of the current video; needs a player.
        StringBuilder info = new StringBuilder();
        info.append(player.getVideoWidth());
        info.append(" x ");
        info.append(player.getVideoHeight());
        return info.toString();
    }

    private String getPlayerInfo() {
        return Lib.getAppName(getApplicationContext()) + " " + Lib.getAppVersionName(getApplicationContext()) + " ";
    }

    /**
     * Applies freshly parsed data and starts preparing. It is called from background tasks, so
     * view changes are posted to the UI thread. When playCurrentTime is true it asks before
     * continuing from a saved position; when false, as on the popup return, it continues directly.
     * Assumes data is not null.
     */
    private void setZonePlayerData(boolean playCurrentTime) {

        // When the app version is lower than the required one, the update dialog shows and nothing
        // else happens here.
        if (StringUtil.isNotBlank(data.reqVersion)) {
            if (Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
                dialogUpdateAlert();
                return;
            }
        }

        // The rate resets to 1.0 unless the data sets offRatePlay; then the rate chosen in
        // onPreExecute stays.
        if (data != null) {
            if (!data.offRatePlay) {
                mCurrentPlayRate = 1.0f;
            }
        }

        // A downloaded copy for the same site, course and lecture replaces the streamed source.
        ZoneDownloadData zoneDownloadData = getDownloadData(data);
        if (zoneDownloadData != null) {
            applyZoneDownloadData(zoneDownloadData);
        }

        mLocalPlay = isLocalData(data.mrl);

        if (StringUtil.isNotBlank(data.requestPrevURL)) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSkipPrev.setVisibility(View.VISIBLE);
                }
            });
        } else {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSkipPrev.setVisibility(View.INVISIBLE);
                }
            });
        }

        if (StringUtil.isNotBlank(data.requestNextURL)) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {

                    // When back from background, the next button shows at once. Otherwise a reveal
                    // delay keeps it hidden until startSkipNextViewTimer fires.
                    if (mPaused) {
                        mSkipNext.setVisibility(View.VISIBLE);
                    } else {
                        if (data.nextVisibleTime > 0) {
                            mSkipNext.setVisibility(View.INVISIBLE);
                        } else {
                            mSkipNext.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } else {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSkipNext.setVisibility(View.INVISIBLE);
                }
            });
        }

        if (StringUtil.isNotBlank(data.playTitle)) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    mTitle.setText(data.playTitle);
                    ivMode.setImageResource(mLocalPlay ? R.drawable.ic_insert_drive_file : R.drawable.ic_cell_wifi);
                }
            });
        }

        // The source URL is encoded before use; parseEncodedURL shows how.
        mCurrentSourceURL = parseEncodedURL(data.mrl);

        if (StringUtil.isNotBlank(data.studyTime)) {
            try {
                mStudyTime = Long.parseLong(data.studyTime);
            } catch (NumberFormatException e) {
                mStudyTime = 0;
            }
        } else {
            mStudyTime = 0;
        }

        if (StringUtil.isNotBlank(data.progressTime)) {
            setMaxTime(data.progressTime);
        } else {
            notUseMaxTime();
        }

        // A saved position other than blank or "0" either asks first or continues directly.
        // Otherwise playback starts from 0.
        if (StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
            if (playCurrentTime) {
                long currentPosition = 0;
                try {
                    currentPosition = Long.parseLong(data.playCurTime);
                } catch (NumberFormatException e) {

                }
                // The dialog shows the saved seconds formatted as time; unparsable text shows 0.
                dialogPlayContinue(Lib.millisToString(currentPosition * 1000L));
            } else {
                preparePlayBack(mCurrentSourceURL, data.playCurTime);
            }
        } else {
            preparePlayBack(mCurrentSourceURL, data.playCurTime);
        }

        // Subtitles load after preparing has started, on the same background thread.
        setSubtitlesBundles();
    }

    ZoneDownloadData getDownloadData(ZonePlayerData data) {

        // Returns a downloaded copy only for streamed sources that have site, course and lecture
        // ids. Local sources return null.
        if (data == null) {
            return null;
        }

        if (StringUtil.isNotBlank(data.mrl)) {
            if (StringUtil.startsWith(data.mrl, "http://localhost") || StringUtil.startsWith(data.mrl, "file://")) {
                return null;
            }
        }

        if (StringUtil.isNotBlank(data.siteID) && StringUtil.isNotBlank(data.courseID) && StringUtil.isNotBlank(data.lectureID)) {
            return contentsDatabase.getFileInfoDetail(data.siteID, data.courseID, data.lectureID);
        }

        return null;
    }

    void applyZoneDownloadData(ZoneDownloadData zoneDownloadData) {
        String mrl;
        // Certified files are served through the local HTTP server port, and other files are
        // opened as file URLs. isLocalData treats both forms as local.
        if (zoneDownloadData.isCert > 0) {
            mrl = "http://localhost:" + IMGApplication.mZoneHttpDPort + zoneDownloadData.filePath;
        } else {
            mrl = "file://" + zoneDownloadData.filePath;
        }
        data.mrl = mrl;
        data.fileID = String.valueOf(zoneDownloadData.fileID);
    }

	/**
	 * 밝기 다이얼로그 노출
	 * @param percent
	 * @param delayMillis
	 */
	private void showBrightnessDialog(int percent, int delayMillis) {
		// The dialog is inflated once and reused for later gestures.
		if (mBrightnessDialog == null) {
			View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_brightness, null);
			mDialogBrightnessImageView = (ImageView) dialogView.findViewById(R.id.brightness_image_tip);
			mDialogBrightnessTextView = (TextView) dialogView.findViewById(R.id.tv_brightness);
			mDialogBrightnessProgressBar = (ProgressBar) dialogView.findViewById(R.id.brightness_progressbar);
			mBrightnessDialog = createDialogWithView(dialogView);
		}
		if (!mBrightnessDialog.isShowing()) {
			mBrightnessDialog.show();
		}

		if (percent > 100) {
			percent = 100;
		} else if (percent < 0) {
			percent = 0;
		}

		// Icons are picked by percent bucket: 0, 1 to 20, 21 to 40, 41 to 60, 61 to 80, and above.
		// For example, 35 uses brightness2.
		if (percent <= 0) {
			mDialogBrightnessImageView.setImageResource(R.drawable.ic_player_brightness0);
		} else if (percent >= 1 && percent <= 20) {
			mDialogBrightnessImageView.setImageResource(R.drawable.ic_player_brightness1);
		} else if (percent >= 21 && percent <= 40) {
			mDialogBrightnessImageView.setImageResource(R.drawable.ic_player_brightness2);
		} else if (percent >= 41 && percent <= 60) {
			mDialogBrightnessImageView.setImageResource(R.drawable.ic_player_brightness3);
		} else if (percent >= 61 && percent <= 80) {
			mDialogBrightnessImageView.setImageResource(R.drawable.ic_player_brightness4);
		} else {
			mDialogBrightnessImageView.setImageResource(R.drawable.ic_player_brightness5);
		}

		mDialogBrightnessTextView.setText(percent + "%");
		mDialogBrightnessProgressBar.setProgress(percent);

		// FADE_OUT_INFO is shared by the brightness, volume and progress dialogs. Removing it first
		// restarts the fade timer, so only the delay of the latest call counts.
		mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
		mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, delayMillis);
	}

	/**
	 * 밝기 다이얼로그 닫기
	 */
	private void dismissBrightnessDialog() {
		if (mBrightnessDialog != null) {
			mBrightnessDialog.dismiss();
		}
	}

	/**
	 * 음량 다이얼로그 노출
	 * @param percent
	 * @param delayMillis
	 */
	private void showVolumeDialog(int percent, int delayMillis) {
		// Built once and reused, like the brightness dialog.
		if (mVolumeDialog == null) {
			View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_volume, null);
			mDialogVolumeImageView = (ImageView) dialogView.findViewById(R.id.volume_image_tip);
			mDialogVolumeTextView = (TextView) dialogView.findViewById(R.id.tv_volume);
			mDialogVolumeProgressBar = (ProgressBar) dialogView.findViewById(R.id.volume_progressbar);
			mVolumeDialog = createDialogWithView(dialogView);
		}
		if (!mVolumeDialog.isShowing()) {
			mVolumeDialog.show();
		}

		// The icon is chosen before clamping. This gives the same result, since only 0 or less
		// picks the off icon.
		if (percent <= 0) {
			mDialogVolumeImageView.setImageResource(R.drawable.ic_player_volume_off);
		} else {
			mDialogVolumeImageView.setImageResource(R.drawable.ic_player_volume_up);
		}

		if (percent > 100) {
			percent = 100;
		} else if (percent < 0) {
			percent = 0;
		}
		mDialogVolumeTextView.setText(percent + "%");
		mDialogVolumeProgressBar.setProgress(percent);

		mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
		mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, delayMillis);
	}

	private void dismissVolumeDialog() {
		if (mVolumeDialog != null) {
			mVolumeDialog.dismiss();
		}
	}

	/**
	 * 재생위치 변경 다이얼로그 노출
	 * @param deltaX
	 * @param seekTime
	 * @param totalTime
	 * @param delayMillis
	 */
	private void showProgressDialog(float deltaX, String seekTime, String totalTime, int delayMillis) {
		// Built once and reused.
		if (mProgressDialog == null) {
			View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
			mDialogCurrentTime = (TextView) dialogView.findViewById(R.id.tv_current);
			mDialogSeekTime = (TextView) dialogView.findViewById(R.id.tv_seek);
			mDialogIcon = (ImageView) dialogView.findViewById(R.id.duration_image_tip);
			mProgressDialog = createDialogWithView(dialogView);
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}

		mDialogSeekTime.setText(totalTime);
		mDialogCurrentTime.setText(seekTime);
		// A zero or negative drag shows the rewind icon; a positive one shows the forward icon.
		if (deltaX > 0) {
			mDialogIcon.setImageResource(R.drawable.ic_fast_forward);
		} else {
			mDialogIcon.setImageResource(R.drawable.ic_fast_rewind);
		}
		// Remove and add
		mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
		mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, delayMillis);
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * The window is not focusable or touchable, so keys and touches keep going to the activity
	 * while the dialog shows.
	 */
	public Dialog createDialogWithView(View view) {
		Dialog dialog = new Dialog(this, R.style.dialog_control);
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		// The dialog is sized to its content and centred on screen.
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.gravity = Gravity.CENTER;
		window.setAttributes(layoutParams);
		return dialog;
	}

	public void onRateUp(View v) {
		// Steps the rate and restarts the overlay timeout.
		setRateDelta(true);
		showOverlay();
	}

	public void onRateDown(View v) {
		setRateDelta(false);
		showOverlay();
	}

	public void onRotate(View v) {
		// Cycles the stored rotation 0, 1, 2 and back to 0, then applies it.
		int toAngle = ConfigurationManager.getRotation(getApplicationContext());
		toAngle++;
		if(toAngle > 2)
			toAngle = 0;
		ConfigurationManager.setRotation(getApplicationContext(), toAngle);
		setRotation(toAngle);
	}

	private void setPlaybackParams(float rate) {
		// On API 24+, rates above 1.00 are nudged slightly below the requested value
		rate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && rate > 1.0F ? rate - 0.0000001F : rate;
		// Failures, such as a call before prepare, are printed and ignored. With the adjustment
		// above, 1.5 becomes the largest float below 1.5.
		try {
			PlaybackParams params = player.getPlaybackParams();
			params.setSpeed(rate);
			player.setPlaybackParams(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch that reaches the activity; gestures are handled by mOnTouch on the
		// player layout.
		return true;
	}

	/**
	 * Bridge from the subtitle track to this activity. Timing comes from SCHEDULE_SUBTITLE
	 * polling, so getCurrentTimeUs returns 0 and notifyAt and cancelNotifications do nothing.
	 */
	private class PlayerMediaTimeProvider implements MediaTimeProvider
	{
		@Override
		public void scheduleUpdate(OnMediaTimeListener onMediaTimeListener, String subtitlesTitle, String mrl, String url) {
			// Passes the media location along only when one is given.
			if(StringUtil.isNotBlank(mrl)) {
				onMediaTimeListener.initialize(subtitlesTitle, mrl, url);
			} else {
				onMediaTimeListener.initialize(subtitlesTitle, url);
			}
		}

		@Override
		public void cancelNotifications(OnMediaTimeListener onMediaTimeListener) {
		}

		@Override
		public void scheduleUpdate(OnMediaTimeListener onMediaTimeListener, ArrayList<SubtitlesData> parsedData) {
			if (onMediaTimeListener != null) {
				onMediaTimeListener.initialize(parsedData);
			}
		}

		@Override
		public void onPrepared(int subtitlesIndex, final ArrayList<SubtitlesData> parsedData) {
			// Only the first track's preparation marks subtitles present, fills the language list
			// and starts polling.
			if (subtitlesIndex == 0) {
				mExistSubtitles = true;

				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						ArrayList<String> subList = new ArrayList<>();
						for (int loop = 0 ; loop < parsedData.size() ; loop++) {
							SubtitlesData data = parsedData.get(loop);
							subList.add(data.subtitlesTitle);
						}
						mSubtitlesAdapter.setSubtitlesList(subList);
						// Here data is the static player data; the loop variable with the same
						// name is out of scope. A saved index above 0 switches the track.
						if (data.subtitlesIndex > 0) {
							mSmiTrack.refreshSubtitles(data.subtitlesIndex);
						}
					}
				});

				// Subtitles timer
				scheduleSubtitleListener();
			}
		}

		@Override
		public void onPrepared(int subtitlesIndex) {
			if (subtitlesIndex == 0) {
				mExistSubtitles = true;
			}
		}

		@Override
		public long getCurrentTimeUs(boolean looping, boolean extrapolate) throws IllegalStateException {
			return 0;
		}

		@Override
		public void notifyAt(long timeUs, OnMediaTimeListener onMediaTimeListener) {
		}

		/**
		 * 자막들 refresh
		 */
		@Override
		public void onData(SmiData smiData) {
			// Subtitle text is HTML and is rendered as styled text.
			mSubtitlesView.setText(Html.fromHtml(smiData.getText()));
		}
	}

	/**
	 * getOwner may return null once the activity is gone; such messages are dropped.
	 */
	private static class MediaPlayerHandler extends WeakHandler<MediaPlayer2Activity>
	{
		MediaPlayerHandler(MediaPlayer2Activity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			MediaPlayer2Activity activity = getOwner();
			if (activity == null) return;

			switch (msg.what) {
				case FADE_OUT: // fade out
				{
					activity.hideOverlay();
					break;
				}
				case SHOW_PROGRESS: // show progress
				{
					// The next tick is aligned to the next whole second of media time: position
					// 12345 gives a delay of 1000 - 345 = 655 ms.
					int miliSeconds = activity.setOverlayProgress();
					if (activity.canShowProgress()) {
						Message message = obtainMessage(SHOW_PROGRESS);
						sendMessageDelayed(message, 1000 - (miliSeconds % 1000));
					}
					break;
				}
				case FADE_OUT_INFO: // info fade out
					activity.fadeOutInfo();
					break;
				case SURFACE_SIZE: // surface size
					activity.changeSurfaceSize();
					break;
				case REPEAT_MODE: // repeat end
					// Repeat checks continue every second only while repeat mode is on.
					if(activity.mRepeatMode) {
						activity.monitorRepeatEnd();
						msg = obtainMessage(REPEAT_MODE);
						sendMessageDelayed(msg, 1000);
					}
					break;
				case PREPARED: // on resume
				{
					// While the mirroring dialog is up, a prepared player is not started.
					if (activity.isViewMiracastAlert) {
						return;
					}
					// The next-button reveal timer starts only on a fresh start, not when resuming
					// from background.
					if (!activity.mPaused) {
						activity.startSkipNextViewTimer();
					}
					// Start order: audio focus, playback, hide loading, overlay, media button
					// listener, seek bar range, timers, subtitles, capture check, LMS and DRM
					// reports, then the rate.
					activity.changeAudioFocus(true);
					activity.startPlayBack();
					activity.stopLoadingAnimation();
					activity.showOverlay(OVERLAY_TIMEOUT);
					MediaButtonIntentReceiver.setHeadsetEventListener(activity);

					if (data != null) {
						if (activity.player != null) {
							int duration = activity.player.getDuration();
							activity.mSeekBar.setRangeValues(0, duration);
						}

						if (data.arrayListBookmark != null) {
							activity.mMediaPlayerHandler.sendMessageDelayed(activity.mMediaPlayerHandler.obtainMessage(INIT_LIST), 1000);
						}

						activity.startStudyTimer();
						activity.startRateTimer();
					}

					// Subtitles timer
					activity.scheduleSubtitleListener();
					activity.startDetectCaptureTimer();

					if (data != null) {
						// "0" or blank turns periodic reports off. Other text that is not a number
						// parses as 0, which startLMSSend ignores.
						if (StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
							int time = 0;
							try {
								time = Integer.parseInt(data.lmsTime.trim());
							} catch (NumberFormatException e) {
								// 0이 저장된다.
							}
							activity.startLMSSend(time, time);
						}
						// DRM checks start whenever drmTime is not blank; startDRMSend ignores 0
						// or unparsable text.
						if (StringUtil.isNotBlank(data.drmTime)) {
							int time = 0;
							try {
								time = Integer.parseInt(data.drmTime.trim());
							} catch (NumberFormatException e) {
								// 0이 저장된다.
							}
							activity.startDRMSend(time, time);
						}
					}

					activity.mRate.setText("X " + Lib.formatRateString(activity.mCurrentPlayRate));

					try {
						activity.setPlaybackParams(activity.mCurrentPlayRate);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case PREPARED_SEEK: // on resume tap
				{
					// mPaused is read before startPlayBack clears it, so a resume from background
					// can pause again after the seek.
					boolean pause = activity.mPaused;
					if (activity.isViewMiracastAlert) {
						return;
					}

					if (!activity.mPaused) {
						activity.startSkipNextViewTimer();
					}

					activity.changeAudioFocus(true);
					activity.startPlayBack();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						try {
							if (activity.player != null) {
								if (activity.mPaused) {
									activity.setPlaybackParams(activity.mCurrentPlayRate);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					activity.stopLoadingAnimation();
					activity.showOverlay(OVERLAY_TIMEOUT);
					MediaButtonIntentReceiver.setHeadsetEventListener(activity);

					if (data != null) {
						if (activity.player != null) {
							int duration = activity.player.getDuration();
							activity.mSeekBar.setRangeValues(0, duration);
						}

						// Here INIT_LIST is sent even when there is no bookmark list.
						activity.mMediaPlayerHandler.sendMessageDelayed(activity.mMediaPlayerHandler.obtainMessage(INIT_LIST), 1000);

						activity.startStudyTimer();
						activity.startRateTimer();
					}
					// Subtitles timer
					activity.scheduleSubtitleListener();
					activity.startDetectCaptureTimer();
					if (data != null) {
						if (StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
							int time = 0;
							try {
								time = Integer.parseInt(data.lmsTime.trim());
							} catch (NumberFormatException e) {
								// 0이 저장된다.
							}
							activity.startLMSSend(time, time);
						}
					}
					if (data != null) {
						if (StringUtil.isNotBlank(data.drmTime)) {
							int time = 0;
							try {
								time = Integer.parseInt(data.drmTime.trim());
							} catch (NumberFormatException e) {
								// 0이 저장된다.
							}
							activity.startDRMSend(time, time);
						}
					}
					// The pending start position is applied after playback has started.
					if (activity.player != null) {
						activity.player.seekTo((int) activity.mPlaySeekPosition);
					}
					activity.mRate.setText("X " + Lib.formatRateString(activity.mCurrentPlayRate));

					try {
						activity.setPlaybackParams(activity.mCurrentPlayRate);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// When coming back from background, the player is left paused at the restored
					// position.
					if(pause) {
						activity.pausePlay();
					}
					break;
				}
				case END_REACHED: // on exit
				{
					// Releases focus, stops counting study time and shows the end dialog, which
					// also sends the final report.
					activity.changeAudioFocus(false);
					activity.mPlaying = false;
					activity.dialogEndReached();
					break;
				}
				case BUFFERING_START: // buffering start
				{
					activity.startLoadingAnimation();
					break;
				}
				case BUFFERING_END: // buffering end
				{
					activity.mBuffering = false;
					activity.stopLoadingAnimation();
					break;
				}
				case PREPARED_ERROR: // player timeout
				{
					// Errors count only before playback has begun. In background the player is
					// released so the next resume builds a new one; in the foreground, error
					// dialog 4 shows code 100 and the source URL.
					if (!activity.mPlaying) {
						if (activity.mPaused) {
							if (activity.player != null) {
								activity.player.release();
								activity.player = null;
							}
						}
						else {
							activity.dialogError(100, "콘텐츠 URL 오류 " + activity.mCurrentSourceURL);
						}
					}
					break;
				}
				case SCHEDULE_SUBTITLE: // display subtitles
					// Polls every 500 ms while scheduled; the track picks the line for the current
					// position and language.
					if (activity.player != null) {
						activity.mSmiTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
					}
					activity.mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 500L);
					break;
			}
		}
	}

	/**
	 * Async task for contents preparation
	 */
	private class InitializeAsyncTask extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the main thread before loading. An open continue dialog clears the
			// background flag so the next dialog can show.
			if(isViewDialog) {
				mPaused = false;
			}

			if (mPaused) {
				startLoadingAnimation();
			}

			// The stored rate is capped at the current maximum and rounded through
			// formatRateString, so a saved 3.0 with a 2.0 maximum becomes 2.0. With rate control
			// off, the rate is 1.0.
			if (ConfigurationManager.getPlayRateUse(getApplicationContext())) {
				mCurrentPlayRate = ConfigurationManager.getPlayRate(getApplicationContext()) > mCurrentRateMax ? mCurrentRateMax : ConfigurationManager.getPlayRate(getApplicationContext());
				String sRate = Lib.formatRateString(mCurrentPlayRate);
				mCurrentPlayRate = Float.parseFloat(sRate);
			} else {
				mCurrentPlayRate = 1.0f;
			}

			// Cleared so that the background step sets it from the new data.
			mCurrentSourceURL = null;
		}

		@Override
		protected String doInBackground(String... params) {
			// There are three paths. A view intent on a fresh start parses the intent. A view
			// intent after background prepares the current data again at the saved pause progress.
			// A return from the popup reuses the static data without the continue dialog.
			if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
				if (!mPaused) { // 백그라운드 상태가 아니면
					data = initData();
					if(data != null) {
						broadcastLatestPlay();
						setZonePlayerData(true);
					}
				} else if(data != null) { // 백그라운드 상태이면
					mCurrentSourceURL = data.mrl;
					preparePlayBack(mCurrentSourceURL, Long.toString(ConfigurationManager.getPauseProgress(getApplicationContext())));
				}
			} else if(getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup") && data != null) {
				// The first seek after the popup skips seekTo's ten-second end rule.
				mReturnToPopup = true;
				setZonePlayerData(false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(data == null)
				return;

			// Receivers start only after data exists, since they check data.captureOn.
			startHDMIReceiver();
			startMediaRouterCallback();

			// FLAG_SECURE keeps the window out of screenshots and screen recording while capture
			// is disallowed.
			if (!ConfigurationManager.getAllowCapture(getApplicationContext()) && !data.captureOn) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
	}

	private class RequestContentsAsyncTask extends AsyncTask<Void, Void, Void> {

		/**
		 * isRequestNext picks the next or the previous URL. responseCode keeps the server's code
		 * for onPostExecute.
		 */
		private boolean isRequestNext;
		private String responseCode;

		RequestContentsAsyncTask(boolean isRequestNext) {
			this.isRequestNext = isRequestNext;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// On the main thread, before the request: clear state, show loading, stop and reset
			// the player, and clear the seek bar range.
			initVariables();
			startLoadingAnimation();
			if (player != null) {
				player.stop();
				player.reset();
			}

			if (mSeekBar != null) mSeekBar.resetSelectedValues();
		}

		@Override
		protected Void doInBackground(Void... voids) {

			// The request sends the stored cookie. The body is read once for its code and again by
			// the parser.
			SimpleHttpResponse response = HttpUtil.with().get(isRequestNext ? data.requestNextURL : data.requestPrevURL, null, null, data.cookie);
			if (response != null && response.getHttpResponseBody() != null) {
				String body = new String(response.getHttpResponseBody());
				try {
					responseCode = new JSONObject(body).getString("code");
				} catch (JSONException e) {
					e.printStackTrace();
					responseCode = null;
				}

				IntentDataParser parser = new IntentDataParser(getApplicationContext(), body, MediaPlayer2Activity.this);
				// The parsed data replaces the static data. A failed parse leaves data null, which
				// onPostExecute reports.
				data = parser.parseStringData(data.cookie);
			}
			if (data != null) {
				broadcastLatestPlay();
				mLocalPlay = isLocalData(data.mrl);

				// An old app version shows the update dialog instead of loading.
				if (StringUtil.isNotBlank(data.reqVersion) && Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
					dialogUpdateAlert();
				} else {
					setZonePlayerData(true);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			// A code of "0" returns here without the no-response dialog.
			if (StringUtil.equals(responseCode, "0")) return;
			if (data == null) {
				dialogError(-1, getString(R.string.dialog_no_response));
			}
		}
	}

	private class NetworkStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) return;
			// Broadcasts that arrive before the first prepare are ignored.
			if (!mPrepared) return;
			String action = intent.getAction();
			if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
				if (activeNetInfo == null) return;
				// A switch to any network type other than WIFI pauses, shows loading and asks once
				// whether to continue.
				if (activeNetInfo.getTypeName() != null && !activeNetInfo.getTypeName().equals("WIFI") && !mNetworkChangeAlert) {
					pausePlay();
					startLoadingAnimation();
					dialogNetworkChangeAlert();
				}
			}
		}
	}

	/**
	 * Periodic progress report in "play" mode to the LMS URL, running on the timer thread. Nothing
	 * is sent while in background, after finish, or while the end dialog is up. The rate counters
	 * are cleared after each tick that passes the first check, so each report carries the time
	 * since the previous one.
	 */
	class LMSTimerTask extends TimerTask {
		@Override
		public void run() {
			if (player == null || mPaused || mFinished) return;

			final long duration = player.getDuration();
			final long currentPosition = player.getCurrentPosition();

			if (data != null && !mPlayCompleteDialog) {
				final HashMap<String, String> params = new HashMap<String, String>();
				params.put("site-id", data.siteID);
				params.put("user-id", data.userID);
				try {
					if (StringUtil.isNotBlank(data.extInfo))params.put("ext-info", URLEncoder.encode(data.extInfo, "EUC-KR"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				params.put("duration-time", String.valueOf(duration / 1000));
				params.put("play-cur-time", String.valueOf(currentPosition / 1000));
				params.put("progress-time", String.valueOf(mMaxTime / 1000));
				params.put("normal-time", String.valueOf(getNormalTime()));
				params.put("rate-time", String.valueOf(getRateTime()));
				params.put("device-info", Lib.getDeviceUUID(getApplicationContext()));
				params.put("mode", "play");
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
				int count = 0;
				// lmsTime must parse as an integer once trimmed, as the start reads it, or this
				// throws NumberFormatException. Above 30, up to five requests are made, one second
				// apart. Otherwise a single request is sent and its response is ignored.
				if (Integer.parseInt(data.lmsTime.trim()) > 30) {
					// up to 5 attempts until the server answers with "1"
					while (count < 5) {
						SimpleHttpResponse response = HttpUtil.with().get(data.lmsURL, null, params, data.cookie);
						if (response != null && response.getHttpResponseBody() != null) {
							if (StringUtil.contains(new String(response.getHttpResponseBody()), "1")) {
								break;
							}
						}
						count++;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					HttpUtil.with().get(data.lmsURL, null, params, data.cookie);
				}
			}
			// Counters reset even when nothing was sent because the end dialog was up.
			if (data != null) {
				data.mNormalTime = 0f;
				data.mRateTime = 0f;
			}
		}
	}

	private class DRMTimerTask extends TimerTask {
		@Override
		public void run() {
			// Skipped when there is no data, while the end dialog is pending, or after finish; it
			// still runs while in background.
			if (data == null || mPlayCompleteDialog || mFinished) return;
			final HashMap<String, String> params = new HashMap<String, String>();
			params.put("site-id", data.siteID);
			params.put("user-id", data.userID);
			try {
				if (StringUtil.isNotBlank(data.extInfo)) params.put("ext-info", URLEncoder.encode(data.extInfo, "EUC-KR"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			params.put("device-info", Lib.getDeviceUUID(getApplicationContext()));
			// The status value counts requests since initVariables: 0, 1, 2 and so on.
			params.put("status", String.valueOf(drm_status++));
			// The mode is DRM for local play and STREAMING otherwise.
			params.put("mode", mLocalPlay ? "DRM" : "STREAMING");
			SimpleHttpResponse response = HttpUtil.with().get(data.drmURL, null, params, data.cookie);

			if (ConfigurationManager.getDebug(getApplicationContext())) {
				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						Lib.toaster(getApplicationContext(), params.toString());
					}
				});
				Lib.log("DRMTimerTask: " + params.toString());
			}
			// No response or no body does nothing, and an empty body shows the DRM error.
			// Unparsable JSON is ignored; otherwise parseDRMResponse decides.
			if (response != null && response.getHttpResponseBody() != null) {
				String body = new String(response.getHttpResponseBody());
				if (StringUtil.isNotBlank(body)) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(body);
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
}
