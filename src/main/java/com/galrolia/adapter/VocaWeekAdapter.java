/*
 * Lists vocabulary items with a word, its meaning and a memorized checkbox, and writes checkbox
 * changes straight to the voca table. The constructor opens a writable database through DBmanager,
 * and each checkbox listener later updates it by item uid. Rows are built once per position and
 * cached in hashConvertView rather than recycled from convertView. Tapping the word plays its
 * pronunciation file through a single MediaPlayer that the adapter shares across all rows.
 */
package com.galrolia.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galrolia.R;
import com.galrolia.common.Constants;
import com.galrolia.container.VocaItem;

import java.util.ArrayList;
import java.util.Hashtable;

public class VocaWeekAdapter extends BaseAdapter {
	Context context;
	long firstdate = 0;
	ArrayList<VocaItem> list;
	int mode = 0;
	DBmanager db_manager;
	/**
	 * Opened once in the constructor and kept for the adapter's life; every checkbox change writes
	 * through it.
	 */
	SQLiteDatabase db;
	public Hashtable<Integer,View> hashConvertView = new Hashtable<Integer,View>();
	/**
	 * One player is shared by all rows, so starting a word releases the one before it.
	 */
	MediaPlayer mMediaPlayer;

	public VocaWeekAdapter(Context mContext, ArrayList<VocaItem> list) {
		context = mContext;
		this.list = list;

		db_manager = new DBmanager(context, Constants.DATABASE_NAME);
		db = db_manager.getWritableDatabase();

	}

	public void setList(ArrayList<VocaItem> _list) {
		list = _list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public VocaItem getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setMode(int _mode) {
		mode = _mode;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		final VocaItem item = list.get(pos);
		ViewHolder holder = new ViewHolder();
		// A fresh ContentValues is made on each bind. The checkbox listener captures it and
		// overwrites the same two keys on each change.
		final ContentValues cv = new ContentValues();

		if (!hashConvertView.containsKey(pos)) {
			convertView = LayoutInflater.from(context).inflate(R.layout.voca_week_cell, parent, false);

			holder.chk_memory = (CheckBox) convertView.findViewById(R.id.chk_memory);
			holder.tv_w_mean = (TextView) convertView.findViewById(R.id.tv_w_mean);
			holder.tv_w_word = (TextView) convertView.findViewById(R.id.tv_w_word);
			convertView.setTag(holder);

			hashConvertView.put(pos, convertView);
			convertView.setTag(R.id.chk_memory, holder.chk_memory);
			holder.chk_memory.setOnCheckedChangeListener(null);
		} else {
			convertView = hashConvertView.get(pos);
			holder = (ViewHolder) convertView.getTag();
		}

		// A visibility flag of 0 hides the text behind ???; any other value shows it. The word
		// below follows the same rule.
		if(item.getMeanVisible() == 0) {
			holder.tv_w_mean.setText("???");
		} else {
			holder.tv_w_mean.setText(item.getMeaning());
		}

		if(item.getWordVisible() == 0) {
			holder.tv_w_word.setText("???");
		} else {
			holder.tv_w_word.setText(item.getWord());
		}

		// A cached row still carries the listener of the item it showed before.
		holder.chk_memory.setOnCheckedChangeListener(null);
		// The box is set after its listener is cleared, so showing the stored isfinish value does
		// not itself write to the database.
		if(item.getIsfinish() > 0) {
			holder.chk_memory.setChecked(true);
		} else {
			holder.chk_memory.setChecked(false);
		}

		holder.chk_memory.setVisibility(View.VISIBLE);
		holder.chk_memory.setFocusable(false);
		holder.tv_w_word.setFocusable(false);

		holder.chk_memory.setId(pos);
		holder.tv_w_word.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Spaces are stripped to build the file name: ice cream plays voca/icecream.mp3
				// under the app's external files directory.
				String word = item.getWord().replace(" ", "");
				try {
					// The previous player is released before a new one is made. If the file cannot
					// be opened or prepared, the exception is caught and nothing plays.
					if (mMediaPlayer != null)
						mMediaPlayer.release();
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setDataSource(context.getExternalFilesDir(null).toString()+"/voca/"+word+".mp3");
					mMediaPlayer.prepare();
					mMediaPlayer.seekTo(0);
					mMediaPlayer.start();
				} catch (Exception e) {
				}
			}
		});
		holder.chk_memory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Either way the item is marked seen; only isfinish follows the box, as 1 or 0.
				if (isChecked) {
					item.setIsfinish(1);
					item.setSeen(1);
				} else {
					item.setIsfinish(0);
					item.setSeen(1);
				}
				cv.put("isfinish", item.getIsfinish());
				cv.put("seen", item.getSeen());
				// Updates the row whose uid matches the item. The item object was changed first,
				// so later binds show the new state.
				db.update("voca", cv, "uid=?", new String[]{item.getUid()});
			}
		});

		return convertView;
	}

	static class ViewHolder {
		CheckBox chk_memory;
		TextView tv_w_mean, tv_w_word;
	}
}
