package com.galrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrolia.adapter.HttpHelper;
import com.galrolia.common.CUser;
import com.galrolia.common.Constants;
import com.galrolia.zoonplayer.FreeCourseFragment;
import com.galrolia.zoonplayer.DownloadManager6;
import com.galrolia.zoonplayer.DownloadRequestActivity;
import com.galrolia.zoonplayer.SettingsFragment;
import com.galrolia.zoonplayer.ZoonPlayerLectureFragment;
import com.galrolia.zoonplayer.ZoonPlayerFreeLectureFragment;
import com.galrolia.zoonplayer.ZoonPlayerFreeMainActivity;
import com.galrolia.zoonplayer.ZoonPlayerMainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayer2ActivityTest;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import standin.StandInServer;

/** The download box: queueing downloads, its tabs, playing with subtitles, deleting, and the certificate's end. */
@RunWith(GalroliaTestRunner.class)
public class DownloadBoxTest {

    /**
     * Info URL for certificated lectures; a download through it with data 9001;301;A1;test01;5001;
     * is later found under course 5001a301 and lecture 9001, with isCert 1 and a certEndTime in
     * the future.
     */
    private static final String INFO_URL = "https://api.lms-host.example/app/V16/zoneplay_play_downloadmulti.php";
    /**
     * Info URL for free lectures; data F100;12;1201; through it lands under course freeb12 and
     * lecture 1201, with isCert 0.
     */
    private static final String FREE_INFO_URL = "http://api.lecture.example/app/V16/zoneplay_free_downloadmulti.php";

    /**
     * Filled by startBox and by tests that build activities themselves, so that tearDown can close
     * every activity a test opened.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Shared database instance that the tests poll and alter directly, for example to move
     * certEndTime into the past.
     */
    private ContentsDatabase2 db;

    @Before
    public void setUp() {
        // The download, certificate, login and media requests below are all answered by the server
        // this starts.
        StandInServer.start();
        // Sets up the sync manager before any activity builds, since the boxes hand session
        // cookies to the WebView cookie store.
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        // Downloads and the course lists are keyed by user id, and the links in download() carry
        // test01, so both must agree.
        CUser.userid = "test01";
        // Cleared so a notification click left over from an earlier test does not change which
        // screen a box opens.
        DownloadManager6.noticlick = false;
        db = ContentsDatabase2.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers)
            controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Queues a certificated download; data holds one or more semicolon-terminated entries
     * separated by :::::, as in lectureWhoseOwnCertificateLapsedIsNotPlayed.
     */
    private void download(String data) {
        download(INFO_URL, data);
    }

    /**
     * Builds the same link a web page would send, with site 72 and a session cookie for test01,
     * and hands it to DownloadManager6 wrapped in an ACTION_VIEW intent under the bundle key
     * "intent".
     */
    private void download(String infoUrl, String data) {
        Uri uri = new Uri.Builder().scheme("kgzoneplayer").authority("download")
                .appendQueryParameter("site-id", "72").appendQueryParameter("info-url", infoUrl)
                .appendQueryParameter("cookie", "kgeduone=1;PASSONE_UID=test01;PASSONE_IDX=1001").appendQueryParameter("data", data).build();
        Bundle bundle = new Bundle();
        bundle.putParcelable("intent", new Intent(Intent.ACTION_VIEW, uri));
        // Starts the download asynchronously; callers must wait through downloaded() before
        // reading the file row.
        DownloadManager6.getInstance(bundle).startDownloadManager();
    }

    private ZoneDownloadData downloaded(String course, String lecture) throws Exception {
        // Both conditions are needed: the file row can exist while its downloading row is still
        // present, so polling only for the file row could return before the transfer finishes.
        Steps.await(() -> db.getFileInfoDetail("72", course, lecture) != null && db.getDownloadingItem("72", course, lecture) == null);
        // Reads the row again after the wait, so the caller gets the stored file path, certificate
        // fields and subtitles.
        return db.getFileInfoDetail("72", course, lecture);
    }

