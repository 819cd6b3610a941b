/*
 * Collects an inquiry (subject, body, a category from a fixed spinner list and an account ID) and
 * posts it with device and app details to a web endpoint. onCreate wires the views, fills the
 * account from CUser.userid unless the user is a guest, and makes the header's right button check
 * that the three text fields are non-blank before calling uploadImprove. uploadImprove disables
 * that button, shows a wait dialog and sends the form on a background thread. The JSON reply is
 * parsed into a map and, back on the UI thread, either closes the screen or toasts the server
 * message. A shared Runnable then re-enables the button and dismisses the dialog.
 */
package com.galrolia;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrolia.adapter.APIAgent;
import com.galrolia.adapter.WaitDialog;
import com.galrolia.common.CUser;
import com.galrolia.common.IntentModelActivity;
import com.galrolia.common.Util;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;

public class QnAWriteActivity extends IntentModelActivity implements
		AdapterView.OnItemSelectedListener {
	EditText subject;
	EditText contents;
	Spinner spinner_kind;
	EditText account;

	WaitDialog progressDialog;

	/**
	 * The spinner shows these entries in this order, and the selected position plus one is sent as
	 * the category, so the first entry goes out as 1 and the last as 4.
	 */
	private String[] kinds = { "App강제종료", "재생관련 문의", "사용가능 기종문의", "개선제안" };

	ArrayAdapter<String> kindAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_qnawrite);

		((TextView) findViewById(R.id.tv_apptitle)).setText("문의등록");

		loadUserInfo();

		subject = (EditText) findViewById(R.id.edit_subject);
		contents = (EditText) findViewById(R.id.edit_contents);
		account = (EditText) findViewById(R.id.edit_account);

		spinner_kind = (Spinner) findViewById(R.id.spinner_kind);
		spinner_kind.setPrompt("문의종류");

		kindAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
				kinds);

		spinner_kind.setAdapter(kindAdapter);
		spinner_kind.setOnItemSelectedListener(this);

		// The filter applies to every edit of the field, including the setText calls below.
		account.setFilters(new InputFilter[] { filterAlphaNum });

		// guests and users without an id have to type the account themselves
		if (CUser.userid.length() == 0 || CUser.userid.equals("mobileguest")) {
			account.setText("");
			account.requestFocus();
		} else {
			account.setText(CUser.userid);
			// A signed-in user cannot edit the field, so the request always carries their own id.
			account.setEnabled(false);

		}

		findViewById(R.id.btn_rightmenu).setVisibility(View.VISIBLE);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		((ImageView) findViewById(R.id.btn_rightmenu))
				.setImageResource(R.drawable.btn_t_qnaadd);
		findViewById(R.id.btn_rightmenu).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The checks run in order and stop at the first blank field, so only one
						// prompt is shown per tap.
						if (subject.getText().toString().trim().length() == 0) {
							Util.ToastMessage(self, "제목을 입력해주세요.");
						} else if (contents.getText().toString().trim()
								.length() == 0) {
							Util.ToastMessage(self, "내용을 입력해주세요.");
						} else if (account.getText().toString().trim()
								.length() == 0) {
							Util.ToastMessage(self, "계정 ID를 입력해주세요.");
						} else {
							uploadImprove();

						}

					}
				});
	}

	public void uploadImprove() {

		// While the button is disabled, further taps cannot start a second request alongside the
		// running one; only the done Runnable turns it back on.
		findViewById(R.id.btn_rightmenu).setEnabled(false);

		// a wait dialog cancelled with back is shown anew
		if (progressDialog == null || !progressDialog.isShowing())
			progressDialog = WaitDialog.show(this, "", "", true, true, null);

		final APIAgent apiService = new APIAgent(self);

		PackageManager pm = QnAWriteActivity.this.getPackageManager();
		PackageInfo pi = null;

		// the button comes back and the wait dialog goes once the request has ended
		final Runnable done = new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.btn_rightmenu).setEnabled(true);

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		};

		// This is the same check as the button's. On failure, done runs at once so the button is
		// re-enabled and the dialog closed without any request being sent.
		if (account.getText().toString().trim().length() < 1) {
			Util.ToastMessage(this, "계정 ID를 입력해 주세요.");
			done.run();
		} else {

			// The id is taken as typed, without the trim used in the checks.
			final String uid = account.getText().toString();

			try {
				pi = pm.getPackageInfo(this.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			// The inner Runnable needs a final reference, so the looked-up PackageInfo is copied
			// here.
			final PackageInfo info = pi;

			// the request runs on its own thread; its answer is handled on the UI thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The subject, contents and spinner views are read from this worker thread at
					// send time, not when the button was tapped.
					try {

						Util.debug(String
								.format("https://service.example/mobile/V3/deviceInfoAct.php?uid=%s&division=%s&title=%s&contents=%s&osVersion=%s&appVersion=%s&deviceModel=%s&mode=%s&email=%s&category=%d",
										uid, getString(R.string.api_prefix),
										subject.getText(), contents.getText(),
										android.os.Build.VERSION.RELEASE,
										info.versionName, android.os.Build.MODEL, "1",
										CUser.device_token,
										spinner_kind.getSelectedItemPosition() + 1));

						// A blocking POST whose arguments alternate between field name and value.
						// For example, with the third spinner entry selected, category is sent as
						// "3".
						String html = apiService.requestPostWithURL(
								"https://service.example/mobile/V3/deviceInfoAct.php",
								"uid",
								uid,
								"division",
								getString(R.string.api_prefix),
								"title",
								subject.getText().toString(),
								"contents",
								contents.getText().toString(),
								"osVersion",
								android.os.Build.VERSION.RELEASE,
								"appVersion",
								info.versionName,
								"deviceModel",
								android.os.Build.MODEL,
								"mode",
								"1",
								"email",
								CUser.device_token,
								"category",
								String.valueOf(spinner_kind.getSelectedItemPosition() + 1));

						ObjectMapper oMapper = new ObjectMapper();

						// The reply must be a JSON object; anything else makes readValue throw an
						// IOException, which is handled below.
						final Map<String, String> map = oMapper.readValue(html, Map.class);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The check uses contains, so any result text that includes "OK"
								// counts as success and closes the screen.
								if (map.get("result").toString().contains("OK")) {
									finish();

								} else {
									Util.ToastMessage(self, map.get("message").toString());
								}
							}
						});
					} catch (ClientProtocolException e) {
						// ClientProtocolException is a subclass of IOException and is caught
						// first, so a protocol error is only logged and shows no toast.
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						// a failed request answers with the alert text, which is no JSON
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Util.ToastMessage(self, getString(R.string.api_http_alert));
							}
						});
					}

					// This is reached after success and after either caught exception, so the
					// button and dialog are restored in all three cases.
					runOnUiThread(done);
				}
			}).start();

		}

	}

	/**
	 * The selection is not tracked here; uploadImprove reads the spinner position when it sends.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	// accepts only latin letters and digits
	protected InputFilter filterAlphaNum = new InputFilter() {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
			// The source is only the inserted chunk, so pasting "ab-1" rejects the whole chunk,
			// not just the dash. A deletion has an empty source, which fails the pattern, but
			// replacing it with empty text still lets the deletion through.
			if (!ps.matcher(source).matches()) {
				return "";
			}
			return null;
		}
	};

}
