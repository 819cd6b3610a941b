/*
 * Checks QnAWriteActivity, the question form. The account field shows the logged-in user and
 * cannot be edited. An empty title or body is refused with a toast before anything is sent. A
 * complete form posts in the background behind a wait dialog and then finishes. open runs
 * Steps.newProcess and writes member 1001's login before building the form, so each test starts
 * logged in. The posted question is confirmed by fetching Constants.qnaUrl with that user's
 * cookies and finding its title in the page.
 */
package com.galrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import com.galrolia.common.Constants;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;

@RunWith(GalroliaTestRunner.class)
public class QnAWriteActivityTest {

	QnAWriteActivity open() {
		Steps.newProcess();
		Steps.logIn(RuntimeEnvironment.getApplication(), "1001", "test01");
		return Robolectric.buildActivity(QnAWriteActivity.class).setup().get();
	}

	@Test
	public void emptyTitleOrContentIsRefused() {
		QnAWriteActivity form = open();
		EditText account = form.findViewById(R.id.edit_account);
		assertEquals("test01", account.getText().toString());
		assertFalse(account.isEnabled());

		// The title is checked before the body, so an empty form reports the missing title first.
		form.findViewById(R.id.btn_rightmenu).performClick();
		assertEquals("제목을 입력해주세요.", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.edit_subject)).setText("재생이 멈춰요");
		form.findViewById(R.id.btn_rightmenu).performClick();
		assertEquals("내용을 입력해주세요.", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}

	@Test
	public void questionIsPostedAndTheFormCloses() throws Exception {
		StandInServer.start();
		QnAWriteActivity form = open();
		((Spinner) form.findViewById(R.id.spinner_kind)).setSelection(1);
		((EditText) form.findViewById(R.id.edit_subject)).setText("재생이 멈춰요");
		((EditText) form.findViewById(R.id.edit_contents)).setText("강의 재생 중 화면이 멈춥니다.");
		form.findViewById(R.id.btn_rightmenu).performClick();
		// the request runs off the UI thread while the wait dialog shows
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The dialog and the disabled button are checked right after the click, while the request
		// is still pending.
		assertFalse(form.findViewById(R.id.btn_rightmenu).isEnabled());
		Steps.await(() -> form.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// the question shows in the user's inquiry list
		HttpURLConnection page = (HttpURLConnection) new URL(Constants.qnaUrl).openConnection();
		// The cookies name the same user and member as the login in open, so the page lists that
		// user's questions.
		page.setRequestProperty("Cookie", "PASSONE_UID=test01; PASSONE_IDX=1001");
		String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(html.contains("재생이 멈춰요"));
	}
}
