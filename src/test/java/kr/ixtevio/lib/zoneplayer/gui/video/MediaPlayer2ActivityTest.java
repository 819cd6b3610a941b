/*
 * Drives MediaPlayer2Activity as a browser link would start it, against the server that
 * StandInServer.start() brings up before each test, with Robolectric's MediaPlayer playing
 * registered media lengths on the main looper's clock. Each test builds a link, launches the
 * activity through the manifest, waits until loading ends or a dialog appears, then advances the
 * looper to move playback and timers. The helpers at the end find showing dialogs, popup menus and
 * views, and poll with waitFor, whose checks may throw. Settings chosen in the more menu are read
 * back through ConfigurationManager.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galrolia.GalroliaTestRunner;
import com.galrolia.Steps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import standin.StandInServer;

/**
 * The full-screen player started by its link: a lecture of the stand-in server streamed, its
 * progress reported, its subtitles shown, and the more menu's settings.
 */
@RunWith(GalroliaTestRunner.class)
public class MediaPlayer2ActivityTest {

    /** test01's bought lecture 9001 (course 301 of order 5001), media lecture-a with subtitles. */
    private static final String LECTURE_DATA = "9001;301;A1;test01;5001;";
    /**
     * Sent with every info request; its PASSONE_UID is test01, the user that LECTURE_DATA names,
     * while showsServerRefusalAndCloses sends data naming test02 to get a refusal.
     */
    private static final String COOKIE = "kgeduone=1;PASSONE_IDX=1001;PASSONE_UID=test01";

