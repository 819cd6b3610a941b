package com.galrolia.container;

/**
 * One use of a time coupon; learned is the coupon it belongs to. usedTime is in seconds.
 */
public class CouponUsedItem {
	private String uid;
	private String courseTitle;
	private String lectureTitle;
	private String date;
	private int usedTime;
	private String learned;

	public CouponUsedItem(String uid, String courseTitle, String lectureTitle, String date, int usedTime, String learned) {
		this.uid = uid;
		this.courseTitle = courseTitle;
		this.lectureTitle = lectureTitle;
		this.date = date;
		this.usedTime = usedTime;
		this.learned = learned;
	}

	public String getCourseTitle() { return courseTitle; }
	public String getLectureTitle() { return lectureTitle; }
	public String getDate() { return date; }
	public int getUsedTime() { return usedTime; }
}
