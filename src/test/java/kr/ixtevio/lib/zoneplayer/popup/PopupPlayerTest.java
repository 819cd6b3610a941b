/*
 * Opens the full-screen player on a ZonePlayerData set up per test, taps the more menu's popup
 * row, and then drives the PopupPlayerService that the tap starts, either as its floating popup
 * view or, with the window-player setting on, as its full-screen window view. Playback is a silent
 * local clip that ExoPlayer runs on the looper clock, so tests advance time with idle or poll with
 * Steps.await in PLAYER_STEP steps. Lecture data points the progress and check requests at SERVER,
 * whose stored rows the tests read back through serverLecture to see what the player reported.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galrolia.GalroliaTestRunner;
import com.galrolia.Steps;
import com.google.android.exoplayer2.video.VideoSize;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.net.URLEncoder;
import java.util.HashMap;

import standin.StandInServer;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.gui.video.CatExoPlayer;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;

/** The popup player, started from the full-screen player's "popup player" row. */
@RunWith(GalroliaTestRunner.class)
public class PopupPlayerTest {

    /**
     * Base of every lecture URL: lecture puts the progress and check addresses under it, and
     * serverLecture reads rows from it.
     */
    static final String SERVER = "http://api.service.example/app/V16/";

    private Application app;
    /**
     * The play data handed to the full-screen player through setContentsData; setUp and lecture
     * fill it before tapPopupRow.
     */
    private ZonePlayerData data;
    /**
     * Kept so that tests can pause the full-screen player and tearDown can destroy a service that
     * still shows a view.
     */
    private ActivityController<MediaPlayer2Activity> fullScreen;
    private ServiceController<PopupPlayerService> service;

    /**
     * MPEG audio frames (32 kbit/s, 32 kHz, mono) with empty payload: no decoder takes them, so
     * ExoPlayer plays them silently on the test clock.
     */
    static File writeClip(int seconds) throws Exception {
        // seconds * 1000 / 36 frames of 144 bytes each: 600 s gives 16666 frames, 2399904 bytes;
        // only each frame's first four bytes are set and the rest stay zero.
        int frames = seconds * 1000 / 36;
        byte[] bytes = new byte[frames * 144];
        for (int i = 0; i < frames; i++) {
            bytes[i * 144] = (byte) 0xFF;
            bytes[i * 144 + 1] = (byte) 0xFB;
            bytes[i * 144 + 2] = (byte) 0x18;
            bytes[i * 144 + 3] = (byte) 0xC0;
        }
        File f = File.createTempFile("clip", ".mp3");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        data = new ZonePlayerData();
        // A ten-minute clip, long enough that no test reaches its end unless it swaps in a shorter
        // one; playCurTime gives the starting second, 20.
        data.mrl = "file://" + writeClip(600).getAbsolutePath();
        data.playCurTime = "20";
        data.videoWidth = 640;
        data.videoHeight = 360;
    }

    /** The play data the stand-in server hands the player for a lecture of test01 (ext-info: order a course ; lecture). */
    void lecture(String orderId, String courseId, String lectureId) {
        data.siteID = "72";
        data.userID = "test01";
        data.courseID = courseId;
        data.lectureID = lectureId;
        // For lecture("5002", "303", "9004") ext-info reads "5002a303;9004".
        data.extInfo = orderId + "a" + courseId + ";" + lectureId;
        data.lmsURL = SERVER + "lms_progress_save.php";
        // Progress reports come every 30 s unless a test sets another interval.
        data.lmsTime = "30";
        data.drmURL = SERVER + "drm_check.php";
        // the server's 60 s, shortened so that the first check comes at once
        data.drmTime = "1";
    }

