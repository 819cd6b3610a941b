/*
 * Runs a floating video player that is added to the window manager as an overlay, plays one media
 * item through a CatExoPlayer and reports viewing time to remote servers. startPopup adds the
 * view, arms the HDMI and media route checks and starts SetContentsTask, which finds a downloaded
 * copy and subtitles before setPlayReady prepares the player. Player callbacks post message codes
 * to MediaPlayerHandler, which drives the overlay, subtitles and end handling. On the first
 * ready-and-playing state of each load it starts the study, rate, capture, LMS and DRM timers,
 * which share mStudyTime, mMaxTime and the normal and rate counters in data that LMS reports
 * reset. stopPopup removes the window, sends a final close report and then releases the player.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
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
import android.os.Looper;
import android.os.Message;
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
 * 동영상 플레이어 View
 */
public class PopupExoPlayerView extends RelativeLayout implements BaseInterface, IntentDataDefine, PopupWindowResizeMoveMgr.ResizeMoveMgrListener {
    /**
     * Action put on the intent that mBackListener sends to MediaPlayer2Activity when playback
     * moves from the popup back to the full player.
     */
    public static final String ACTION_RETURN_FROM_POPUP = "action_return_from_popup";

    final float RATE_MIN = 0.5f; // 배속 최소값
    final float RATE_MAX = 2f; // 배속 최대값
    /**
     * Current playback rate; it starts at 1, is replaced from the saved setting in SetContentsTask
     * and moves in 0.1 steps through setRateDelta. stopPopup writes it back when both rate
     * settings are on.
     */
    float mCurrentPlayRate = 1.f;
    /**
     * Upper bound that setRateDelta checks and that caps the saved rate loaded in SetContentsTask;
     * a saved 2.5 would be loaded as 2.
     */
    float mCurrentRateMax = 2f;

    /**
     * Refreshed in startPopup and onConfigurationChanged from the default display size.
     */
    int screenWidth, screenHeight; //화면 해상도

    /**
     * Sent as "status" with each DRM check; DRMTimerTask posts the value and then increments it,
     * so requests carry 0, 1, 2 and so on until initVariables puts it back to 0.
     */
    int drm_status;
    /**
     * Skip step in seconds from the fast seek setting; the rewind and forward buttons multiply it
     * by 1000, so 10 moves the position 10000 ms.
     */
    int mSkipTime;
    /**
     * Each timer runs its task on its own background thread; its start method creates it and its
     * stop method cancels and nulls it, so a null field means that schedule is not running.
     */
    Timer timerLMS, timerDRM, timerTimes, timerDetectCapture;
    Toast mToast;
    CatExoPlayer device;

    /**
     * mStudyTime counts watched seconds, one per TimesTimerTask tick. mMaxTime is the furthest
     * position reached, in milliseconds once setMaxTime has converted the saved seconds.
     */
    long mStudyTime, mMaxTime;
    /**
     * mPlaying gates the study and rate counters; mFinished stops them and the LMS and DRM tasks;
     * mPaused makes setPlayReady keep the player paused after its seek and freezes progress
     * updates. initVariables clears all three.
     */
    boolean mPlaying, mFinished, mPaused;
    boolean mExistSubtitles;
    /**
     * When set, seeks past mMaxTime are clamped to it with a toast, and TimesTimerTask keeps
     * raising mMaxTime to the furthest position reached.
     */
    boolean mUseMaxTime;
    /**
     * True from a seekTo until the BUFFERING_END message; while set, seekTo ignores new requests
     * and setOverlayProgress returns 0 without touching the seek bar.
     */
    boolean mBuffering;
    /**
     * Reset by setPlayReady for each load and set when PREPARED is sent, so that message goes out
     * once per load.
     */
    boolean mPrepared;
    /**
     * Whether the header, controls and seek bar are visible; only SHOW_OVERLAY and HIDE_OVERLAY
     * change it, and onEvent reads it to toggle.
     */
    boolean mShowing;

    ImageView mBack, mFinish;
    View mHeader;
    View view_layout;
    ImageView mPlayPause;
    ImageView ivMode;
    View mLoading;
    View mFastRewind, mFastForward;
    View mPlayerControlRight;
    TextView mRate;
    View layout_seek_bar;
    StrokeTextView currentTime;
    StrokeTextView durationTime;
    /**
     * 사용자가 직접 설정한 값으로 재생하도록 Range Seek bar를 이용
     */
    RangeSeekBar<Integer> rangeSeekBar;
    ViewGroup progress_brightness, progress_volume;

    //------------------------------------------------------------------
    // 데이터 관련
    ZonePlayerData data;
    /**
     * Shared database instance, used to find a downloaded copy of the lecture and to save study
     * progress for local playback.
     */
    ContentsDatabase2 contentsDatabase;

    /**
     * URI last passed to setPlayReady; kept so the idle-state error toast can show which media
     * failed.
     */
    Uri mediaUri;
    /**
     * Start position in milliseconds, derived by preparePlayBack from the saved seconds.
     */
    long mPlaySeekPosition; //현재 플레이 위치
    //------------------------------------------------------------------

    /**
     * 비디오 영상을 출력하기 위한 SurfaceView
     */
    SurfaceView surfaceView;

    /**
     * Holder whose callback binds the player's video output once the surface exists.
     */
    SurfaceHolder surfaceHolder;

    // video render
    /**
     * 플레이어 사이즈를 위한 변수
     */
    int mVideoWidth, mVideoHeight;
    /**
     * Blocks capture of this app's audio on API 29 and up, and mutes the microphone while the
     * popup is open; stopPopup unmutes it.
     */
    AudioManager audioManager;

    /**
     * 영상구분 (로컬영상, 스트리밍영상)
     */
    boolean mLocalPlay;
    /**
     * 자막을 출력하기 위한 View
     */
    StrokeTextView subtitlesView;

    //------------------------------------------------------------------
    // MediaRouterCallback을 이용한 Miracast 사용 여부 판단
    MediaRouter mMediaRouter;
    /**
     * Callback registered for live video routes; null while unregistered, which
     * stopMediaRouterCallback checks before removing it.
     */
    MediaRouter.SimpleCallback mMediaRouterCallback;

    //------------------------------------------------------------------
    // HDMI Event를 이용한 Miracast 사용 여부 판단
    HDMIPluggedReceiver hdmiReceiver;

    //------------------------------------------------------------------
    // 팝업 이동 좌표 관리 매니저
    PopupWindowResizeMoveMgr mResizeMoveMgr;

    /**
     * Set only by the constructor that also takes the data; mBackListener uses it to start the
     * full player activity.
     */
    Context mContext;

