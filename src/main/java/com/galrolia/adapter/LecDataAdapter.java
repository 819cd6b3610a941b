/*
 * Lists LecDataItem files by name and size and shows an icon on rows whose file already exists in
 * the app's file folder. Rows reuse the convertView offered by the list, and child views are
 * looked up again on every call.
 */
package com.galrolia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrolia.R;
import com.galrolia.common.Util;
import com.galrolia.container.LecDataItem;

import java.io.File;
import java.util.ArrayList;

public class LecDataAdapter extends BaseAdapter {
    Context context;
    /** 리스트 목록 */
    ArrayList<LecDataItem> list;
    long firstdate = 0;
    boolean mode_del = false;

    String classidx = "";
    String filePath = "";
    int mode=0;


    public LecDataAdapter(Context context, ArrayList<LecDataItem> list){
        this.context = context;
        this.list = list;

        // Called with an empty name to get the folder prefix once; getView appends each file name
        // to it.
        filePath = Util.getFilePath(context, "");
    }

    public void setList(ArrayList<LecDataItem> list) {
        this.list = list;
    }

    public void setMode(boolean del){
        mode_del = del;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public LecDataItem getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Overload of setMode(boolean): an int argument sets mode, while a boolean sets mode_del.
     */
    public void setMode(int _mode){
        mode=_mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LecDataItem item = list.get(position);

        if(convertView==null){
            convertView = LayoutInflater.from(context).inflate(R.layout.lecdata_cell, parent, false);
        }

        TextView tv_lecdata_title = convertView.findViewById(R.id.tv_lecdata_title);
        tv_lecdata_title.setText(item.getFileName());

        TextView tv_filesize = convertView.findViewById(R.id.tv_filesize);
        // Integer division truncates, e.g. 1500 bytes shows "1kb" and anything under 1024 bytes
        // shows "0kb".
        tv_filesize.setText(item.getFileSize()/1024 + "kb");

        File file = new File(filePath + item.getFileName());
        // Both branches set visibility because a reused row may still carry the icon state of a
        // different file.
        if(file.exists()){
            ImageView iv_filestate = convertView.findViewById(R.id.iv_filestate);
            iv_filestate.setVisibility(View.VISIBLE);
        } else {
            ImageView iv_filestate = convertView.findViewById(R.id.iv_filestate);
            iv_filestate.setVisibility(View.GONE);
        }
        return convertView;
    }

    public void goDetail(int position){
        LecDataItem item = list.get(position);
    }
}