    private ZoonPlayerMainActivity startBox(Intent intent) {
        // setup() runs create, start and resume; idling afterwards lets posted fragment
        // transactions and list loads finish before the caller inspects the screen.
        ActivityController<ZoonPlayerMainActivity> controller = Robolectric.buildActivity(ZoonPlayerMainActivity.class, intent).setup();
        controllers.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Fragment shown(ZoonPlayerMainActivity box) {
        // Whatever fragment the box currently shows in its container, which the tab tests compare
        // against FreeCourseFragment, DownloadManager6 and SettingsFragment.
        return box.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static RecyclerView.ViewHolder row(Activity box, int listId, int position) {
        RecyclerView list = box.findViewById(listId);
        // A RecyclerView creates no view holders until it is measured and laid out, so without
        // these two calls findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        // A fixed 1080 by 1920 area is large enough to lay out the first few rows that the tests
        // click.
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void queuedLectureIsDownloadedWithItsCertificateAndNotQueuedTwice() throws Exception {
        download("9001;301;A1;test01;5001;");
        ZoneDownloadData file = downloaded("5001a301", "9001");

        // The stored file must match the media file the server sends, byte for byte in length,
        // which shows the whole transfer finished.
        assertEquals(new File("stubs/media/lecture-a.mp4").length(), new File(file.filePath).length());
        assertEquals(1, file.isCert);
        // certEndTime is in epoch seconds, so it is compared against milliseconds divided by 1000.
        assertTrue(file.certEndTime > System.currentTimeMillis() / 1000);
        assertEquals("test01", file.userID);

        // Queueing the same lecture again must be refused with the already-exist toast and must
        // not create a new downloading row.
        download("9001;301;A1;test01;5001;");
        Steps.await(() -> RuntimeEnvironment.getApplication().getString(R.string.dialog_already_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(db.getDownloadingItem("72", "5001a301", "9001"));
    }

    @Test
    public void notificationOpensTheDownloadTab() throws Exception {
        download("9001;301;A1;test01;5001;");
        downloaded("5001a301", "9001");

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification's PendingIntent and recovers the intent it would send when
        // tapped.
        Intent link = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // DownloadRequestActivity must turn that intent into a start of ZoonPlayerMainActivity,
        // and its next started activity is checked for that.
        Activity request = Robolectric.buildActivity(DownloadRequestActivity.class, link).setup().get();
        Intent boxIntent = shadowOf(request).getNextStartedActivity();
        assertEquals(ZoonPlayerMainActivity.class.getName(), boxIntent.getComponent().getClassName());

        ZoonPlayerMainActivity box = startBox(boxIntent);
        assertTrue(shown(box) instanceof DownloadManager6);
        assertEquals("다운로드 진행함", ((TextView) box.findViewById(R.id.tv_apptitle)).getText().toString());
        // After the box opens from the notification, the noticlick flag is back to false, so later
        // box launches open their default tab.
        assertFalse(DownloadManager6.noticlick);
    }

    @Test
    public void freeLectureOpensWithoutCertificateAndPlaysFromItsFile() throws Exception {
        // A free download gives a row with no certificate, and its player link points straight at
        // the file.
        download(FREE_INFO_URL, "F100;12;1201;");
        ZoneDownloadData file = downloaded("freeb12", "1201");
        assertEquals(0, file.isCert);

        ActivityController<ZoonPlayerFreeMainActivity> controller = Robolectric.buildActivity(ZoonPlayerFreeMainActivity.class, new Intent()).setup();
        controllers.add(controller);
        ZoonPlayerFreeMainActivity box = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        row(box, R.id.rv_course, 0).itemView.performClick();
        // Clicking a course row swaps fragments after a delay, so the looper is advanced 300 ms
        // before the container is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(box.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ZoonPlayerFreeLectureFragment);

        row(box, R.id.rv_lecture, 0).itemView.performClick();
        Uri link = shadowOf(box).getNextStartedActivity().getData();
        JSONObject play = new JSONObject(URLDecoder.decode(link.getEncodedQuery(), "UTF-8"));
        assertEquals("file://" + file.filePath, play.getString("mrl"));
    }

    @Test
    public void freeArchiveListsTheCoursesAfterOneWhoseLectureWasDeleted() throws Exception {
        // Two free lectures in one link, separated by :::::, become two courses, freeb12 and
        // freeb13.
        download(FREE_INFO_URL, "F100;12;1201;:::::F100;13;1301;");
        downloaded("freeb12", "1201");
        downloaded("freeb13", "1301");
        // the free lecture screen deletes a lecture's file row and keeps its course
        db.deleteFileInfoDetail("72", "freeb12", "1201");

        ActivityController<ZoonPlayerFreeMainActivity> controller = Robolectric.buildActivity(ZoonPlayerFreeMainActivity.class, new Intent()).setup();
        controllers.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        // Of the two courses, only the one that still has a lecture file, freeb13, may be listed.
        assertEquals(1, ((RecyclerView) controller.get().findViewById(R.id.rv_course)).getAdapter().getItemCount());
    }

    @Test
    public void downloadTabListsWaitingLectureAndCancelsIt() {
        // A request inserted directly with no transfer running, so it stays listed as waiting in
        // the download tab.
        ZoneDownloadData waiting = new ZoneDownloadData();
        waiting.siteID = "72";
        waiting.userID = "test01";
        waiting.courseID = "5001a301";
        waiting.lectureID = "9002";
        waiting.lectureName = "행정법 각론";
        waiting.filePath = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/5001a301_9002.mp4";
        db.insertDownloadReq(waiting, "http://media.example/media/lecture-b.mp4", "a");

        // The download-working host of the app's own scheme makes the box open straight on the
        // download tab.
        ZoonPlayerMainActivity box = startBox(new Intent(Intent.ACTION_VIEW, Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.scheme_kg) + "://download-working")));
        ListView list = box.findViewById(R.id.list_download);
        // The ListView has no child views under Robolectric until populateItems builds them.
        shadowOf(list).populateItems();
        View item = list.getChildAt(0);
        assertEquals("행정법 각론", ((TextView) item.findViewById(R.id.tv_download_title)).getText().toString());

        // Cancelling must delete the downloading row and switch the list to its empty view,
        // because nothing else is queued.
        item.findViewById(R.id.btn_download_cancel).performClick();
        assertNull(db.getDownloadingItem("72", "5001a301", "9002"));
        assertEquals(View.VISIBLE, box.findViewById(R.id.tv_download_empty).getVisibility());
    }

    @Test
    public void tabsShowArchiveProgressAndSettings() throws Exception {
        download("9001;301;A1;test01;5001;");
        downloaded("5001a301", "9001");

        ZoonPlayerMainActivity box = startBox(new Intent());
        assertTrue(shown(box) instanceof FreeCourseFragment);
        assertEquals("행정법 기본", ((TextView) row(box, R.id.rv_course, 0).itemView.findViewById(R.id.tv_course_name)).getText().toString());

        // Tab 1 is the download tab and tab 2 is settings; idling lets each fragment replacement
        // commit before it is checked.
        box.getBottomNavigationBar().selectTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(box) instanceof DownloadManager6);

        box.getBottomNavigationBar().selectTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(box) instanceof SettingsFragment);
    }

    @Test
    public void lectureDownloadedOnTheCourseScreenPlaysFromTheBoxWithItsSubtitles() throws Exception {
        MyClassTest.logIn("1001", "test01");
        LectureDetailActivity detail = MyClassTest.course(MyClassTest.myClass());
        ListView lectures = detail.findViewById(R.id.list_lecture);
        // The right menu button turns on download mode, so the next item click selects lecture 0
        // rather than playing it.
        detail.findViewById(R.id.btn_rightmenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        lectures.performItemClick(lectures.getChildAt(0), 0, 0);
        detail.findViewById(R.id.btn_download).performClick();
        // Confirms the download dialog; the lecture then downloads under the same course and
        // lecture ids as a link-queued download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ZoneDownloadData file = downloaded("5001a301", "9001");

        ZoonPlayerMainActivity box = startBox(new Intent());
        row(box, R.id.rv_course, 0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shown(box) instanceof ZoonPlayerLectureFragment);
        row(box, R.id.rv_lecture, 0).itemView.performClick();
        Intent link = shadowOf(box).getNextStartedActivity();
        JSONObject play = new JSONObject(URLDecoder.decode(link.getData().getEncodedQuery(), "UTF-8"));
        // Certificated files are served through the app's local HTTP server on mZoneHttpDPort,
        // with the file path as the URL path; the link also carries the file id.
        assertEquals("http://localhost:" + IMGApplication.mZoneHttpDPort + file.filePath, play.getString("mrl"));
        assertEquals(String.valueOf(file.fileID), play.getString("file-id"));

        // Registers a duration for the mrl so that ShadowMediaPlayer can prepare that data source
        // instead of failing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getString("mrl")),
                new ShadowMediaPlayer.MediaInfo(MediaPlayer2ActivityTest.wavMillis("lecture-a.mp4"), 0));
        // Clears the player's static contents data, so playback is driven by the link alone and
        // not by data left from another test.
        MediaPlayer2Activity.setContentsData(null);
        ActivityController<MediaPlayer2Activity> player = MediaPlayer2ActivityTest.launch(link);
        controllers.add(player);
        MediaPlayer2ActivityTest.playFromStart(player.get());
        // Advances 2.5 s of playback, enough to reach the first subtitle cue of the downloaded
        // subtitles file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("오늘 배울 내용을 살펴봅니다.", ((TextView) player.get().findViewById(R.id.subtitles_view)).getText().toString());
    }

    @Test
    public void bothBoxesHandTheSessionCookiesToTheWebViewCookieStore() throws Exception {
        // Logs in through HttpHelper so its cookie store holds the session that the boxes copy
        // out.
        new HttpHelper().post(Constants.baseUrl + "loginEncrypt.php", Map.of("userid", "test01", "password", "pass1234"));
        for (Class<? extends Activity> box : Arrays.asList(ZoonPlayerMainActivity.class, ZoonPlayerFreeMainActivity.class)) {
            // Cookies are cleared before each box, so each box must write PASSONE_UID and
            // PASSONE_IDX itself for the check to pass.
            CookieManager.getInstance().removeAllCookies(null);
            controllers.add(Robolectric.buildActivity(box, new Intent()).setup());
            String cookies = CookieManager.getInstance().getCookie(Constants.baseUrl);
            assertTrue(cookies, cookies.contains("PASSONE_UID=test01") && cookies.contains("PASSONE_IDX=1001"));
        }
        // Clears HttpHelper's cookies so the session does not carry into later tests.
        new HttpHelper().clearCookie();
    }

    @Test
    public void deletingACourseRemovesItsFilesAndRows() throws Exception {
        download("9001;301;A1;test01;5001;");
        ZoneDownloadData file = downloaded("5001a301", "9001");
        // Kept before deletion so the test can check that the subtitles file, and not only the
        // video, is removed.
        File subtitles = new File(file.arrayListSubtitles.get(0).subtitlesPath);
        assertTrue(subtitles.length() > 0);

        ZoonPlayerMainActivity box = startBox(new Intent());
        row(box, R.id.rv_course, 0).itemView.findViewById(R.id.btn_course_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Deletion finishes asynchronously; once the course list for test01 in mode a is empty,
        // the files and file row are checked.
        Steps.await(() -> db.getCourseInfoDataBySiteID_UserID("72", "test01", "a").isEmpty());
        assertFalse(new File(file.filePath).exists());
        assertFalse(subtitles.exists());
        assertNull(db.getFileInfoDetail("72", "5001a301", "9001"));
    }

    @Test
    public void lapsedCertificateIsCheckedWithTheServerBeforeTheCourseOpens() throws Exception {
        download("9001;301;A1;test01;5001;");
        ZoneDownloadData file = downloaded("5001a301", "9001");
        long issuedEnd = file.certEndTime;
        // the stored certificate has lapsed: the course may not open on it
        file.certEndTime = System.currentTimeMillis() / 1000 - 2 * 86400;
        db.updateFileCertEndTime(file);

        // the certificate request carries the session cookie: it goes over TLS
        List<String> schemes = new CopyOnWriteArrayList<>();
        ProxySelector direct = ProxySelector.getDefault();
        // A default ProxySelector sees every URL connection; it records the scheme of each
        // request_cert_url.php request and returns NO_PROXY, so requests still connect directly.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                if (uri.getPath().endsWith("request_cert_url.php")) schemes.add(uri.getScheme());
                return List.of(Proxy.NO_PROXY);
            }
            public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
        ZoonPlayerMainActivity box = startBox(new Intent());
        row(box, R.id.rv_course, 0).itemView.performClick();
        // Opening the course must renew the certificate from the server, which stores the same end
        // time issued at download.
        Steps.await(() -> db.getFileInfoDetail("72", "5001a301", "9001").certEndTime == issuedEnd);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shown(box) instanceof ZoonPlayerLectureFragment);
        // Restored before the assertion, so a failing assertion does not leave the recording
        // selector installed.
        ProxySelector.setDefault(direct);
        // Exactly one certificate request, made over https.
        assertEquals(List.of("https"), schemes);
    }

