/*
 * Binds DownloadItem entries to rows showing course title, lecture title and a selection checkbox
 * that appears only in download mode. Rows are cached per position in a table instead of using the
 * recycled view, and each bind rewrites text, visibility and checkbox state. Ticking a box writes
 * the selection into the item and asks the list to redraw. Each bind also builds the lecture's
 * local file path from the course id, lecture code and uid.
 */
package com.galrolia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galrolia.R;
import com.galrolia.common.Util;
import com.galrolia.container.DownloadItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class DownLectureAdapter extends BaseAdapter {
	ArrayList<DownloadItem> leclist;
	Context context;
	long firstdate = 0;
	boolean mode_down = false;
	/**
	 * Row views keyed by list position; each position is inflated once and reused for the
	 * adapter's lifetime, and setList does not clear it, so after a list swap a cached row is
	 * rebound with the new item at that position.
	 */
	public Hashtable<Integer, View> hashConvertView = new Hashtable<Integer, View>();
	private String courseId = "";

    public DownLectureAdapter(Context context, ArrayList<DownloadItem> leclist) {
        this.context = context;
        this.leclist = leclist;
    }

    /**
     * Only swaps the list reference and does not notify the view.
     */
    public void setList(ArrayList<DownloadItem> leclist){
        this.leclist = leclist;
    }

    @Override
    public int getCount() {
        return leclist.size();
    }

    @Override
    public DownloadItem getItem(int position) {
        return leclist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * True shows the checkboxes on the next bind; views already drawn change only when the list
     * redraws.
     */
    public void setMode(boolean mode_down){
        this.mode_down = mode_down;
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final DownloadItem item = leclist.get(position);

		File file;
		ViewHolder holder = new ViewHolder();
		View rowView = null;
		// The recycled convertView is ignored; the row comes from the position cache, and a new
		// one is inflated and cached the first time a position is seen.
		if (!hashConvertView.containsKey(position)) {
			rowView = LayoutInflater.from(context).inflate(R.layout.down_lecture_cell, parent, false);
			holder = new ViewHolder();
			holder.chk_lec = (CheckBox) rowView.findViewById(R.id.chk_lec);
			holder.tv_down_course = (TextView) rowView.findViewById(R.id.tv_down_course);
			holder.tv_down_lectitle = (TextView) rowView.findViewById(R.id.tv_down_lectitle);
			rowView.setTag(holder);
			hashConvertView.put(position, rowView);
			// Also stores the checkbox under the R.id.chk_lec tag key, alongside the holder in the
			// plain tag.
			rowView.setTag(R.id.chk_lec, holder.chk_lec);
		} else {
			rowView = hashConvertView.get(position);
			holder = (ViewHolder) rowView.getTag();
		}
		if (mode_down) {
			holder.chk_lec.setVisibility(View.VISIBLE);
		} else {
			holder.chk_lec.setVisibility(View.GONE);
		}

		// Without a lecture code the name is course_uid.mp4; with a code above 0 it becomes
		// course_code_uid.mp4, e.g. course "12", code 3, uid 5 gives "12_3_5.mp4".
		String fname = item.getCourseId()+"_"+item.getUid()+".mp4";

		if(item.leccode>0){
			fname = item.getCourseId()+"_"+item.getLeccode()+"_"+item.getUid()+".mp4";
		}
		String filepath = Util.getFilePath(context, fname);
		Util.debug("filepath:" + filepath);
		file = new File(filepath);

		//코스 title 표시
		holder.tv_down_course.setText(item.getCourse_title());
		// Hidden when the item has no course title, and made visible again otherwise, since cached
		// rows are rebound for other items.
		if(item.getCourse_title() == null) {
			holder.tv_down_course.setVisibility(View.GONE);
		} else {
			holder.tv_down_course.setVisibility(View.VISIBLE);
		}
		//코스 강의명 표시
		holder.tv_down_lectitle.setText(item.getTitle());
		// Sets the checkbox's view id to the row position, so it no longer matches R.id.chk_lec;
		// it remains reachable through the holder and the keyed tag.
		holder.chk_lec.setId(position);
		holder.chk_lec.setOnCheckedChangeListener(null);
		holder.chk_lec.setChecked(item.isSelected());
		// Keeping the checkbox unfocusable lets the row itself still receive list item clicks.
		holder.chk_lec.setFocusable(false);
		holder.chk_lec.setEnabled(true);
		// The listener is replaced on every bind so it updates the item now shown. It is
		// removed before setChecked above, so setting the state does not report it.
		holder.chk_lec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				item.setSelected(isChecked);
				Util.debug("isChecked:"+ isChecked);
				// Redraws the list so every visible row is rebound from the updated selections.
				notifyDataSetChanged();
			}
		});
		return rowView;
	}

	public void goDetail(int position) {
        final DownloadItem item = leclist.get(position);


    }

	public void setCourseId(String courseId) {
		this.courseId  = courseId;
	}


	static class ViewHolder {
		CheckBox chk_lec;
		TextView tv_down_course;
		TextView tv_down_lectitle;
	}


}
