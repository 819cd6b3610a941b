/*
 * Supplies VocaItem rows to a list, each drawn with the passvoca_study layout. getView reuses the
 * recycled view when the list passes one; otherwise it inflates a new one, using the parent only
 * for layout parameters. It returns the view without setting any fields from the item.
 */
package com.galrolia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galrolia.R;
import com.galrolia.container.VocaItem;

import java.util.ArrayList;

public class VocaStudyAdapter extends BaseAdapter {
	Context context;
	long firstdate = 0;
	int mode = 0;
	ArrayList<VocaItem> list;

	public VocaStudyAdapter(Context mContext, ArrayList<VocaItem> list) {
		context = mContext;
		this.list = list;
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
		VocaItem item = list.get(pos);

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.passvoca_study, parent, false);
		}

		return convertView;
	}
}
