/*
 * Wraps a SimpleExoPlayer and keeps cached copies of the playing flag, duration and position, so
 * the getters return without touching the player. A Timer ticks every TIMER_PERIOD ms. Each tick
 * is posted through a Handler to the thread that built the object, and there the cached position
 * is refreshed from the player. The patchon methods refresh the playing flag, position and
 * duration from player events, and prepare resets all three caches. release frees the player,
 * nulls it and stops the timer, after which the null-guarded methods do nothing.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.util.Timer;
import java.util.TimerTask;

public class CatExoPlayer {
    /**
     * The first tick fires at once (0 ms delay), then one every TIMER_PERIOD ms; at 400 ms a
     * one-minute clip gets about 150 position refreshes.
     */
    public static final int TIMER_DELAY = 0;
    public static final int TIMER_PERIOD = 400;

    private Timer progressTimer;

    private boolean _cacheExoPlaying = false;
    private long _cachedDuration = 0;
    private long _cacheCurrentTime = 0L;

    /**
     * Created during construction, so it is bound to the Looper of the constructing thread; ticks
     * are posted here so onTimerTask reads the player on that thread and not on the Timer's
     * background thread.
     */
    private Handler handler = new Handler();

    private class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onTimerTask();
                }
            });
        }
    }
    private SimpleExoPlayer device;

    public CatExoPlayer(Context context, DefaultTrackSelector trackSelector, Player.Listener listener) {
        // The listener is attached before the timer starts, so player events can arrive from the
        // first tick on.
        device = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
        device.addListener(listener);

        startTimer();
    }

    public boolean getPlayWhenReady() {
        // This flag is set only by patchonIsPlayingChanged and cleared by prepare, so it reports
        // the last playing state the player announced, not the last value passed to
        // setPlayWhenReady.
        return _cacheExoPlaying;
    }

    public void setPlayWhenReady(boolean shouldPlay) {
        if (device != null) {
            try {
                device.setPlayWhenReady(shouldPlay);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void release() {
        if (device != null) {
            try {
                device.release();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The player is nulled before the timer stops; a tick already posted to the handler
            // still runs onTimerTask, sees null and sets the cached position to 0.
            device = null;
        }

        stopTimer();
    }

    public void stop() {
        if (device != null ) {
            try {
                device.stop();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public long getCurrentPosition() {
        // Up to one timer period old: with a 400 ms period, a read just before a tick can lag the
        // player by nearly 400 ms.
        return _cacheCurrentTime;
    }

    public long getDuration() {
        return _cachedDuration;
    }

    public void seekTo(int seekTime) {
        if (device != null) {
            // The int overload widens to long and behaves like seekTo(long).
            device.seekTo(seekTime);
        }
    }

    public void seekTo(long seekTime) {
        if (device != null) {
            device.seekTo(seekTime);
        }
    }

    public void prepare(MediaSource mediaSource) {
        // The caches are cleared before preparing, so the getters read false/0 until events or
        // ticks refresh them.
        _cacheExoPlaying = false;
        _cachedDuration = 0;
        _cacheCurrentTime = 0;

        if (device != null) device.prepare(mediaSource);
    }

    public void setVideoSurfaceHolder(SurfaceHolder holder) {
        device.setVideoSurfaceHolder(holder);
    }

    public Format getVideoFormat() {
        return device.getVideoFormat();
    }

    public void setPlaybackParameters(PlaybackParameters param) {
        try {
            device.setPlaybackParameters(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void patchonIsPlayingChanged(boolean isPlaying) {
        _cacheExoPlaying = isPlaying;
        _cacheCurrentTime = device.getCurrentPosition();
    }
    public void patchonMediaItemTransition() {
        _cachedDuration = (device != null) ? device.getDuration() : 0;
    }

    public void patchonPlayerStateChanged(boolean playWhenReady, int playbackState) {
        _cacheCurrentTime = device.getCurrentPosition();

        // Duration is refreshed only when the state is STATE_READY; every other state updates only
        // the position.
        if (playbackState == Player.STATE_READY) {
            _cachedDuration = (device != null) ? device.getDuration() : 0;
        }

    }

    public synchronized void startTimer() {
        // Any running timer is cancelled first, so calling startTimer twice replaces the timer
        // instead of adding a second one; synchronized with stopTimer so the two cannot
        // interleave.
        stopTimer();

        progressTimer = new Timer();

        progressTimer.schedule(new ProgressTimerTask(), TIMER_DELAY, TIMER_PERIOD);
    }

    public synchronized void stopTimer() {
        if (progressTimer != null) {
            // cancel stops future ticks but does not withdraw a tick already posted to the
            // handler.
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    private void onTimerTask() {
        _cacheCurrentTime = device != null ? device.getCurrentPosition() : 0;
    }
}
