/*
 * Routes a download link or a notification tap to the matching box and finishes at once, with no
 * layout of its own. For a link, the whole intent is stored in SharedPreferences as an intent URI
 * string, and the flag comes from its info-url through DownloadManager6.getFlag. For a
 * notification tap, the flag is read straight from the link. It then sets noticlick and opens the
 * free box for "b" and the paid box for anything else.
 */
package com.galrolia.zoonplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galrolia.R;

import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * Opens the "download in progress" tab of the box. A download link
 * (<scheme_kg>://<host_download>?...) is kept as the pending request, which the box hands to the
 * tab; the download notification (<scheme_kg>://<host_download_working>?flag=a|b) only opens the tab.
 */
public class DownloadRequestActivity extends Activity {

    private static final String PREFS = "zoonplayer_download";
    private static final String KEY_DOWNLOAD_REQ = "download_req";

    /**
     * Returns an empty string when nothing has been stored.
     */
    public static String getDownloadReq(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DOWNLOAD_REQ, "");
    }

    public static void setDownloadReq(Context context, String downloadReq) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_DOWNLOAD_REQ, downloadReq).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri data = getIntent().getData();
        if (data != null) {
            String flag;
            if (StringUtil.equals(data.getHost(), getString(R.string.host_download))) {
                // URI_INTENT_SCHEME keeps the data and the extras in the string, so
                // Intent.parseUri can rebuild the same intent later.
                setDownloadReq(getApplicationContext(), getIntent().toUri(Intent.URI_INTENT_SCHEME));
                flag = DownloadManager6.getFlag(data.getQueryParameter("info-url"));
            } else {
                // A link with no flag gives null, which opens the paid box.
                flag = data.getQueryParameter("flag");
            }

            DownloadManager6.noticlick = true;
            Intent box = new Intent(this, StringUtil.equals(flag, "b") ? ZoonPlayerFreeMainActivity.class : ZoonPlayerMainActivity.class);
            box.setData(Uri.parse(getString(R.string.scheme_kg) + "://" + getString(R.string.host_download_working)));
            // CLEAR_TOP with SINGLE_TOP brings a running box to the front, closing what is above
            // it, instead of stacking a second copy.
            box.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(box);
        }
        // Finishes in every case, including when the intent carries no data.
        finish();
    }
}
