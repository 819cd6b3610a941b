/*
 * A read-only record of one coupon use, filled once by the constructor.
 */
package com.galrolia.container;

/**
 * One use of a time coupon; couponId is the coupon it belongs to. usedTime is in seconds.
 */
public class CouponUsedItem {
	/**
	 * uid and couponId are stored but have no getters; only the four values below can be read.
	 */
	private String uid;
	private String courseTitle;
	private String lectureTitle;
	private String date;
	private int usedTime;
	private String couponId;

	public CouponUsedItem(String uid, String courseTitle, String lectureTitle, String date, int usedTime, String couponId) {
		this.uid = uid;
		this.courseTitle = courseTitle;
		this.lectureTitle = lectureTitle;
		this.date = date;
		this.usedTime = usedTime;
		this.couponId = couponId;
	}

	public String getCourseTitle() { return courseTitle; }
	public String getLectureTitle() { return lectureTitle; }
	public String getDate() { return date; }
	public int getUsedTime() { return usedTime; }
}
