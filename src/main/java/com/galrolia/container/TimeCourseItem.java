/*
 * Stores one time-pass course for display. Every value is fixed by the constructor and read back
 * through getters; there are no setters, so a change means building a new item.
 */
package com.galrolia.container;

/**
 * A time-pass course. classschedule, booksubject and bookprice hold the reply's filmSchedule, book
 * and price.
 */
public class TimeCourseItem {
	private String uid;
	private String title;
	private String category;
	private String couponType;
	private String beginDate;
	private int days;
	private int lectureCount;
	private String subject;
	private String teacher;
	private String etc;
	private String status;
	private int totalTime;
	private String special;
	private String soloStudy;
	private String classschedule;
	private String booksubject;
	private String bookprice;

	/**
	 * Parameters run in the same order as the fields. Because most are Strings, swapping two
	 * neighbours such as subject and teacher compiles and silently stores them in each other's
	 * fields.
	 */
	public TimeCourseItem(String uid, String title, String category, String couponType, String beginDate, int days,
			int lectureCount, String subject, String teacher, String etc, String status, int totalTime, String special,
			String soloStudy, String classschedule, String booksubject, String bookprice) {
		this.uid = uid;
		this.title = title;
		this.category = category;
		this.couponType = couponType;
		this.beginDate = beginDate;
		this.days = days;
		this.lectureCount = lectureCount;
		this.subject = subject;
		this.teacher = teacher;
		this.etc = etc;
		this.status = status;
		// totalTime and lectureCount are kept exactly as passed, with no range check and no link
		// to each other.
		this.totalTime = totalTime;
		this.special = special;
		this.soloStudy = soloStudy;
		this.classschedule = classschedule;
		this.booksubject = booksubject;
		this.bookprice = bookprice;
	}

	public String getUid() { return uid; }
	public String getTitle() { return title; }
	public String getCategory() { return category; }
	public String getCouponType() { return couponType; }
	public String getBeginDate() { return beginDate; }
	public int getDays() { return days; }
	public int getLectureCount() { return lectureCount; }
	public String getSubject() { return subject; }
	public String getTeacher() { return teacher; }
	public String getEtc() { return etc; }
	public String getStatus() { return status; }
	public int getTotalTime() { return totalTime; }
	/**
	 * Returns booksubject; the getter name differs from the field name, so search for both when
	 * tracing where the book value comes from.
	 */
	public String getBook() { return booksubject; }
	/**
	 * Returns bookprice as a String, unparsed, so formatting or arithmetic is left to the caller.
	 */
	public String getPrice() { return bookprice; }
}
