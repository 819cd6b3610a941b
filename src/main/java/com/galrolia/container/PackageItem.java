/*
 * Carries one row of the class list. The constructor sets every value once and the getters read
 * them back. Afterwards only the course list can be replaced, through setCourseList, and isPackage
 * can be changed directly because it is public.
 */
package com.galrolia.container;

import java.util.ArrayList;

/**
 * A row of the class list: a package (isPackage, its courses in courseList) or a single course.
 */
public class PackageItem {
	private String uid;
	private String title;
	private String category;
	private String couponType;
	private String beginDate;
	private int days;
	private int progress;
	private String orderid;
	private String soloStudy;
	/**
	 * The caller's list is stored as given, not copied, so getCourseList returns that same list
	 * and later changes made through either reference show in both.
	 */
	private ArrayList<CourseItem> courseList;
	public boolean isPackage;
	private String teacher;

	/**
	 * Most parameters are Strings, so swapping two of them, say title and category, still compiles
	 * and stores each value in the wrong field.
	 */
	public PackageItem(String uid, String title, String category, String couponType, String beginDate, int days,
			int progress, String orderid, String soloStudy, ArrayList<CourseItem> courseList, boolean isPackage, String teacher) {
		this.uid = uid;
		this.title = title;
		this.category = category;
		this.couponType = couponType;
		this.beginDate = beginDate;
		this.days = days;
		this.progress = progress;
		this.orderid = orderid;
		this.soloStudy = soloStudy;
		this.courseList = courseList;
		this.isPackage = isPackage;
		this.teacher = teacher;
	}

	public String getUid() { return uid; }
	public String getTitle() { return title; }
	public String getOrderid() { return orderid; }
	public String getTeacher() { return teacher; }
	public int getProgress() { return progress; }

	public ArrayList<CourseItem> getCourseList() { return courseList; }

	/**
	 * Replaces the whole list reference. A PackageItem built with null here has no courses until
	 * this is called.
	 */
	public void setCourseList(ArrayList<CourseItem> courseList) { this.courseList = courseList; }
}
