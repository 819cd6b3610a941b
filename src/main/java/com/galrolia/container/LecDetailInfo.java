/*
 * Public fields only; refund, refundColor, progress, leccode and currentTime are ints, and the
 * rest are strings.
 */
package com.galrolia.container;

/**
 * A lecture of a course (lectures.php).
 */
public class LecDetailInfo {
	public int refund;
	public int refundColor;
	public String uid;
	public String lec_index;
	public String title;
	public String duration;
	public String updatedDate;
	public int progress;
	public String orderid;
	public String courseid;
	public int leccode;
	public String etc;
	public int currentTime;
}
