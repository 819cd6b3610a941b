package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BottomSheetListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.popup.PopupPlayerService;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.MoreBottomSheet;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener{

    /**
     * Static so the state handed to PopupPlayerService outlives this activity.
     */
    private static ZonePlayerData data; // for PopupPlayerService data

    private SurfaceView surfaceView;

    private AudioManager mAudioManager;
    private MediaPlayer player;

    private int mScreenWidth;
    private int mScreenHeight;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mCurrentSize = 0;
    private boolean isViewScale;

    // 컨텐츠 정지 포지션 관련
    private int mCurrentPosition;
    private long mStudyTime;
    private long mMaxTime;
    private String mCurrentSourceURL;

    boolean isBind;
    private boolean isMultiTouch;

    private boolean mLocked;
    private boolean mShowing;

    // media contorller view -> play related
    private ImageView mPlayPause;
    private boolean mDragging;
    private boolean mDisplayRemainingTime;
    private StrokeTextView mTime;

    private View mMore;
    private View mSkipNext;
    private View mSkipPerv;
    private ImageView mRatio;
    private TextView mTvRotation;
    private TextView mTvSkipTime;
    private PopupWindow mPwMoreMenu;
    private PopupWindow mPwSubtitles;

    // UI change flag
    private boolean changeMediaButton;

    // Last LMS Send
    private boolean mLastLMSSend;

    /**
     * 현재 미디어의 멀티 자막 정보를 가지고 있다.
     */
    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();
    private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);
    private boolean mExistSubtitles = false;

    /**
     * 미디어 플레이어의 Prepared flag
     */
    private boolean mPrepared;
    /**
     * 오른쪽,왼쪽의 skip시간 크기
     */
    private int mSkipTime;

    /**
     * Gesture message
     */
    private float mTouchX, mTouchY;
    private boolean mChangeVolume;
    private boolean mChangePosition;
    private boolean mChangeBrightness;
    private int mGestureDownVolume;
    private float mGestureDownBrightness;
    private boolean mPlaySeek;

    private boolean mUseMaxTime;

    float playerBrightness;

    final float RATE_MIN = 0.5f;
    final float RATE_MAX = 2.0f;
    final float RATE_MAX_4X = 4.0f;

    final float SCALE_MIN = 0.5f;
    final float SCALE_MAX = 2.0f;

    private float mCurrentPlayRate = 1.0f;
    /**
     * Starts at RATE_MAX. RATE_MAX_4X is the other upper bound available.
     */
    private float mCurrentRateMax = RATE_MAX;

    private Handler mAsyncTaskHandler = new Handler();
    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();

    private final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);

    Messenger playDataSendService = null;
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // isBind follows the connection state, and playDataSendService is non-null only while
            // bound.
            playDataSendService = new Messenger(service);
            isBind = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {


            playDataSendService = null;
            isBind = false;

        }
    };

    private final MediaSessionCompat.Callback mMediaSessionCallback2 = new MediaSessionCompat.Callback(){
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

            // Only key-down events are handled. Key-up and other actions go to the default session
            // handling.
            if (action == KeyEvent.ACTION_DOWN) {
                switch (keycode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    // All three play keys toggle the current state rather than forcing play or
                    // pause.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        if (player != null) {
                            if (player.isPlaying()) {
                                pausePlay();
                            } else {
                                resumePlay();
                            }
                        }
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        // Stop is consumed and does nothing.
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        // With changeMediaButton set, next and previous seek instead of changing
                        // content. Otherwise they act only through a visible skip button. The key
                        // is consumed either way.
                        if (mSkipNext != null && mSkipNext.getVisibility() == View.VISIBLE && !changeMediaButton) {
                            mSkipNext.performClick();
                        } else if (changeMediaButton) {
                            fastForward();
                        }
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        if (mSkipPerv != null && mSkipPerv.getVisibility() == View.VISIBLE && !changeMediaButton) {
                            mSkipPerv.performClick();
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
                    default:
                        return false;
                }
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    };

    private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {

            if (view.getId() != R.id.layout_player) {
                return true;
            }

            // While locked, every touch is consumed. Only a finger lift toggles the overlay, so
            // the lock button can be reached again.
            if (mLocked) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!mShowing) {
                        showOverlay(8000);
                    } else {
                        hideOverlay();
                    }
                }
                return true;
            }

            // A second pointer switches to pinch zoom for the rest of the gesture. The flag is
            // cleared only on ACTION_UP.
            if( event.getPointerCount() == 2 ){
                isMultiTouch = true;
            }

            float x = event.getX();
            float y = event.getY();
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
                    // When zoomed, the touch point is stored relative to the surface's offset,
                    // which is what the pan handling then works from.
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
                            // A gesture picks one mode only while none is active yet, so a drag
                            // never switches from seek to volume or brightness partway. Once
                            // movement passes 80 px, horizontal movement takes priority and means
                            // seek. Otherwise the left half of the screen means brightness and the
                            // right half means volume.
                            if (!mChangePosition && !mChangeVolume && !mChangeBrightness && (sumX > 80 || sumY > 80)) {
                                if (sumX >= 80) { // Seek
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
                                            // follows the system setting, so the starting level is
                                            // read from the system value (0 to 255). If that
                                            // setting is missing, the previous
                                            // mGestureDownBrightness is kept.
                                            if (lp.screenBrightness < 0) {
                                                try {
                                                    mGestureDownBrightness = android.provider.Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                                                } catch (Settings.SettingNotFoundException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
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
                                // upward drag raise the level.
                                topBottom = -topBottom;
                                final int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                // Dragging 1/1.5 of the screen height covers the full range.
                                // Example: max 15, height 1920, 640 px up gives 15 * 640 * 1.5 /
                                // 1920 = 7.5, so 7 steps are added.
                                int deltaVolume = (int) (max * topBottom * 1.5 / mScreenHeight);
                                int volume = mGestureDownVolume + deltaVolume;

                                if (volume > max) {
                                    volume = max;
                                } else if (volume < 0) {
                                    volume = 0;
                                }
                                // The percent uses the same scale as the volume. Example: a start
                                // volume of 5 of 15 gives 33 by integer division, plus 640 * 1.5 *
                                // 100 / 1920 = 50, for 83.
                                int mTouchPercent = (int) (mGestureDownVolume * 100 / max + topBottom * 1.5 * 100 / mScreenHeight);
                                if (mTouchPercent > 100) {
                                    mTouchPercent = 100;
                                } else if (mTouchPercent < 0) {
                                    mTouchPercent = 0;
                                }
                                showVolumeDialog(mTouchPercent, 100);
                                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                            } else if (mChangeBrightness) {
                                topBottom = -topBottom;
                                // Example: a start of 128, 480 px up on a 1920 px screen gives 480
                                // * 255 * 1.5 / 1920 = 95. The window brightness becomes (128 +
                                // 95) / 255 = 0.87.
                                int deltaBrightness = (int) (topBottom * 255 * 1.5 / mScreenHeight);
                                WindowManager.LayoutParams lp = getWindow().getAttributes();
                                if ((mGestureDownBrightness + deltaBrightness) / 255.0f >= 1) {
                                    lp.screenBrightness = 1;
                                    playerBrightness = 1f;
                                } else if ((mGestureDownBrightness + deltaBrightness) / 255.0f <= 0) {
                                    // The lower clamp is 0.01, not 0, and playerBrightness keeps
                                    // the same value as the window.
                                    lp.screenBrightness = 0.01f;
                                    playerBrightness = 0.01f;
                                } else {
                                    lp.screenBrightness = (mGestureDownBrightness + deltaBrightness) / 255.0f;
                                    playerBrightness = lp.screenBrightness;
                                }
                                int mTouchPercent = (int) (mGestureDownBrightness * 100 / 255.0f + topBottom * 1.5 * 100 / mScreenHeight);
                                if (mTouchPercent > 100) {
                                    mTouchPercent = 100;
                                } else if (mTouchPercent < 0) {
                                    mTouchPercent = 0;
                                }
                                showBrightnessDialog(mTouchPercent, 100);
                                getWindow().setAttributes(lp);
                            }
                        }
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    if( isMultiTouch ){
                        isMultiTouch = false;
                    }else {
                        // A tap toggles the overlay only if no seek, volume or brightness gesture
                        // was claimed. A seek drag is committed here with the final flag set, and
                        // only when not zoomed.
                        if (! mChangePosition && ! mChangeVolume && ! mChangeBrightness)
                            if (!mShowing) {
                                showOverlay(8000);
                            } else {
                                hideOverlay();
                            }
                        if( mChangePosition && !isViewScale ){
                            doSeekTouch(leftRight, true);
                        }
                    }

                // ACTION_UP falls through to here, and this case only breaks.
                case MotionEvent.ACTION_CANCEL:
                default:
                    break;
            }
            return true;
        }
    };

    // 스마트폰 디코더 설정
    private final SingleChoiceDialogListener mDecoderSettingListener = new SingleChoiceDialogListener() {
        public void onDialog(int request, int which) {
            ConfigurationManager.setDecoderMode(getApplicationContext(), which);
            Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
        }
    };

    // 빠른 감기 시간 설정
    private final EditTextDialogListener mSkipSettingListener = new EditTextDialogListener() {
        public void onDialog(int requestCode, String text) {

            int value = 0;
            try {
                value = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                Lib.toaster(getApplicationContext(), R.string.value_actually);
                return;
            }

            // Accepted skip times are 5 to 60 seconds inclusive. Anything else, or non-numeric
            // text, leaves the setting unchanged.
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
            if (mTvSkipTime != null)
                mTvSkipTime.setText(text + getResources().getString(R.string.seconds));
        }
    };

    // 회전 설정
    private final SingleChoiceDialogListener mRotationSettingListener = new SingleChoiceDialogListener() {
        public void onDialog(int request, int which) {
            ConfigurationManager.setRotation(getApplicationContext(), which);
            // which indexes the rotation_option array and is also what is stored and applied.
            mTvRotation.setText(getResources().getTextArray(R.array.rotation_option)[which]);
            setRotation(which);
        }
    };

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        public void surfaceCreated(SurfaceHolder holder) {

            // The player is created only on the first surface. Each new surface rebinds the
            // display and registers the listeners again.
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
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

            // The size is stored before the handler is told, so the handler reads the new values.
            mVideoWidth = width;
            mVideoHeight = height;
            mMediaPlayerHandler.sendEmptyMessage(3);

        }
    };


    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer player) {

            mPrepared = true;
            mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
            Drawable drawable = mPlayPause.getDrawable();
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }

            // After prepare, a pending seek posts message 6 after 1000 ms, otherwise message 5
            // after 500 ms.
            if (mPlaySeek) {
                mMediaPlayerHandler.sendEmptyMessageDelayed(6, 1000);
            } else {
                mMediaPlayerHandler.sendEmptyMessageDelayed(5, 500);
            }

        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {

            // 에러일경우 무조건 true 로 넘어간다.
            if (what != -38)
                mMediaPlayerHandler.sendEmptyMessage(7);
            return true;
        }
    };

    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        public void onSeekComplete(MediaPlayer mp) {
            mMediaPlayerHandler.sendEmptyMessage(9);
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The end alert is posted only when enabled and the duration is known. MediaPlayer
            // reports -1 when no duration is available.
            if (ConfigurationManager.getIsPlayEndAlert(getApplicationContext()) && mp.getDuration() > 0) {
                mMediaPlayerHandler.sendEmptyMessageDelayed(12, 1000);
            }
        }
    };

    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        public void onRangeSeekBarValuesChanged(RangeSeekBar rsBar, Object min, Object max) {
            mDragging = true;
            // 3600000 ms (one hour) keeps the overlay up for as long as the drag lasts. It is
            // shortened to 8000 ms when the touch ends.
            showOverlay(3600000);
        }

        public void onStopTrackingTouch(RangeSeekBar rsBar, Object item) {
            mDragging = false;
            showOverlay(8000);
            hideInfo();

            int currentValue = (Integer) item;

            // Maximum Time와 체크하기위한 부분
            if (mUseMaxTime) {
                if (currentValue > mMaxTime) {
                    seekTo((int) mMaxTime);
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
            // Message 8 is posted whether or not the seek was capped.
            mMediaPlayerHandler.sendEmptyMessage(8);


        }
    };

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {

            mDragging = true;
            showOverlay(3600000);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Only user drags show the preview time. Programmatic progress updates are ignored.
            if (!fromuser) {
                return;
            }
            showInfo(Lib.millisToString(progress));
        }

        public void onStopTrackingTouch(SeekBar bar) {

            mDragging = false;
            showOverlay(8000);
            hideInfo();

            int currentValue = bar.getProgress();

            // Maximum Time와 체크하기위한 부분
            if (mUseMaxTime) {
                if (currentValue > mMaxTime) {
                    seekTo((int) mMaxTime);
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
            mMediaPlayerHandler.sendEmptyMessage(8);

        }
    };

    private final View.OnClickListener mMoreMenuListener = new View.OnClickListener() {
        public void onClick(View v) {
            showOverlay(3600000);
            toggleShowMoreMenu();
        }

    };


    private final View.OnClickListener mSkipPrevListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Playback is paused and timers are stopped before the next (true) or previous (false)
            // content is requested on the thread pool.
            pausePlay();
            // The flag is cleared before the timers are stopped with "close".
            mLastLMSSend = false;
            stopAllTimerScheduler("close");
            new RequestContentsAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    };

    private final View.OnClickListener mSkipNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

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

    private final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (player.isPlaying()) {
                pausePlay();
            } else {
                resumePlay();
            }
            showOverlay(8000);
        }

    };

    private final View.OnClickListener mLockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mLocked) {
                mLocked = false;
                unlockScreen();
            } else {
                mLocked = true;
                lockScreen();
            }
        }
    };

    private final SubtitlesLangSelectListener mLangSelectedListener = new SubtitlesLangSelectListener() {
        public void onSelectSubtitlesLang(int index, String path) {
            Lib.log("mLangSelectedListener::onSelectSubtitlesLang: " + index);
            // The chosen index is stored in the shared data before the track is refreshed from it.
            data.subtitlesIndex = index;
            mSmiTrack.refreshSubtitles(data.subtitlesIndex);
        }
    };

    private final View.OnClickListener mZoomResetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Acts only while zoomed and shows "100%" after the scale is reset.
            if (isViewScale) {
                initSurfaceScale();
                changeSurfaceSize();
                showInfo("100%", 1000);
            }
        }
    };

    private final View.OnClickListener mPopupPlayerStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (mPwMoreMenu != null && mPwMoreMenu.isShowing())
                mPwMoreMenu.dismiss();

            // From Android M on, drawing over other apps needs a runtime permission, so the popup
            // starts only if it is granted. Otherwise the permission dialog is shown. Below M the
            // popup starts directly.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if(Settings.canDrawOverlays(getApplicationContext())) {

                    // The activity is finished first. The popup reads its state from the static
                    // data, which outlives this activity.
                    finishActivity();
                    if(data == null) data = new ZonePlayerData();
                    data.mrl = mCurrentSourceURL;
                    // Positions are passed in whole seconds. Example: 95500 ms becomes "95".
                    // studyTime is passed without conversion.
                    data.playCurTime = Integer.toString( ( mCurrentPosition / 1000 ) );
                    data.studyTime = Long.toString( mStudyTime );
                    data.progressTime = Long.toString( ( mMaxTime / 1000 ) );

                    // Without a player, the video size left in the static data from earlier is
                    // kept.
                    if(player != null){
                        data.videoWidth = player.getVideoWidth();
                        data.videoHeight = player.getVideoHeight();
                    }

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
            showOverlay(8000);
            // Zoom is reset before the aspect mode changes, so the new mode starts from an
            // unscaled surface.
            initSurfaceScale();
            // Cycles through the seven modes 0 to 6, wrapping from 6 back to 0.
            if (mCurrentSize < 6)
                mCurrentSize++;
            else
                mCurrentSize = 0;
            changeSurfaceSize();
            switch (mCurrentSize) {
                case 0:
                    showInfo(R.string.surface_best_fit, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen);
                    break;
                case 1:
                    showInfo(R.string.surface_fit_horizontal, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_horizon);
                    break;
                case 2:
                    showInfo(R.string.surface_fit_vertical, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_vertical);
                    break;
                case 3:
                    showInfo(R.string.surface_fill, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_full);
                    break;
                case 4:
                    showInfo(R.string.surface_16_9, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_169);
                    break;
                case 5:
                    showInfo(R.string.surface_4_3, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_43);
                    break;
                case 6:
                    showInfo(R.string.surface_original, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_center);
                    break;
            }
            showOverlay(8000);
        }
    };

    private final View.OnClickListener mFinishListener = new View.OnClickListener() {
        public void onClick(View v) {
            dialogFinishDialog();
        }
    };

    private final View.OnClickListener mRepeatListener = new View.OnClickListener() {
        public void onClick(View v) {
            showOverlay(8000);
            setRepeatSection();
        }
    };

    private final View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {
        public void onClick(View v) {
            showOverlay(8000);
            // Only the flag flips here. The time label shows the new mode on its next update.
            mDisplayRemainingTime = !mDisplayRemainingTime;
        }
    };


    private final View.OnClickListener mSubtitlesMenuListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Does nothing when there are no subtitles or no popup. This menu variant also hides
            // the overlay when opening.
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

    private final View.OnClickListener mSubtitlesListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Same as the subtitles menu toggle, but the overlay stays visible.
            if( mExistSubtitles && mPwSubtitles != null) {
                if (mPwSubtitles.isShowing())
                    mPwSubtitles.dismiss();
                else{
                    mPwSubtitles.showAtLocation(mMore, Gravity.CENTER, 0, 0);
                }
            }
        }
    };

}
