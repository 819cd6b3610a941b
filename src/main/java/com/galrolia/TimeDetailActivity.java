/*
 * Lists the user's time-based coupons with their usage history in an ExpandableListView. onCreate
 * requests the coupon list, and its response fills StaticVars.couponItems through
 * AdapterItemManager. That response also starts a chain of MyCouponUsed requests, one per coupon,
 * each sent from the previous response. cindex, shared between these responses, points at the
 * coupon whose history is awaited. Once it passes the last coupon, a CouponAdapter is built over
 * couponList, which holds only the coupons that had usage entries.
 */
package com.galrolia;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galrolia.adapter.Adapter;
import com.galrolia.adapter.AdapterItemManager;
import com.galrolia.adapter.Api;
import com.galrolia.adapter.CouponAdapter;
import com.galrolia.adapter.OnResponseListener;
import com.galrolia.common.CUser;
import com.galrolia.common.IntentModelActivity;
import com.galrolia.common.StaticVars;
import com.galrolia.common.Util;
import com.galrolia.container.CouponItem;

import java.util.ArrayList;
import java.util.List;

public class TimeDetailActivity extends IntentModelActivity implements
		View.OnClickListener, OnResponseListener {

	CouponAdapter cAdapter;

	ExpandableListView list_time;

	OnResponseListener callback;
	Context context;

	ImageButton btn_login;
	Handler handler;

	ArrayList<CouponItem> couponList;
	int cindex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.fragment_myclass);

		((TextView) findViewById(R.id.tv_apptitle)).setText("시간제쿠폰");

		list_time = (ExpandableListView) findViewById(R.id.list_package);

		couponList = new ArrayList<CouponItem>();

		context = this;

		callback = this;

		// The reply comes back through onResponseReceived with Api.COUPON as the request id.
		_api.MyCoupon(CUser.userid, context, callback);

		list_time.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResponseReceived(int requestId, Object data) {
		Util.debug("Login result    :   " + data);

		if (requestId == Api.COUPON) {
			if (data != null) {

				AdapterItemManager.AddCouponList((List) data);
				// With no coupons the usage chain never starts and no adapter is set, so the list
				// stays empty.
				if (StaticVars.couponItems.size() > 0) {

					// cindex is reset so the chain always starts from the first coupon.
					cindex = 0;

					CouponItem item = StaticVars.couponItems.get(cindex);

					_api.MyCouponUsed(CUser.userid, item.getUid(), context,
							callback);
				}

				Util.debug("coupon list:" + StaticVars.couponItems.size());

			}
		} else if (requestId == Api.COUPONUSED) {

			// usage history is fetched coupon by coupon; the list is shown after the last one.
			// A reply with no data counts as no usage, so the chain goes on to the next coupon.
			if (data == null)
				data = new ArrayList<Object>();
			if (data != null) {
				if (cindex < StaticVars.couponItems.size()) {
					AdapterItemManager.AddCouponUsedList((List) data,
							StaticVars.couponItems.get(cindex).getUid());

					// Coupons whose history came back empty are not added to couponList and so are
					// not shown.
					if (StaticVars.couponUsedItems.size() > 0) {
						CouponItem originitem = StaticVars.couponItems
								.get(cindex);
						// The item gets a copy, so any later change to the shared
						// StaticVars.couponUsedItems list does not reach this coupon.
						originitem.setCouponUsedList(new ArrayList<>(StaticVars.couponUsedItems));

						couponList.add(originitem);
					}

					// With three coupons, cindex goes 0, 1, 2 as each reply arrives. After the
					// third reply it is 3, the size check fails, and the adapter is built.
					cindex++;

					if (StaticVars.couponItems.size() > cindex) {
						CouponItem item = StaticVars.couponItems.get(cindex);
						_api.MyCouponUsed(CUser.userid, item.getUid(), context,
								callback);
					} else {
						cAdapter = new CouponAdapter(this, list_time,
								couponList);
						list_time.setAdapter(cAdapter);

						cAdapter.notifyDataSetChanged();
					}
				}

			}

		}

	}

	@Override
	protected void onResume() {

		// cindex is reset on each resume as well as when the coupon list arrives.
		cindex = 0;

		if (CUser.userid.length() == 0) {
			loadUserInfo();
		}

		// _api is created here if it is missing, before any further requests rely on it.
		if (_api == null)
			_api = new Adapter();

		super.onResume();

	}

	@Override
	public void onClick(View v) {

		// Every click handled here belongs to the back button, so any click closes the screen
		// before the base class handles it.
		finish();
		super.onClick(v);
	}

}
