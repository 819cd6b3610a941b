/*
 * A screen that loads one page in a WebView, with a back button and an optional inquiry button.
 * onCreate reads the extras, sets up the title bar and hands navigation to CustomWebViewClient,
 * which receives this activity. showQnaButton and hideQnaButton are public and take effect
 * whenever they are called. Clicks from both title buttons come back to onClick.
 */
package com.galrolia.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galrolia.QnAWriteActivity;
import com.galrolia.R;

/**
 * Shows the web page of the "url" extra under the "title" extra, through CustomWebViewClient.
 * Without a url it opens the site's main page. On the 1:1 inquiry list the title bar shows the
 * button that opens QnAWriteActivity.
 */
public class WebViewActivity extends IntentModelActivity {
	WebView webView;
	ImageButton btn_qna;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		String url = getIntent().getStringExtra("url");
		String title = getIntent().getStringExtra("title");
		// An absent or empty extra falls back to Constants.mainUrl.
		if (url == null || url.length() == 0)
			url = Constants.mainUrl;

		((TextView) findViewById(R.id.tv_apptitle)).setText(title == null ? "" : title);
		findViewById(R.id.btn_back).setOnClickListener(this);

		btn_qna = (ImageButton) findViewById(R.id.btn_rightmenu);
		btn_qna.setImageResource(R.drawable.btn_t_qnaadd);
		btn_qna.setOnClickListener(this);
		// Uses GONE rather than INVISIBLE, so the hidden button takes no room in the title bar.
		hideQnaButton();

		webView = (WebView) findViewById(R.id.webView);
		// JavaScript is on for every page this screen opens.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new CustomWebViewClient(this));
		webView.loadUrl(url);
	}

	public void showQnaButton() {
		btn_qna.setVisibility(View.VISIBLE);
	}

	public void hideQnaButton() {
		btn_qna.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_rightmenu:
				// Opens the inquiry form on top, leaving this page in the back stack.
				startActivity(new Intent(this, QnAWriteActivity.class));
				break;
		}
	}
}
