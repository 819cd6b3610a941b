/*
 * Public fields with no logic, shared by the user's course list and a package's course list.
 */
package com.galrolia.container;

/**
 * A course of the user or of a package (courses.php, course.php).
 */
public class CourseInfo {
	public String uid;
	public String title;
	public String category;
	public String couponType;
	public String beginDate;
	public int days;
	public int lectureCount;
	public String subject;
	public String teacher;
	public int progress;
	public String orderid;
	public String status;
	public int totalTime;
	public String lastLectureId;
	public String soloStudy;
	/**
	 * The four usertime fields are strings, unlike the int days, progress and totalTime.
	 */
	public String usertime;
	public String usertime_used;
	public String usertime_rest;
	public String usertime_text;
}
