/*
 * Robolectric tests that drive the dictionary tab from MainActivity into DicListActivity,
 * DicDetailActivity and QuestionActivity. They check titles, listed words, search filtering,
 * bookmark and history rows in the UserInfo.db database, and moving between past questions by
 * swipe. setUp starts the server, logs a test user in and opens the same database the activities
 * write, so tests can seed rows and query results. Each test builds fresh activities with
 * dictionaryTab and follows each started intent with follow. Wherever loading or filtering
 * finishes later, it polls with await or idles the main looper.
 */
package com.galrolia;

import static com.galrolia.Steps.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.gesture.GestureOverlayView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.galrolia.adapter.DBmanager;
import com.galrolia.container.DictionaryItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The dictionary tab as MainActivity shows it, against the stand-in server (subject 행정법 of
 * stubs/standin-data.json).
 */
@RunWith(GalroliaTestRunner.class)
public class DicTabTest {

    /**
     * The subject whose list opens from layout_book4; its three words are the ones these tests
     * expect.
     */
    static final String SUBJECT = "행정법";

    SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        Steps.logIn(RuntimeEnvironment.getApplication(), "1001", "test01");
        // Opening the same file name the app uses gives the tests a handle on the rows the
        // activities read and write.
        db = new DBmanager(RuntimeEnvironment.getApplication(), "UserInfo.db").getWritableDatabase();
    }

    static MainActivity dictionaryTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationBar) main.findViewById(R.id.navigation)).selectTab(MainActivity.TAB_DIC);
        // Idling runs the work the tab switch posted, so the tab's views are ready before a test
        // clicks them.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Starts the activity that the last click asked for. */
    static <T extends android.app.Activity> T follow(android.app.Activity from, Class<T> type) {
        // Each call consumes one queued start, so two clicks need two follow calls in order; a
        // click that started nothing leaves a null intent and the test fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup carries the activity through create, start and resume with the intent it was
        // started with.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static List<String> words(ListView list) {
        List<String> words = new ArrayList<String>();
        // A missing adapter yields an empty list, so await conditions can poll before loading
        // ends.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            words.add(((DictionaryItem) list.getAdapter().getItem(i)).getWord());
        }
        return words;
    }

    DicListActivity subjectList(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.layout_book4).performClick();
        final DicListActivity list = follow(main, DicListActivity.class);
        // Loading finishes later, so the list is polled until all three words are there.
        await(() -> words((ListView) list.findViewById(R.id.list_dic)).size() == 3);
        return list;
    }

    @Test
    public void subjectBlocksAndTitleButtonsOpenTheirLists() {
        MainActivity main = dictionaryTab();
        assertEquals("용어사전", ((TextView) main.findViewById(R.id.tv_apptitle)).getText().toString());
        main.findViewById(R.id.layout_book9).performClick();
        Intent subject = shadowOf(main).getNextStartedActivity();
        assertEquals("사회", subject.getStringExtra("subject"));
        // The -1 default makes a missing extra fail instead of passing as mode 0.
        assertEquals(0, subject.getIntExtra("mode", -1));
        main.findViewById(R.id.btn_back).performClick();
        // Mode 1 and mode 2 are the lists that historyAndBookmarksListAndReset checks as history
        // and bookmarks.
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("mode", -1));
        main.findViewById(R.id.btn_rightmenu).performClick();
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("mode", -1));
    }

    @Test
    public void subjectWordsAreListedAndStoredKeepingBookmarks() throws Exception {
        // A local row for uid D1 with a different word and scrap 1 is seeded before loading.
        ContentValues scrapped = new ContentValues();
        scrapped.put("uid", "D1");
        scrapped.put("subject1", SUBJECT);
        scrapped.put("word", "옛 풀이");
        scrapped.put("scrap", 1);
        db.insert("dictionary", null, scrapped);

        DicListActivity list = subjectList(dictionaryTab());
        assertEquals(SUBJECT, ((TextView) list.findViewById(R.id.tv_apptitle)).getText().toString());
        assertEquals(List.of("행정행위", "공정력", "신뢰보호"), words((ListView) list.findViewById(R.id.list_dic)));

        Cursor c = db.rawQuery("select word, scrap from dictionary where subject1=? order by uid", new String[] { SUBJECT });
        // Three rows, not four, and the first row holds the loaded word with scrap still 1:
        // loading replaced the word but kept the bookmark.
        assertEquals(3, c.getCount());
        c.moveToFirst();
        assertEquals("행정행위", c.getString(0));
        assertEquals(1, c.getInt(1));
        c.close();
    }

    @Test
    public void searchBySubstringAndByInitialConsonants() throws Exception {
        DicListActivity list = subjectList(dictionaryTab());
        ListView listView = (ListView) list.findViewById(R.id.list_dic);
        EditText search = (EditText) list.findViewById(R.id.edit_dicsearch);

        search.setText("행위");
        // Idling lets the filtering started by setText finish before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("행정행위"), words(listView));

        // ㄱ and ㅈ are the initials of 공 and 정, so only 공정력 matches.
        search.setText("ㄱㅈ");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("공정력"), words(listView));

        // A single initial matches anywhere in a word: 행정행위 starts with a ㅎ syllable and 신뢰보호 ends
        // with one.
        search.setText("ㅎ");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("행정행위", "신뢰보호"), words(listView));

        // A whole syllable may be followed by an initial: 신, then ㄹ, the initial of 뢰.
        search.setText("신ㄹ");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("신뢰보호"), words(listView));

        // The reset button clears the search and hides itself once all three words are back.
        list.findViewById(R.id.btn_t_dicreset).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, words(listView).size());
        assertEquals(View.GONE, list.findViewById(R.id.btn_t_dicreset).getVisibility());
    }

    @Test
    public void aSearchTypedWhileTheWordsAreSavedLeavesTheSavedListWhole() throws Exception {
        MainActivity main = dictionaryTab();
        final List<Runnable> saving = new ArrayList<Runnable>();
        // AsyncTask work is collected instead of run, so the test decides when the saving
        // finishes.
        ShadowPausedAsyncTask.overrideExecutor(saving::add);
        main.findViewById(R.id.layout_book4).performClick();
        DicListActivity list = follow(main, DicListActivity.class);
        // One captured task means saving has started and is being held.
        await(() -> saving.size() == 1);
        ((EditText) list.findViewById(R.id.edit_dicsearch)).setText("행위");
        // The search text was typed while saving was held; saving is now let finish, and
        // afterwards the list must still hold all three words.
        saving.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("행정행위", "공정력", "신뢰보호"), words((ListView) list.findViewById(R.id.list_dic)));
    }

    @Test
    public void wordDetailShowsTheWordTogglesItsBookmarkAndKeepsHistory() throws Exception {
        DicListActivity list = subjectList(dictionaryTab());
        shadowOf((ListView) list.findViewById(R.id.list_dic)).performItemClick(0);
        DicDetailActivity detail = follow(list, DicDetailActivity.class);

        assertEquals("행정행위", ((TextView) detail.findViewById(R.id.tv_word)).getText().toString());
        assertEquals(R.drawable.ico_star_5, shadowOf(((android.widget.ImageView) detail.findViewById(R.id.iv_bindostar)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_prevq).getVisibility());
        // Opening the detail alone writes one history row for D1, the first word's uid.
        assertEquals(1, Steps.count(RuntimeEnvironment.getApplication(), "select count(*) from dichistory where uid=?", "D1"));

        // The right menu toggles the bookmark: the first click sets scrap 1 in both the dictionary
        // and history tables, and the second clears it in the dictionary table.
        detail.findViewById(R.id.btn_rightmenu).performClick();
        assertEquals(1, Steps.count(RuntimeEnvironment.getApplication(), "select count(*) from dictionary where uid=? and scrap=1", "D1"));
        assertEquals(1, Steps.count(RuntimeEnvironment.getApplication(), "select count(*) from dichistory where uid=? and scrap=1", "D1"));
        detail.findViewById(R.id.btn_rightmenu).performClick();
        assertEquals(0, Steps.count(RuntimeEnvironment.getApplication(), "select count(*) from dictionary where uid=? and scrap=1", "D1"));
    }

    @Test
    public void historyAndBookmarksListAndReset() throws Exception {
        DicListActivity words = subjectList(dictionaryTab());
        ListView wordList = (ListView) words.findViewById(R.id.list_dic);
        // Item 1 is opened and bookmarked and item 2 only opened, so history should list both and
        // bookmarks only one.
        shadowOf(wordList).performItemClick(1);
        DicDetailActivity detail = follow(words, DicDetailActivity.class);
        detail.findViewById(R.id.btn_rightmenu).performClick();
        shadowOf(wordList).performItemClick(2);
        // The second detail is not used; following it only consumes its queued start.
        follow(words, DicDetailActivity.class);

        // A new MainActivity opens the history and bookmark lists from the stored rows.
        MainActivity main = dictionaryTab();
        main.findViewById(R.id.btn_back).performClick();
        DicListActivity history = follow(main, DicListActivity.class);
        assertEquals("히스토리", ((TextView) history.findViewById(R.id.tv_apptitle)).getText().toString());
        assertEquals(List.of("공정력", "신뢰보호"), words((ListView) history.findViewById(R.id.list_dic)));
        reset(history);
        assertEquals(0, words((ListView) history.findViewById(R.id.list_dic)).size());

        main.findViewById(R.id.btn_rightmenu).performClick();
        DicListActivity bookmarks = follow(main, DicListActivity.class);
        assertEquals("즐겨찾기", ((TextView) bookmarks.findViewById(R.id.tv_apptitle)).getText().toString());
        assertEquals(List.of("공정력"), words((ListView) bookmarks.findViewById(R.id.list_dic)));
        reset(bookmarks);
        assertEquals(0, words((ListView) bookmarks.findViewById(R.id.list_dic)).size());
        // Resetting bookmarks clears the flag in the database, not only in the list.
        assertEquals(0, Steps.count(RuntimeEnvironment.getApplication(), "select count(*) from dictionary where scrap=1"));
    }

    /**
     * The list's right menu asks for confirmation; the latest framework AlertDialog is taken and
     * its positive button pressed, then the looper is idled so the emptied list is shown.
     */
    static void reset(DicListActivity list) {
        list.findViewById(R.id.btn_rightmenu).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pastQuestionsShowQuestionAndAnswerAndMoveBetweenQuestions() throws Exception {
        DicListActivity list = subjectList(dictionaryTab());
        shadowOf((ListView) list.findViewById(R.id.list_dic)).performItemClick(0);
        DicDetailActivity detail = follow(list, DicDetailActivity.class);
        detail.findViewById(R.id.btn_prevq).performClick();
        final QuestionActivity questions = follow(detail, QuestionActivity.class);
        // The title counts position over total, so 1/2 means this word has two past questions.
        await(() -> title(questions).equals("기출문제 1/2"));
        ViewSwitcher answer = (ViewSwitcher) questions.findViewById(R.id.answerSwitcher);
        // The switcher's current WebView is checked by the URL it last loaded: part=question for
        // the question, part=answer after btn_answer.
        assertTrue(shadowOf((WebView) answer.getCurrentView()).getLastLoadedUrl().endsWith("Q1&part=question"));
        questions.findViewById(R.id.btn_answer).performClick();
        assertTrue(shadowOf((WebView) answer.getCurrentView()).getLastLoadedUrl().endsWith("Q1&part=answer"));

        // A leftward stroke from x 300 to 50 moves to the next question; the reverse stroke below
        // goes back.
        swipe(questions, 300, 50);
        await(() -> title(questions).equals("기출문제 2/2"));
        // The switcher is looked up again so the checks read the view shown for the new question.
        answer = (ViewSwitcher) questions.findViewById(R.id.answerSwitcher);
        assertTrue(shadowOf((WebView) answer.getCurrentView()).getLastLoadedUrl().endsWith("Q2&part=question"));

        swipe(questions, 50, 300);
        await(() -> title(questions).equals("기출문제 1/2"));
    }

    static String title(QuestionActivity questions) {
        TextView title = (TextView) questions.findViewById(R.id.tv_apptitle);
        // An empty title while the view is missing keeps await conditions from throwing.
        return title == null ? "" : title.getText().toString();
    }

    /** A horizontal stroke over the question page, from x1 to x2. */
    static void swipe(QuestionActivity questions, float x1, float x2) {
        View page = questions.findViewById(R.id.answerSwitcher);
        // Climbs from the switcher to the enclosing GestureOverlayView, which receives the stroke;
        // the switcher must sit inside one.
        while (!(page instanceof GestureOverlayView)) {
            page = (View) page.getParent();
        }
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 200, 0));
        // Ten moves, 10ms apart, step evenly along x at y 200; for 300 to 50 they go 275, 250,
        // ..., 50, and the up event follows at 120ms.
        for (int i = 1; i <= 10; i++) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, 200, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, 200, 0));
        // Idling for a second of clock time lets delayed work from the gesture run before the
        // title is polled.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }
}
