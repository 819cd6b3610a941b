/*
 * Feeds a ListView with one row per LecDetailItem. Each row shows the title with its duration, a
 * progress bar and percentage, a marker on the lecture matching lastLec, a download-state icon,
 * and a checkbox shown only in download mode. Each position's row is inflated once and cached in
 * hashConvertView instead of being recycled from convertView. Download state comes from
 * ContentsDatabase2 lookups keyed by the item's order and course ids. Toggling a checkbox updates
 * the item's selection and notifies the hosting LectureDetailActivity.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrolia.LectureDetailActivity;
import com.galrolia.R;
import com.galrolia.common.Util;
import com.galrolia.container.LecDetailItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;

public class LectureAdapter extends BaseAdapter {
    Context context;
    /** 리스트 목록 */
    ArrayList<LecDetailItem> leclist;
    long firstdate = 0;
    boolean mode_down = false;


    public LectureAdapter(Context context, ArrayList<LecDetailItem> leclist){
        this.context = context;
        this.leclist = leclist;
    }

    public void setList(ArrayList<LecDetailItem> leclist) {
        this.leclist = leclist;
    }

    @Override
    public int getCount() {
        return leclist.size();
    }

    @Override
    public LecDetailItem getItem(int position) {
        return leclist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setMode(boolean mode){
        mode_down = mode;
    }

    /**
     * Position-to-view cache; a position keeps the view first built for it, so setList does not
     * rebuild rows that already exist.
     */
    public Hashtable<Integer, View> hashConvertView = new Hashtable<Integer, View>();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LecDetailItem item = leclist.get(position);

        ViewHolder holder = new ViewHolder();
        // The convertView passed in by the list is replaced in both branches.
        if(!hashConvertView.containsKey(position)) {
            convertView = LayoutInflater.from(context).inflate(R.layout.lecture_cell, parent, false);
            holder = new ViewHolder();

            holder.chk_lec = (CheckBox) convertView.findViewById(R.id.chk_lec);
            holder.iv_downstate = (ImageView) convertView.findViewById(R.id.iv_downstate);
            holder.iv_lastlec = (ImageView) convertView.findViewById(R.id.iv_lastlec);
            holder.progress_course = (ProgressBar) convertView.findViewById(R.id.progress_course);
            holder.tv_course_progress = (TextView) convertView.findViewById(R.id.tv_course_progress);
            holder.tv_lectitle = (TextView) convertView.findViewById(R.id.tv_lectitle);

            convertView.setTag(holder);
            hashConvertView.put(position, convertView);
            convertView.setTag(R.id.chk_lec, holder.chk_lec);
        } else {
            convertView = hashConvertView.get(position);
            holder = (ViewHolder) convertView.getTag();
        }

        if(mode_down == true)
            holder.chk_lec.setVisibility(View.VISIBLE);
        else
            holder.chk_lec.setVisibility(View.GONE);

        // The marker shows only when lastLec is non-empty and equals the item's uid; a null or
        // empty lastLec makes every marker INVISIBLE, which keeps its space in the layout.
        if(lastLec != null){
            if(lastLec.length() > 0 && lastLec.equals(item.getUid()))
                holder.iv_lastlec.setVisibility(View.VISIBLE);
            else{
                holder.iv_lastlec.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.iv_lastlec.setVisibility(View.INVISIBLE);
        }

        // e.g. course 5, leccode 3 and uid 7 give "5_3_7.mp4".
        String fileName = item.getCourseId() + "_" + item.getLeccode() + "_" + item.getUid() + ".mp4";
        String filepath = Util.getFilePath(context, fileName);

        File file = new File(filepath);
        holder.iv_downstate.setVisibility(View.GONE);

        // The content key joins order and course ids with "a", e.g. order 10 and course 5 give
        // "10a5"; the finished-file check below runs after this one, so its ico_downok wins when
        // both match.
        if(ContentsDatabase2.getInstance(context).getDownloadingItem("72", String.valueOf(item.getOrderId()+"a"+item.getCourseId()), String.valueOf(item.getUid()))!=null){
            holder.iv_downstate.setVisibility(View.VISIBLE);
            holder.iv_downstate.setImageResource(R.drawable.ico_downing);
        }

        if(ContentsDatabase2.getInstance(context).getFileInfoDetail("72", String.valueOf(item.getOrderId()+"a"+item.getCourseId()), String.valueOf(item.getUid()))!=null){
            holder.iv_downstate.setVisibility(View.VISIBLE);
            holder.iv_downstate.setImageResource(R.drawable.ico_downok);
        }

        // Progress is drawn both as a bar and as text, e.g. 40 shows a 40 bar value and "40%".
        holder.progress_course.setProgress(item.getProgress());
        holder.tv_course_progress.setText(item.getProgress() + "%");
        holder.tv_lectitle.setText(item.getTitle() + " (" + item.getDuration() + ")");

        holder.chk_lec.setId(position);
        // Cleared first so that setChecked restores the saved state without triggering countChk.
        holder.chk_lec.setOnCheckedChangeListener(null);
        holder.chk_lec.setChecked(item.isSelected());
        holder.chk_lec.setFocusable(false);

        // Requires the context to be a LectureDetailActivity; any other context makes the cast
        // fail when the box is toggled.
        holder.chk_lec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setSelected(isChecked);
                ((LectureDetailActivity)context).countChk(isChecked);
            }
        });

        return convertView;
    }

    public void goDetail(int position){
        LecDetailItem item = leclist.get(position);
    }

    /**
     * Defaults to empty, which marks no row until setLastLec supplies a uid.
     */
    private String lastLec = "";

    public void setLastLec(String lastLec){
        this.lastLec = lastLec;
    }

    static class ViewHolder {
        TextView tv_lectitle;
        TextView tv_course_progress;

        ProgressBar progress_course;

        CheckBox chk_lec;
        ImageView iv_downstate;
        ImageView iv_lastlec;
    }
}
