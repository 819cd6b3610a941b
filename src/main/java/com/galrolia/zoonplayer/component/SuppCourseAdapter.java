/*
 * Binds CourseInfoData items to course rows and reports row taps and delete requests, by adapter
 * position, to one CourseAdapterListener. setCourseList keeps the caller's list object itself, so
 * getCourseList hands back the same list the rows are drawn from. ItemTouchHelperCallback reorders
 * that list through moveItem and asks for deletes through requestDelete. Click handlers read the
 * holder's position at tap time rather than at bind time, so they stay right after moves and
 * removals.
 */
package com.galrolia.zoonplayer.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galrolia.R;

import java.util.ArrayList;
import java.util.Collections;

import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.itemtouchhelper.ItemTouchHelperExtension;

/**
 * The courses of the download box: name, teacher, certificate end date and days left. A tap asks
 * to open the course (checking: it carries a certificate; flag: days left, 1 for a course without
 * one); the delete button or a swipe asks to delete it.
 */
public class SuppCourseAdapter extends RecyclerView.Adapter<SuppCourseAdapter.CourseViewHolder> {

    public interface CourseAdapterListener {
        void onItemSelectedListener(int position, boolean checking, int flag);

        void onDeleteSelectedListener(int position);
    }

    private final Context mContext;
    private ArrayList<CourseInfoData> mCourseList = new ArrayList<>();
    private CourseAdapterListener mListener;
    private ItemTouchHelperExtension mItemTouchHelperExtension;

    public SuppCourseAdapter(Context context) {
        mContext = context;
    }

    public void setOnSelectedListener(CourseAdapterListener listener) {
        mListener = listener;
    }

    public void setItemTouchHelperExtension(ItemTouchHelperExtension itemTouchHelperExtension) {
        mItemTouchHelperExtension = itemTouchHelperExtension;
    }

    /**
     * Stores the reference, not a copy, so later updateList calls clear and refill this same
     * object.
     */
    public void setCourseList(ArrayList<CourseInfoData> courseList) {
        mCourseList = courseList;
        notifyDataSetChanged();
    }

    public void updateList(ArrayList<CourseInfoData> courseList) {
        // When the same object is passed back, clearing it would empty the source before addAll
        // and leave the list empty, so only the notify runs.
        if (courseList != mCourseList) {
            mCourseList.clear();
            mCourseList.addAll(courseList);
        }
        notifyDataSetChanged();
    }

    public ArrayList<CourseInfoData> getCourseList() {
        return mCourseList;
    }

    /**
     * Out-of-range positions, such as NO_POSITION (-1) from a holder that is no longer bound, give
     * null so the click handler can skip them.
     */
    public CourseInfoData getItem(int position) {
        if (position < 0 || position >= mCourseList.size())
            return null;
        return mCourseList.get(position);
    }

    public void removeItem(CourseInfoData courseInfo) {
        // indexOf compares with equals, which CourseInfoData does not override, so only the same
        // instance is found; an item not in the list is ignored.
        int position = mCourseList.indexOf(courseInfo);
        if (position < 0)
            return;
        mCourseList.remove(position);
        notifyItemRemoved(position);
    }

    void moveItem(int from, int to) {
        // Either position is NO_POSITION (-1) when its holder is no longer bound.
        if (from < 0 || to < 0)
            return;
        // A swap gives the same order that notifyItemMoved reports only when from and to are
        // neighbouring positions, as they are when a drag passes one row at a time.
        Collections.swap(mCourseList, from, to);
        notifyItemMoved(from, to);
    }

    void requestDelete(int position) {
        // Only reports the request; nothing is removed from the list here.
        if (mListener != null && position >= 0)
            mListener.onDeleteSelectedListener(position);
    }

    @Override
    public int getItemCount() {
        return mCourseList.size();
    }

    @NonNull
    @Override
    public CourseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CourseViewHolder(LayoutInflater.from(mContext).inflate(R.layout.zoonplayer_course_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final CourseViewHolder holder, int position) {
        CourseInfoData course = mCourseList.get(position);
        // Zero means the course has no image resource, and then no image is set.
        if (course.courseImageResID != 0)
            holder.ivCourse.setImageResource(course.courseImageResID);
        holder.tvCourseName.setText(course.courseName);
        holder.tvTeacherName.setText(course.teacherName);
        // Courses without a certificate get both fields cleared explicitly, because holders are
        // reused for other rows.
        if (course.isCert) {
            holder.tvEndTime.setText(course.endTime);
            // box_remain_days is formatted with the int days left as its argument.
            holder.tvRemainTime.setText(mContext.getString(R.string.box_remain_days, course.intRemainTime));
        } else {
            holder.tvEndTime.setText("");
            holder.tvRemainTime.setText("");
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time, so a row that has moved reports its current position.
                int position = holder.getBindingAdapterPosition();
                CourseInfoData course = getItem(position);
                if (mListener != null && course != null)
                    mListener.onItemSelectedListener(position, course.isCert, course.isCert ? course.intRemainTime : 1);
            }
        });
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDelete(holder.getBindingAdapterPosition());
            }
        });
    }

    /**
     * Caches the row's views once, at creation, so binding does no view lookups.
     */
    static class CourseViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivCourse;
        final TextView tvCourseName;
        final TextView tvTeacherName;
        final TextView tvEndTime;
        final TextView tvRemainTime;
        final Button btnDelete;

        CourseViewHolder(View view) {
            super(view);
            ivCourse = view.findViewById(R.id.iv_course);
            tvCourseName = view.findViewById(R.id.tv_course_name);
            tvTeacherName = view.findViewById(R.id.tv_teacher_name);
            tvEndTime = view.findViewById(R.id.tv_end_time);
            tvRemainTime = view.findViewById(R.id.tv_remain_time);
            btnDelete = view.findViewById(R.id.btn_course_delete);
        }
    }
}
