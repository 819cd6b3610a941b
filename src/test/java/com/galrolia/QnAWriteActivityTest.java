package com.galrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(GalroliaTestRunner.class)
public class QnAWriteActivityTest {

	QnAWriteActivity open() {
		Steps.newProcess();
		Steps.sql(RuntimeEnvironment.getApplication(), "insert into userinfo (mno, userid, autochk, userpw) values ('1001', 'test01', 1, 'pass1234')");
		return Robolectric.buildActivity(QnAWriteActivity.class).setup().get();
	}

	@Test
	public void emptyTitleOrContentIsRefused() {
		QnAWriteActivity form = open();
		EditText account = form.findViewById(R.id.edit_account);
		assertEquals("test01", account.getText().toString());
		assertFalse(account.isEnabled());

		form.findViewById(R.id.btn_rightmenu).performClick();
		assertEquals("제목을 입력해주세요.", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.edit_subject)).setText("재생이 멈춰요");
		form.findViewById(R.id.btn_rightmenu).performClick();
		assertEquals("내용을 입력해주세요.", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}
}
