/*
 * Holds one coupon for the screens and is read-only except for the list of its uses. All values
 * come in through the constructor, and the uses are attached later with setCouponUsedList.
 */
package com.galrolia.container;

import java.util.ArrayList;

/**
 * A time coupon. Times are in seconds.
 */
public class CouponItem {
	private String uid;
	private int remainedTime;
	private int boughtTime;
	private String startDate;
	private String expireDate;
	private String couponName;
	/**
	 * Stored but has no getter, so nothing outside reads it through this class.
	 */
	private String couponType;
	private ArrayList<CouponUsedItem> couponUsedList;

	public CouponItem(String uid, int remainedTime, int boughtTime, String startDate, String expireDate,
			String couponName, String couponType) {
		this.uid = uid;
		this.remainedTime = remainedTime;
		this.boughtTime = boughtTime;
		this.startDate = startDate;
		this.expireDate = expireDate;
		this.couponName = couponName;
		this.couponType = couponType;
	}

	public String getUid() { return uid; }
	public String getCouponName() { return couponName; }
	public int getRemainedTime() { return remainedTime; }
	public int getBoughtTime() { return boughtTime; }
	public String getStartDate() { return startDate; }
	public String getExpireDate() { return expireDate; }

	/**
	 * Null until setCouponUsedList is called, so readers must check for null.
	 */
	public ArrayList<CouponUsedItem> getCouponUsedList() { return couponUsedList; }

	public void setCouponUsedList(ArrayList<CouponUsedItem> couponUsedList) { this.couponUsedList = couponUsedList; }
}
