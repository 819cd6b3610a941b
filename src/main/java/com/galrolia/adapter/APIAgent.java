/*
 * Sends HTTP GET and form-encoded POST requests through one DefaultHttpClient and returns each
 * response body as a string. Failures during a request are not thrown. They come back as a short
 * error string or the localized alert text in place of the body, so callers must compare the
 * returned text to tell errors from data.
 */
package com.galrolia.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.StrictMode;

import com.galrolia.R;
import com.galrolia.common.Constants;
import com.galrolia.common.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class APIAgent {

	private final Context context;
	private DefaultHttpClient client;

	private Thread worker;
	private Handler handler;
	private Runnable completeCallback;
	private boolean stopFlag;

	public APIAgent(Context context) {
		this.context = context;

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		client = new DefaultHttpClient();
		HttpParams httpParameters = new BasicHttpParams();
		// The connect and read timeouts are both 1000 ms, so a slow server fails the request after
		// one second.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 1000);
		HttpConnectionParams.setSoTimeout(httpParameters, 1000);
		client.setParams(httpParameters);
	}

	public String requestWithPath(String path, Object... params) throws IOException {
		return requestWithURL(buildURL(path, params));
	}

	public String requestWithURL(String url) throws IOException,
			ClientProtocolException {
		// All spaces are stripped before sending, including any inside the query.
		url = url.replaceAll(" ", "");

		try {
			HttpGet httpGet = new HttpGet(url );
			HttpResponse httpResponse = client.execute(httpGet);

			Util.debug(url);
			ByteArrayOutputStream pageData = new ByteArrayOutputStream();
			InputStream instream = httpResponse.getEntity().getContent();

			byte[] buffer = new byte[8192];
			int len;
			// Copies the body in 8 KB chunks until the stream reports its end.
			while ((len = instream.read(buffer)) > 0) {
				pageData.write(buffer, 0, len);
			}
			instream.close();
			pageData.flush();
			pageData.close();

			Util.debug(pageData.toString("UTF-8"));
			return pageData.toString("UTF-8");
		} catch (Exception e) {
			// Errors are mapped to strings: a message containing Socket closed gives Socket error,
			// Request aborted gives Request error, and anything else, including a response with no
			// entity, gives the alert text.
			Util.debug(e.toString());
			if (e.toString().contains("Socket closed")) {
				return "Socket error";
			}
			if (e.toString().contains("Request aborted")) {
				return "Request error";
			}
			return String.format("%s", context.getText(R.string.api_http_alert));
		}
	}

	public static String BASE_URL_FORMAT = "http://api.service.example/%s/%s/";

	public String buildURL(String urlFormat, Object... params) {
		try {
			for (int i = 0; i < params.length; i++) {
				// Encodes each param in place, so an array passed by the caller is changed; for
				// example a b becomes a+b before being formatted in and prefixed with
				// Constants.baseUrl. A null param throws out of this method.
				params[i] = URLEncoder.encode(params[i].toString(), "UTF-8");
			}
			
			urlFormat = Constants.baseUrl + String.format(urlFormat, params);

		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by Java, so this wrap only satisfies the checked
			// exception.
			throw new RuntimeException(e);
		}
		return urlFormat;
	}

	public String requestPostWithURL(String url, String... params)
			throws IOException, ClientProtocolException {
		try {
			HttpPost post = new HttpPost(url);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			// params alternate between key and value
			for (int i = 0; i < params.length; i+=2) {
				// An odd count makes params[i+1] out of range; the catch below turns that into the
				// alert text.
				pairs.add(new BasicNameValuePair(params[i], params[i+1]));
			}
			post.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));

			HttpResponse httpResponse = this.client.execute(post);
			InputStream is = httpResponse.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Each line is rejoined with a trailing newline, so a non-empty result always ends
				// in one.
				sb.append(line + "\n");
			}
			is.close();
			
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return String.format("%s", context.getText(R.string.api_http_alert));
		}
	}

	public List<Cookie> getCookies() {
		// Cookies from earlier responses stay in this client's store and are sent with later
		// requests on the same agent until clearCookie empties it.
		return this.client.getCookieStore().getCookies();
	}

	public void clearCookie() {
		this.client.getCookieStore().clear();
	}
}
