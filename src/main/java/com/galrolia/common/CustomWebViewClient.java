/*
 * Routes links clicked in a WebView: tel: links go to the dialer, kakaolink intents go to
 * Util.goKakaoTalk, and web pages stay in the view while the hosting WebViewActivity's Q&A button
 * is shown or hidden. Any other scheme is parsed as an Android intent URI, with a market page as
 * the fallback. A static wait dialog opens when a page starts and closes when it finishes. After
 * that, cookies are synced and .mp4 URLs go to an external player. The context is cast to
 * WebViewActivity for web links, so it must be one.
 */
package com.galrolia.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrolia.R;
import com.galrolia.adapter.HttpHelper;
import com.galrolia.adapter.WaitDialog;

import java.net.URISyntaxException;

public class CustomWebViewClient extends WebViewClient {
	Context context;
	CookieManager cookieManager;
	/**
	 * Static, so all instances share one dialog and a page start reuses a dialog that is still
	 * showing.
	 */
	protected static WaitDialog progressDialog;
	HttpHelper hh = new HttpHelper();
	
	public CustomWebViewClient(Context cx)
	{
		context = cx;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Util.debug("shouldOverride:" + url);
		// 전화걸기 Intent
		if (url.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(intent);
		}

		// kakaoLink
		else if(url.startsWith("intent:kakaolink:")) {
			Util.goKakaoTalk(context, url);
		}

		else if(url.contains("complainList.html")) {			// 1:1문의 목록에서 1:1문의 버튼 표시
			((WebViewActivity)context).showQnaButton();
			// Checked before the generic http branch, so the Q&A list URL shows the button instead
			// of hiding it.
			view.loadUrl(url);
		}

		else if (url.startsWith("http://") || url.startsWith("https://"))
		{	((WebViewActivity)context).hideQnaButton();
			view.loadUrl(url);
		}
		else
		{
			try {
		        // Opens the intent's data string with ACTION_VIEW rather than launching the parsed
		        // intent itself.
		        Uri uri = Uri.parse(Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getDataString());
		            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		        
		            return true;
		            
		        } catch (URISyntaxException e) {
		            // Not an intent uri
		        	return false;
		        } catch (ActivityNotFoundException e) {
		            // 처리할 앱이 없으면 마켓의 해당 패키지로 이동
		        	try {
		                // Parses the URL again only to read its package for the market link.
		                String packageName = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getPackage();
		                Intent intent = new Intent(Intent.ACTION_VIEW);
		                intent.setData(Uri.parse("market://details?id=" +packageName));
		                
		                context.startActivity(intent);
		                
		                return true;
		            } catch (URISyntaxException marketError) {
		            	return false;
		            }
		        }
		}
		
		// Handled branches return true so the WebView never loads the URL itself; web links load
		// through view.loadUrl above.
		return true;
	}


	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		 try {
			 // a dialog cancelled with back is shown anew
			 if(progressDialog == null || !progressDialog.isShowing()) {
				 // A new dialog is made only when none is visible, so several page starts during
				 // redirects don't stack dialogs.
				 progressDialog = WaitDialog.show(context, "", "", true, true, null);
			 }
			 
		} catch (Exception e) {	}
		
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		try{
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				// Cleared so the next onPageStarted creates a new dialog.
				progressDialog = null;
			}

			// 동영상 주소이면 플레이어 호출
			if(url.endsWith(".mp4")){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), "video/mp4");
				context.startActivity(intent);
			}

		} catch (Exception ex) { }
		// Runs even when the dismiss or player launch throws, since those exceptions are swallowed
		// above.
		CookieSyncManager.getInstance().sync();
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
		// The same toast appears for every error code and URL.
		Util.ToastMessage(context, context.getResources().getString(R.string.api_http_alert));
	}

}