    /**
     * Set by start, so that a test can drive the running activity's lifecycle itself, as the
     * progress test does.
     */
    private ActivityController<MediaPlayer2Activity> controller;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // The contents data is static; clearing it keeps data set by an earlier test from reaching
        // this one.
        MediaPlayer2Activity.setContentsData(null);
        // The host's MediaPlayer plays what is registered; the length is the served file's.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example/media/lecture-a.mp4"),
                new ShadowMediaPlayer.MediaInfo(wavMillis("lecture-a.mp4"), 0));
    }

    @Test
    public void playsStreamedLectureFromLink() throws Exception {
        MediaPlayer2Activity activity = play();

        assertEquals("행정법 총론", text(activity, R.id.player_title));
        // The length shown is the registered one and so follows the served file's header: a
        // six-second file shows 00:00:06.
        assertEquals("00:00:06", text(activity, R.id.player_length));
        // Advancing the looper two seconds moves the shown time by the same two seconds.
        idle(2000);
        assertEquals("00:00:02", text(activity, R.id.player_time));
    }

    @Test
    public void reportsProgressWhenLeavingAndOffersToContinue() throws Exception {
        play();
        idle(3000);
        // Leaving pauses, stops and destroys the player; the 3 seconds played must then reach the
        // server, which is polled until its info for the lecture holds them.
        controller.pause().stop().destroy();
        waitFor(new Check() {
            public boolean done() throws Exception {
                // The server gives the stored position back with the lecture's info.
                return requestInfo().contains("\"play-cur-time\":\"3\"");
            }
        });

        // Cleared again, so that the second start is built from the link just as the first was.
        MediaPlayer2Activity.setContentsData(null);
        MediaPlayer2Activity activity = start();
        waitFor(new Check() {
            public boolean done() {
                return latestDialog() != null;
            }
        });
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.dialog_message_continue_yes_no, "00:00:03"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button continues from 3 s: one second later the time reads 00:00:04.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntilPlaying(activity);
        idle(1000);
        assertEquals("00:00:04", text(activity, R.id.player_time));
    }

    @Test
    public void showsSubtitlesInTime() throws Exception {
        MediaPlayer2Activity activity = play();

        assertEquals("강의를 시작합니다.", text(activity, R.id.subtitles_view));
        // Each idle steps the clock past the next subtitle's start, so after 2.5 s the second line
        // shows and after 4.5 s in all the third.
        idle(2500);
        assertEquals("오늘 배울 내용을 살펴봅니다.", text(activity, R.id.subtitles_view));
        idle(2000);
        assertEquals("정리하고 마칩니다.", text(activity, R.id.subtitles_view));
    }

    @Test
    public void endOfLectureOffersTheNextOne() throws Exception {
        // The next lecture's media is registered too, so the shadow MediaPlayer has a length for
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example/media/lecture-b.mp4"),
                new ShadowMediaPlayer.MediaInfo(wavMillis("lecture-b.mp4"), 0));
        final MediaPlayer2Activity activity = play();

        // Seven seconds run past the six of lecture-a, so its end is reached and the end dialog
        // comes up.
        idle(7000);
        waitFor(new Check() {
            public boolean done() {
                return latestDialog() != null;
            }
        });
        assertEquals(activity.getString(R.string.dialog_message_end_reached),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        // Accepting moves on to the next lecture, whose title replaces the first.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(new Check() {
            public boolean done() {
                return "행정행위".equals(text(activity, R.id.player_title));
            }
        });
        // The next lecture may come with a continue dialog; the neutral button plays it from its
        // start, and the wait ends once loading is hidden.
        waitFor(new Check() {
            public boolean done() {
                if (latestDialog() != null) {
                    latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                }
                return activity.findViewById(R.id.player_loading).getVisibility() != View.VISIBLE;
            }
        });
        // lecture-b's own length, read from its header the same way as lecture-a's.
        assertEquals("00:00:04", text(activity, R.id.player_length));
    }

    @Test
    public void subtitlesButtonListsLanguagesAndTurnsSubtitlesOff() throws Exception {
        MediaPlayer2Activity activity = play();

        activity.findViewById(R.id.player_subtitles).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView languages = popup.getContentView().findViewById(R.id.list_subtitles_lang);
        assertEquals("한국어", languages.getAdapter().getItem(0));

        ((Switch) popup.getContentView().findViewById(R.id.sw_subtitles_on_off)).performClick();
        // Switching subtitles off hides the subtitle view and stores the choice.
        assertEquals(View.GONE, activity.findViewById(R.id.subtitles_view).getVisibility());
        assertFalse(ConfigurationManager.getUseSubtitles(activity));
    }

    @Test
    public void showsServerRefusalAndCloses() throws Exception {
        // the data names another user than the one logged in
        MediaPlayer2Activity activity = start(link("9001;301;A1;test02;5004;"));
        // The server refuses the request and its message is shown as sent; confirming it finishes
        // the activity.
        waitFor(new Check() {
            public boolean done() {
                return latestDialog() != null;
            }
        });

        assertEquals("로그인한 아이디와 일치하지 않습니다.", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, so the finish has happened before isFinishing is read.
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsErrorWhenTheDownloadedFileIsMissing() throws Exception {
        // the host's MediaPlayer can't open a file that is no longer there
        String mrl = "file:///sdcard/Download/missing.mp4";
        // Makes the shadow MediaPlayer throw FileNotFoundException for this source, as a device
        // does for a file that is gone.
        ShadowMediaPlayer.addException(DataSource.toDataSource(mrl), new FileNotFoundException(mrl));
        // A download-play link carries its data as a single encoded JSON query holding the code,
        // the file's mrl and the title.
        Uri uri = new Uri.Builder().scheme(RuntimeEnvironment.getApplication().getString(R.string.scheme_kg))
                .authority(RuntimeEnvironment.getApplication().getString(R.string.host_download_play))
                .encodedQuery(Uri.encode("{\"code\":\"1\",\"mrl\":\"" + mrl + "\",\"play-title\":\"행정법 총론\"}")).build();
        MediaPlayer2Activity activity = start(Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME));
        waitFor(new Check() {
            public boolean done() {
                return latestDialog() != null;
            }
        });

        // The error dialog names the mrl that failed to open.
        assertEquals("콘텐츠 URL 오류 " + mrl, ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreMenuSetsDecoderMode() throws Exception {
        MediaPlayer2Activity activity = play();
        View menu = openMoreMenu(activity);

        menu.findViewById(R.id.layout_decoder).performClick();
        // Picks the second decoder option; the stored decoder mode is its index, 1.
        chooseInLatestDialog(1);

        assertEquals(1, ConfigurationManager.getDecoderMode(activity));
        assertEquals(activity.getString(R.string.toast_decoder_change), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreMenuSetsSkipTime() throws Exception {
        MediaPlayer2Activity activity = play();
        View menu = openMoreMenu(activity);

        menu.findViewById(R.id.layout_skip_setting).performClick();
        // Three seconds is refused with a toast and the skip time stays 10; twenty is taken and
        // shown in the menu with the seconds unit.
        typeInLatestDialog("3");
        assertEquals(activity.getString(R.string.value_5sec_over), ShadowToast.getTextOfLatestToast());
        assertEquals(10, ConfigurationManager.getFastSeekTime(activity));

        menu.findViewById(R.id.layout_skip_setting).performClick();
        typeInLatestDialog("20");
        assertEquals(20, ConfigurationManager.getFastSeekTime(activity));
        assertEquals("20" + activity.getString(R.string.seconds), text(menu, R.id.tv_skip_setting));

    }

    @Test
    public void moreMenuSwitchesSimpleMode() throws Exception {
        MediaPlayer2Activity activity = play();
        View menu = openMoreMenu(activity);

        ((Switch) menu.findViewById(R.id.sw_simple_mode)).performClick();

        // Turning simple mode on stores the window-player setting and shows a toast.
        assertTrue(ConfigurationManager.getWindowPlayer(activity));
        assertEquals(activity.getString(R.string.toast_settings_change), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreMenuSetsRotation() throws Exception {
        MediaPlayer2Activity activity = play();
        View menu = openMoreMenu(activity);

        menu.findViewById(R.id.layout_rotation).performClick();
        // The third rotation option, index 2, is stored as 2 and asks for sensor-driven portrait;
        // the menu row then shows that option's label.
        chooseInLatestDialog(2);

        assertEquals(2, ConfigurationManager.getRotation(activity));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(activity.getResources().getTextArray(R.array.rotation_option)[2], text(menu, R.id.tv_rotation));
    }

    // ----------------------------------------------------------------- helpers

    private interface Check {
        /**
         * Lets a check throw checked exceptions, which waitFor turns into assertion failures.
         */
        boolean done() throws Exception;
    }

    /**
     * The link for LECTURE_DATA, the bought lecture most tests play.
     */
    private static Intent link() throws Exception {
        return link(LECTURE_DATA);
    }

    /** The link as the lecture screens build it. */
    private static Intent link(String data) throws Exception {
        // Built from the app's own scheme and host strings, with the site, the info URL, the
        // cookie and the lecture data as query parameters; parseUri yields the intent the system
        // makes from such a link.
        Uri uri = new Uri.Builder().scheme(RuntimeEnvironment.getApplication().getString(R.string.scheme_kg))
                .authority(RuntimeEnvironment.getApplication().getString(R.string.host_player))
                .appendQueryParameter("site-id", "72")
                .appendQueryParameter("info-url", "https://api.lms-host.example/app/V16/zoneplay_play_stream.php")
                .appendQueryParameter("cookie", COOKIE)
                .appendQueryParameter("data", data)
                .build();
        return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
    }

    private static Intent resolved(Intent intent) {
        // BROWSABLE matches a link opened from a browser and setPackage keeps resolution within
        // this app; the asserts fail unless the manifest routes the link to MediaPlayer2Activity.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(target);
        assertEquals(MediaPlayer2Activity.class.getName(), target.activityInfo.name);
        return intent;
    }

    private MediaPlayer2Activity start() throws Exception {
        return start(link());
    }

    private MediaPlayer2Activity start(Intent intent) {
        controller = launch(intent);
        return controller.get();
    }

    /** Starts the player from its link, routed by the manifest; the system's surface comes as the window is laid out. */
    public static ActivityController<MediaPlayer2Activity> launch(Intent intent) {
        // The surface view can only be found once create has set the layout; its registered
        // callbacks are told the surface exists before start and resume run.
        ActivityController<MediaPlayer2Activity> controller = Robolectric.buildActivity(MediaPlayer2Activity.class, resolved(intent)).create();
        SurfaceView surface = controller.get().findViewById(R.id.surface_player);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        controller.start().postCreate(null).resume().visible();
        return controller;
    }

    private MediaPlayer2Activity play() throws Exception {
        return play(link());
    }

    private MediaPlayer2Activity play(Intent intent) throws Exception {
        return playFromStart(start(intent));
    }

    /** Plays from the start, also when the server has a position to continue from. */
    public static MediaPlayer2Activity playFromStart(final MediaPlayer2Activity activity) throws Exception {
        // Loading ends either in playback or with a continue dialog over it; whichever comes first
        // ends this wait.
        waitFor(new Check() {
            public boolean done() {
                return activity.findViewById(R.id.player_loading).getVisibility() != View.VISIBLE || latestDialog() != null;
            }
        });
        if (latestDialog() != null) {
            // Choosing the neutral button starts playback, so loading has to end again before the
            // activity is handed back.
            latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            waitUntilPlaying(activity);
        }
        return activity;
    }

    /** The dialog showing, if any. */
    private static AlertDialog latestDialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // ShadowDialog keeps returning the last dialog after it is dismissed; only a showing
        // AlertDialog counts, so a closed one reads as null.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static void waitUntilPlaying(final MediaPlayer2Activity activity) throws Exception {
        waitFor(new Check() {
            public boolean done() {
                return activity.findViewById(R.id.player_loading).getVisibility() != View.VISIBLE;
            }
        });
    }

    private static void waitFor(final Check check) throws Exception {
        // Any exception from the check is rethrown as an AssertionError.
        Steps.await(10, () -> {
            try {
                return check.done();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward, running every task that falls due on the way;
        // with 0 it runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static View openMoreMenu(MediaPlayer2Activity activity) {
        activity.findViewById(R.id.player_more).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu.getContentView();
    }

    private static void chooseInLatestDialog(int which) {
        // The dialog is shown by a posted task, so the looper runs first; the list's child at
        // which is then clicked with which as both position and id.
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(which), which, which);
        // Runs what the choice posted, such as the toast read afterwards.
        idle(0);
    }

    private static void typeInLatestDialog(String text) {
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's EditText is found by type anywhere under its window's decor view.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: the view itself first, then each child in order; the first match wins and
        // null means none was found.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(MediaPlayer2Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The lecture's info as the player asks for it. */
    private static String requestInfo() {
        // Asks the info URL directly with the site id, lecture data and cookie the link carries,
        // and returns the response body.
        return kr.ixtevio.lib.zoneplayer.util.HttpUtil.with().get("https://api.lms-host.example/app/V16/zoneplay_play_stream.php?site-id=72&data="
                + Uri.encode(LECTURE_DATA), null, null, COOKIE).getHttpResponseBodyAsString();
    }

    /** Length of a served PCM WAV file: its data size over its byte rate. */
    public static int wavMillis(String name) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(new File("stubs/media", name), "r")) {
            // In the 44-byte WAV header the byte rate sits at offset 28 and the data size at 40,
            // both little-endian; readInt reads big-endian, so reverseBytes turns them round.
            file.seek(28);
            int byteRate = Integer.reverseBytes(file.readInt());
            file.seek(40);
            int dataSize = Integer.reverseBytes(file.readInt());
            // Multiplying by 1000L keeps dataSize * 1000 from overflowing int; for example 96000
            // data bytes at 16000 bytes a second give 6000 ms.
            return (int) (dataSize * 1000L / byteRate);
        }
    }
}
