/*
 * Lists the downloaded time lectures and lets the user play or delete them. Only when the "mode"
 * extra is "timeclass" does loadList read the "time_download" rows, into two lists that line up by
 * index: the shown items, and the local file path of each. The top-right button switches delete
 * mode on and off, which shows the tool bar and clears every selection. Deleting removes each
 * chosen file and its rows, leaves delete mode and reloads from the table. A tap ticks a row in
 * delete mode and plays its file otherwise.
 */
package com.galrolia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galrolia.adapter.DBmanager;
import com.galrolia.adapter.DownLectureAdapter;
import com.galrolia.common.CUser;
import com.galrolia.common.Constants;
import com.galrolia.common.IntentModelActivity;
import com.galrolia.common.Util;
import com.galrolia.container.DownloadItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 다운로드 보관함 for time lectures ("mode" = "timeclass"): the rows of the "time_download"
 * table. A tap plays the file through the player's download-play link; in delete mode the chosen
 * files and their rows are removed.
 */
public class DownLectureActivity extends IntentModelActivity implements View.OnClickListener {

	Context context;
	String mode = "";
	ListView list_down;
	DownLectureAdapter dAdapter;
	/**
	 * Index-aligned with fileList: the item at position i has its file path at fileList position
	 * i, and loadList always rebuilds both together.
	 */
	ArrayList<DownloadItem> downList = new ArrayList<DownloadItem>();
	ArrayList<String> fileList = new ArrayList<String>();
	DBmanager db_manager;
	SQLiteDatabase db;
	/**
	 * Decides what a tap on a row does and which mode the adapter draws; the top-right button and
	 * deleteSelected change it.
	 */
	boolean isDelete = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.downlecture);
		context = this;
		// getExtras() must not be null; any mode other than "timeclass" leaves the list empty.
		mode = getIntent().getExtras().getString("mode");

		((TextView) findViewById(R.id.tv_apptitle)).setText("다운로드 보관함");
		((ImageButton) findViewById(R.id.btn_rightmenu)).setVisibility(View.VISIBLE);
		((ImageButton) findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.btn_t_down);
		((ImageButton) findViewById(R.id.btn_rightmenu)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(this);
		findViewById(R.id.btn_allselect).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);

		db_manager = new DBmanager(context, Constants.DATABASE_NAME);
		db = db_manager.getWritableDatabase();

		list_down = (ListView) findViewById(R.id.list_down);
		list_down.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (isDelete) {
					// The adapter keeps each row's checkbox as a view tag under R.id.chk_lec, so a
					// tap anywhere on the row flips it.
					CheckBox chk = (CheckBox) v.getTag(R.id.chk_lec);
					chk.setChecked(!chk.isChecked());
				} else {
					// The tap position indexes both lists, so the item and its path always come
					// from the same table row.
					playFile(downList.get(position), fileList.get(position));
				}
			}
		});

		loadList();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// The database opened in onCreate stays open for loadList and deleteSelected and is closed
		// only here.
		if (db != null)
			db.close();
		super.onDestroy();
	}

	/**
	 * Rebuilds both lists from the table and sets a fresh adapter. Columns are read by position: 0
	 * lecture, 1 courseid, 2 leccode as an int, 3 course_title and 4 title go into the
	 * DownloadItem, and 5 filename goes into fileList, so changing the column array means changing
	 * these indexes too.
	 */
	private void loadList() {
		downList = new ArrayList<DownloadItem>();
		fileList = new ArrayList<String>();
		if ("timeclass".equals(mode)) {
			Cursor c = db.query("time_download", new String[] { "lecture", "courseid", "leccode", "course_title", "title", "filename" },
					null, null, null, null, null);
			while (c.moveToNext()) {
				downList.add(new DownloadItem(c.getString(0), c.getString(1), c.getInt(2), c.getString(3), c.getString(4)));
				fileList.add(c.getString(5));
			}
			c.close();
		}
		// An empty table still gets an adapter set, so rows deleted a moment earlier disappear
		// from the list.
		if (downList.size() == 0)
			Util.ToastMessage(context, "다운로드한 강의가 없습니다.");
		dAdapter = new DownLectureAdapter(context, downList);
		// The new adapter is given the current mode, which is off after a delete.
		dAdapter.setMode(isDelete);
		list_down.setAdapter(dAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_rightmenu:
			// Every selection is cleared whenever the mode flips, so each new delete session
			// starts with nothing chosen.
			isDelete = !isDelete;
			findViewById(R.id.layout_downtools).setVisibility(isDelete ? View.VISIBLE : View.GONE);
			((ImageButton) findViewById(R.id.btn_rightmenu)).setImageResource(isDelete ? R.drawable.btn_t_ok : R.drawable.btn_t_down);
			for (DownloadItem item : downList)
				item.setSelected(false);
			dAdapter.setMode(isDelete);
			dAdapter.notifyDataSetChanged();
			break;
		case R.id.btn_allselect:
			// Only selects; nothing here turns selections off again except leaving delete mode.
			for (DownloadItem item : downList)
				item.setSelected(true);
			dAdapter.notifyDataSetChanged();
			break;
		case R.id.btn_delete:
			// Nothing is deleted until the user confirms; cancel leaves the selection as it is.
			Util.alert(context, "다운로드 삭제", "삭제하시겠습니까?", "확인", "취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteSelected();
				}
			}, null);
			break;
		}
		super.onClick(v);
	}

	/**
	 * The lists are not changed during the loop, so index i keeps pointing at the same item and
	 * path. Each selected entry loses its file and every row with that filename. Then delete mode
	 * is left and the list is reloaded from the table.
	 */
	private void deleteSelected() {
		for (int i = 0; i < downList.size(); i++) {
			if (downList.get(i).isSelected()) {
				new File(fileList.get(i)).delete();
				db.delete("time_download", "filename=?", new String[] { fileList.get(i) });
			}
		}
		isDelete = false;
		findViewById(R.id.layout_downtools).setVisibility(View.GONE);
		((ImageButton) findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.btn_t_down);
		loadList();
	}

	/**
	 * Hands the local file to the player through the download-play link, in the form the player
	 * reads for a downloaded lecture.
	 */
	private void playFile(DownloadItem item, String filename) {
		// A row whose file is missing only shows a message; the row stays in the table.
		if (!new File(filename).exists()) {
			Util.ToastMessage(context, "파일이 없습니다.");
			return;
		}
		String param = null;
		try {
			JSONObject j = new JSONObject();
			j.put("code", "1");
			j.put("site-id", "72");
			j.put("user-id", CUser.userid);
			j.put("course-id", item.getCourseId());
			j.put("lecture-id", item.getUid());
			j.put("mrl", "file://" + filename);
			j.put("play-title", item.getTitle());
			param = URLEncoder.encode(j.toString(), "UTF-8");
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Uri.Builder builder = new Uri.Builder();
		builder.scheme(getString(R.string.scheme_kg));
		builder.authority(getString(R.string.host_download_play));
		builder.encodedQuery(param);
		try {
			// setPackage limits the link to activities of this app. If no activity takes it, the
			// exception is only logged.
			Intent intent = Intent.parseUri(builder.build().toString(), Intent.URI_INTENT_SCHEME);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setPackage(getPackageName());
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
}
