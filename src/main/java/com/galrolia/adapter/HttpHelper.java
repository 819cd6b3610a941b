/*
 * Sends the app's form POSTs to the server over Apache HttpClient and keeps the session cookies
 * those calls depend on. Each instance builds its own client and thread-safe connection manager
 * but plugs in the one static cookie store. A cookie set by any reply, or by updateCookies,
 * therefore goes out with every later request from any instance. Callers use post for the calls,
 * getCookies, clearCookie and updateCookies for the session, and shutdownConnectionManager to
 * release this instance's pooled connections once it is done.
 */
package com.galrolia.adapter;

import com.galrolia.common.Constants;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HTTP client of the server calls. Every instance shares one cookie store, so the session
 * cookies set by the login reply are sent by every screen's requests.
 */
@SuppressWarnings("deprecation")
public class HttpHelper {
	/**
	 * Static, so it outlives each helper; clearCookie on any instance ends the session for all of
	 * them.
	 */
	private static final BasicCookieStore _cookieStore = new BasicCookieStore();

	private DefaultHttpClient _client;

	public HttpHelper() {
		HttpParams params = new BasicHttpParams();
		// A call waits 10 s to connect and tolerates 30 s of read silence before it fails with an
		// IOException.
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 30000);

		_client = new DefaultHttpClient(new ThreadSafeClientConnManager(SchemeRegistryFactory.createDefault()), params);
		_client.setCookieStore(_cookieStore);
	}

	/**
	 * Sends params as a UTF-8 form POST and returns the body. A reply other than 200 throws
	 * HttpResponseException with its status code.
	 */
	public String post(String uri, Map<String, String> params) throws IOException {
		HttpPost post = new HttpPost(uri);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// A null map throws NullPointerException here; an empty map sends an empty form.
		for (Map.Entry<String, String> e : params.entrySet()) {
			pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		post.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));

		HttpResponse response = _client.execute(post);
		// The body is read before the status check, which consumes the entity and frees the pooled
		// connection even when the call then throws.
		String body = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		int status = response.getStatusLine().getStatusCode();
		if (status != HttpStatus.SC_OK) {
			throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
		}
		return body;
	}

	public List<Cookie> getCookies() {
		return _cookieStore.getCookies();
	}

	public void clearCookie() {
		_cookieStore.clear();
	}

	/**
	 * Sets (or replaces) a session cookie for the API server.
	 */
	public void updateCookies(String name, String value) {
		BasicClientCookie cookie = new BasicClientCookie(name, value);
		// The cookie's domain is the host of Constants.baseUrl, so it goes only to that host. A
		// cookie already in the store with the same name, domain and path is replaced.
		cookie.setDomain(URI.create(Constants.baseUrl).getHost());
		cookie.setPath("/");
		_cookieStore.addCookie(cookie);
	}

	public void shutdownConnectionManager() {
		// Only this instance's connections close, and the shared cookie store keeps its cookies;
		// this instance can't post afterwards.
		_client.getConnectionManager().shutdown();
	}
}
