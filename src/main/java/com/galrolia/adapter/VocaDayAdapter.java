/*
 * Shows study results per day or per week. Each row has a number, a finished count against a fixed
 * total, the number left, and a ribbon grading the count. The mode given at construction or by
 * setMode picks the day view (0, total 60) or the week view (any other value, total 300). getView
 * rewrites the three grade thresholds from the mode on every row before choosing the ribbon. The
 * constructor loads a font from assets once, and every row's three labels use it.
 */
package com.galrolia.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrolia.R;
import com.galrolia.container.VocaDayItem;

import java.util.ArrayList;

public class VocaDayAdapter extends BaseAdapter {
	Context context;
	long firstdate = 0;
	ArrayList<VocaDayItem> list;
	int mode;
	/**
	 * Grade cut-offs that getView rewrites for the current mode: 20/40/60 by day, 100/200/300 by
	 * week.
	 */
	int bad_num = 20;
	int good_num = 40;
	int best_num = 60;
	Typeface typeface;

	public VocaDayAdapter(Context mContext, ArrayList<VocaDayItem> list, int _mode) {
		context = mContext;
		this.list = list;
		mode = _mode;
		// Loads playregular.ttf from assets; if the file is not there, construction fails.
		typeface = Typeface.createFromAsset(context.getAssets(), "playregular.ttf");
	}

	public void setList(ArrayList<VocaDayItem> _list) {
		list = _list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public VocaDayItem getItem(int position) {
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
		VocaDayItem item = list.get(pos);
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.vocaday_cell, parent, false);
		}

		int sumFinished = item.getSumFinished();
		int sumSeen = item.getSumSeen();

		// Day mode example: 25 finished shows 25/60 and 35 left. Any other mode shows the week
		// number and counts out of 300.
		if (mode == 0) {
			((TextView) convertView.findViewById(R.id.tv_day)).setText(item.getDay() + "");
			((TextView) convertView.findViewById(R.id.tv_study_result)).setText(sumFinished + "/60");
			((TextView) convertView.findViewById(R.id.tv_study_no)).setText((60 - sumFinished) + "");
			bad_num = 20;
			good_num = 40;
			best_num = 60;
		} else {
			((TextView) convertView.findViewById(R.id.tv_day)).setText(item.getWeek() + "");
			((TextView) convertView.findViewById(R.id.tv_study_result)).setText(sumFinished + "/300");
			((TextView) convertView.findViewById(R.id.tv_study_no)).setText((300 - sumFinished) + "");
			bad_num = 100;
			good_num = 200;
			best_num = 300;
		}
		((TextView) convertView.findViewById(R.id.tv_day)).setTypeface(typeface);
		((TextView) convertView.findViewById(R.id.tv_study_result)).setTypeface(typeface);
		((TextView) convertView.findViewById(R.id.tv_study_no)).setTypeface(typeface);

		// Unseen rows get no ribbon whatever their count. With 25 of 60 finished, 25 is not below
		// 20 but is below 40, so the good ribbon shows. A count at or above the top total, such as
		// 300 by week, gets the perfect ribbon.
		if (sumSeen == 0) {
			((ImageView) convertView.findViewById(R.id.iv_ribbon)).setVisibility(View.INVISIBLE);
		} else if (sumFinished < bad_num) {
			((ImageView) convertView.findViewById(R.id.iv_ribbon)).setVisibility(View.VISIBLE);
			((ImageView) convertView.findViewById(R.id.iv_ribbon)).setImageResource(R.drawable.img_ribbon_bad);
		} else if (sumFinished < good_num && sumFinished >= bad_num) {
			((ImageView) convertView.findViewById(R.id.iv_ribbon)).setVisibility(View.VISIBLE);
			((ImageView) convertView.findViewById(R.id.iv_ribbon)).setImageResource(R.drawable.img_ribbon_good);
		} else if (sumFinished < best_num && sumFinished >= good_num) {
			((ImageView) convertView.findViewById(R.id.iv_ribbon)).setVisibility(View.VISIBLE);
			((ImageView) convertView.findViewById(R.id.iv_ribbon)).setImageResource(R.drawable.img_ribbon_best);
		} else {
			((ImageView) convertView.findViewById(R.id.iv_ribbon)).setVisibility(View.VISIBLE);
			((ImageView) convertView.findViewById(R.id.iv_ribbon)).setImageResource(R.drawable.img_ribbon_perfect);
		}

		// The last row hides its divider line and the others show it. Views are recycled, so both
		// branches are needed to reset the line.
		if (pos == getCount() - 1) {
			((LinearLayout) convertView.findViewById(R.id.line_day)).setVisibility(View.GONE);
		} else {
			((LinearLayout) convertView.findViewById(R.id.line_day)).setVisibility(View.VISIBLE);
		}
		return convertView;
	}
}
