/*
 * Backs an ExpandableListView whose groups come from a list of FreeItem. Each group's children are
 * its CourseDataInfo entries, shown by their lecName. At construction the adapter registers its
 * own expand and collapse listeners on the list and records each group's open state in
 * groupStatus, which getGroupView reads to pick the arrow icon. Group ids are their positions, and
 * both group and child views reuse convertView through small holder objects.
 */
package com.galrolia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrolia.R;
import com.galrolia.container.CourseDataInfo;
import com.galrolia.container.FreeItem;

import java.util.ArrayList;

public class FreeListAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	private ArrayList<FreeItem> clist;
	private ExpandableListView list;
	
	/**
	 * Holds 1 for an expanded group and 0 for a collapsed one, indexed by group position; it is
	 * sized once from clist, so groups added to clist afterwards have no slot.
	 */
	private int groupStatus[];
	
	public FreeListAdapter(Context context, ExpandableListView list, ArrayList<FreeItem> clist) {
		
		mContext = context;
		this.clist = clist;
		this.list = list;
		
		groupStatus = new int[clist.size()];
		// Registering here replaces any expand or collapse listener already set on this
		// ExpandableListView.
		setListEvent();
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	private void setListEvent() {
		list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
				groupStatus[groupPosition] = 1;
			}

		});
		
		list.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			public void onGroupCollapse(int groupPosition) {
				groupStatus[groupPosition] = 0;
			}
		});
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Unlike getChildrenCount, this does not guard against a null course list.
		return clist.get(groupPosition).getCourseData().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder holder;
		
		CourseDataInfo courseData = clist.get(groupPosition).getCourseData().get(childPosition);
		
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.free_cell, null);
			holder = new ChildHolder();
			
			holder.tv_free_course = (TextView) convertView.findViewById(R.id.tv_free_course);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}
			
		holder.tv_free_course.setText(courseData.lecName);
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
        // A group whose course data is null reports zero children instead of failing.
        return clist.get(groupPosition).getCourseData() != null ? clist.get(groupPosition).getCourseData().size() : 0;
    }

	@Override
	public Object getGroup(int groupPosition) {
		return clist.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return clist.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
		
		GroupHolder holder;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.free_course, null);
			holder = new GroupHolder();
			
			holder.iv_expand = (ImageView) convertView.findViewById(R.id.iv_expand);
			
			holder.tv_free_package = (TextView) convertView.findViewById(R.id.tv_free_package);
            convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		
		FreeItem lec = clist.get(groupPosition);
		
		holder.tv_free_package.setText(lec.getCourseName());
		
		// The listeners keep groupStatus current; e.g. after group 2 is expanded, groupStatus[2]
		// becomes 1, so its next draw shows ico_2depth_on until a collapse resets it to 0.
		if (groupStatus[groupPosition] == 0) {
            holder.iv_expand.setImageResource(R.drawable.ico_2depth_off);
        } else {
            holder.iv_expand.setImageResource(R.drawable.ico_2depth_on);
        }
		
		holder.iv_expand.setVisibility(View.VISIBLE);
		
		return convertView;
	}
	
	class GroupHolder {
		ImageView iv_expand;
		TextView tv_free_package;
	}
	
	class ChildHolder {
		TextView tv_free_course;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