    /** The lecture's row in the user's lecture list on the server. */
    static JSONObject serverLecture(String orderId, String courseId, String lectureId) throws Exception {
        SimpleHttpResponse response = HttpUtil.with().get(SERVER + "lectures.php?userid=test01&orderid=" + orderId + "&course=" + courseId, null, null, null);
        String body = new String(response.getHttpResponseBody(), "UTF-8");
        // The server answers either with a bare array or with an object holding it under "list";
        // both are read, and a lecture missing from it gives null.
        JSONArray list = body.trim().startsWith("[") ? new JSONArray(body) : new JSONObject(body).getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            if (lectureId.equals(list.getJSONObject(i).getString("uid"))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    @After
    public void tearDown() {
        // Only a service that still holds a popup or window view is destroyed here.
        if (service != null && (service.get().popupExoPlayerView != null || service.get().windowExoPlayerView != null)) {
            service.destroy();
        }
    }

    /** Looper milliseconds per poll of Steps.await: the player's timers run on the looper's clock. */
    static final long PLAYER_STEP = 40;

    static void idle(long millis) throws InterruptedException {
        // Each pass sleeps 20 ms of real time, letting work on other threads move on, then
        // advances the looper 100 ms; the count rounds up, so idle(150) advances 200 ms.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Robolectric makes no surface: report it created, as a device does. */
    static void surfaceCreated(SurfaceView surface) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** Opens the full-screen player on data and taps the "popup player" row of its more menu. */
    MediaPlayer2Activity tapPopupRow(boolean overlayAllowed) throws Exception {
        // The full-screen player plays through the shadow MediaPlayer, which needs the clip's
        // 600000 ms length registered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(data.mrl), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The intent built next carries no link, only the return action, so the play data is what
        // setContentsData hands over.
        MediaPlayer2Activity.setContentsData(data);
        fullScreen = Robolectric.buildActivity(MediaPlayer2Activity.class,
                new Intent(app, MediaPlayer2Activity.class).setAction("action_return_from_popup")).create();
        MediaPlayer2Activity activity = fullScreen.get();
        // The surface is reported between create and start, in the same order
        // MediaPlayer2ActivityTest.launch uses.
        surfaceCreated(activity.findViewById(R.id.surface_player));
        fullScreen.start().postCreate(null).resume().visible();
        // Two seconds let playback start before the more menu is opened, and one more lets the
        // menu show.
        idle(2000);
        activity.findViewById(R.id.player_more).performClick();
        idle(1000);
        PopupWindow more = shadowOf(app).getLatestPopupWindow();
        // Set after the menu is up and before the tap, so the row's permission check reads this
        // value.
        ShadowSettings.setCanDrawOverlays(overlayAllowed);
        more.getContentView().findViewById(R.id.layout_popup_player).performClick();
        // Runs everything the tap posted, whether the permission dialog or the service start and
        // the activity's finish.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The popup service the row started, running until its player plays. */
    PopupPlayerService startedPopup() throws Exception {
        Intent started;
        do {
            // Started services come out in order; any ahead of the popup's are skipped, and
            // running out fails the assert below.
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !started.getComponent().getClassName().equals(PopupPlayerService.class.getName()));
        assertNotNull("popup service started", started);
        // Only create runs here; the start is delivered by hand below.
        service = Robolectric.buildService(PopupPlayerService.class, started).create();
        // Only the start that onStartCommand posts is run (startCommand's idle may also run the
        // content loader's result): a device makes the window's surface at its first draw, right
        // after that start and before the loader's result.
        service.get().onStartCommand(started, 0, 1);
        // Runs posted tasks one at a time until the start has made a view, and no further.
        while (service.get().popupExoPlayerView == null && service.get().windowExoPlayerView == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        if (service.get().windowExoPlayerView != null) {
            // The window view's surface is reported as a device would at its first draw.
            surfaceCreated(service.get().windowExoPlayerView.findViewById(R.id.surface_player));
        }
        Steps.await(PLAYER_STEP, this::playing);
        return service.get();
    }

    private boolean playing() {
        PopupPlayerService s = service.get();
        if (s.popupExoPlayerView != null) {
            // The popup view is checked first; its device may still be null while the view is
            // being set up.
            return s.popupExoPlayerView.device != null && s.popupExoPlayerView.device.getPlayWhenReady();
        }
        return s.windowExoPlayerView != null && s.windowExoPlayerView.device != null && s.windowExoPlayerView.device.getPlayWhenReady();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event sent straight to the view's onTouchEvent, then recycled.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void popupRowChecksOverlayPermissionThenPlaysInAForegroundPopup() throws Exception {
        MediaPlayer2Activity activity = tapPopupRow(false);
        // With overlays refused, the row opens the ZONEPLAYER_DIALOG fragment and the full-screen
        // player stays open.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ZONEPLAYER_DIALOG"));
        assertFalse(activity.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        // The same row tapped again, now allowed, finishes the full-screen player and starts the
        // service.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_popup_player).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // the full-screen player played on from 20 s: the popup takes over where it stood
        String handedOver = data.playCurTime;
        assertTrue(handedOver, Long.parseLong(handedOver) >= 20);

        PopupPlayerService popup = startedPopup();
        Notification notification = shadowOf(popup).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_popup_text), notification.extras.getString(Notification.EXTRA_TITLE));
        PopupExoPlayerView view = popup.popupExoPlayerView;
        assertNull(popup.windowExoPlayerView);
        assertTrue(view.isAttachedToWindow());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        // An overlay window narrower than the screen, under 1000 wide.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertTrue(params.width < 1000);
        // Playback picks up at or after the handed-over second in ms: "20" means at least 20000.
        assertTrue(view.device.getCurrentPosition() >= Long.parseLong(handedOver) * 1000);
        assertEquals(data.mrl, view.data.mrl);
    }

    @Test
    public void windowModeFillsTheScreenAndFitsTheVideo() throws Exception {
        ConfigurationManager.setWindowPlayer(app, true);
        ConfigurationManager.setPlayRateUse(app, true);
        tapPopupRow(true);
        // the full-screen player, left, stops counting its own time
        fullScreen.pause();
        // The rate is set after the full-screen player is paused and before the window view
        // starts.
        ConfigurationManager.setPlayRate(app, 1.5f);
        WindowExoPlayerView view = startedPopup().windowExoPlayerView;
        // the time played at a rate counts the rate
        Steps.await(PLAYER_STEP, () -> view.getRateTime() > view.getNormalTime());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.height);
        // The window view shows simple mode as on, in line with the window-player setting.
        assertTrue(((android.widget.Switch) view.findViewById(R.id.sw_simple_mode)).isChecked());

        // the player reports the picture's size once it plays: the surface takes its shape
        view.mPlayerEventListener.onVideoSizeChanged(new VideoSize(640, 360));
        shadowOf(Looper.getMainLooper()).idle();
        android.view.ViewGroup.LayoutParams surface = view.findViewById(R.id.surface_player).getLayoutParams();
        // The surface keeps 640:360 to within a pixel of height: |w*360 - h*640| <= 640 allows h
        // to be one off w*9/16, so w 1080 with h 607 gives 320.
        assertTrue(surface.width + "x" + surface.height, surface.width > 0 && Math.abs(surface.width * 360 - surface.height * 640) <= 640);
    }

    @Test
    public void windowPlayerSkipsWhilePaused() throws Exception {
        lecture("5002", "303", "9004");
        // A 600 s interval keeps periodic reports out of the test's span.
        data.lmsTime = "600";
        ConfigurationManager.setWindowPlayer(app, true);
        tapPopupRow(true);
        WindowExoPlayerView view = startedPopup().windowExoPlayerView;
        // Waits until the server holds a position under 30 s for the lecture before pausing.
        Steps.await(PLAYER_STEP, () -> reported("9004") < 30);
        view.findViewById(R.id.player_play).performClick();
        idle(500);
        assertFalse(view.device.getPlayWhenReady());
        long paused = view.device.getCurrentPosition();
        View loading = view.findViewById(R.id.player_loading);
        view.findViewById(R.id.player_fast_forward).performClick();
        // Each 10 s skip waits for the position and for loading to hide, since a skip made while
        // buffering is ignored; two skips from a pause at 20 s or later reach past 40 s.
        Steps.await(PLAYER_STEP, () -> view.device.getCurrentPosition() >= paused + 10000 && loading.getVisibility() == View.GONE);
        view.findViewById(R.id.player_fast_forward).performClick();
        Steps.await(PLAYER_STEP, () -> view.device.getCurrentPosition() >= paused + 20000 && loading.getVisibility() == View.GONE);
        assertFalse(view.device.getPlayWhenReady());
        // playing on sends no report at once: the next one comes on the report timer
        view.findViewById(R.id.player_play).performClick();
        idle(1000);
        assertTrue(view.device.getPlayWhenReady());
        // A report sent after the skips would carry more than 40 s, so a position under 30 shows
        // none went out.
        assertTrue(reported("9004") < 30);
    }

    @Test
    public void popupMovesResizesAndItsControlsPlayPauseAndRate() throws Exception {
        lecture("5002", "303", "9005");
        data.lmsTime = "600";
        ConfigurationManager.setPlayRateUse(app, true);
        tapPopupRow(true);
        PopupExoPlayerView view = startedPopup().popupExoPlayerView;
        Steps.await(PLAYER_STEP, () -> reported("9005") < 30);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        // The window's x and width before dragging and pinching.
        int x = params.x;
        int width = params.width;

        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 60, 120);
        touch(view, MotionEvent.ACTION_UP, 60, 120);
        // A drag from x 100 to 60 moves the window 40 to the left.
        assertEquals(x - 40, ((WindowManager.LayoutParams) view.getLayoutParams()).x);

        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
        MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
        a.x = 50; a.y = 50; b.x = 100; b.y = 100;
        // Second pointer down, with pointers at (50,50) and (100,100), about 71 apart; the move
        // spreads them to (200,200), about 212 apart, and the window widens.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        b.x = 200; b.y = 200;
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, props, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        assertTrue(((WindowManager.LayoutParams) view.getLayoutParams()).width > width);
        touch(view, MotionEvent.ACTION_UP, 200, 200);

        // a tap shows or hides the controls
        View header = view.findViewById(R.id.player_header);
        int shown = header.getVisibility();
        // A tap flips the header's visibility; when the first tap hid it, a second brings the
        // controls back so the seek bar can be checked.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown == View.VISIBLE ? View.GONE : View.VISIBLE, header.getVisibility());
        if (header.getVisibility() != View.VISIBLE) {
            touch(view, MotionEvent.ACTION_DOWN, 100, 100);
            touch(view, MotionEvent.ACTION_UP, 100, 100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_seek_bar).getVisibility());

        ImageView play = view.findViewById(R.id.player_play);
        play.performClick();
        idle(500);
        assertFalse(view.device.getPlayWhenReady());
        // Paused, the play button shows an animatable drawable, and two seconds of looper time
        // leave the position unchanged.
        assertTrue(play.getDrawable() instanceof Animatable);
        long paused = view.device.getCurrentPosition();
        idle(2000);
        assertEquals(paused, view.device.getCurrentPosition());
        // skips while paused move the paused player, each one in turn
        View loading = view.findViewById(R.id.player_loading);
        view.findViewById(R.id.player_fast_forward).performClick();
        Steps.await(PLAYER_STEP, () -> view.device.getCurrentPosition() >= paused + 10000 && loading.getVisibility() == View.GONE);
        view.findViewById(R.id.player_fast_forward).performClick();
        Steps.await(PLAYER_STEP, () -> view.device.getCurrentPosition() >= paused + 20000 && loading.getVisibility() == View.GONE);
        assertFalse(view.device.getPlayWhenReady());
        play.performClick();
        idle(1000);
        assertTrue(view.device.getPlayWhenReady());
        // playing on sends no report at once: the next one comes on the report timer
        assertTrue(reported("9005") < 30);

        view.findViewById(R.id.rate_up).performClick();
        TextView rate = view.findViewById(R.id.player_rate);
        // Each rate button steps 0.1 from 1.0: one up shows X 1.1, then two down show X 0.9.
        assertEquals("X 1.1", rate.getText().toString());
        view.findViewById(R.id.rate_down).performClick();
        view.findViewById(R.id.rate_down).performClick();
        assertEquals("X 0.9", rate.getText().toString());
    }

    @Test
    public void rateTimeCountsThePlaybackRate() throws Exception {
        ConfigurationManager.setPlayRateUse(app, true);
        tapPopupRow(true);
        // the full-screen player, left, stops counting its own time
        fullScreen.pause();
        ConfigurationManager.setPlayRate(app, 1.5f);
        PopupExoPlayerView view = startedPopup().popupExoPlayerView;
        // Time counted at the 1.5 rate runs ahead of the plain play time.
        Steps.await(PLAYER_STEP, () -> view.getRateTime() > view.getNormalTime());
    }

    @Test
    public void seekStopsAtTheFurthestWatchedPoint() throws Exception {
        // 25 is the furthest second watched, while a 40 s skip from 20 s would reach 60 s.
        data.progressTime = "25";
        ConfigurationManager.setFastSeekTime(app, 40);
        tapPopupRow(true);
        PopupExoPlayerView view = startedPopup().popupExoPlayerView;
        assertTrue(view.mUseMaxTime);

        view.findViewById(R.id.player_fast_forward).performClick();
        // the view ignores seeks until the last one has buffered
        Steps.await(PLAYER_STEP, () -> ShadowToast.getLatestToast() != null && !view.mBuffering
                && view.device.getCurrentPosition() >= 25000 && view.device.getCurrentPosition() < 27000);
        // The skip stops at the furthest point, with up to 2 s of further play allowed for, and a
        // toast says so.
        assertEquals(app.getString(R.string.toast_cannot_over_max_time), ShadowToast.getTextOfLatestToast());
        long position = view.device.getCurrentPosition();
        assertTrue("at the limit: " + position, position >= 25000 && position < 27000);

        // Cleared, so that a null toast afterwards shows the backward seek raised none.
        ShadowToast.reset();
        // Releasing the seek bar at 5000 ms, behind the limit, is taken as it is.
        view.seekBarChangeListener.onStopTrackingTouch((RangeSeekBar) view.findViewById(R.id.player_seek_bar), 5000);
        Steps.await(PLAYER_STEP, () -> view.device.getCurrentPosition() >= 5000 && view.device.getCurrentPosition() < 7000);
        position = view.device.getCurrentPosition();
        assertTrue("back at 5 s: " + position, position >= 5000 && position < 7000);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void subtitlesShowAtTheirTime() throws Exception {
        File smi = File.createTempFile("sub", ".smi");
        try (FileOutputStream out = new FileOutputStream(smi)) {
            // Two SAMI cues, starting at 0 ms and at 3000 ms.
            out.write(("<SAMI><BODY><SYNC Start=0><P Class=KRCC>첫 자막<SYNC Start=3000><P Class=KRCC>둘째 자막"
                    + "</BODY></SAMI>").getBytes("UTF-8"));
        }
        SubtitlesData subtitles = new SubtitlesData();
        subtitles.subtitlesPath = smi.getAbsolutePath();
        data.arrayListSubtitles.add(subtitles);
        // Starting at 0 puts the first cue on screen.
        data.playCurTime = "0";
        tapPopupRow(true);
        PopupExoPlayerView view = startedPopup().popupExoPlayerView;
        TextView text = view.findViewById(R.id.subtitles_view);
        Steps.await(PLAYER_STEP, () -> text.getText().length() > 0);
        assertEquals("첫 자막", text.getText().toString());
        assertTrue(view.device.getCurrentPosition() < 3000);
        // Once past 3500 ms the second cue must replace the first.
        Steps.await(PLAYER_STEP, () -> view.device.getCurrentPosition() > 3500);
        Steps.await(PLAYER_STEP, () -> text.getText().toString().equals("둘째 자막"));
        assertEquals("둘째 자막", text.getText().toString());
    }

    @Test
    public void returnsToTheFullScreenPlayerAtTheSamePosition() throws Exception {
        tapPopupRow(true);
        PopupExoPlayerView view = startedPopup().popupExoPlayerView;
        Steps.await(PLAYER_STEP, () -> view.device.getCurrentPosition() >= 4000);
        long position = view.device.getCurrentPosition();
        // The back button stops the service, starts the full-screen player with the return action
        // and stores the position in whole seconds, so 4321 ms becomes "4".
        view.findViewById(R.id.player_back).performClick();

        assertEquals(PopupPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaPlayer2Activity.class.getName(), back.getComponent().getClassName());
        assertEquals(PopupExoPlayerView.ACTION_RETURN_FROM_POPUP, back.getAction());
        assertEquals(Long.toString(position / 1000), view.data.playCurTime);
        assertTrue(position >= 4000);

        service.destroy();
        assertFalse(view.isAttachedToWindow());
        // The full-screen player starts again from that intent and stays open.
        MediaPlayer2Activity fullScreenAgain = Robolectric.buildActivity(MediaPlayer2Activity.class, back).setup().get();
        idle(1000);
        assertFalse(fullScreenAgain.isFinishing());
    }

    @Test
    public void popupStartedAgainReplacesTheShowingOne() throws Exception {
        tapPopupRow(true);
        PopupExoPlayerView first = startedPopup().popupExoPlayerView;
        tapPopupRow(true);
        // A second start command reaches the running service, which replaces its view: the first
        // is detached and its device becomes null.
        service.startCommand(0, 2);
        PopupExoPlayerView second = service.get().popupExoPlayerView;
        assertTrue(second != first);
        assertFalse(first.isAttachedToWindow());
        assertNull(first.device);
        assertTrue(second.isAttachedToWindow());
    }

    @Test
    public void closeButtonStopsThePopup() throws Exception {
        tapPopupRow(true);
        PopupExoPlayerView view = startedPopup().popupExoPlayerView;
        // The close button stops the service; destroying it detaches the view, drops the device
        // and the capture timer, and leaves the microphone unmuted.
        view.findViewById(R.id.player_finish).performClick();
        assertEquals(PopupPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(view.isAttachedToWindow());
        assertNull(view.device);
        assertNull(view.timerDetectCapture);
        assertFalse(((android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE)).isMicrophoneMute());
    }

    @Test
    public void externalDisplayOrCaptureAppClosesThePopup() throws Exception {
        tapPopupRow(true);
        PopupExoPlayerView view = startedPopup().popupExoPlayerView;
        // An HDMI plugged broadcast with state true pauses playback, shows a toast and stops the
        // service.
        app.sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
        idle(500);
        assertFalse(view.device.getPlayWhenReady());
        assertEquals(app.getString(R.string.dialog_message_miracast_detect), ShadowToast.getTextOfLatestToast());
        assertEquals(PopupPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();

        tapPopupRow(true);
        view = startedPopup().popupExoPlayerView;
        // A running process with a screen recorder's name is found by the capture check's scan,
        // which pauses and closes the popup the same way.
        ActivityManager.RunningAppProcessInfo recorder = new ActivityManager.RunningAppProcessInfo();
        recorder.processName = "com.rsupport.mobizen";
        shadowOf((ActivityManager) view.getContext().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(recorder));
        // Copied into an effectively final variable so that the lambda can use it.
        PopupExoPlayerView scanned = view;
        Steps.await(PLAYER_STEP, () -> !scanned.device.getPlayWhenReady());
        assertFalse(view.device.getPlayWhenReady());
        assertEquals(app.getString(R.string.dialog_message_detect_capture), ShadowToast.getTextOfLatestToast());
        assertEquals(PopupPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** The end-of-video dialog that the player view shows over itself. */
    private static PopupDialog awaitEndDialog(android.view.ViewGroup view) throws InterruptedException {
        PopupDialog[] dialog = new PopupDialog[1];
        Steps.await(PLAYER_STEP, () -> {
            // Scans the view's direct children on each poll; the last PopupDialog among them is
            // kept.
            for (int c = 0; c < view.getChildCount(); c++) {
                if (view.getChildAt(c) instanceof PopupDialog) {
                    dialog[0] = (PopupDialog) view.getChildAt(c);
                }
            }
            return dialog[0] != null;
        });
        assertNotNull(dialog[0]);
        return dialog[0];
    }

    @Test
    public void endOfVideoOffersReplayInTheWindowPlayer() throws Exception {
        // A six-second clip played from 0 reaches its end within the test.
        data.mrl = "file://" + writeClip(6).getAbsolutePath();
        data.playCurTime = "0";
        ConfigurationManager.setWindowPlayer(app, true);
        tapPopupRow(true);
        WindowExoPlayerView view = startedPopup().windowExoPlayerView;
        PopupDialog dialog = awaitEndDialog(view);
        assertFalse(view.device.getPlayWhenReady());
        // Replay removes the dialog from the view and plays again from near the start.
        findButton(dialog, app.getString(R.string.replay_first)).performClick();
        assertNull(dialog.getParent());
        idle(1000);
        assertTrue(view.device.getPlayWhenReady());
        assertTrue(view.device.getCurrentPosition() < 3000);
        // the study timer that the end stopped runs again
        assertNotNull(view.timerTimes);
    }

    @Test
    public void endOfVideoInThePopupClosesOnChoice() throws Exception {
        data.mrl = "file://" + writeClip(6).getAbsolutePath();
        data.playCurTime = "0";
        tapPopupRow(true);
        PopupExoPlayerView view = startedPopup().popupExoPlayerView;
        PopupDialog dialog = awaitEndDialog(view);
        assertTrue(view.isAttachedToWindow());
        // The popup stays attached, and no stop is requested until close is chosen.
        assertNull(shadowOf(app).getNextStoppedService());
        findButton(dialog, app.getString(R.string.close)).performClick();
        assertEquals(PopupPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private static android.widget.Button findButton(View view, String label) {
        // Depth-first search for a Button whose text equals label, returning null when none
        // matches.
        if (view instanceof android.widget.Button && label.equals(((android.widget.Button) view).getText().toString())) {
            return (android.widget.Button) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.Button found = findButton(((android.view.ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void reportsProgressAndHeartbeatToTheServerAndKeepsAFailedFinalReport() throws Exception {
        lecture("5002", "303", "9004");
        tapPopupRow(true);
        PopupExoPlayerView view = startedPopup().popupExoPlayerView;
        // The server's updatedDate is filled once a progress report has landed; request errors
        // count as not yet.
        Steps.await(PLAYER_STEP, () -> {
            try {
                return !serverLecture("5002", "303", "9004").getString("updatedDate").isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        assertFalse(serverLecture("5002", "303", "9004").getString("updatedDate").isEmpty());
        // the heartbeat lets a lecture of a running course play on
        Steps.await(PLAYER_STEP, () -> view.drm_status > 0);
        idle(1000);
        assertTrue(view.device.getPlayWhenReady());
        // Nothing has been kept for later sending while the server answered.
        assertTrue(LMSDBHelper.with(app).getAll().isEmpty());

        // the server can't be reached when the popup closes: the final report is kept
        view.data.lmsURL = "http://lms.example:9/lms_progress_save.php";
        view.findViewById(R.id.player_finish).performClick();
        service.destroy();
        // The failed close report is kept by LMSDBHelper with mode close, the lecture and the URL
        // it was meant for.
        Steps.await(PLAYER_STEP, () -> !LMSDBHelper.with(app).getAll().isEmpty());
        LMSDTO kept = LMSDBHelper.with(app).getAll().get(0);
        assertEquals("close", kept.getMode());
        assertEquals("9004", kept.getLectureID());
        assertEquals(data.lmsURL, kept.getLmsURL());
    }

    /** The position in seconds that the server holds for a lecture of course 303. */
    static int reported(String lectureId) {
        try {
            // Failures become AssertionError, so the call can sit inside Steps.await lambdas.
            return serverLecture("5002", "303", lectureId).getInt("currentTime");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Plays on until the server holds a position of at least seconds for the lecture of course 303:
     * the reports come on the timer's own clock, 10 s apart at the least.
     */
    static void awaitReportedPosition(String lectureId, int seconds) throws Exception {
        int reported = -1;
        // Polls the server every 200 ms of looper time until it holds at least seconds or 25 s of
        // real time pass; reported starts at -1, so the loop always runs once.
        for (long until = System.currentTimeMillis() + 25000; reported < seconds && System.currentTimeMillis() < until; idle(200)) {
            reported = serverLecture("5002", "303", lectureId).getInt("currentTime");
        }
        assertTrue("reported " + reported, reported >= seconds);
    }

    @Test
    public void eachPeriodicReportCarriesThePositionOfItsTime() throws Exception {
        lecture("5002", "303", "9005");
        // The interval with spaces around it must still be read as 10 s; starting at 300 s, a
        // stored 310 or more shows a report made after 10 s of play carrying its own position.
        data.lmsTime = " 10 ";
        data.playCurTime = "300";
        tapPopupRow(true);
        startedPopup();
        awaitReportedPosition("9005", 310);
    }

    @Test
    public void windowPlayerReportsWithAnIntervalSetWithSpaces() throws Exception {
        lecture("5002", "303", "9004");
        data.lmsTime = " 10 ";
        data.playCurTime = "300";
        ConfigurationManager.setWindowPlayer(app, true);
        tapPopupRow(true);
        startedPopup();
        awaitReportedPosition("9004", 310);
    }

    @Test
    public void heartbeatRefusedForAnEndedCourseClosesThePopup() throws Exception {
        heartbeatRefusedForAnEndedCourseCloses(false);
    }

    @Test
    public void heartbeatRefusedForAnEndedCourseClosesTheWindowPlayer() throws Exception {
        heartbeatRefusedForAnEndedCourseCloses(true);
    }

    /** The refusal comes on the check's timer thread; the player is reached from the main thread only. */
    private void heartbeatRefusedForAnEndedCourseCloses(boolean windowPlayer) throws Exception {
        lecture("5003", "304", "9006");
        HashMap<String, String> params = new HashMap<>();
        params.put("site-id", "72");
        params.put("user-id", "test01");
        // ext-info is sent EUC-KR encoded, as a map parameter next to the site and user ids.
        params.put("ext-info", URLEncoder.encode(data.extInfo, "EUC-KR"));
        // The server's refusal message for this ended course is fetched first, to compare with the
        // toast.
        String refusal = new JSONObject(new String(HttpUtil.with().get(data.drmURL, null, params, null).getHttpResponseBody(), "UTF-8")).getString("message");
        ConfigurationManager.setWindowPlayer(app, windowPlayer);
        tapPopupRow(true);
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.err is captured while the player runs so that ExoPlayer's wrong-thread warning
        // can be looked for, and it is restored in finally.
        System.setErr(new PrintStream(printed, true));
        try {
            PopupPlayerService popup = startedPopup();
            CatExoPlayer device = windowPlayer ? popup.windowExoPlayerView.device : popup.popupExoPlayerView.device;
            // The refusal pauses the player.
            Steps.await(PLAYER_STEP, () -> !device.getPlayWhenReady());
            assertFalse(device.getPlayWhenReady());
        } finally {
            System.setErr(err);
        }
        assertFalse(printed.toString(), printed.toString().contains("Player is accessed on the wrong thread"));
        // The toast shows the server's own message, and the service is stopped.
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        assertEquals(PopupPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
