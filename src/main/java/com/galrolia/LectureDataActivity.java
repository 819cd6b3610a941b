/*
 * Shows the files of one lecture and opens them on tap. onCreate asks _api for the lecture's file
 * list, and onResponseReceived fills the shared StaticVars list the adapter shows. A tap builds
 * the file's path in the app folder; a file already there is opened at once. Otherwise one
 * DownLoad is started, and its end callback, on the UI thread, refreshes the list and opens the
 * saved path. Only one download runs at a time.
 */
package com.galrolia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.galrolia.adapter.AdapterItemManager;
import com.galrolia.adapter.Api;
import com.galrolia.adapter.LecDataAdapter;
import com.galrolia.common.DownLoad;
import com.galrolia.common.IntentModelActivity;
import com.galrolia.common.StaticVars;
import com.galrolia.common.Util;
import com.galrolia.container.LecDataItem;

import java.io.File;
import java.util.List;

/**
 * Files of a lecture. A tap fetches the file into the folder LecDataAdapter checks, then opens it.
 */
public class LectureDataActivity extends IntentModelActivity implements DownLoad.Communicator {
	ListView list_lecdata;
	LecDataAdapter dAdapter;
	/**
	 * Non-null while a download runs, and set back to null by both the cancel and the end
	 * callback.
	 */
	DownLoad drmdownload;
	/**
	 * downpath keeps the target of the running download so the end callback can open it.
	 */
	String lecture, downpath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.lecture_data);
		((TextView) findViewById(R.id.tv_apptitle)).setText("강의자료");
		((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(this);

		lecture = getIntent().getExtras().getString("lecture");
		list_lecdata = (ListView) findViewById(R.id.list_lecdata);
		list_lecdata.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				LecDataItem item = dAdapter.getItem(position);
				// Util.getFilePath with an empty name is used as the folder, and the item's file
				// name is appended to it.
				String path = Util.getFilePath(LectureDataActivity.this, "") + item.getFileName();
				if (new File(path).exists()) {
					openFile(path);
				} else if (drmdownload == null) {
					downpath = path;
					drmdownload = new DownLoad();
					drmdownload.setCommunicator(LectureDataActivity.this);
					drmdownload.drm_download_start(item.getUrl(), path);
				}
			}
		});

		_api.LectureData(lecture, this, this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResponseReceived(int requestId, Object result) {
		if (requestId == Api.LECDATA && result != null) {
			// The reply fills the shared StaticVars list, and the adapter is built on that list.
			AdapterItemManager.AddLecDataList((List) result);
			dAdapter = new LecDataAdapter(this, StaticVars.lecDataItems);
			list_lecdata.setAdapter(dAdapter);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
		super.onClick(v);
	}

	/**
	 * Opens the file with whatever app handles its type.
	 */
	void openFile(String path) {
		File file = new File(path);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
		// A content URI from this app's FileProvider, with the read-grant flag below, lets the
		// viewer app read the file.
		Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
		try {
			startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type == null ? "*/*" : type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		} catch (ActivityNotFoundException e) {
			Util.ToastMessage(this, "파일을 열 수 있는 앱이 없습니다.");
		}
	}

	@Override
	public void drm_download_ing(float total, float fileLength) {
	}

	@Override
	public void drm_download_cancel(final int error) {
		drmdownload = null;
		// The DownLoad callbacks are not assumed to run on the UI thread, so the toast is posted
		// to it.
		runOnUiThread(new Runnable() {
			public void run() {
				Util.ToastMessage(LectureDataActivity.this, "다운로드에 실패했습니다. (" + error + ")");
			}
		});
	}

	@Override
	public void drm_download_end(final String downfile) {
		drmdownload = null;
		runOnUiThread(new Runnable() {
			public void run() {
				// The list is redrawn so the row can show that the file is now in the folder.
				dAdapter.notifyDataSetChanged();
				openFile(downpath);
			}
		});
	}
}
