/*
 * Opens WebViewActivity on the Q&A address with a title, then feeds URLs to the page's
 * WebViewClient as taps would and checks each outcome: the header text, the URL loaded, a
 * right-menu button shown only on the complaint list that leads to QnAWriteActivity, and a tel
 * link handed to another app.
 */
package com.galrolia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galrolia.common.Constants;
import com.galrolia.common.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(GalroliaTestRunner.class)
public class WebViewActivityTest {

	@Test
	public void showsThePageAndTheInquiryListOffersTheQuestionForm() {
		// The activity takes the page to load from the "url" extra and its header text from
		// "title"; both are read back below.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("url", Constants.qnaUrl).putExtra("title", "문의하기");
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView webView = page.findViewById(R.id.webView);
		View qnaButton = page.findViewById(R.id.btn_rightmenu);

		assertEquals("문의하기", ((TextView) page.findViewById(R.id.tv_apptitle)).getText().toString());
		assertEquals(Constants.qnaUrl, shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.GONE, qnaButton.getVisibility());

		// links tapped on the page
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://api.service.example/counsel/complainList.html");
		assertEquals(View.VISIBLE, qnaButton.getVisibility());
		assertEquals("http://api.service.example/counsel/complainList.html", shadowOf(webView).getLastLoadedUrl());
		qnaButton.performClick();
		assertEquals(QnAWriteActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		// The customer phone link is not loaded in the page: it leaves as an ACTION_VIEW intent
		// carrying the same URI.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, Constants.tel_customer);
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals(Uri.parse(Constants.tel_customer), dial.getData());

		// Moving on to the FAQ page hides the button again, so the button follows each page
		// loaded.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, Constants.faqUrl);
		assertEquals(View.GONE, qnaButton.getVisibility());
		assertEquals(Constants.faqUrl, shadowOf(webView).getLastLoadedUrl());
	}
}
