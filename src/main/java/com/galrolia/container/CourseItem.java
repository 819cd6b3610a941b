/*
 * A read-only course record filled once through its sixteen-argument constructor. The arguments
 * must be passed in field order, since many strings sit side by side.
 */
package com.galrolia.container;

/**
 * A course inside a package; packageIdx is the package it was requested with.
 */
public class CourseItem {
	private String uid;
	private String title;
	private String category;
	private String couponType;
	private String beginDate;
	private int days;
	private int lectureCount;
	private String subject;
	private String teacher;
	private int progress;
	private String orderid;
	private String status;
	private int totalTime;
	private String lastLecdanIdx;
	private String soloStudy;
	/**
	 * Read back through getPackage_id.
	 */
	private String packageIdx;

	public CourseItem(String uid, String title, String category, String couponType, String beginDate, int days,
			int lectureCount, String subject, String teacher, int progress, String orderid, String status, int totalTime,
			String lastLecdanIdx, String soloStudy, String packageIdx) {
		this.uid = uid;
		this.title = title;
		this.category = category;
		this.couponType = couponType;
		this.beginDate = beginDate;
		this.days = days;
		this.lectureCount = lectureCount;
		this.subject = subject;
		this.teacher = teacher;
		this.progress = progress;
		this.orderid = orderid;
		this.status = status;
		this.totalTime = totalTime;
		this.lastLecdanIdx = lastLecdanIdx;
		this.soloStudy = soloStudy;
		this.packageIdx = packageIdx;
	}

	/**
	 * Only six of the fields have getters; the rest are stored but can't be read from outside.
	 */
	public String getUid() { return uid; }
	public String getPackage_id() { return packageIdx; }
	public String getOrderid() { return orderid; }
	public String getTitle() { return title; }
	public String getTeacher() { return teacher; }
	public int getProgress() { return progress; }
}
