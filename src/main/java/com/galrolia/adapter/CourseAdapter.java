/*
 * Binds a list of PackageItem to rows showing the title, teacher name and progress, with the
 * progress given both as a percentage label and as the value of a progress bar.
 */
package com.galrolia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrolia.R;
import com.galrolia.container.PackageItem;

import java.util.ArrayList;

/**
 * 수강정보 강좌 정보에 대한 정보관리 어댑터
 *
 */
public class CourseAdapter extends BaseAdapter{
    ArrayList<PackageItem> list;
    Context context;
    long firstdate = 0;
    int mode = 0;

    public CourseAdapter(Context context, ArrayList<PackageItem> list){
        this.context = context;
        this.list = list;
    }

    /**
     * Only swaps the list reference and does not notify the view, so the caller must call
     * notifyDataSetChanged to redraw.
     */
    public void setList(ArrayList<PackageItem> list){
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public PackageItem getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PackageItem item = list.get(position);
        // Inflates only when there is no recycled row; the views are looked up again on each bind
        // and every field is overwritten, so recycled rows show no stale data.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.course_cell, parent, false);
        }

        ((TextView) convertView.findViewById(R.id.tv_ctitle)).setText(item.getTitle());
        ((TextView) convertView.findViewById(R.id.tv_course_profname)).setText(item.getTeacher());
        ((TextView) convertView.findViewById(R.id.tv_course_progress)).setText(item.getProgress()+"%");
        ((ProgressBar) convertView.findViewById(R.id.progress_course)).setProgress(item.getProgress());

        return convertView;
    }

    public void goDetail(int position){
        final PackageItem item = list.get(position);


    }



}
