package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

public class MediaPlayer2Activity extends AppCompatActivity
        implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface,
        IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    // Handler messages: 4 = hide info, 10 = check repeat end, 13 = subtitle listener, 14 = max time notice
    private final Handler mMediaPlayerHandler;
    private MediaRouter mMediaRouter;
    private MediaRouter.SimpleCallback mMediaRouterCallback;

    private int mCurrentSize = 0;

    private float resizeScale;
    private double resizeHeight;
    private double resizeWidth;
    private float oldDist;
    private float newDist;
    private float mTouchY;
    private float mTouchX;
    private boolean isViewScale;

    private View mOverlayController;
    private View mOverlayControllerRight;
    private View mZoom;
    private TextView mInfo;
    private ProgressBar mLoading;
    private View mOverlayProgress;
    private TextView mRate;
    private ImageView ivMode;
    private StrokeTextView mTime;
    private StrokeTextView mDuration;
    private RangeSeekBar<Integer> mSeekBar;
    private ImageView mPlayPause;
    private ImageView mLock;
    private StrokeTextView mZoomText;
    private ImageView mRepeat;

    private Animation mFadeOut;

    private Handler mAsyncTaskHandler;

    private MediaPlayer player;

    private boolean mBuffering;
    private boolean mDragging;
    private boolean mShowing;

    private int mVideoWidth;
    private int mVideoHeight;

    private float mCurrentPlayRate;
    private float mCurrentRateMax;

    private int mScreenWidth;
    private DisplayMetrics mScreen;
    private boolean mDisplayRemainingTime;
    private int mCurrentPosition;

    private boolean mPlaying;
    private boolean mPaused;
    private boolean mPlaySeek;
    private long mPlaySeekPosition;

    private boolean mExistSubtitles;
    private StrokeTextView mSubtitlesView;

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

    private NetworkStateReceiver netStateReceiver;
    private boolean mReturnToPopup;

    private boolean mLocked;
    private Animation mLeftEnter;

    private boolean mRepeatMode;
    private long mRepeatStart;
    private long mRepeatEnd;
    private boolean mUseMaxTime;
    private long mMaxTime;

    /**
     * Surface frame
     */
    private FrameLayout surfaceFrame;
    /**
     * Surface view
     */
    private SurfaceView surfaceView;
    /**
     * Surface holder
     */
    private SurfaceHolder surfaceHolder;
    private static ZonePlayerData data;


    private void updateOverlayPausePlay() {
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
        if (player == null || mPaused) {
            return 0;
        }
        if (mBuffering) {
            return 0;
        }
        // mCurrentPosition is refreshed here as a side effect. The method returns 0 without
        // updating anything when there is no player, or while paused or buffering.
        int position = (int) (mCurrentPosition = player.getCurrentPosition());
        int duration = (int) player.getDuration();
        mSeekBar.setCurrentValue(position);

        if (mCurrentPosition >= 0) {
            mTime.setText(Lib.millisToString(mCurrentPosition));
        }
        if (duration >= 0) {
            // When enabled and the duration is positive, the remaining time is shown as "- " plus
            // the time; otherwise the total duration is shown.
            mDuration.setText(mDisplayRemainingTime && duration > 0 ? "- " + Lib.millisToString(duration - mCurrentPosition) : Lib.millisToString(duration));
        }
        return mCurrentPosition;
    }

    private boolean canShowProgress() {
        return player != null && !mDragging && mShowing && player.isPlaying();
    }

    private void showInfo(String text, int duration) {
        if (StringUtil.isBlank(text)) {
            return;
        }
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);
        // Removing the pending hide first restarts the timer, so the newest text gets its full
        // duration.
        mMediaPlayerHandler.removeMessages(4);
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void showInfo(int textid, int duration) {
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(textid);
        mMediaPlayerHandler.removeMessages(4);
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, duration);
    }

    /**
     * No hide is scheduled, so this text stays until hideInfo is called.
     */
    private void showInfo(String text) {
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);
        mMediaPlayerHandler.removeMessages(4);
    }

    /**
     * Earlier pending hides are not removed, so one of them may fire before this delay.
     */
    private void hideInfo(int duration) {
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void hideInfo() {
        hideInfo(0);
    }

    private void fadeOutInfo() {
        if (mInfo.getVisibility() == View.VISIBLE) {
            mInfo.startAnimation(mFadeOut);
            mInfo.setVisibility(View.INVISIBLE);
        }
        dismissBrightnessDialog();
        dismissVolumeDialog();
        dismissProgressDialog();
    }

    private void lockScreen() {
        showInfo(R.string.locked, 1000);
        mLock.setImageResource(R.drawable.ic_player_lock);

        // Controls are faded only if the overlay is showing; hideOverlay runs either way.
        if (mShowing) {
            showHeaderWithoutLock(mFadeOut, 4);
            ivMode.startAnimation(mFadeOut);
            ivMode.setVisibility(View.INVISIBLE);
            mLock.startAnimation(mFadeOut);
            mLock.setVisibility(View.INVISIBLE);
            // The right-hand controls are faded when rate use is enabled, or when it is disabled
            // but data does not turn rate play off. With data null and rate use disabled, they are
            // left as they are.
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
        // mShowing is cleared before showOverlay is called.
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
        mMediaPlayerHandler.removeMessages(10);
        // Once playback passes mRepeatEnd, it jumps back to mRepeatStart. Any queued check is
        // removed first, so at most one stays pending.
        if (player != null && mRepeatMode
                && player.getCurrentPosition() > mRepeatEnd) {
            seekTo((int) mRepeatStart);
        }
    }

    private void setRepeatSection() {
        int repeat = player.getCurrentPosition();
        if (mSeekBar == null) {
            return;
        }
        // setRepeatRange result: -2 invalid, -1 too short, 1001 reset, 1002 start set, 1003 end set
        switch (mSeekBar.setRepeatRange(repeat)) {
            case -2:
                toast(getResources().getString(R.string.toast_invalid_repeat));
                break;
            case -1:
                toast(getResources().getString(R.string.toast_too_short_repeat));
                break;
            case 1002:
                // Only the start is stored; repeat mode stays off until an end is set.
                mRepeatStart = repeat;
                mRepeat.setImageResource(R.drawable.ic_repeat_03);
                break;
            case 1003:
                mRepeatMode = true;
                mRepeatEnd = repeat;
                mMediaPlayerHandler.sendEmptyMessage(10);
                mRepeat.setImageResource(R.drawable.ic_repeat_02);
                break;
            case 1001:
                mRepeatMode = false;
                // -1 marks that no repeat section is set.
                mRepeatEnd = mRepeatStart = -1;
                mRepeat.setImageResource(R.drawable.ic_repeat_01);
                break;
        }
    }

    private void changeAudioFocus(boolean acquire) {
        // Focus is requested or abandoned only below API 26 (O); on newer versions this method
        // does nothing. The listener is empty, so focus changes are ignored.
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
        if (!mExistSubtitles)
            return;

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

        // Any queued subtitle message is removed before re-posting, so at most one is pending.
        mMediaPlayerHandler.removeMessages(13);
        mMediaPlayerHandler.sendEmptyMessageDelayed(13, 0);
    }

    private void cancelScheduleSubtitle() {
        if (!mExistSubtitles)
            return;

        mMediaPlayerHandler.removeMessages(13);
    }

    private void cancelSchedulePlayAlert() {
        if (!mUseMaxTime) {
            return;
        }
        mMediaPlayerHandler.removeMessages(14);
    }

    private void showZoomMode() {
        // The zoom indicator slides in only while isViewScale is false.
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

    private void preparePlayBack(String identifier, String seek) {

        long position = 0;

        try {
            position = Long.parseLong(seek);
        } catch (NumberFormatException e) {
        }

        if (position > 0) {
            mPlaySeek = true;
            // The seek argument is in seconds and is stored in milliseconds; "90" gives 90000.
            // Non-numeric input or values of 0 or less mean no initial seek.
            mPlaySeekPosition = position * 1000;
        } else {
            mPlaySeek = false;
            mPlaySeekPosition = 0L;
        }

        setPlayReady(identifier);
    }

    private void startPlayBack() {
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
            // Seeks that land within the last 10 s of the media are pulled back by 10 s. For
            // example, with duration 600000 and pos 595000, playback seeks to 585000.
            // mReturnToPopup exempts one seek from this and is then cleared.
            long seekTime = pos > (player.getDuration() - 10 * 1000) && !mReturnToPopup
                    ? pos - 10 * 1000
                    : pos;

            // While mBuffering is set, setOverlayProgress leaves the seek bar and time labels
            // alone.
            mBuffering = true;
            mReturnToPopup = false;
            player.seekTo((int) seekTime);
        }
    }

    private void showSystemUI() {
        // Only layout flags are set, so the system bars return while content stays laid out behind
        // them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    private void doResizeScale(MotionEvent evt) {
        if (evt.getPointerCount() == 2) {
            float newX = (evt.getX(0) - evt.getX(1));
            float newY = (evt.getY(0) - evt.getY(1));
            newDist = (float) Math.sqrt(Math.pow(newX, 2) + Math.pow(newY, 2));
            // Consecutive move events are compared; oldDist is updated after every two-finger
            // event, so the first one only records a distance.
            if (newDist > 0 && oldDist > 0) {
                if (newDist > oldDist) {
                    if (resizeScale < 2) {
                        // Each pinch-out step adds 0.08 / density. For example, at density 2.0
                        // each move event adds 0.04 (4%).
                        resizeScale = Lib.formatFloat((resizeScale + (0.08f / mScreen.density)));
                        // If the step would pass 200%, the label shows 200% but the surface keeps
                        // its last in-range size. resizeScale is no longer below 2, so further
                        // pinch-outs are ignored.
                        if (resizeScale > 2) {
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
                    if (resizeScale > 0.5f) {
                        resizeScale = Lib.formatFloat((resizeScale - (0.08f / mScreen.density)));
                        // This mirrors the upper bound: once below 50%, the surface is left
                        // unchanged and further pinch-ins are ignored.
                        if (resizeScale < 0.5f) {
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
        long length = player.getDuration();
        long time = player.getCurrentPosition();
        // A drag across the full screen width moves 80 seconds. For example, on a 1080 px wide
        // screen, x = 540 gives +40000 ms. The target is then clamped to [0, duration].
        float scale = 80000f * x / mScreenWidth;
        long position = (long) (time + scale);
        if (position > length)
            position = length;
        else if (position < 0)
            position = 0;
        // Only a user gesture on media with a known length seeks. With mUseMaxTime, the target is
        // capped at mMaxTime and a toast explains why.
        if (fromUser && !(length <= 0)) {
            if (mUseMaxTime) {
                if (position > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo((int) position);
                }
            } else {
                seekTo((int) position);
            }
        }
        // A length of 0 or less is treated as an unseekable stream, so a message replaces the seek
        // preview.
        if (length > 0) {
            String time1 = Lib.millisToStringWithoutHour(position);
            StringBuilder sb = new StringBuilder();
            long delta = position - time;
            // Only forward moves get an explicit "+" prefix.
            sb.append((delta >= 0) ? "+" : "");
            sb.append(Lib.millisToStringWithoutHour(delta));
            showProgressDialog(x, time1, sb.toString(), 100);
        } else {
            showInfo(R.string.un_seek_able_stream, 1000);
        }
    }

    private void doPanTouch(MotionEvent event) {
        // The surface is moved by the raw touch delta from mTouchX and mTouchY.
        float newX = event.getRawX() - mTouchX;
        float newY = event.getRawY() - mTouchY;
        SurfaceView sur_View = surfaceView;
        SurfaceHolder holder = sur_View.getHolder();
        holder.setFixedSize(mVideoWidth, mVideoHeight);
        sur_View.setX(newX);
        sur_View.setY(newY);
        sur_View.invalidate();
    }

    private void changeSurfaceSize() {
        // get screen size
        double dw = getWindow().getDecorView().getWidth();
        double dh = getWindow().getDecorView().getHeight();
        boolean isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        // Decor width and height can lag behind the current orientation. Swapping them makes dw
        // the long side in landscape and the short side in portrait.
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
        // Despite the name, this is the video aspect ratio; 1920x1080 gives about 1.778.
        double density = (double) mVideoWidth / (double) mVideoHeight;
        double dar = dw / dh;

        // Modes: 0 fits inside the screen, 1 fits the width, 2 fits the height, 3 fills the
        // screen, 4 fits 16:9, 5 fits 4:3, 6 uses the video's own pixel size. For example, in mode
        // 0 with a 2340x1080 screen (dar 2.17) and 16:9 video, dw becomes 1080 * 1.778 = 1920.
        switch (mCurrentSize) {
            case 0:
                if (dar < density)
                    dh = dw / density;
                else
                    dw = dh * density;
                break;
            case 1:
                dh = dw / density;
                break;
            case 2:
                dw = dh * density;
                break;
            case 3:
                break;
            case 4:
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case 5:
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case 6:
                dh = mVideoHeight;
                dw = mVideoWidth;
                break;
        }
        SurfaceView sur_View = surfaceView;
        SurfaceHolder holder = surfaceHolder;
        FrameLayout surfaceFrame = this.surfaceFrame;
        // changeSurfaceScale multiplies these by resizeScale, so pinch zoom works from the last
        // size computed here.
        resizeWidth = dw;
        resizeHeight = dh;
        // The buffer stays at the video's resolution; only the layout params change the displayed
        // size.
        holder.setFixedSize(mVideoWidth, mVideoHeight);
        ViewGroup.LayoutParams lp = sur_View.getLayoutParams();

        lp.width = (int) Math.ceil(dw);
        lp.height = (int) Math.ceil(dh);
        sur_View.setLayoutParams(lp);
        lp = surfaceFrame.getLayoutParams();
        // Here the frame wraps the surface, whereas changeSurfaceScale makes it match its parent.
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        surfaceFrame.setLayoutParams(lp);
        sur_View.invalidate();
        surfaceFrame.invalidate();
    }

    private void changeSurfaceScale() {
        double dw = resizeWidth;
        // For example, a base of 1920x1080 at scale 1.25 becomes 2400x1350.
        double dh = resizeHeight * resizeScale;
        dw *= resizeScale;
        SurfaceView sur_View = surfaceView;
        SurfaceHolder holder = sur_View.getHolder();
        FrameLayout surfaceFrame = this.surfaceFrame;
        holder.setFixedSize(mVideoWidth, mVideoHeight);
        ViewGroup.LayoutParams lp = sur_View.getLayoutParams();

        lp.width = (int) Math.ceil(dw);
        lp.height = (int) Math.ceil(dh);
        sur_View.setLayoutParams(lp);
        lp = surfaceFrame.getLayoutParams();
        // 줌 미리보기모드로 고정
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        surfaceFrame.setLayoutParams(lp);
        sur_View.invalidate();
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

    private void setRateDelta(boolean flag) {
        if (flag) {
            mCurrentPlayRate += 0.1f;
        } else {
            mCurrentPlayRate -= 0.1f;
        }

        // The rate is re-parsed from Lib.formatRateString after each 0.1 step, so the stored value
        // matches the formatted text.
        mCurrentPlayRate = Float.parseFloat(Lib.formatRateString(mCurrentPlayRate));

        // The valid range is [0.5, mCurrentRateMax]. A step that leaves it is undone and the
        // player is not touched.
        if (0.5f <= mCurrentPlayRate && mCurrentRateMax >= mCurrentPlayRate) {

            try {
                setPlaybackParams(mCurrentPlayRate);
                mRate.setText("X " + String.format("%s", mCurrentPlayRate));
            } catch (Exception e) {
                e.printStackTrace();
                toast(getString(R.string.toast_speed_fail));
            }
        } else {
            if (flag) {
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

    private void mediaRouterAddCallback(boolean flag) {
        if (mMediaRouter == null)
            return;

        if (flag) {
            // Route changes are watched only for live-video routes.
            mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
        } else {
            mMediaRouter.removeCallback(mMediaRouterCallback);
        }
    }

    private void startNetworkStateReceiver() {
        // The receiver is registered at most once, and only while the Wi-Fi-only setting is on.
        if (netStateReceiver != null)
            return;

        if (!ConfigurationManager.getWiFiOnly(getApplicationContext()))
            return;

        IntentFilter intentF = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentF.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentF.addAction(WifiManager.RSSI_CHANGED_ACTION);

        netStateReceiver = new NetworkStateReceiver();

        // From API 26 (O), the overload with an export flag is used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            this.registerReceiver(netStateReceiver, intentF, Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(netStateReceiver, intentF);
        }
    }

    private void stopNetworkStateReceiver() {

        // Unregistering is gated by the same Wi-Fi-only setting as registering.
        if (!ConfigurationManager.getWiFiOnly(getApplicationContext()))
            return;

        if (netStateReceiver != null) {
            this.unregisterReceiver(netStateReceiver);
            // Clearing the field lets startNetworkStateReceiver register again.
            netStateReceiver = null;
        }
    }
}
