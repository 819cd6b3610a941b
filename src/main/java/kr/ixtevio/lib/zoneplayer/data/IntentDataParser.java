/*
 * Turns a player link or a JSON string into ZonePlayerData, reporting every failure to the
 * listener and returning null. With the Intent constructor, parseIntentData either decodes the
 * JSON from the link's query or fetches it from info-url, and then hands it to parseStringData.
 * With the String constructor, parseStringData is called directly. mJson is the state shared by
 * those steps, so it must be set before parseStringData runs. readLists is static and fills the
 * three lists from any content JSONObject.
 */
package kr.ixtevio.lib.zoneplayer.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * Reads what to play from a player link or from a content-info answer.
 * <p>
 * {@code <scheme_kg>://<host_player>?site-id=&info-url=&cookie=&data=}: the content info is requested
 * from info-url (with site-id and data, and the cookie). {@code <scheme_kg>://<host_download_play>?<JSON>}:
 * the URL-encoded content info itself. Both hold the same JSON: "code" ("0": refused, with "message"),
 * the ids, "mrl", the times, the LMS and DRM settings and the subtitles, bookmark and index lists.
 * Runs network requests, so it is called off the main thread.
 */
public class IntentDataParser {

    private final Context mContext;
    private final IntentDataParserListener mListener;
    /**
     * Null when the String constructor was used; parseIntentData then fails with invalid data.
     */
    private Intent mIntent;
    private String mJson;

    public IntentDataParser(Context context, Intent intent, IntentDataParserListener listener) {
        mContext = context;
        mIntent = intent;
        mListener = listener;
    }

    public IntentDataParser(Context context, String json, IntentDataParserListener listener) {
        mContext = context;
        mJson = json;
        mListener = listener;
    }

    /** The content to play, or null (the listener has been told why). */
    public ZonePlayerData parseIntentData() {
        Uri uri = mIntent != null ? mIntent.getData() : null;
        if (uri == null) {
            mListener.onParseFail(R.string.dialog_message_invalid_data);
            return null;
        }

        // Download-play links carry the JSON in the query. The raw encoded query is decoded once,
        // which also turns '+' into a space.
        if (StringUtil.equals(uri.getHost(), mContext.getString(R.string.host_download_play))) {
            try {
                mJson = URLDecoder.decode(uri.getEncodedQuery(), "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException | NullPointerException e) {
                mListener.onParseFail(R.string.dialog_message_invalid_data);
                return null;
            }
            // No fallback cookie is passed, so data.cookie can come only from the JSON.
            return parseStringData(null);
        }

        // getQueryParameter returns values already decoded, and null when the key is absent.
        String infoURL = uri.getQueryParameter("info-url");
        String cookie = uri.getQueryParameter("cookie");
        if (StringUtil.isBlank(infoURL)) {
            mListener.onParseFail(R.string.dialog_message_invalid_data);
            return null;
        }

        HashMap<String, String> params = new HashMap<>();
        try {
            // A missing site-id or data is sent as an empty string rather than left out.
            params.put("site-id", encode(uri.getQueryParameter("site-id")));
            params.put("data", encode(uri.getQueryParameter("data")));
        } catch (UnsupportedEncodingException e) {
            mListener.onParseFail(R.string.dialog_message_invalid_data);
            return null;
        }
        // The response is returned directly, so this waits on the calling thread for the answer.
        SimpleHttpResponse response = HttpUtil.with().get(infoURL, null, params, cookie);
        // No response, or one without a body, is reported as no response rather than as invalid
        // data.
        if (response == null || response.getHttpResponseBody() == null) {
            mListener.onParseFail(R.string.dialog_no_response);
            return null;
        }
        mJson = response.getHttpResponseBodyAsString();
        // The link's cookie is the fallback for JSON that has no cookie key.
        return parseStringData(cookie);
    }

    /** Parses the JSON given to the constructor; cookie is used when the JSON has none. */
    public ZonePlayerData parseStringData(String cookie) {
        try {
            JSONObject json = new JSONObject(mJson);
            // A missing code counts as "1", so only an explicit "0" refuses. The server's message
            // then goes through onParseMessage with id 0, and falls back to the invalid-data text
            // when absent.
            String code = json.optString("code", "1");
            if (StringUtil.equals(code, "0")) {
                mListener.onParseMessage(0, json.optString("message", mContext.getString(R.string.dialog_message_invalid_data)));
                return null;
            }

            ZonePlayerData data = new ZonePlayerData();
            data.siteID = optString(json, "site-id");
            data.userID = optString(json, "user-id");
            data.courseID = optString(json, "course-id");
            data.lectureID = optString(json, "lecture-id");
            data.fileID = optString(json, "file-id");
            // A cookie key in the JSON wins over the link's cookie, even when its value is empty.
            data.cookie = json.has("cookie") ? json.getString("cookie") : cookie;
            data.mrl = optString(json, "mrl");
            data.playTitle = optString(json, "play-title");
            data.playCurTime = optString(json, "play-cur-time");
            data.studyTime = optString(json, "study-time");
            data.progressTime = optString(json, "progress-time");
            data.durationTime = optString(json, "duration-time");
            data.extInfo = optString(json, "ext-info");
            data.tcd = optString(json, "tcd");
            data.lmsURL = optString(json, "lms-url");
            data.lmsTime = optString(json, "lms-time");
            data.drmURL = optString(json, "drm-url");
            data.drmTime = optString(json, "drm-time");
            data.reqVersion = optString(json, "req-version");
            data.requestNextURL = optString(json, "request-next-url");
            data.requestPrevURL = optString(json, "request-prev-url");
            // Both values default to 0 when the key is absent or holds no number.
            data.nextVisibleTime = json.optInt("next-visible-time", 0);
            data.subtitlesIndex = json.optInt("subtitles-index", 0);
            // "1" or "true" turns a flag on; a JSON boolean true also counts, because optString
            // turns it into "true".
            data.offRatePlay = isTrue(json, "offrate-play");
            data.captureOn = isTrue(json, "capture-on");

            // A list entry that is not a JSON object throws JSONException and fails the whole
            // parse.
            readLists(json, data.arrayListSubtitles, data.arrayListBookmark, data.arrayListIndex);

            // mrl is the only required field; every other string field may stay null.
            if (StringUtil.isBlank(data.mrl)) {
                mListener.onParseFail(R.string.dialog_message_invalid_data);
                return null;
            }
            return data;
        } catch (JSONException | NullPointerException e) {
            mListener.onParseFail(R.string.dialog_message_invalid_data);
            return null;
        }
    }

    /** The subtitles, bookmark and index lists of a content's JSON, added to the given lists. */
    public static void readLists(JSONObject json, ArrayList<SubtitlesData> subtitlesList, ArrayList<BookmarkData> bookmarkList,
                                 ArrayList<IndexData> indexList) throws JSONException {
        JSONArray subtitles = json.optJSONArray("subtitles-list");
        // A missing or non-array key gives null from optJSONArray, and the loop condition then
        // skips it, leaving the list unchanged.
        for (int i = 0; subtitles != null && i < subtitles.length(); i++) {
            JSONObject item = subtitles.getJSONObject(i);
            SubtitlesData subtitlesData = new SubtitlesData();
            subtitlesData.subtitlesTitle = optString(item, "subtitles-title");
            subtitlesData.subtitlesURL = optString(item, "subtitles-url");
            subtitlesData.subtitlesPath = optString(item, "subtitles-path");
            subtitlesData.subtitlesCharSet = optString(item, "subtitles-charset");
            // Entries are appended, so items already in the given lists are kept.
            subtitlesList.add(subtitlesData);
        }

        JSONArray bookmarks = json.optJSONArray("bookmark-list");
        for (int i = 0; bookmarks != null && i < bookmarks.length(); i++) {
            JSONObject item = bookmarks.getJSONObject(i);
            BookmarkData bookmarkData = new BookmarkData();
            bookmarkData.title = optString(item, "title");
            // Bookmarks use the key time, while index entries use start-time.
            bookmarkData.startTime = optString(item, "time");
            bookmarkData.flag = optString(item, "flag");
            bookmarkList.add(bookmarkData);
        }

        JSONArray index = json.optJSONArray("index-list");
        for (int i = 0; index != null && i < index.length(); i++) {
            JSONObject item = index.getJSONObject(i);
            IndexData indexData = new IndexData();
            indexData.title = optString(item, "title");
            indexData.startTime = optString(item, "start-time");
            indexData.endTime = optString(item, "end-time");
            indexList.add(indexData);
        }
    }

    private static String optString(JSONObject json, String key) {
        // A JSON null and a missing key both give Java null; otherwise optString turns numbers and
        // booleans into their text, so 5 becomes "5".
        return json.isNull(key) ? null : json.optString(key, null);
    }

    private static boolean isTrue(JSONObject json, String key) {
        String value = optString(json, key);
        return StringUtil.equals(value, "1") || StringUtil.equals(value, "true");
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // null becomes an empty string, so the parameter is still sent. URLEncoder uses form
        // encoding, so a space becomes '+'.
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
