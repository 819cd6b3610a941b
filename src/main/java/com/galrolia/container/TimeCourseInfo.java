/*
 * Mirrors the course reply field for field as public, writable members with no behaviour; days,
 * lectureCount and totalTime are integers, everything else strings.
 */
package com.galrolia.container;

/**
 * A time-pass course (courses.php without parameters).
 */
public class TimeCourseInfo {
	public String uid;
	public String title;
	public String category;
	public String couponType;
	public String beginDate;
	public int days;
	public int lectureCount;
	public String subject;
	public String teacher;
	public String etc;
	public String status;
	public int totalTime;
	public String special;
	public String soloStudy;
	public String filmSchedule;
	public String book;
	public String price;
}
