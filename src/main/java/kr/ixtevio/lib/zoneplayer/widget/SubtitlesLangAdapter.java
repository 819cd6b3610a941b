/*
 * Backs a list of subtitle language names with its own copy of the strings. Each name is bound to
 * a TextView row whose click reports the row's position and name to the listener.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;

/**
 * The subtitles languages; a tap chooses one.
 */
public class SubtitlesLangAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<String> mSubtitlesList = new ArrayList<>();
    private SubtitlesLangSelectListener mListener;

    public SubtitlesLangAdapter(Context context) {
        mContext = context;
    }

    public void setOnSubtitlesLangSelectListener(SubtitlesLangSelectListener listener) {
        mListener = listener;
    }

    public void setSubtitlesList(ArrayList<String> subtitlesList) {
        mSubtitlesList.clear();
        // The list is copied, so later changes to the caller's list show only after another call;
        // a null list throws from addAll.
        mSubtitlesList.addAll(subtitlesList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSubtitlesList.size();
    }

    @Override
    public String getItem(int position) {
        return mSubtitlesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The row layout's root must be a TextView, since both convertView and the inflated view
        // are cast to one.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.item_subtitles_lang, parent, false));
        view.setText(mSubtitlesList.get(position));
        // The click listener is replaced on every bind, so a recycled row reports its current
        // position rather than the one it was first built for.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSelectSubtitlesLang(position, mSubtitlesList.get(position));
                }
            }
        });
        return view;
    }
}
