/*
 * Lists a course's lectures as rows, each with a title and duration, an update date, a
 * download-state icon and a selection checkbox. Each row's view is built once per position and
 * kept in hashConvertView, so the convertView that the list passes in is ignored. setCourseId and
 * setMode set state that getView reads on every bind. The course id names the local video file
 * whose presence decides the icon, and the mode shows or hides the checkboxes. Ticking a box
 * updates the item and reports the change to the hosting TimeLectureDetailActivity.
 */
package com.galrolia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrolia.R;
import com.galrolia.TimeLectureDetailActivity;
import com.galrolia.common.Util;
import com.galrolia.container.LecDetailItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class TimeLectureAdapter extends BaseAdapter {
	Context context;

	ArrayList<LecDetailItem> leclist;
	long firstdate = 0;
	/**
	 * When true, rows show their checkbox so lectures can be picked. getView reads it on each
	 * bind, so the list must be redrawn after setMode.
	 */
	boolean mode_down = false;
	/**
	 * Maps a list position to the one view built for it. setList does not clear it, so a position
	 * keeps its view across list changes.
	 */
	public Hashtable<Integer,View> hashConvertView = new Hashtable<Integer,View>(); 
	private String courseId = "";

	public TimeLectureAdapter(Context mContext, ArrayList<LecDetailItem> list) {
		context = mContext;
		leclist = list;
	}

	public void setList(ArrayList<LecDetailItem> list) {
		leclist = list;
	}

	@Override
	public int getCount() {
		return leclist.size();
	}

	public void setMode(boolean lmode) {
		mode_down = lmode;
	}

	@Override
	public LecDetailItem getItem(int position) {
		return leclist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		final LecDetailItem item = leclist.get(pos);
		ViewHolder holder = new ViewHolder();
		if (!hashConvertView.containsKey(pos)) {
			convertView = LayoutInflater.from(context).inflate(R.layout.time_lecture_cell, parent, false);

			holder.chk_lec = (CheckBox) convertView.findViewById(R.id.chk_lec);
			holder.tv_updatedate = (TextView) convertView.findViewById(R.id.tv_updatedate);
			holder.tv_lectitle = (TextView) convertView.findViewById(R.id.tv_lectitle);
			holder.iv_downstate = (ImageView) convertView.findViewById(R.id.iv_downstate);
			convertView.setTag(holder);
			// each position keeps its own view
			hashConvertView.put(pos, convertView);

			// Also stores the checkbox under its own id key, in addition to the holder in the
			// plain tag.
			convertView.setTag(R.id.chk_lec, holder.chk_lec);
		} else {
			convertView = hashConvertView.get(pos);
			holder = (ViewHolder) convertView.getTag();
		}

		if (mode_down) {
			holder.chk_lec.setVisibility(View.VISIBLE);
		} else {
			holder.chk_lec.setVisibility(View.GONE);
		}

		// The local file name joins the course id and the lecture uid: course C1 and uid 7 give
		// C1_7.mp4. With no course id set, the name starts with an underscore.
		final String fileName = courseId + "_" + item.getUid() + ".mp4";
		String filePath = Util.getFilePath(context, fileName);
		Util.debug("filepath:" + filePath);
		File file = new File(filePath);
		// The icon appears only when the file is on disk. An isDown above 0 shows the finished
		// icon, otherwise the stopped one. A missing file hides the icon but keeps its space.
		if(file.isFile() && file.exists()) {
			holder.iv_downstate.setVisibility(View.VISIBLE);
			if(item.getIsDown() > 0) {
				holder.iv_downstate.setImageResource(R.drawable.ico_downok);
			} else {
				holder.iv_downstate.setImageResource(R.drawable.ico_downstop);
			}
		} else {
			holder.iv_downstate.setVisibility(View.INVISIBLE);
		}

		holder.tv_updatedate.setText(item.getUpdatedDate());
		holder.tv_lectitle.setText(item.getTitle() + " (" + item.getDuration() + ")");

		// The checkbox id becomes the row position.
		holder.chk_lec.setId(pos);
		// A cached row still carries the listener of the item it showed before.
		holder.chk_lec.setOnCheckedChangeListener(null);
		holder.chk_lec.setChecked(item.isSelected());
		// Keeps the checkbox from taking focus, so row clicks still reach the list.
		holder.chk_lec.setFocusable(false);
		holder.chk_lec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The item keeps the selection. The context is then cast to
				// TimeLectureDetailActivity to count it, so the adapter must be built with that
				// activity.
				item.setSelected(isChecked);
				((TimeLectureDetailActivity)context).countChk(isChecked);
			}
		});
		return convertView;
	}

	static class ViewHolder {
		CheckBox chk_lec;
		TextView tv_updatedate;
		TextView tv_lectitle;
		ImageView iv_downstate;
	}

	public void goDetail(int i) {
		final LecDetailItem item = leclist.get(i);
	}
	
	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}
}
