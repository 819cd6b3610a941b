/*
 * Binds DictionaryItem entries to rows showing the word, its description, a marker for terms with
 * a previous question and a star image for the frequency. Each bind sets every visual field,
 * including visibility and image, so a recycled row shows nothing from its former item.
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
import com.galrolia.container.DictionaryItem;

import java.util.ArrayList;

/**
 * 용어사전
 *
 */
public class DicAdapter extends BaseAdapter{
    ArrayList<DictionaryItem> list;
    Context context;
    long firstdate = 0;
    int mode = 0;

    public DicAdapter(Context context, ArrayList<DictionaryItem> list){
        this.context = context;
        this.list = list;
    }

    /**
     * Only swaps the list reference and does not notify the view; the caller must call
     * notifyDataSetChanged to redraw.
     */
    public void setList(ArrayList<DictionaryItem> list){
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }


    @Override
    public DictionaryItem getItem(int position) {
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
        final DictionaryItem item = list.get(position);
        // Inflates only when no recycled row is given; otherwise the given row is rebound in
        // place.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.dic_cell, parent, false);
        }

        ((TextView) convertView.findViewById(R.id.tv_dicword)).setText(item.getWord());
        ((TextView) convertView.findViewById(R.id.tv_dicdesc)).setText(item.getDesc());

        // Shown when the previous-question text is non-empty, hidden otherwise; both branches are
        // needed because a recycled row may still carry the other state. getPrevQuestion must
        // return a non-null string, since length() is called on it.
        if(item.getPrevQuestion().length() > 0){
            ((ImageView) convertView.findViewById(R.id.iv_prequestion)).setVisibility(View.VISIBLE);
        }else {
            ((ImageView) convertView.findViewById(R.id.iv_prequestion)).setVisibility(View.GONE);
        }
        // Frequency 0 to 5 picks the star image of the same count, e.g. 3 gives ico_star_3; any
        // other value, such as -1 or 7, falls back to the zero-star image.
        switch (item.getFrequency()) {
            case 0:
                ((ImageView) convertView.findViewById(R.id.iv_bindostar)).setImageResource(R.drawable.ico_star_0);
                break;
            case 1:
                ((ImageView) convertView.findViewById(R.id.iv_bindostar)).setImageResource(R.drawable.ico_star_1);
                break;
            case 2:
                ((ImageView) convertView.findViewById(R.id.iv_bindostar)).setImageResource(R.drawable.ico_star_2);
                break;
            case 3:
                ((ImageView) convertView.findViewById(R.id.iv_bindostar)).setImageResource(R.drawable.ico_star_3);
                break;
            case 4:
                ((ImageView) convertView.findViewById(R.id.iv_bindostar)).setImageResource(R.drawable.ico_star_4);
                break;
            case 5:
                ((ImageView) convertView.findViewById(R.id.iv_bindostar)).setImageResource(R.drawable.ico_star_5);
                break;
            default:
                ((ImageView) convertView.findViewById(R.id.iv_bindostar)).setImageResource(R.drawable.ico_star_0);
                break;
        }

        return convertView;
    }

    public void goDetail(int position){
        final DictionaryItem item = list.get(position);


    }



}
