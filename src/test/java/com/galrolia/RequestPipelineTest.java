/*
 * Calls the app's Adapter directly and checks what its callback receives. A reply arrives as a
 * parsed Version, a refused connection or error status as null, and a login as an ApiResult whose
 * cookies then appear in any new HttpHelper. Each callback only appends to replies, and reply
 * waits for the list to fill, requires exactly one entry and removes it. Every call must therefore
 * answer exactly once. The server starts once for the class.
 */
package com.galrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.galrolia.adapter.Adapter;
import com.galrolia.adapter.HttpHelper;
import com.galrolia.common.Constants;
import com.galrolia.container.ApiResult;
import com.galrolia.container.Version;

import org.apache.http.cookie.Cookie;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Server calls through the app's Adapter: parsed replies, failed calls, the shared session cookies. */
@RunWith(GalroliaTestRunner.class)
public class RequestPipelineTest {
	Context app = RuntimeEnvironment.getApplication();
	/**
	 * Filled only by the callbacks and drained one entry at a time by reply.
	 */
	List<Object> replies = new ArrayList<Object>();

	@BeforeClass
	public static void startServer() {
		StandInServer.start();
	}

	/** Waits for the one reply that onResponseReceived gets. */
	Object reply() throws InterruptedException {
		Steps.await(() -> !replies.isEmpty());
		assertEquals(1, replies.size());
		return replies.remove(0);
	}

	@Test
	public void versionReplyArrivesParsed() throws Exception {
		// A nonzero first argument is recorded as a string, so the Version cast below fails
		// instead of passing silently.
		new Adapter().Version(app, (api, body) -> replies.add(api == 0 ? body : "api " + api));
		Version version = (Version) reply();
		assertEquals("5.29", version.version);
		assertEquals(0, version.servercheck);
	}

	@Test
	public void failedCallsArriveAsNull() throws Exception {
		// Constants.verUrl is a shared static, so it is restored in finally even when an assertion
		// fails.
		String verUrl = Constants.verUrl;
		try {
			// no server on that port: null, and the no-connection toast
			Constants.verUrl = "http://127.0.0.1:9/";
			// String.valueOf turns a null body into the text "null", so a failed call still adds
			// exactly one entry.
			new Adapter().Version(app, (api, body) -> replies.add(String.valueOf(body)));
			assertEquals("null", reply());
			assertEquals("인터넷에 연결할 수 없습니다.", ShadowToast.getTextOfLatestToast());

			// the server answers 404 (the query takes the API's path, so the server sees "/missing")
			Constants.verUrl = "http://api.service.example/missing?path=";
			new Adapter().Version(app, (api, body) -> replies.add(String.valueOf(body)));
			assertEquals("null", reply());
		} finally {
			Constants.verUrl = verUrl;
		}
	}

	@Test
	public void loginCookiesReachEveryHttpHelper() throws Exception {
		// Cookies are cleared first so that only this login's cookies can be found. Reading them
		// from a fresh HttpHelper shows that the cookie store is shared between instances.
		new HttpHelper().clearCookie();
		new Adapter().Login("test01", "pass1234", "token", app, (api, body) -> replies.add(body));
		assertEquals("OK", ((ApiResult) reply()).result);

		String uid = null;
		for (Cookie cookie : new HttpHelper().getCookies()) {
			if (cookie.getName().equals("PASSONE_UID")) uid = cookie.getValue();
		}
		assertEquals("test01", uid);

		// Clearing through one instance empties what every later instance sees, which leaves no
		// session behind for other tests.
		new HttpHelper().clearCookie();
		assertEquals(0, new HttpHelper().getCookies().size());
	}
}
