/*
 * Feeds an ExpandableListView where each coupon is a group row showing its name, remaining and
 * bought time, and usage period, and each of its usage records is a child row. The constructor
 * hooks the view's expand and collapse events to keep a per-group open flag, and getGroupView
 * reads that flag to pick the arrow icon. Both row kinds reuse recycled views through holder
 * objects stored in the view tag.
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
import com.galrolia.common.Util;
import com.galrolia.container.CouponItem;
import com.galrolia.container.CouponUsedItem;

import java.util.ArrayList;

public class CouponAdapter extends BaseExpandableListAdapter {
	private ArrayList<CouponItem> clist ;
	private Context mContext;
	private ExpandableListView list;
	/**
	 * One flag per coupon: 1 when expanded, 0 when collapsed. It is sized from the list at
	 * construction and is not resized afterwards.
	 */
	private int groupStatus[];
	public CouponAdapter(Context context, ExpandableListView expandableCoupon, ArrayList<CouponItem> clist){
		mContext = context;
		this.clist = clist;
		this.list = expandableCoupon;
		groupStatus = new int[clist.size()];
		setListEvent();
	}
	/**
	 * Replaces any expand and collapse listeners already set on the view, so the flags follow the
	 * user's taps from then on.
	 */
	private void setListEvent() {
		list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				groupStatus[groupPosition] = 1;
			}
		});
		list.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				groupStatus[groupPosition] = 0;
			}
		});

	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Only reached for groups with a non-null usage list, since getChildrenCount reports 0
		// children when the list is null.
		return (clist.get(groupPosition).getCouponUsedList()).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child and group ids are their positions, which hasStableIds declares stable.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		CouponUsedItem usedItem = clist.get(groupPosition).getCouponUsedList().get(childPosition);
		ChildHolder cHolder;
		// A new row is inflated and its text views cached in a ChildHolder; a recycled row reuses
		// the holder from its tag, and all four fields are rewritten below either way.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.couponused_cell, null);
			cHolder = new ChildHolder();
			cHolder.tv_lectitle = (TextView) convertView.findViewById(R.id.tv_lectitle);
			cHolder.tv_coursetitle = (TextView) convertView.findViewById(R.id.tv_coursetitle);
			cHolder.tv_coupondate = (TextView) convertView.findViewById(R.id.tv_coupondate);
			cHolder.tv_usedtime = (TextView) convertView.findViewById(R.id.tv_usedtime);
			convertView.setTag(cHolder);
		}else{
			cHolder = (ChildHolder) convertView.getTag();
		}
		cHolder.tv_lectitle.setText(usedItem.getLectureTitle());
		cHolder.tv_coursetitle.setText(usedItem.getCourseTitle());
		cHolder.tv_coupondate.setText(usedItem.getDate());
		// Seconds of use are formatted by Util.secondToTime before display.
		cHolder.tv_usedtime.setText(Util.secondToTime(usedItem.getUsedTime()));
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		CouponItem item = clist.get(groupPosition);
		if(item.getCouponUsedList() == null){
			return 0;
		}else{
			Util.debug("child size:" + clist.get(groupPosition).getCouponUsedList().size());
			return clist.get(groupPosition).getCouponUsedList().size();
		}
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
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder gHolder;
		if( convertView == null ){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.coupon_cell, null);
			gHolder = new GroupHolder();
			gHolder.tv_coupontitle = (TextView) convertView.findViewById(R.id.tv_coupontitle);
			gHolder.iv_expand = (ImageView) convertView.findViewById(R.id.iv_expand);
			gHolder.tv_startendtime = (TextView) convertView.findViewById(R.id.tv_startendtime);
			convertView.setTag(gHolder);
		}else{
			gHolder = (GroupHolder) convertView.getTag();
		}
		CouponItem item = clist.get(groupPosition);
		// Title shows the name followed by remaining and bought time in parentheses, e.g.
		// name(remaining / bought), each formatted by Util.secondToTime.
		gHolder.tv_coupontitle.setText(item.getCouponName() + "("+ Util.secondToTime(item.getRemainedTime()) + " / "+ Util.secondToTime(item.getBoughtTime()) + ")");
		gHolder.tv_startendtime.setText("사용기간: "+item.getStartDate()+" ~ "+item.getExpireDate());
		// The icon comes from the flag kept by the expand and collapse listeners, not from the
		// isExpanded argument; 0 gives the off icon, any other value the on icon.
		if (groupStatus[groupPosition] == 0) {
			gHolder.iv_expand.setImageResource(R.drawable.ico_2depth_off);
		} else {
			gHolder.iv_expand.setImageResource(R.drawable.ico_2depth_on);
		}
		gHolder.iv_expand.setVisibility(View.VISIBLE);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	class GroupHolder {
		TextView tv_coupontitle;
		TextView tv_startendtime;
		ImageView iv_expand;
	}
	class ChildHolder {
		TextView tv_lectitle;
		TextView tv_coursetitle;
		TextView tv_coupondate;
		TextView tv_usedtime;
	}
}