    @Test
    public void lectureWhoseOwnCertificateLapsedIsNotPlayed() throws Exception {
        // Two lectures in one course; only the second is given a lapsed certificate, so the course
        // still opens.
        download("9001;301;A1;test01;5001;:::::9002;301;A1;test01;5001;");
        downloaded("5001a301", "9001");
        ZoneDownloadData lapsed = downloaded("5001a301", "9002");
        lapsed.certEndTime = System.currentTimeMillis() / 1000 - 86400;
        db.updateFileCertEndTime(lapsed);

        ZoonPlayerMainActivity box = startBox(new Intent());
        row(box, R.id.rv_course, 0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Row 1 is lecture 9002, the one whose certificate lapsed a day ago.
        row(box, R.id.rv_lecture, 1).itemView.performClick();

        assertEquals("유효 기간 만료", ShadowToast.getTextOfLatestToast());
        // No player link may be started for a lapsed lecture.
        assertNull(shadowOf(box).getNextStartedActivity());
    }

    @Test
    public void protectedFileIsServedLocallyByRangeUntilItsCertificateLapses() throws Exception {
        download("9001;301;A1;test01;5001;");
        ZoneDownloadData file = downloaded("5001a301", "9001");
        // The local server URL for the file is the port followed by the absolute file path, as in
        // the player's mrl.
        URL url = new URL("http://localhost:" + IMGApplication.mZoneHttpDPort + file.filePath);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // An open-ended range from byte 100; for a 1000-byte file the expected header is bytes
        // 100-999/1000, with 900 bytes in the body.
        connection.setRequestProperty("Range", "bytes=100-");
        assertEquals(206, connection.getResponseCode());
        byte[] bytes = Files.readAllBytes(new File(file.filePath).toPath());
        assertEquals("bytes 100-" + (bytes.length - 1) + "/" + bytes.length, connection.getHeaderField("Content-Range"));
        try (InputStream in = connection.getInputStream()) {
            assertTrue(Arrays.equals(Arrays.copyOfRange(bytes, 100, bytes.length), in.readAllBytes()));
        }

        // Once the stored certificate has lapsed, the same URL must be refused with 403, without
        // reinstalling or reopening anything.
        file.certEndTime = System.currentTimeMillis() / 1000 - 86400;
        db.updateFileCertEndTime(file);
        assertEquals(403, ((HttpURLConnection) url.openConnection()).getResponseCode());
    }
}
