/*
 * A free-course holder with no constructor arguments; its fields are null until setFree runs.
 */
package com.galrolia.container;

import java.util.List;

/**
 * A free course with its lectures.
 */
public class FreeItem {
	private String courseCode;
	private String courseName;
	private List<CourseDataInfo> courseData;

	public void setFree(String courseCode, String courseName, List<CourseDataInfo> courseData) {
		this.courseCode = courseCode;
		this.courseName = courseName;
		// The list is kept as given, so changes to it show through getCourseData.
		this.courseData = courseData;
	}

	public String getCourseCode() { return courseCode; }
	public String getCourseName() { return courseName; }
	public List<CourseDataInfo> getCourseData() { return courseData; }
}
