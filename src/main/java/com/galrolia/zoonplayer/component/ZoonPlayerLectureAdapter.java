/*
 * Shows ZoneDownloadData items by lecture name and forwards row taps and delete-button taps to the
 * LectureAdapterListener given at construction. Each tap identifies the row by its current adapter
 * position. Unlike SuppCourseAdapter, it owns its list and copies into it on updateList, so a
 * caller's list is never held. removeItem takes a single lecture out and animates only that row.
 */
package com.galrolia.zoonplayer.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import com.galrolia.R;

import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;

/**
 * The downloaded lectures of one course. A tap plays the lecture, the delete button asks to
 * delete its file.
 */
public class ZoonPlayerLectureAdapter extends RecyclerView.Adapter<ZoonPlayerLectureAdapter.LectureViewHolder> {

    public interface LectureAdapterListener {
        void onLectureSelected(int position);

        void onLectureDeleteSelected(int position);
    }

    private final Context mContext;
    /**
     * Owned by the adapter; because updateList copies into it, the caller can change its own list
     * afterward without changing the rows.
     */
    private final ArrayList<ZoneDownloadData> mLectureList = new ArrayList<>();
    private LectureAdapterListener mListener;

    public ZoonPlayerLectureAdapter(Context context, LectureAdapterListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void updateList(ArrayList<ZoneDownloadData> lectureList) {
        mLectureList.clear();
        mLectureList.addAll(lectureList);
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions, such as NO_POSITION (-1), give null instead of throwing.
     */
    public ZoneDownloadData getItem(int position) {
        if (position < 0 || position >= mLectureList.size())
            return null;
        return mLectureList.get(position);
    }

    public void removeItem(ZoneDownloadData lecture) {
        // indexOf matches with equals; a lecture that is not in the list leaves it unchanged.
        int position = mLectureList.indexOf(lecture);
        if (position < 0)
            return;
        mLectureList.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return mLectureList.size();
    }

    @NonNull
    @Override
    public LectureViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LectureViewHolder(LayoutInflater.from(mContext).inflate(R.layout.zoonplayer_lecture_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final LectureViewHolder holder, int position) {
        ZoneDownloadData lecture = mLectureList.get(position);
        holder.tvLectureName.setText(lecture.lectureName);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onLectureSelected(holder.getBindingAdapterPosition());
            }
        });
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onLectureDeleteSelected(holder.getBindingAdapterPosition());
            }
        });
    }

    static class LectureViewHolder extends RecyclerView.ViewHolder {
        final TextView tvLectureName;
        final Button btnDelete;

        LectureViewHolder(View view) {
            super(view);
            tvLectureName = view.findViewById(R.id.tv_lecture_name);
            btnDelete = view.findViewById(R.id.btn_lecture_delete);
        }
    }
}
