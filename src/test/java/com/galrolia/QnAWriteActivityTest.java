package com.galrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.galrolia.adapter.DBmanager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(GalroliaTestRunner.class)
public class QnAWriteActivityTest {

	QnAWriteActivity open() {
		SQLiteDatabase db = new DBmanager(RuntimeEnvironment.getApplication(), "UserInfo.db").getWritableDatabase();
		db.execSQL("insert into userinfo (mno, userid, autochk, userpw) values ('7', 'tester', 1, 'pw')");
		db.close();
		return Robolectric.buildActivity(QnAWriteActivity.class).setup().get();
	}

	@Test
	public void emptyTitleOrContentIsRefused() {
		QnAWriteActivity form = open();
		EditText account = form.findViewById(R.id.edit_account);
		assertEquals("tester", account.getText().toString());
		assertFalse(account.isEnabled());

		form.findViewById(R.id.btn_rightmenu).performClick();
		assertEquals("제목을 입력해주세요.", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.edit_subject)).setText("재생이 멈춰요");
		form.findViewById(R.id.btn_rightmenu).performClick();
		assertEquals("내용을 입력해주세요.", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}
}
