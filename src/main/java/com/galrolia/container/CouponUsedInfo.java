/*
 * Public fields only; usedTime is an int, and date is kept as text.
 */
package com.galrolia.container;

/**
 * One use of a time coupon (coupon_used.php).
 */
public class CouponUsedInfo {
	public String uid;
	public String courseTitle;
	public String lectureTitle;
	public String date;
	public int usedTime;
}
