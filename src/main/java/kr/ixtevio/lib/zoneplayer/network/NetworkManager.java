package kr.ixtevio.lib.zoneplayer.network;

import android.content.Context;

import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;

/**
 * Synchronous GET requests with the session cookie.
 */
public class NetworkManager {

    public NetworkManager(Context context) {
    }

    /** The response body, or null when no response came. */
    public String httpGet(String url, String cookie) {
        SimpleHttpResponse response = HttpUtil.with().get(url, null, null, cookie);
        return response != null ? response.getHttpResponseBodyAsString() : null;
    }
}
