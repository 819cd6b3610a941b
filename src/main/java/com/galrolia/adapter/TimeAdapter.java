/*
 * Binds a list of TimeCourseItem to rows of the time_cell layout for a ListView. getCount, getItem
 * and getView read the held list on every call, so they always reflect whatever list setList last
 * stored.
 */
package com.galrolia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrolia.R;
import com.galrolia.container.TimeCourseItem;

import java.util.ArrayList;

/**
 * 시간제강의 목록: title, then teacher, subject, category and lecture count.
 */
public class TimeAdapter extends BaseAdapter {
	Context context;
	ArrayList<TimeCourseItem> list;

	public TimeAdapter(Context context, ArrayList<TimeCourseItem> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Replaces only the reference, so the caller must call notifyDataSetChanged afterwards.
	 */
	public void setList(ArrayList<TimeCourseItem> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public TimeCourseItem getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, so they change whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TimeCourseItem item = list.get(position);
		// A recycled row is refilled rather than inflated again; both text views are set on every
		// call, so no old text survives.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.time_cell, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_timetitle)).setText(item.getTitle());
		((TextView) convertView.findViewById(R.id.tv_timeinfo)).setText(item.getTeacher() + " | "
				+ item.getSubject() + " | " + item.getCategory() + " | " + item.getLectureCount() + "강");
		return convertView;
	}
}