    //------------------------------------------------------------------
    // 메세지 전달용 핸들러
    private static final int FADE_OUT = 1;
    /**
     * Message codes handled by MediaPlayerHandler; pending and repeating messages are cancelled by
     * code with removeMessages, so each value must stay distinct.
     */
    private static final int SHOW_OVERLAY = 2;
    private static final int HIDE_OVERLAY = 3;
    private static final int SHOW_PROGRESS = 4;
    private static final int SURFACE_SIZE = 5;
    private static final int PREPARED = 6;
    private static final int PREPARED_ERROR = 7;
    private static final int BUFFERING_END = 9;
    private static final int END_REACHED = 12;
    private static final int SCHEDULE_SUBTITLE = 13;
    /**
     * Bound to the looper of the thread that builds the view; timer, receiver and worker code
     * posts its UI work here.
     */
    Handler mAsyncTaskHandler = new Handler(); // AsyncTask 대용
    /**
     * Receives the message codes above from player callbacks and from the view's own methods, so
     * overlay, subtitle and end handling run one at a time on one thread.
     */
    final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);

    static class MediaPlayerHandler extends WeakHandler<PopupExoPlayerView> {
        MediaPlayerHandler(PopupExoPlayerView fragment) {
            super(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PopupExoPlayerView player = getOwner();

            switch (msg.what) {
                // Re-arms itself every 500 ms whether or not a player exists, so the subtitle
                // track gets the position twice a second until cancelScheduleSubtitle removes the
                // pending message.
                case SCHEDULE_SUBTITLE:
                    final long curPosition;

                    if (player.device != null) {
                        curPosition = player.device.getCurrentPosition();
                        // Passes the selected subtitle index and the position in milliseconds to
                        // the track.
                        player.mSmiTrack.onTimedEvent(player.data.subtitlesIndex, curPosition);
                    }

                    player.mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 500);
                    break;
                // Sent once per load from onPlayerStateChanged; the per-load timers start only
                // here, when the duration is known.
                case PREPARED:
                    player.stopLoadingAnimation();
                    if (player.data != null) {
                        player.startStudyTimer();
                        player.startRateTimer();
                        if (player.device != null) {
                            // The duration in milliseconds becomes the seek bar's upper bound, so
                            // seek bar values are positions in milliseconds.
                            int maxTime = (int) player.device.getDuration();
                            player.rangeSeekBar.setRangeValues(0, maxTime);
                        }
                    }
                    player.startDetectCaptureTimer();
                    // The LMS schedule starts only when both URL and interval are set and the
                    // interval text is not "0"; a non-numeric interval stays 0 and startLMSSend
                    // then returns at once.
                    if ((StringUtil.isNotBlank(player.data.lmsURL) && StringUtil.isNotBlank(player.data.lmsTime)) && !StringUtil.equals(player.data.lmsTime, "0")) {
                        int interval = 0;
                        try {
                            interval = Integer.parseInt(player.data.lmsTime.trim());
                        } catch (NumberFormatException ignored) {
                        }
                        // A start delay of 0 sends the first play report right away, then one per
                        // interval; lmsTime " 60 " is trimmed to 60, giving reports at 0, 60 and
                        // 120 seconds.
                        player.startLMSSend(0, interval);
                    }
                    if ((StringUtil.isNotBlank(player.data.drmURL) && StringUtil.isNotBlank(player.data.drmTime)) && !StringUtil.equals(player.data.drmTime, "0")) {
                        int interval = 0;
                        try {
                            interval = Integer.parseInt(player.data.drmTime.trim());
                        } catch (NumberFormatException ignored) {
                        }
                        // The DRM check uses the interval as its start delay too, so drmTime "30"
                        // gives a first check 30 seconds after preparation and then one every 30
                        // seconds.
                        player.startDRMSend(interval, interval);
                    }
                    break;
                case PREPARED_ERROR:
                    // An error after playback has started is ignored here; only a failure before
                    // playing shows the error toast with code 100.
                    if (!player.mPlaying) {
                        player.dialogError(100);
                    }
                    break;

                case SHOW_PROGRESS:
                    // setOverlayProgress returns the position in milliseconds, or 0 while paused
                    // or buffering.
                    int pos = player.setOverlayProgress();

                    // Aligns the next update to the next whole second of media time: at 12345 ms
                    // the delay is 1000 - 345 = 655 ms, at 0 it is a full second. The loop runs
                    // until hideOverlay removes the pending message.
                    sendMessageDelayed(obtainMessage(SHOW_PROGRESS), 1000 - (pos % 1000));

                    break;
                case FADE_OUT:
                    player.hideOverlay();
                    break;
                case SHOW_OVERLAY:
                    // The play/pause icon and visibility are refreshed only when the overlay goes
                    // from hidden to shown, so repeated SHOW_OVERLAY messages do nothing.
                    if (!player.mShowing) {
                        player.mShowing = true;
                        if (player.device != null && player.device.getPlayWhenReady()) {
                            player.mPlayPause.setImageResource(R.drawable.vector_pause);
                        } else {
                            player.mPlayPause.setImageResource(R.drawable.vector_play);
                        }

                        player.mHeader.setVisibility(View.VISIBLE);
                        player.view_layout.setVisibility(View.VISIBLE);
                        // The rate controls appear only when the play rate setting is on, and
                        // HIDE_OVERLAY checks the same setting to hide them.
                        if (ConfigurationManager.getPlayRateUse(player.getContext())) {
                            player.mPlayerControlRight.setVisibility(View.VISIBLE);
                        }
                        player.layout_seek_bar.setVisibility(View.VISIBLE);
                    }
                    break;
                case HIDE_OVERLAY:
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

                case BUFFERING_END:
                    // Clearing the flag re-enables seekTo and seek bar updates once the player
                    // reports ready again.
                    player.mBuffering = false;
                    player.stopLoadingAnimation();
                    break;

                case END_REACHED:
                    // Arrives 500 ms after the ended state; clearing mPlaying stops the study and
                    // rate counters before the end dialog asks about replay.
                    player.mPlaying = false;

                    // On API 23 and up the icon morphs from pause to play with an animated vector
                    // drawable; older versions get the static play icon. The same split appears
                    // wherever the icon changes.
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
                default:
                    break;
            }
        }
    }
    //------------------------------------------------------------------

    /**
     * 자막 MediaTimeProvider 인터페이스 구현
     */
    class PlayerMediaTimeProvider implements MediaTimeProvider {
        /**
         * Chooses the initializer by whether a media locator is given: with mrl the listener gets
         * title, mrl and path, otherwise title and path.
         */
        @Override
        public void scheduleUpdate(OnMediaTimeListener timeListener, String title, String mrl, String path) {
            if (StringUtil.isNotBlank(mrl)) {
                timeListener.initialize(title, mrl, path);
            } else {
                timeListener.initialize(title, path);
            }
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener timeListener, ArrayList<SubtitlesData> dataList) {
            if (timeListener != null) {
                timeListener.initialize(dataList);
            }
        }

        @Override
        public void onPrepared(final int subtitlesIndex) {
            // Only the first subtitle track marks subtitles as present.
            if (subtitlesIndex == 0) {
                mExistSubtitles = true;
            }
        }

        @Override
        public void onPrepared(final int subtitlesIndex, final ArrayList<SubtitlesData> parsedData) {
            // Index 0 marks subtitles present, refreshes the track on the handler thread when a
            // track above 0 is selected, and starts the 500 ms subtitle loop.
            if (subtitlesIndex == 0) {
                mExistSubtitles = true;
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> arrayListTitle = new ArrayList<>();
                        for (int i = 0; i < parsedData.size(); i++) {
                            arrayListTitle.add(parsedData.get(i).subtitlesTitle);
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
        public void onData(SmiData data) {
            // Cue text is parsed as HTML, so markup in the subtitle file becomes styling rather
            // than literal text.
            subtitlesView.setText(Html.fromHtml(data.getText()));
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener timeListener) {
        }

        @Override
        public long getCurrentTimeUs(boolean lowPrecision, boolean system) throws IllegalStateException {
            // Returns 0; subtitle timing here comes from the SCHEDULE_SUBTITLE loop, which passes
            // the player's position to onTimedEvent.
            return 0;
        }

        @Override
        public void notifyAt(long timeUs, OnMediaTimeListener timeListener) {
        }
    }

    /**
     * mSmiTrack is given this provider and the subtitle list by setSubtitlesBundles.
     */
    PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    MultiSmiTrack mSmiTrack = new MultiSmiTrack();
    /**
     * getContext() is already valid here because field initializers run after the RelativeLayout
     * constructor has returned.
     */
    SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(getContext());

    /**
     * call by User UI
     */
    Handler handler = new Handler();
    /**
     * Writes position and study time in seconds into data, stops the popup service and starts
     * MediaPlayer2Activity with that data set through setContentsData.
     */
    final OnClickListener mBackListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Position is stored in whole seconds: 83750 ms becomes "83".
            data.playCurTime = Long.toString(device.getCurrentPosition() / 1000);
            data.studyTime = Long.toString(mStudyTime);
            // progressTime carries the furthest position in seconds only when max time is in use;
            // otherwise it is emptied.
            if (mUseMaxTime) {
                data.progressTime = Long.toString(mMaxTime / 1000);
            } else {
                data.progressTime = "";
            }
            new PopupPlayerService().stopService(getContext());
            Intent intent = null;
            // offRatePlay and every decoder mode return to MediaPlayer2Activity.
            if (data.offRatePlay){
                MediaPlayer2Activity.setContentsData(data);
                intent = new Intent(mContext, MediaPlayer2Activity.class);
            } else if (ConfigurationManager.getDecoderMode(mContext) == 0 ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    MediaPlayer2Activity.setContentsData(data);
                    intent = new Intent(mContext, MediaPlayer2Activity.class);
                } else {
                    MediaPlayer2Activity.setContentsData(data);
                    intent = new Intent(mContext, MediaPlayer2Activity.class);
                }
            } else{
                MediaPlayer2Activity.setContentsData(data);
                intent = new Intent(mContext, MediaPlayer2Activity.class);
            }
            intent.setAction(ACTION_RETURN_FROM_POPUP);
            // Android requires NEW_TASK when an activity is started from a context that is not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    };

    /**
     * Closes the popup through the service without writing position or study time back to data.
     */
    final OnClickListener mFinishListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            new PopupPlayerService().stopService(getContext());
        }
    };

    final RangeSeekBar.OnRangeSeekBarChangeListener seekBarChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
        }

        // With max time in use, releasing past mMaxTime seeks to mMaxTime and toasts instead of
        // going to the dragged point.
        @Override
        public void onStopTrackingTouch(RangeSeekBar bar, Object current) {
            // current holds an Integer; the cast unboxes it before it widens to long.
            long point = (int) current;
            if (mUseMaxTime) {
                if (point > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(point);
                    // The label is set to the dragged point directly, since setOverlayProgress
                    // returns without updating while the new seek is buffering.
                    setOverlayProgress();
                    currentTime.setText(Lib.millisToString(point));
                }
            } else {
                seekTo(point);
                setOverlayProgress();
                currentTime.setText(Lib.millisToString(point));
            }
        }
    };

    /**
     * 최초에 플레이어가 실행시 상태 값 초기화
     */
    void initVariables() {
        // Called from stopPopup and before a replay; resets the play flags and the DRM status
        // counter and writes 0 to the pause progress setting.
        mPlaying = false;
        mFinished = false;
        mPaused = false;

        drm_status = 0;
        ConfigurationManager.setPauseProgress(getContext(), 0);
    }

    /**
     * 플레이어 컨트롤 관련 리스너
     */
    final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder surfaceholder) {
            // After stopPopup has released and nulled the player, a new surface creates a fresh
            // player before binding; the surface is bound on every creation.
            if (device == null) {
                initPlayer();
            }

            device.setVideoSurfaceHolder(surfaceholder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        }
    };

    final OnClickListener mFastRewindListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Positions are milliseconds and mSkipTime seconds: at 7000 ms with a 10 second skip,
            // -3000 is clamped to 0.
            long position = device.getCurrentPosition();
            position -= (mSkipTime * 1000);
            if (position < 0) {
                position = 0;
            }

            seekTo(position);
        }
    };

    final OnClickListener mPlayPauseListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses getPlayWhenReady rather than mPlaying, so the button follows the player's own
            // intent to play, which stays true while buffering.
            if (device.getPlayWhenReady()) {
                pausePlay();
            } else {
                resumePlay();
            }
            // Showing the overlay also starts the progress updates and refreshes the icon if the
            // overlay was hidden.
            showOverlay();
        }
    };

    final OnClickListener mFastForwardListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            long position = device.getCurrentPosition();
            position += (mSkipTime * 1000);
            // With max time in use, a skip past mMaxTime lands on mMaxTime with a toast: at 50000
            // ms with mMaxTime 55000 and a 10 second skip, 60000 becomes 55000.
            if (mUseMaxTime) {
                if (position > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(position);
                }
            } else {
                seekTo(position);
            }
        }
    };

    final Player.Listener mPlayerEventListener = new Player.Listener() { // EventListener

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // The ready state is passed to device.patchonPlayerStateChanged before the checks
            // below.
            if (playbackState == Player.STATE_READY && device != null) {
                device.patchonPlayerStateChanged(playWhenReady, playbackState);
            }
            if (playbackState == Player.STATE_READY && playWhenReady) {
                // This fires for every change into ready-and-playing, not only the first load.
                // PREPARED is sent once per load: the end of a seek (mBuffering), a resume or a
                // rebuffer does not restart the timers, the seek bar range or the LMS/DRM schedules.
                if (!mBuffering && !mPrepared) {
                    mPrepared = true;
                    mMediaPlayerHandler.sendEmptyMessage(PREPARED);
                }

                // The first start, resumes and the end of rebuffering all reach here: mPlaying
                // turns on and BUFFERING_END clears mBuffering and hides the spinner.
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
            } else if (playbackState == Player.STATE_READY) {
                // A seek made while paused ends here, with the player ready and still paused.
                mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);
            } else if (playbackState == Player.STATE_IDLE) {
                // 재생 오류 시 팝업 종료
                new PopupPlayerService().stopService(getContext());
                if(mediaUri != null){
                    Lib.toaster(getContext(), "media error: " + mediaUri.toString(), Toast.LENGTH_LONG);
                } else {
                    Lib.toaster(getContext(), "media error");
                }
            } else if (playbackState == Player.STATE_ENDED) {
                // The end is handled 500 ms later through END_REACHED on the handler thread.
                mMediaPlayerHandler.sendEmptyMessageDelayed(END_REACHED, 500);
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // Records the decoded video size and notifies the handler with SURFACE_SIZE.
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

    //----------------------------------------------------------------------------------------------

    /**
     * PopupView 생성자
     *
     * @param context
     */
    public PopupExoPlayerView(Context context) {
        super(context);
        init();
    }

    public PopupExoPlayerView(Context context, ZonePlayerData data) {
        super(context);
        mContext = context;
        // data must be set before init, which passes data.videoWidth and data.videoHeight to the
        // resize manager.
        this.data = data;
        init();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        //화면 회전에 따른 핸들러 위치 재지정
        mResizeMoveMgr.checkMovingRange();
        // The resize manager rechecks the popup's position and size for the new orientation before
        // the screen size is measured again.
        mResizeMoveMgr.resizePopupPlayView();

        //해상도 및 자막 크기 재측정
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;

            //가로모드일 경우 자막 크기 재설정
            if (size.x > size.y) {
                // getDimension returns pixels, so COMPLEX_UNIT_PX is used. Landscape takes the
                // larger subtitle size.
                subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.subtitles_text));
            } else {
                subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_subtitles_text));
            }
        }
    }

    /**
     * 입력
     *
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Each pointer phase goes to the resize manager, which moves or resizes the popup and may
        // call onEvent.
        switch (event.getAction() & event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mResizeMoveMgr.touchDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mResizeMoveMgr.touchPointerDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                mResizeMoveMgr.touchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                mResizeMoveMgr.touchUp(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mResizeMoveMgr.touchPointerUp(event);
                break;
        }

        // Returning true consumes the whole gesture, so MOVE and UP events keep arriving after
        // DOWN.
        return true;
    }

    static final int PERIOD_RATE_TIME = 400;
    /**
     * 400 / 1000 = 0.4: each 400 ms tick adds 0.4 s, so the normal counter holds playing seconds
     * and the rate counter those seconds times the playback rate.
     */
    static final float UNIT_RATE_TIME = PERIOD_RATE_TIME / (float) 1000;

    void init() {
        // Inflates the layout into this view itself; every findViewById below depends on it.
        inflate(getContext(), R.layout.popup_exo_player, this);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setClickable(true);
        // Reads data, so it fails if init runs before the data field is assigned.
        mResizeMoveMgr = new PopupWindowResizeMoveMgr(this, data.videoWidth, data.videoHeight, this);

        mHeader = findViewById(R.id.player_header);
        view_layout = findViewById(R.id.view_layout);
        mBack = (ImageView) findViewById(R.id.player_back);
        mFinish = (ImageView) findViewById(R.id.player_finish);

        ivMode = (ImageView) findViewById(R.id.iv_mode);

        mLoading = findViewById(R.id.player_loading);
        mFastRewind = findViewById(R.id.player_fast_rewind);
        mPlayPause = (ImageView) findViewById(R.id.player_play);
        mFastForward = findViewById(R.id.player_fast_forward);
        mPlayerControlRight = findViewById(R.id.player_controller_right);

        mRate = (TextView) findViewById(R.id.player_rate);
        View rateUp = findViewById(R.id.rate_up);
        View rateDown = findViewById(R.id.rate_down);
        subtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);

        mBack.setOnClickListener(mBackListener);
        mFinish.setOnClickListener(mFinishListener);
        mFastRewind.setOnClickListener(mFastRewindListener);
        mPlayPause.setOnClickListener(mPlayPauseListener);
        mFastForward.setOnClickListener(mFastForwardListener);

        rateUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onRateUp();
            }
        });

        rateDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onRateDown();
            }
        });

        surfaceView = (SurfaceView) findViewById(R.id.surface_player);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(mSurfaceCallback);

        layout_seek_bar = findViewById(R.id.layout_seek_bar);
        currentTime = (StrokeTextView) findViewById(R.id.player_time);
        rangeSeekBar = (RangeSeekBar) findViewById(R.id.player_seek_bar);
        rangeSeekBar.setOnRangeSeekBarListener(seekBarChangeListener);
        durationTime = (StrokeTextView) findViewById(R.id.player_length);
        progress_brightness = (ViewGroup) findViewById(R.id.progress_brightness);
        progress_volume = (ViewGroup) findViewById(R.id.progress_volume);

        contentsDatabase = ContentsDatabase2.getInstance(getContext());
        mSkipTime = ConfigurationManager.getFastSeekTime(getContext());
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and up, other apps may not capture this app's audio.
            audioManager.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE);
        }
        // The player is made here and again in surfaceCreated only if it was released.
        initPlayer();

        // The microphone stays muted while the popup is open; stopPopup unmutes it.
        audioManager.setMicrophoneMute(true);
    }

    void initPlayer() {
        // Each call builds a new track selector and player on the application context;
        // mPlayerEventListener receives every player state change.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(getContext().getApplicationContext());
        device = new CatExoPlayer(getContext().getApplicationContext(), trackSelector, mPlayerEventListener);
    }

    //----------------------------------------------------------------------------------------------

    /**
     * 팝업플레이어 시작
     */
    public void startPopup() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;

            //가로모드일 경우 자막 크기 재설정
            if (size.x > size.y) {
                subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.subtitles_text));
            } else {
                subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_subtitles_text));
            }
            // The window is added with the resize manager's layout parameters, which fix the
            // popup's position and size.
            windowManager.addView(this, mResizeMoveMgr.getLayoutParam());
            setKeepScreenOn(true);
            startLoadingAnimation();
            if (data != null) {
                startHDMIReceiver();
                startMediaRouterCallback();
                // The surface is marked secure, keeping the video out of screenshots and screen
                // recordings, unless capture is allowed by setting or by the content's captureOn
                // flag.
                if(!ConfigurationManager.getAllowCapture(getContext()) && !data.captureOn){
                    surfaceView.setSecure(true);
                }
                // Loading goes on in SetContentsTask; playback starts from its onPostExecute.
                setContents(data);
            }
        }
        audioManager.setMicrophoneMute(true);
    }

    /**
     * 팝업플레이어 종료
     */
    public void stopPopup() {
        // The rate is saved only when rate control is in use and the save option is on.
        if (ConfigurationManager.getPlayRateUse(getContext()) && ConfigurationManager.getSavePlayRate(getContext())) {
            ConfigurationManager.setPlayRate(getContext(), mCurrentPlayRate);
        }

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            // stopPopup expects startPopup to have added the view.
            windowManager.removeView(this);
        }
        setKeepScreenOn(false);
        stopHDMIReceiver();
        stopMediaRouterCallback();
        // Runs while the player still exists because it reads duration and position for the final
        // "close" report.
        stopAllTimerScheduler();
        initVariables();

        if (device != null) {
            device.release();
            device = null;
        }
        // Undoes the mute set in init and startPopup.
        audioManager.setMicrophoneMute(false);
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Prepare the player to play the requested URI and trigger the player to start buffering
     *
     * @param uri String 플레이어로 재생할 컨텐츠의 URi
     * @param position 마지막으로 재생했던 위치 (초 단위)
     */
    void preparePlayBack(final String uri, String position) {
        // position is in seconds; blank, non-numeric or non-positive text starts at 0, while "125"
        // gives 125000 ms.
        long seekPosition = 0;
        try {
            seekPosition = Long.parseLong(position);
        } catch (NumberFormatException ignored) {
        }
        if (seekPosition > 0) {
            mPlaySeekPosition = seekPosition * 1000;
        } else {
            mPlaySeekPosition = 0;
        }
        setPlayReady(uri, mPlaySeekPosition);
    }

    /**
     * MAX 학습가능 시간을 사용할 경우
     *
     * @param progress 최대 학습 위치 (초 단위)
     */
    void setMaxTime(long progress) {
        mUseMaxTime = true;
        mMaxTime = progress * 1000;
    }

    /**
     * MAX 학습가능 시간을 미사용 할 경우
     */
    void notUseMaxTime() {
        mUseMaxTime = false;
    }

    /**
     * 재생 가능하게 준비가 되었을 때 실행되는 함수
     *
     * @param uri String 플레이어로 재생할 컨텐츠의 URi
     * @param seekPosition 최초에 재생해야하는 위치값 (다른상황에서도 사용가능)
     */
    void setPlayReady(String uri, long seekPosition) {
        mediaUri = Uri.parse(uri);
        // HTTP requests carry a user agent built from the app and the "zoneplayer" label; the
        // default data source also reads file and content URIs, which local playback uses.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(getContext().getApplicationContext()
                , new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(getContext().getApplicationContext(), "zoneplayer")));

        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(
                MediaItem.fromUri(mediaUri));
        // The source is built even when no player exists, but nothing is prepared then.
        if (device == null) {
            return;
        }
        // Clearing mPrepared lets the next ready-and-playing state send PREPARED for this load.
        mPrepared = false;
        device.prepare(mediaSource);

        mRate.setText("X " + Lib.formatRateString(mCurrentPlayRate));
        // The rate is applied only when it differs from 1.
        if(mCurrentPlayRate != 1){
            try {
                setPlaybackParams(mCurrentPlayRate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // With a saved position the player seeks first; if mPaused is set it stays paused, with
        // the spinner hidden and the play icon shown.
        if(seekPosition > 0) {
            device.seekTo(seekPosition);
            if(!mPaused) {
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
        // mPaused affects only this one load.
        mPaused = false;
    }

    /**
     * Start the loading anim circle
     */
    void startLoadingAnimation() {
        if (mLoading != null)
            mLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Stop the loading anim circle
     */
    void stopLoadingAnimation() {
        if (mLoading != null)
            mLoading.setVisibility(View.GONE);
    }

    /**
     * Start to play the video
     */
    void startPlayBack() {
        // Flags are set first so the counters run as soon as playback begins.
        mPlaying = true;
        mPaused = false;

        if (device != null) {
            device.setPlayWhenReady(true);
        }
    }

    /**
     * Seek to desired position
     *
     * @param position desired position
     */
    void seekTo(long position) {
        if (mBuffering) return; // 버퍼링 중일때는 무시

        startLoadingAnimation();
        if (device != null) {
            // Seeks into the last 10 seconds move back 10 seconds: with a 600000 ms duration,
            // 595000 becomes 585000, while 580000 is left as is.
            if (position > device.getDuration() - 10 * 1000) // 10 second
                position = position - 10 * 1000;
            // Set before the seek and cleared only by BUFFERING_END, once the player is ready
            // again, playing or paused. Until then further seeks and progress updates are ignored.
            mBuffering = true;
            device.seekTo((int) position);
        }
    }

    /**
     * Resume Play
     */
    void resumePlay() {
        // Does nothing when the player is missing or already wants to play, so repeated presses
        // don't replay the icon animation.
        if (device != null && !device.getPlayWhenReady()) {
            mPlaying = true;
            device.setPlayWhenReady(true);

            // The icon update goes through mAsyncTaskHandler, so it runs on that handler's thread
            // whichever thread called this method.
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

    /**
     * Pause Play
     */
    void pausePlay() {
        // Mirror of resumePlay: acts only when the player wants to play, and clearing mPlaying
        // stops the study and rate counters.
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

    /**
     * show overlay
     */
    void showOverlay() {
        // A pending SHOW_OVERLAY is dropped before sending, so only one is queued; SHOW_PROGRESS
        // starts the once-a-second progress loop.
        mMediaPlayerHandler.removeMessages(SHOW_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(SHOW_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    /**
     * hide overlay
     */
    void hideOverlay() {
        mMediaPlayerHandler.removeMessages(HIDE_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(HIDE_OVERLAY);
        // Removing SHOW_PROGRESS ends the progress loop while the controls are hidden.
        mMediaPlayerHandler.removeMessages(SHOW_PROGRESS);
    }

    /**
     * Pushes position and duration in milliseconds to the seek bar and labels and returns the
     * position; returns 0 without updating when there is no player, mPaused is set or a seek is
     * buffering.
     */
    private int setOverlayProgress() {
        int time = 0;
        if (device != null && !mPaused) {
            if (mBuffering)
                return 0;

            {
                time = (int) device.getCurrentPosition();
            }
            int length = (int) device.getDuration();

            rangeSeekBar.setCurrentValue(time);
            if (time >= 0) currentTime.setText(Lib.millisToString(time));
            // A negative value leaves the label unchanged.
            if (length >= 0) durationTime.setText(Lib.millisToString(length));
        }
        return time;
    }

    /**
     * 사용되는 타이머 모두 중지 및 삭제
     */
    void stopAllTimerScheduler() {
        // The close report is sent first, with the player's last duration and position, before the
        // LMS timer is cancelled.
        if (device != null) startSingleLMSSend("close", device.getDuration(), device.getCurrentPosition());
        stopLMSSend();
        stopDRMSend();
        stopStudyTimer();
        stopRateTimer();
        stopDetectCaptureTimer();
        cancelScheduleSubtitle();
    }

    //------------------------------------------------------------------------------------------------
    // Media Contents
    void setContents(ZonePlayerData data) {
        // Runs on the shared thread pool so the one second wait and subtitle downloads stay off
        // the main thread.
        new SetContentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    //------------------------------------------------------------------------------------------------
    // Subtitles
    public void setSubtitlesBundles() {
        // IDs are given in order to kept entries only: if the second of three entries is dropped,
        // the others get 0 and 1.
        int subtitlesID = 0;
        ArrayList<SubtitlesData> arrayListSubtitles = new ArrayList<>();
        if (mLocalPlay) {
            for (SubtitlesData data : this.data.arrayListSubtitles) {
                if (StringUtil.isNotBlank(data.subtitlesPath)) {
                    data.subtitlesID = subtitlesID++;
                    arrayListSubtitles.add(data);
                }
            }
        } else {
            for (SubtitlesData data : this.data.arrayListSubtitles) {
                if (StringUtil.isNotBlank(data.subtitlesURL)) {
                    // Each subtitle URL is fetched into a cache file; only a fetch returning 0
                    // keeps the entry, now pointing at the cached file.
                    File file = mSubtitlesFileMgr.createCacheFile(getContext(), data.subtitlesURL);
                    if (mSubtitlesFileMgr.getSubtitlesFile(data.subtitlesURL, file) == 0) {
                        data.subtitlesID = subtitlesID++;
                        data.subtitlesPath = file.getAbsolutePath();
                        arrayListSubtitles.add(data);
                    }
                }
            }
        }
        // The list in data is replaced in place, so later code sees only the kept entries with
        // their new IDs and paths.
        this.data.arrayListSubtitles.clear();
        this.data.arrayListSubtitles.addAll(arrayListSubtitles);
        // An empty result marks subtitles absent, so scheduleSubtitleListener and
        // cancelScheduleSubtitle do nothing.
        if (this.data.arrayListSubtitles != null && this.data.arrayListSubtitles.size() > 0) {
            mSmiTrack.setTimeProvider(mMediaTimeProvider, this.data.arrayListSubtitles);
        } else {
            mExistSubtitles = false;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Local Contents checker
    boolean isLocalData(String mrl) {
        // Content URIs, the local HTTP server and file URLs count as local; applyZoneDownloadData
        // produces only the last two forms.
        return StringUtil.isNotBlank(mrl) && (StringUtil.startsWith(mrl, "content")
                || StringUtil.startsWith(mrl, "http://localhost") || StringUtil.startsWith(mrl, "file://"));
    }

    //----------------------------------------------------------------------------------------------
    // 학습시간 타이머 함수
    /**
     * timerTimes,study time, max time
     */
    void startStudyTimer() {
        // Sets mPlaying so counting starts; the timer is created only once, so another PREPARED
        // does not add a second counter.
        mPlaying = true;

        if (timerTimes == null) {
            timerTimes = new Timer();
            // First tick one second after start, then one each second; each tick adds one study
            // second.
            timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
        }
    }

    void stopStudyTimer() {
        if (timerTimes != null) {
            timerTimes.cancel();
            timerTimes = null;
        }
    }

    //----------------------------------------------------------------------------------------------
    // LMS(Learning Management System) 전달을 위한 check time 함수
    /**
     * LMS Send timer Send timer for LMS connection which checks & sends the study time after
     * certain period of time
     *
     * @param startDelay start delay time in second
     * @param interval   interval
     */
    void startLMSSend(final long startDelay, long interval) {
        // 반드시 0이 되면 안됨
        if (interval == 0) return;

        // Any running LMS schedule is replaced, so one timer sends play reports.
        stopLMSSend();
        timerLMS = new Timer();

        long period = interval;
        // Intervals below 10 seconds are raised to 10: lmsTime "5" gives a report every 10
        // seconds.
        if (period < 10) period = 10;
        // 최소 간격 10초
        ExRunnable runnableScheduler = new ExRunnable() {
            // Inside run, the name period resolves to the inherited ExRunnable field, which
            // shadows the local of the same name; the local is reassigned and so cannot be
            // captured, which is why its value is copied into the field before posting.
            @Override
            public void run() {
                // timerLMS is read when the posted runnable runs, not when startLMSSend is called.
                LMSTimerTask task = new LMSTimerTask();
                // One task instance serves every repeat; it reads current and duration on each
                // tick.
                timerLMS.schedule(task, startDelay * 1000, period * 1000);
            }
        };
        // TimerTask 반복간격 설정하기위해 사용
        runnableScheduler.period = period;
        // Scheduling is posted to the main looper, so the timer starts after the current message
        // finishes.
        new Handler(Looper.getMainLooper()).post(runnableScheduler);
    }

    void stopLMSSend() {
        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    //----------------------------------------------------------------------------------------------
    // 캡쳐 관련 타이머 함수
    void startDetectCaptureTimer(){
        if(data == null) return;
        // Detection runs only when capture is not allowed by setting or by the content; it checks
        // every 3 seconds after a 3 second delay, and the timer is created once.
        if(!ConfigurationManager.getAllowCapture(getContext()) && !data.captureOn){
            if (timerDetectCapture == null) {
                timerDetectCapture = new Timer();
                timerDetectCapture.schedule(new DetectCaptureTask(), 3000, 3000);
            }
        }
    }

    void stopDetectCaptureTimer(){
        if (timerDetectCapture != null) {
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

    //----------------------------------------------------------------------------------------------
    // DRM 관련 타이머 함수
    /**
     * DRM Send timer Send timer for DRM connection which checks & sends the study time after
     * specified period of time
     *
     * @param startDelay start delay time in second
     * @param interval   interval
     */
    void startDRMSend(long startDelay, long interval) {
        // 반드시 0이 되면 안됨
        if (interval == 0) return;

        // Replaces any running DRM schedule; intervals under 10 seconds become 10, so drmTime "3"
        // checks every 10 seconds.
        stopDRMSend();
        timerDRM = new Timer();

        long period = interval;
        if (period < 10) period = 10;
        // 최소 간격 10초
        timerDRM.schedule(new DRMTimerTask(), startDelay * 1000, period * 1000);
    }

    void stopDRMSend() {
        if (timerDRM != null) {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    //----------------------------------------------------------------------------------------------
    // 자막 관련함수
    /**
     * 자막 리스너 시작
     */
    void scheduleSubtitleListener() {
        // Does nothing until subtitles are known to be present; visibility follows the setting
        // while the loop runs either way.
        if (mExistSubtitles) {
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

            // A pending message is removed first to keep a single loop; delay 0 makes the first
            // update run on the next pass of the queue.
            mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
            mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 0);
        }
    }

    void cancelScheduleSubtitle() {
        if (mExistSubtitles) {
            // Only sessions with subtitles have a loop to stop.
            mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
        }
    }

    // Single LMS
    void startSingleLMSSend(final String mode, final long duration, final long current) {
        // duration and current arrive in milliseconds and are sent as whole seconds; the work runs
        // on a new thread because the report may retry over the network for several seconds.
        if (data == null || getContext() == null) return;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The local database is updated first, whether or not an LMS URL exists;
                // saveLMSInfoToLocalDB itself skips streaming content.
                saveLMSInfoToLocalDB(duration / 1000, current / 1000, mStudyTime, mMaxTime / 1000);
                if (StringUtil.isNotBlank(data.lmsURL)) {
                    //Start SingleLMSSend
                    HashMap<String, String> params = new HashMap<>();
                    params.put("site-id", data.siteID);
                    params.put("user-id", data.userID);
                    try {
                        // ext-info is URL-encoded as EUC-KR and left out when blank.
                        if(StringUtil.isNotBlank(data.extInfo))
                            params.put("ext-info", URLEncoder.encode(data.extInfo, "EUC-KR"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    params.put("duration-time", String.valueOf(duration / 1000));
                    params.put("play-cur-time", String.valueOf(current / 1000));
                    params.put("progress-time", String.valueOf(mMaxTime / 1000));
                    // normal-time and rate-time hold the counters since the last report, truncated
                    // to whole seconds.
                    params.put("normal-time", String.valueOf(getNormalTime()));
                    params.put("rate-time", String.valueOf(getRateTime()));
                    params.put("device-info", Lib.getDeviceUUID(getContext()));
                    params.put("mode", mode);

                    if (ConfigurationManager.getDebug(getContext())) {
                        mAsyncTaskHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Lib.toaster(getContext(), "SingleLMSSend: lecture-id: " + data.lectureID + " / " +
                                        "current: " + current, Toast.LENGTH_LONG);
                            }
                        });
                    }
                    int time = 0;
                    try{
                        time = Integer.parseInt(data.lmsTime);
                    } catch (NumberFormatException e){
                        e.printStackTrace();
                    }
                    boolean isCheck = false;
                    // Intervals above 30 seconds get up to five attempts, with a one second wait
                    // after each failure, until a reply contains "1"; "60" can wait about five
                    // seconds before giving up. Intervals of 30 or less, or unparseable text, get
                    // one attempt.
                    if(time > 30){
                        for (int i = 0; i < 5; i++) {
                            SimpleHttpResponse response = HttpUtil.with().get(data.lmsURL, null, params, data.cookie);
                            if (response != null && response.getHttpResponseBody() != null) {
                                String body = new String(response.getHttpResponseBody());
                                if(StringUtil.contains(body, "1")) {
                                    isCheck = true;
                                    break;
                                }
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        SimpleHttpResponse response = HttpUtil.with().get(data.lmsURL, null, params, data.cookie);
                        if (response != null && response.getHttpResponseBody() != null) {
                            String body = new String(response.getHttpResponseBody());
                            if(StringUtil.contains(body, "1"))
                                isCheck = true;
                        }
                    }
                    // An unconfirmed report is kept locally as an LMSDTO with lmsID -1 and the
                    // send time, holding the same values plus the bookmarks.
                    if(!isCheck){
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
                        int ret = LMSDBHelper.with(getContext()).insert(dto);
                        if(ConfigurationManager.getDebug(getContext())){
                            mAsyncTaskHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Lib.toaster(getContext(), "LMSDBHelper.insert: " + ret);
                                }
                            });
                        }
                    }
                    // Counters restart from zero after the report; this happens only when an LMS
                    // URL is set.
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
     * 북마크 값을 구하기 위한 함수
     *
     * @return String 북마크 값
     */
    private String makeBookmarkList() {
        // Each bookmark becomes an object with title and time in a JSON array, and the whole text
        // is URL-encoded as EUC-KR; if that charset is missing, an empty string is returned.
        JSONArray bookmarkArray = new JSONArray();
        for (BookmarkData bd : data.arrayListBookmark) {
            JSONObject bookmark = new JSONObject();
            try {
                bookmark.put("title", bd.title);
                bookmark.put("time", bd.startTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            bookmarkArray.put(bookmark);
        }

        try {
            return  URLEncoder.encode(bookmarkArray.toString(), "EUC-KR");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    void saveLMSInfoToLocalDB(long duration, long current, long studyTime, long maxTime) {
        // Only downloaded content with a file ID has a local record to update.
        if (!mLocalPlay || !StringUtil.isNotBlank(data.fileID)) return;

        // Float division keeps the fraction: 300 of 1200 seconds gives 25.
        int studyProgress = (int) (((float) current / duration) * 100);
        if(mUseMaxTime) {
            // The max position is saved only when max time is in use; otherwise null is passed in
            // its place.
            contentsDatabase.saveStudyProgress(data.fileID, Long.toString(current), Long.toString(studyTime), Long.toString(maxTime), studyProgress);
        } else {
            contentsDatabase.saveStudyProgress(data.fileID, Long.toString(current), Long.toString(studyTime), null, studyProgress);
        }
    }

    /**
     * 특정 앱 프로세스 실행유무 판단
     */
    class DetectCaptureTask extends TimerTask {

        /**
         * Process names whose presence stops playback; each tick checks every name.
         */
        final String[] detectProcess = new String[]{"com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad", "com.samsung.smartview"};

        @Override
        public void run() {
            for (String process : detectProcess) {
                if (Lib.isRunningProcess(getContext(), process)) {
                    // A match posts a pause and the capture dialog to the handler thread;
                    // dialogCaptureDetect then cancels this timer.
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

    // Hdmi Receiver
    void startHDMIReceiver() {
        // Registration happens once; later calls return while the receiver exists.
        if (hdmiReceiver != null)
            return;

        if (data == null)
            return;

        // The receiver is registered only when Miracast is not allowed by setting and the content
        // does not enable capture.
        if (!ConfigurationManager.getAllowMiracast(getContext()) && ! data.captureOn) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.HDMI_PLUGGED");
            intentFilter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
            hdmiReceiver = new HDMIPluggedReceiver();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and up the flags form is used, marking the receiver exported so
                // broadcasts from the system reach it.
                getContext().registerReceiver(hdmiReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                getContext().registerReceiver(hdmiReceiver, intentFilter);
            }
        }
    }

    void stopHDMIReceiver() {
        if (data == null)
            return;

        // Uses the same condition as registration to decide whether to unregister.
        if (!ConfigurationManager.getAllowMiracast(getContext()) && ! data.captureOn) {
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
                if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")
                        || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                    // Only a connection, with state true, pauses and closes the popup; a
                    // disconnection is ignored.
                    if (intent.getBooleanExtra("state", false)) {
                        pausePlay();
                        dialogMiracastDetect();
                    }
                }
            }
        }
    }

    void startMediaRouterCallback() {
        if (mMediaRouter != null && mMediaRouterCallback != null)
            return;

        if (data == null)
            return;

        if (!ConfigurationManager.getAllowMiracast(getContext()) && !data.captureOn) {
            mMediaRouter = (MediaRouter) getContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);
            if (mMediaRouter != null) {
                // A route already showing on an external display at start closes the popup at
                // once, before the callback is added.
                if (mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO).getPresentationDisplay() != null) {
                    pausePlay();
                    dialogMiracastDetect();
                }
            }

            mMediaRouterCallback = new MediaRouter.SimpleCallback() {
                @Override
                public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
                    // Later switches to an external presentation display close the popup the same
                    // way.
                    if (route.getPresentationDisplay() != null) {
                        pausePlay();
                        dialogMiracastDetect();
                    }
                }
            };

            mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
        }
    }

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

    void parseDRMResponse(JSONObject response) {
        if (response == null)
            return;

        try {
            // A missing code or message key leaves it null; a null message makes dialogDRMError
            // fall back to the default text.
            String code = null;
            String message = null;
            if (response.has("code")) {
                code = response.getString("code");
            }

            if (response.has("message")) {
                message = response.getString("message");
            }

            // Only code "0" stops playback; any other code, or no code, lets playback go on.
            // dialogDRMError pauses the player on the main thread.
            if (StringUtil.equals(code, "0")) {
                dialogDRMError(message);
            }
        } catch (JSONException e) {
            Lib.log("drm auth response json fail: " + response.toString());
        }
    }

    void toast(String message) {
        if (getContext() == null)
            return;

        // The previous toast is cancelled, so quick repeats replace it instead of queueing.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }

        mToast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        mToast.show();
    }


    class TimesTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs once a second on the timer thread.
            if (mPlaying && !mFinished) {
                mStudyTime++;
            }

            // 학습가능 MAX 시간 구하기 위한 처리
            if (mUseMaxTime && !mFinished) {
                // The max position only grows; a seek backward leaves it unchanged, so it marks
                // the furthest point reached.
                long nPosition = device.getCurrentPosition();
                if (nPosition > mMaxTime) {
                    mMaxTime = nPosition;
                }
            }
        }
    }

    /**
     * 반복간격을 함께 전달하는 Runnable
     */
    abstract static class ExRunnable implements Runnable {
        /**
         * Holds the repeat interval in seconds for the runnable built in startLMSSend.
         */
        long period;
    }


    /**
     * One instance runs for every repeat of the LMS schedule on the timer thread; it sends a play
     * report and then resets the interval counters.
     */
    class LMSTimerTask extends TimerTask {

        /**
         * Refreshed from the player on each run.
         */
        public long current, duration;

        @Override
        public void run() {
            // A paused or finished session skips the whole tick, including the counter reset at
            // the end.
            if (device == null || mPaused || mFinished) return;
            if (getContext() == null) return;
            duration = device.getDuration();
            current = device.getCurrentPosition();

            if (data != null) {
                HashMap<String, String> params = new HashMap<>();
                params.put("site-id", data.siteID);
                params.put("user-id", data.userID);
                try {
                    if(StringUtil.isNotBlank(data.extInfo))
                        params.put("ext-info", URLEncoder.encode(data.extInfo, "EUC-KR"));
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
                    final long time = current;
                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Lib.toaster(getContext(), "LMSTimerTask: lecture-id: " + data.lectureID + " / " +
                                    "current: " + time, Toast.LENGTH_LONG);
                        }
                    });
                }
                // This parse can't fail: the timer only starts after PREPARED parsed the same
                // trimmed text to a nonzero value.
                if(Integer.parseInt(data.lmsTime.trim()) > 30) {
                    for (int i = 0; i < 5; i ++) {
                        SimpleHttpResponse response = HttpUtil.with().get(data.lmsURL, null, params, data.cookie);
                        boolean isCheck = false;
                        if (response != null && response.getHttpResponseBody() != null) {
                            String body = new String(response.getHttpResponseBody());
                            if(StringUtil.contains(body, "1"))
                                isCheck = true;
                        }
                        if(isCheck) {
                            break;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Short intervals send once and ignore the reply; this task stores no copy of
                    // an unconfirmed report.
                    HttpUtil.with().get(data.lmsURL, null, params, data.cookie);
                }
            }

            // LMS Start Time Setting
            if (data != null) {
                // Resetting makes each report carry only the time since the previous one: with a
                // 60 second interval at rate 1.5, normal-time is about 60 and rate-time about 90.
                data.mNormalTime = 0;
                data.mRateTime = 0;
            }
        }
    }

    class DRMTimerTask extends TimerTask {

        @Override
        public void run() {
            if (data != null && !mFinished) {
                if (getContext() == null)
                    return;

                final HashMap<String, String> params = new HashMap<>();
                params.put("site-id", data.siteID);
                params.put("user-id", data.userID);
                try {
                    if(StringUtil.isNotBlank(data.extInfo))
                        params.put("ext-info", URLEncoder.encode(data.extInfo, "EUC-KR"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("device-info", Lib.getDeviceUUID(getContext()));
                // Posts the current counter and then increments it, so the first check sends 0.
                params.put("status", String.valueOf(drm_status++));
                params.put("mode", mLocalPlay? "DRM" : "STREAMING");// 재생 모드 (로컬/스트리밍)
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

                // No response does nothing; a blank body stops playback with the default DRM
                // message; unparseable JSON is printed and otherwise ignored.
                if (response != null && response.getHttpResponseBody() != null) {
                    String body = new String(response.getHttpResponseBody());
                    if (StringUtil.isNotBlank(body)) {
                        JSONObject jsonObject = null;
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

    /**
     * Returns a downloaded copy only for content not already pointing at a local server or file,
     * and only when site, course and lecture IDs are all set.
     */
    ZoneDownloadData getDownloadData(ZonePlayerData data) {
        if (data == null)
            return null;

        String mrl = data.mrl;
        if (StringUtil.isNotBlank(mrl)) {
            if (StringUtil.startsWith(mrl, "http://localhost") || StringUtil.startsWith(mrl, "file://"))
                return null;
        }
        if (StringUtil.isNotBlank(data.siteID) && StringUtil.isNotBlank(data.courseID) && StringUtil.isNotBlank(data.lectureID))
            return contentsDatabase.getFileInfoDetail(data.siteID, data.courseID, data.lectureID);

        return null;
    }

    void applyZoneDownloadData(ZoneDownloadData downloadData) {
        String filePath;
        if (downloadData.isCert > 0) {
            filePath = "http://localhost:" + IMGApplication.mZoneHttpDPort + downloadData.filePath;
        } else {
            filePath = "file://" + downloadData.filePath;
        }
        // With isCert above 0 the file is served through the local HTTP port from IMGApplication,
        // otherwise opened as a file URL; both forms pass isLocalData, and the file ID lets
        // saveLMSInfoToLocalDB update this download's record.
        data.mrl = filePath;

        // set file id
        data.fileID = String.valueOf(downloadData.fileID);
    }

    Timer mTimerRateTime;

    void startRateTimer() {
        // Stopping first means another PREPARED starts a fresh timer, never a second one.
        stopRateTimer();

        if (mTimerRateTime == null) {
            mTimerRateTime = new Timer();
            // Starts at once and ticks every 400 ms.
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
            // Counts only while playing and not paused or finished. The normal counter gets the
            // wall-clock amount, the rate counter that amount times the playback rate.
            if (mPlaying && !mFinished && !mPaused) {
                data.mNormalTime += UNIT_RATE_TIME;
                data.mRateTime += mCurrentPlayRate * UNIT_RATE_TIME;
            }
        }
    }

    void dialogDRMError(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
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

    /**
     * The toast is posted, but the pause and the service stop run on the calling thread.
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

    void dialogCaptureDetect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(getResources().getString(R.string.dialog_message_detect_capture));
            }
        });

        // Cancelled first so later detection ticks don't repeat the dialog.
        stopDetectCaptureTimer();
        pausePlay();
        new PopupPlayerService().stopService(getContext());
    }


    private void dialogEndReached() {
        // Stops the subtitle loop and the report timers; the rate timer keeps ticking but adds
        // nothing while mPlaying is false.
        cancelScheduleSubtitle();
        stopLMSSend();
        stopDRMSend();
        stopStudyTimer();

        if (device != null) {
            // The "end" report reads duration and position from the finished player.
            startSingleLMSSend("end", device.getDuration(), device.getCurrentPosition());
        }
        PopupDialog.with(getContext(), 0, 0, getResources().getString(R.string.dialog_message_end_reached),
                getResources().getString(R.string.replay_first), getResources().getString(R.string.close), this,
                new PopupDialogListener() {
                    @Override
                    public void onDialog(int requestCode, int resultCode, int which) {
                        // which 0 replays from the start: cleared flags and playCurTime "0" make
                        // preparePlayBack begin at 0 ms, and setPlayReady's mPrepared reset lets
                        // PREPARED restart the timers.
                        if (which == 0) {
                            initVariables();
                            if (data != null) {
                                data.playCurTime = "0";
                                setContents(data);
                            }
                        } else if (which == 1) {
                            // which 1 and a cancelled dialog both close the popup.
                            new PopupPlayerService().stopService(getContext());
                        }
                    }

                    @Override
                    public void onCancel() {
                        new PopupPlayerService().stopService(getContext());
                    }
                }
        );
    }

    void dialogError(final int code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The code comes before the message text, as in "100 " followed by the message.
                toast(code + " " + getResources().getString(R.string.dialog_message_error_finish));
            }
        });
    }

    /**
     * PopupWindowResizeMoveMgr ResizeMoveMgrListener
     */
    @Override
    public void onEvent(MotionEvent event, int mode, int width, int height) {
        // Each reported event toggles the overlay: hidden becomes shown, shown becomes hidden.
        if (!mShowing) {
            showOverlay();
            return;
        }

        hideOverlay();
    }

    int getNormalTime() {
        // Truncates toward zero: 59.6 seconds reports 59.
        return (int) data.mNormalTime;
    }

    int getRateTime() {
        return (int) data.mRateTime;
    }

    void setRateDelta(boolean isPlus) {
        float rate;
        if (isPlus) {
            // Steps are 0.1 and an out-of-range result is undone: at 2.0 with the cap at 2, Up
            // gives 2.1, fails the check and the field goes back to about 2.0.
            mCurrentPlayRate += 0.1f;
        } else {
            mCurrentPlayRate -= 0.1f;
        }

        // 소수점 두번째자리 이하 날리기
        rate = Float.parseFloat(Lib.formatRateString(mCurrentPlayRate));

        // Both bounds are inclusive, so 0.5 and mCurrentRateMax themselves are allowed.
        if (RATE_MIN <= rate && mCurrentRateMax >= rate) {
            try {
                setPlaybackParams(rate);
                // The label shows the rounded rate that was applied.
                mRate.setText(String.format("X %s", rate));
            } catch (Exception e) {
                e.printStackTrace();
                toast(getContext().getString(R.string.toast_speed_fail));
            }
        } else {
            if (isPlus) {
                mCurrentPlayRate -= 0.1f;
            } else {
                mCurrentPlayRate += 0.1f;
            }
        }
    }

    public void onRateUp() {
        // The overlay is shown after each change so the new label is visible.
        setRateDelta(true);

        showOverlay();
    }

    public void onRateDown() {
        setRateDelta(false);

        showOverlay();
    }

    void setPlaybackParams(float rate) {
        // API 24 이상에서 1배속 초과시 미세 보정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && rate > 1f) {
            // For rates above 1 on API 24 and up, the applied speed is set a tiny amount below the
            // requested value; rates of 1 or less pass unchanged.
            rate -= 0.0000001f;
        }

        try {
            PlaybackParameters playbackParameters = new PlaybackParameters(rate);
            // Errors from the player are printed and not passed on.
            device.setPlaybackParameters(playbackParameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads content in three steps: clear the subtitle text on the main thread, read subtitles on
     * a worker, then resolve the file, restore counters and rate, and start playback on the main
     * thread.
     */
    private class SetContentsTask extends AsyncTask<ZonePlayerData, Void, Void> {
        ZonePlayerData playerData;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears any cue left from the previous load before the new content is read.
            subtitlesView.setText("");
        }

        @Override
        protected Void doInBackground(ZonePlayerData... params) {
            try {
                // Waits one second on the worker thread before loading.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            playerData = params[0];
            // Runs on the worker thread because streaming subtitles may be downloaded to cache
            // files here.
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
            // Runs on the main thread; a matching download replaces data.mrl with a local address
            // before playback.
            ZoneDownloadData downloadData = getDownloadData(playerData);
            if (downloadData != null) {
                applyZoneDownloadData(downloadData);
            }

            //스트리밍 여부 알림 아이콘 삽입
            mLocalPlay = isLocalData(playerData.mrl);

            // mLocalPlay is computed again because mrl may now point at the downloaded copy; the
            // icon shows a file for local playback and a network symbol for streaming.
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mLocalPlay) {
                        ivMode.setImageResource(R.drawable.ic_insert_drive_file);
                    } else {
                        ivMode.setImageResource(R.drawable.ic_cell_wifi);
                    }
                }
            });

            try {
                // studyTime is in whole seconds; unparseable text leaves the previous value in
                // place.
                mStudyTime = Long.parseLong(playerData.studyTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            try {
                mMaxTime = Long.parseLong(playerData.progressTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // A positive saved progress turns max time on and setMaxTime converts it: "120"
            // becomes 120000 ms. Zero or less turns it off.
            if (mMaxTime > 0) {
                setMaxTime(mMaxTime);
            } else {
                notUseMaxTime();
            }

            if (ConfigurationManager.getPlayRateUse(getContext())) {
                // The saved rate is capped at mCurrentRateMax; with rate control off, playback
                // runs at 1.
                mCurrentPlayRate = (ConfigurationManager.getPlayRate(getContext()) > mCurrentRateMax) ? mCurrentRateMax : ConfigurationManager.getPlayRate(getContext());
            } else {
                mCurrentPlayRate = 1f;
            }
            // playCurTime is the saved position in seconds.
            preparePlayBack(playerData.mrl, playerData.playCurTime);
        }
    }
}
