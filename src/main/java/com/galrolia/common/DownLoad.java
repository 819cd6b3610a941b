/*
 * Fetches a URL into a file on a new thread and reports the outcome through the Communicator.
 * drm_download_start clears the cancel flag and starts the thread that runs download.
 * drm_download_cancel, called from any thread, sets the flag and drops the live connection;
 * download checks the flag after connecting and before each read. Each path through download ends
 * by calling drm_download_end, or drm_download_cancel with CANCELED, ERROR_NETWORK or
 * ERROR_NO_SPACE, so the communicator must be set before start.
 */
package com.galrolia.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file on its own thread and reports progress, the end, a cancel or an error to its
 * Communicator. The callbacks come from the download thread.
 */
public class DownLoad {
	/** The free space is smaller than the file. */
	public static final int ERROR_NO_SPACE = 1000;
	/** The server or the connection failed. */
	public static final int ERROR_NETWORK = 1100;
	/** drm_download_cancel() stopped the download. */
	public static final int CANCELED = 1200;

	public interface Communicator {
		void drm_download_ing(float total, float fileLength);

		void drm_download_cancel(int error);

		void drm_download_end(String downfile);
	}

	private Communicator communicator;
	/**
	 * Volatile because the caller's thread writes these fields and the download thread reads them.
	 */
	private volatile boolean canceled = false;
	private volatile HttpURLConnection connection;

	public void setCommunicator(Communicator communicator) {
		this.communicator = communicator;
	}

	public void drm_download_start(final String url, final String path) {
		// Reset here, so a cancel from an earlier run doesn't stop this one.
		canceled = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(url, path);
			}
		}).start();
	}

	public void drm_download_cancel() {
		canceled = true;
		// a download waiting on the server stops at once
		HttpURLConnection conn = connection;
		if (conn != null)
			conn.disconnect();
	}

	private void download(String url, String path) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			connection = conn;
			// a cancel that comes while connecting is seen here; after connect() disconnect() stops it
			conn.connect();
			if (canceled) {
				communicator.drm_download_cancel(CANCELED);
				return;
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				communicator.drm_download_cancel(ERROR_NETWORK);
				return;
			}
			// The length is -1 when the server sends none; the space check then passes, and
			// progress reports -1 as the file length.
			long fileLength = conn.getContentLengthLong();
			File file = new File(path);
			file.getParentFile().mkdirs();
			// Space is checked before any byte is written, so a file that is too large leaves only
			// the created directories.
			if (fileLength > file.getParentFile().getUsableSpace()) {
				communicator.drm_download_cancel(ERROR_NO_SPACE);
				return;
			}

			long total = 0;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while (!canceled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					total += count;
					// Called once per read of up to 8192 bytes; for a 100000-byte file, two full
					// reads give (16384, 100000).
					communicator.drm_download_ing(total, fileLength);
				}
			} finally {
				out.close();
				in.close();
			}

			if (canceled)
				communicator.drm_download_cancel(CANCELED);
			else
				communicator.drm_download_end(path);
		} catch (IOException | RuntimeException e) {
			// a cancel's disconnect() that comes while the request is under way can make the
			// connection throw a RuntimeException (NullPointerException) instead of an IOException
			Util.debug("download error:" + e);
			// An error caused by a cancel is reported as CANCELED, any other as ERROR_NETWORK.
			communicator.drm_download_cancel(canceled ? CANCELED : ERROR_NETWORK);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
