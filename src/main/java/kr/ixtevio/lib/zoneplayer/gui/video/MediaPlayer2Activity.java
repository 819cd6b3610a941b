package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.os.Handler;
import android.os.Messenger;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.util.Timer;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BottomSheetListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

/**
 * Video playback screen that draws a MediaPlayer onto a SurfaceView. It answers dialog,
 * authorization, intent-parsing and headset callbacks.
 */
public class MediaPlayer2Activity extends AppCompatActivity implements
        BaseDialogListener,
        AuthorizationListener,
        IntentDataParserListener,
        BaseInterface,
        IntentDataDefine,
        MediaButtonIntentReceiver.HeadsetEventListener {

    private static final int SYSTEM_UI = 40;
    private static final int INIT_LIST = 11;
    private static final int REPEAT_MODE = 10;
    /**
     * 3,600,000 is exactly one hour when counted in the same milliseconds as an 8000 timeout of
     * eight seconds.
     */
    private static final int OVERLAY_INFINITE = 3600000;
    private static final int OVERLAY_TIMEOUT = 8000;
    /**
     * FADE_OUT through BUFFERING_END take 1 to 9. Together with REPEAT_MODE 10, INIT_LIST 11,
     * END_REACHED to SCHEDULE_CHECK_PLAY_ALERT 12 to 14 and SYSTEM_UI 40, every code is distinct,
     * and any new code must not reuse one.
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
     * UNIT_RATE_TIME is this value divided by 1000 (400 gives 0.4). Change the two together.
     */
    private static final int PERIOD_RATE_TIME = 400;
    private static final float UNIT_RATE_TIME = 0.4f;

    private static final int END_REACHED = 12;
    private static final int SCHEDULE_SUBTITLE = 13;
    private static final int SCHEDULE_CHECK_PLAY_ALERT = 14;

    private MediaSessionCompat mMediaSessionCompat;
    private android.media.AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    private AudioManager mAudioManager;

    /**
     * Pauses or resumes playback on audio-route broadcasts.
     */
    private class HeadsetStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or null action is ignored without touching playback.
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            int state = intent.getIntExtra("state", 0); //0 = Unplugged, 1 = Plugged

            if (action == null) {
                return;
            }

            // Noisy audio, usually from headphones being pulled, always pauses. Unplugging is
            // handled only by this branch, because the plug branch below never pauses.
            if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                pausePlay();
            } else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                // A plug event resumes only for a non-zero state. A missing extra defaults to 0,
                // so a plug intent without a state never resumes playback.
                if (state != 0) {
                    resumePlay();
                }
            }
        }
    }

    private static final int THRESHOLD = 80;
    /**
     * The surface modes are consecutive from 0 to 6. mCurrentSize starts at 0, which is
     * SURFACE_BEST_FIT.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_HORIZONTAL = 1;
    private static final int SURFACE_FIT_VERTICAL = 2;
    private static final int SURFACE_FILL = 3;
    private static final int SURFACE_16_9 = 4;
    private static final int SURFACE_4_3 = 5;
    private static final int SURFACE_ORIGINAL = 6;

    private View mOverlayController;
    private View mOverlayControllerRight;
    private ImageView mPlayPause, mLock, mZoomReset, mRepeat, mFinish;
    private View mZoom, mMore, mSkipNext, mSkipPerv, mFastForward, mFastRewind;
    private TextView mRate;
    private StrokeTextView mTitle, mTime;
    private StrokeTextView mDuration;
    private StrokeTextView mZoomText;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private FrameLayout surfaceFrame;
    private MediaPlayer player;

    /**
     * Static, so one value is shared by every instance of this activity and outlives a single
     * instance. A new instance that sets it replaces what an older one saw.
     */
    private static ZonePlayerData data;

    private boolean mShowing;
    private boolean mLocked;
    private boolean mDisplayRemainingTime;
    private int mVideoHeight;
    private int mVideoWidth;
    private int mCurrentPosition;
    private View mBackgroundLayout;
    private boolean mPlaying;
    private boolean mPaused;
    private boolean mFinished;
    private boolean mPrepared;
    private View mRepeatLayout;
    private RangeSeekBar<Integer> mSeekBar;
    private boolean mRepeatMode;
    private long mRepeatStart;
    private long mRepeatEnd;
    private boolean isViewCaptureAlert;

    private boolean isViewMiracastAlert;
    protected ProgressBar mDialogVolumeProgressBar, mDialogBrightnessProgressBar;
    protected TextView mDialogVolumeTextView, mDialogBrightnessTextView;
    protected ImageView mDialogVolumeImageView, mDialogBrightnessImageView;
    protected TextView mDialogSeekTime;
    protected TextView mDialogCurrentTime;
    protected Dialog mProgressDialog;
    protected ImageView mDialogIcon;
    private Handler mAsyncTaskHandler;
    long keyDownTime;
    private int restoreVolume;
    protected Dialog mBrightnessDialog;
    float playerBrightness;
    private ProgressBar mLoading;
    private boolean mNetworkAllowed;
    private boolean mNetworkChangeAlert;

    private boolean mBuffering;
    private boolean mReturnToPopup;

    private StrokeTextView mSubtitlesView;
    private boolean mUseMaxTime;
    private ContentsDatabase2 cb;

    private PopupWindow mPwMoreMenu;

    private boolean mLastLMSSend;
    private boolean mLocalPlay;
    private double resizeWidth;
    private double resizeHeight;
    private PopupWindow mPwSubtitles;
    private ImageView mRatio;
    private TextView mInfo;
    /**
     * These final fields have no initializer, so every constructor must assign each one exactly
     * once before it returns.
     */
    final float RATE_MIN;
    final float RATE_MAX;
    final float RATE_MAX_4X;
    final float SCALE_MIN;
    final float SCALE_MAX;
    private float mCurrentPlayRate;
    private float mCurrentRateMax;

    private long mStudyTime;

    private Timer timerLMS;
    private Timer timerTimes;
    private Timer timerDetectCapture;

    private boolean mPlayCompleteDialog;
    /**
     * The initial 0 selects SURFACE_BEST_FIT.
     */
    private int mCurrentSize = 0;
    protected Dialog mVolumeDialog;

    private DisplayMetrics mScreen;
    private int mScreenHeight;
    private int mScreenWidth;
    private TextView mTvSkipTime;
    private TextView mTvRotation;
    private View mRotation;

    private NetworkStateReceiver netStateReceiver;
    private int drm_status;
    private Timer timerDRM;
    private boolean mChangePosition;
    private boolean mChangeVolume;
    private boolean mChangeBrightness;
    private boolean mDragging;
    private boolean isMultiTouch;
    private MultiSmiTrack mSmiTrack;
    private SubtitlesFileManager mSubtitlesFileMgr;
    private PlayerMediaTimeProvider mMediaTimeProvider;
    private float oldDist, newDist;
    private float mTouchX;
    private float mTouchY;
    private float mGestureDownBrightness;
    private int mGestureDownVolume;
    private long mMaxTime;
    private SubtitlesLangAdapter mSubtitlesAdapter;
    private boolean mExistSubtitles;
    private float resizeScale;
    private MediaRouter mMediaRouter;
    private MediaRouter.SimpleCallback mMediaRouterCallback;
    private ComponentName mMediaButtonReceiverComponent;
    private boolean changeMediaButton;
    private ImageView ivMode;

    private boolean isBackground;

    private boolean isViewScale;
    boolean isViewDialog;
    private Timer mTimerRateTime;

    private String mCurrentSourceURL;
    private boolean mPlaySeek;
    private long mPlaySeekPosition;
    private PlayerDialog dialog;
    private Toast mToast;

    private Animation mFadeIn;
    private Animation mFadeOut;
    private Animation mLeftEnter;

    private HDMIPluggedReceiver hdmiReceiver;
    private HeadsetStateReceiver headsetReceiver;
    /**
     * Final without an initializer, so it must be assigned in every constructor.
     */
    private final MediaSessionCompat.Callback mMediaSessionCallback2;

    Messenger playDataSendService;
    ServiceConnection serviceConnection;
    boolean isBind;
    /**
     * Final without an initializer, so it must be assigned in every constructor, like the listener
     * fields below.
     */
    private final Handler mMediaPlayerHandler;

    private int mSkipTime;

    /**
     * Pauses playback and shows the external-display detection dialog when an HDMI connection is
     * reported.
     */
    private class HDMIPluggedReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                // Two action names are accepted for the same event. Any other action is ignored.
                if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                    // Only a connect (true) reacts. A disconnect leaves playback paused and shows
                    // no dialog, and a missing extra counts as disconnected.
                    boolean state = intent.getBooleanExtra("state", false);
                    if (state) {
                        // player may still be null when the broadcast arrives, so check it before
                        // calling isPlaying. The detection dialog is shown even when nothing was
                        // playing.
                        if (player != null && player.isPlaying()) {
                            pausePlay();
                        }
                        dialogMiracastDetect();
                    }
                }
            }
        }
    }

    private View.OnTouchListener mOnTouch;
    private final SingleChoiceDialogListener mDecoderSettingListener;

    private final EditTextDialogListener mSkipSettingListener;

    private final SingleChoiceDialogListener mRotationSettingListener;

    private View mOverlayProgress;
    private final SurfaceHolder.Callback mSurfaceCallback;

    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener;

    private final MediaPlayer.OnPreparedListener mPreparedListener;

    private final MediaPlayer.OnErrorListener mErrorListener;

    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener;

    private final MediaPlayer.OnCompletionListener mCompletionListener;

    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener;

    private final SeekBar.OnSeekBarChangeListener mSeekListener;

    private final View.OnClickListener mMoreMenuListener;

    private final View.OnClickListener mSkipPrevListener;

    private final View.OnClickListener mSkipNextListener;

    private final View.OnClickListener mFastRewindListener;

    private final View.OnClickListener mFastForwardListener;

    private final View.OnClickListener mPlayPauseListener;

    /**
     * 컨트롤러 잠금 OnClickListener
     */
    private final View.OnClickListener mLockListener;

    /**
     * 자막선택 리스너
     */
    private final SubtitlesLangSelectListener mLangSelectedListener;

    /**
     * 확대 축소 리셋 버튼
     */
    private final View.OnClickListener mZoomResetListener;

    /**
     * 팝업 플레이어로 전환하는 버튼 클릭 이벤트
     */
    private final View.OnClickListener mPopupPlayerStartListener;

    private final View.OnClickListener mMoreListener;
    private final BottomSheetListener mMoreBottomSheetListener;
    private final View.OnClickListener mRatioListener;
    private final View.OnClickListener mFinishListener;
    private final View.OnClickListener mRepeatListener;
    private final View.OnClickListener mRemainingTimeListener;
    private final View.OnClickListener mSubtitlesMenuListener;
    private final View.OnClickListener mSubtitlesListener;
}
