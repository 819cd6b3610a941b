/*
 * Feeds a ListView with one row per FreeDetailItem. Each row shows the lecture text, a selection
 * checkbox that appears only in download mode, and an icon for the item's download state. Each row
 * view is inflated once per position and kept in hashConvertView, so later getView calls for that
 * position reuse that same view rather than the one the list passes in. Download state is looked
 * up in ContentsDatabase2 with a key built from the leccode set through setCourseId, so
 * setCourseId should be called before rows are drawn. Toggling a checkbox updates the item and
 * reports the change to the hosting FreeLectureDetailActivity.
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

import com.galrolia.FreeLectureDetailActivity;
import com.galrolia.R;
import com.galrolia.common.Util;
import com.galrolia.container.FreeDetailItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;

public class FreeLectureAdapter extends BaseAdapter {
    Context context;
    /** 리스트 목록 */
    ArrayList<FreeDetailItem> leclist;
    long firstdate = 0;
    /**
     * When true, getView shows each row's checkbox, and when false the checkbox is GONE; a change
     * made through setMode reaches a row only when that row is next drawn.
     */
    boolean mode_down = false;


    public FreeLectureAdapter(Context context, ArrayList<FreeDetailItem> leclist){
        this.context = context;
        this.leclist = leclist;
    }

    public void setList(ArrayList<FreeDetailItem> leclist) {
        this.leclist = leclist;
    }

    @Override
    public int getCount() {
        return leclist.size();
    }

    @Override
    public FreeDetailItem getItem(int position) {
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
     * Maps a list position to the row view first built for it; entries are never removed here, so
     * a position keeps its view and holder even after setList swaps the data.
     */
    public Hashtable<Integer, View> hashConvertView = new Hashtable<Integer, View>();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FreeDetailItem item = leclist.get(position);

        ViewHolder holder = new ViewHolder();
        // A position seen for the first time gets a freshly inflated row; the convertView offered
        // by the list is replaced in both branches.
        if(!hashConvertView.containsKey(position)) {
            convertView = LayoutInflater.from(context).inflate(R.layout.free_lecture_cell, parent, false);
            holder = new ViewHolder();

            holder.chk_lec = (CheckBox) convertView.findViewById(R.id.chk_lec);
            holder.tv_lectitle = (TextView) convertView.findViewById(R.id.tv_lectitle);
            holder.iv_downstate = (ImageView) convertView.findViewById(R.id.iv_downstate);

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


        // Built from courseCode, leccode and the item's detail code, e.g. "C1_L2_5.mp4"; both ids
        // stay empty strings until setCourseId runs.
        String fileName = courseCode + "_" + leccode + "_" + item.getLecDtlCode() + ".mp4";
        String filepath = Util.getFilePath(context, fileName);

        Util.debug("filepath:" + filepath);
        File file = new File(filepath);
        // The icon starts hidden and each of the two lookups below may show it; the finished-file
        // check runs last, so an item with both a downloading entry and a file record shows
        // ico_downok.
        holder.iv_downstate.setVisibility(View.GONE);

        // The content key puts "freeb" in front of leccode, e.g. leccode "12" gives "freeb12".
        if(ContentsDatabase2.getInstance(context).getDownloadingItem("72", String.valueOf("freeb"+leccode), String.valueOf(item.getLecDtlCode())) != null){
            holder.iv_downstate.setVisibility(View.VISIBLE);
            holder.iv_downstate.setImageResource(R.drawable.ico_downing);
        }

        if(ContentsDatabase2.getInstance(context).getFileInfoDetail("72", String.valueOf("freeb"+leccode), String.valueOf(item.getLecDtlCode())) != null){
            holder.iv_downstate.setVisibility(View.VISIBLE);
            holder.iv_downstate.setImageResource(R.drawable.ico_downok);
        }

        holder.tv_lectitle.setText(item.getLecInfo());

        holder.chk_lec.setId(position);
        // The listener is cleared before setChecked so that restoring the saved selection does not
        // fire countChk and change the count.
        holder.chk_lec.setOnCheckedChangeListener(null);
        holder.chk_lec.setChecked(item.isSelected());
        holder.chk_lec.setFocusable(false);

        // The context must be a FreeLectureDetailActivity, or the cast fails as soon as the box is
        // toggled.
        holder.chk_lec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setSelected(isChecked);
                ((FreeLectureDetailActivity)context).countChk(isChecked);
            }
        });

        return convertView;
    }

    public void goDetail(int position){
        FreeDetailItem item = leclist.get(position);
    }

    private String courseCode = "";
    private String leccode = "";
    /**
     * Supplies the ids that getView uses for both the file name and the database key.
     */
    public void setCourseId(String courseCode, String leccode){
        this.courseCode = courseCode;
        this.leccode = leccode;
    }

    static class ViewHolder {
        TextView tv_lectitle;

        CheckBox chk_lec;
        ImageView iv_downstate;
    }

}
