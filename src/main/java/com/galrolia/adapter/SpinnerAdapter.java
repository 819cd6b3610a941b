/*
 * Renders a spinner over a list of strings using the platform's simple spinner layouts: one for
 * the closed spinner and one for each drop-down row. Both paths reuse a recycled view when one is
 * given, fill its text1 view with the string at that position and fix the text size at 14.
 */
package com.galrolia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SpinnerAdapter extends ArrayAdapter<String> {

	ArrayList<String> items = new ArrayList<String>();
	Context context;

	public SpinnerAdapter(Context context, int resource, ArrayList<String> items)
	{
	    super(context, resource, items);
		this.items = items;
		this.context = context;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					android.R.layout.simple_spinner_dropdown_item, parent, false);
		}

		TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
		textView.setText(items.get(position));
		// The int is taken in scaled pixels, the default unit of setTextSize.
		textView.setTextSize(14);

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					android.R.layout.simple_spinner_item, parent, false);
		}

		TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
		textView.setText(items.get(position));
		textView.setTextSize(14);

		return convertView;
	}

}
