/*
 * Feeds an ExpandableListView with one group row per PackageItem and one child row per CourseItem
 * in that item's course list. The constructor stores the data, sizes an array of per-group
 * expansion flags and hooks expand and collapse listeners onto the list. Those listeners write the
 * flags, and getGroupView reads them to pick the expand icon. Group and child rows are inflated
 * once and then reused through holder objects kept in the view tag. Each row binds a title, a
 * percentage label and a progress bar from the item's progress value.
 */
package com.galrolia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrolia.R;
import com.galrolia.common.Util;
import com.galrolia.container.CourseItem;
import com.galrolia.container.PackageItem;

import java.util.ArrayList;

public class PackageAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	private ArrayList<PackageItem> fitem;
	private ExpandableListView list;
	/**
	 * One flag per group: 1 while a group that has courses is expanded, 0 otherwise. getGroupView
	 * reads it to choose the on or off icon.
	 */
	private int[] groupStatus;

	public PackageAdapter(Context context, ExpandableListView _list,
			ArrayList<PackageItem> item) {
		super();
		mContext = context;
		fitem = item;
		list = _list;
		// The array is sized once from the list passed in, so group positions must stay below that
		// original size; items added to the list later have no flag.
		groupStatus = new int[item.size()];
		setListEvent();

	}

	/**
	 * Registers the listeners on the list given to the constructor, so the adapter is meant to be
	 * attached to that same list.
	 */
	private void setListEvent() {
		list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
				// Only groups that have at least one course record the expanded state. Empty
				// groups, and those with a null list, stay at 0, so their icon stays "off".
				if (fitem.get(groupPosition).getCourseList() != null && fitem.get(groupPosition).getCourseList().size() > 0)
					groupStatus[groupPosition] = 1;
			}
		});
		list.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			public void onGroupCollapse(int groupPosition) {
				// Mirrors the expand listener: only groups with courses reset their flag to 0.
				if (fitem.get(groupPosition).getCourseList() != null && fitem.get(groupPosition).getCourseList().size() > 0)
					groupStatus[groupPosition] = 0;
			}
		});
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder holder;
		// The course list is read without a null check. The list view asks for children only below
		// getChildrenCount, which is 0 when the course list is null.
		CourseItem item = fitem.get(groupPosition).getCourseList().get(childPosition);

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.pkg_course_cell, null);
			holder = new ChildHolder();
			holder.tv_subject = (TextView) convertView.findViewById(R.id.tv_pctitle);
			holder.tv_profname = (TextView) convertView.findViewById(R.id.tv_profname);
			holder.tv_pcprogress = (TextView) convertView.findViewById(R.id.tv_pkgcourse_progress);
			holder.progress_pc = (ProgressBar) convertView.findViewById(R.id.progress_pkgcourse);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}
		// -- binding
		holder.tv_subject.setText(item.getTitle());
		holder.tv_profname.setText(item.getTeacher());

		// Progress is shown twice: a value of 45 gives the label 45% and moves the bar to 45.
		holder.tv_pcprogress.setText(item.getProgress() + "%");
		holder.progress_pc.setProgress(item.getProgress());

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null course list counts as no children, so the group shows no child rows.
		if (fitem.get(groupPosition).getCourseList() != null) {
			Util.debug("child size:"
					+ fitem.get(groupPosition).getCourseList().size());
			return fitem.get(groupPosition).getCourseList().size();
		} else {
			return 0;
		}
	}


	class ChildHolder {
		TextView tv_subject, tv_profname, tv_pcprogress;
		ProgressBar progress_pc;
	}

	class GroupHolder {
		TextView tv_subject, tv_pkgprogress, tv_teacher;
		ProgressBar progress_pkg;
		ImageView iv_expand;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return fitem.get(groupPosition).getCourseList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are positions, so a group's id changes if items are inserted before it.
		return groupPosition;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return fitem.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return fitem.size();
	}


	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.package_cell, null);
			holder = new GroupHolder();

			holder.tv_subject = (TextView) convertView.findViewById(R.id.tv_ptitle);
			holder.iv_expand = (ImageView) convertView.findViewById(R.id.iv_expand);
			holder.tv_pkgprogress = (TextView) convertView.findViewById(R.id.tv_pkgprogress);
			holder.progress_pkg = (ProgressBar) convertView.findViewById(R.id.progress_pkg);
			holder.tv_teacher = (TextView) convertView.findViewById(R.id.tv_teacher);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}

		PackageItem item = fitem.get(groupPosition);

		// -- binding
		holder.tv_subject.setText(item.getTitle());
		// Single courses (isPackage false) hide the expand icon and show the teacher name.
		// Packages show the icon and a fixed label in place of a teacher.
		if (!item.isPackage) {
			holder.iv_expand.setVisibility(View.GONE);
			holder.tv_teacher.setText(item.getTeacher());
		} else {
			// The icon follows groupStatus, not the isExpanded argument.
			if (groupStatus[groupPosition] == 0)
				holder.iv_expand.setImageResource(R.drawable.ico_2depth_off);
			else holder.iv_expand.setImageResource(R.drawable.ico_2depth_on);
			holder.iv_expand.setVisibility(View.VISIBLE);
			holder.tv_teacher.setText("패키지");
		}

		holder.tv_pkgprogress.setText(item.getProgress() + "%");
		holder.progress_pkg.setProgress(item.getProgress());
		return convertView;
	}
}
