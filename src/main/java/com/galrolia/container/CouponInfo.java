/*
 * Public fields with no logic; the ints count seconds, and the dates are kept as strings.
 */
package com.galrolia.container;

/**
 * A time coupon of the user (coupon.php). Times are in seconds.
 */
public class CouponInfo {
	public String uid;
	public int remainedTime;
	public int boughtTime;
	public String startDate;
	public String expireDate;
	public String name;
	public String couponType;
}
