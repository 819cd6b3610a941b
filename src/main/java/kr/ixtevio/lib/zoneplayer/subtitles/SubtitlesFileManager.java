package kr.ixtevio.lib.zoneplayer.subtitles;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;

/**
 * Fetches streamed contents' subtitles files into the cache and deletes them afterwards.
 */
public class SubtitlesFileManager {

    private final ArrayList<File> mCacheFiles = new ArrayList<>();

    public SubtitlesFileManager(Context context) {
    }

    public File createCacheFile(Context context, String url) {
        File dir = new File(context.getCacheDir(), "subtitles");
        dir.mkdirs();
        File file = new File(dir, Integer.toHexString(url.hashCode()) + ".smi");
        mCacheFiles.add(file);
        return file;
    }

    /** 0 when the file was fetched and saved, else the HTTP status, or -1 without response. */
    public int getSubtitlesFile(String url, File target) {
        SimpleHttpResponse response = HttpUtil.with().get(url, null, null, null);
        if (response == null) {
            return -1;
        }
        if (response.getStatusCode() >= 400) {
            return response.getStatusCode();
        }
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(response.getHttpResponseBody());
            return 0;
        } catch (IOException e) {
            Lib.log("SubtitlesFileManager: " + e);
            return -1;
        }
    }

    public void deleteCacheFile() {
        for (File file : mCacheFiles) {
            file.delete();
        }
        mCacheFiles.clear();
    }
}
