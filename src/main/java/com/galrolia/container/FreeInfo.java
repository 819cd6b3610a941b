/*
 * Public fields; courseData is the course's lecture list as a List of CourseDataInfo.
 */
package com.galrolia.container;

import java.util.List;

/**
 * A free course with its lectures (free_list.php).
 */
public class FreeInfo {
	public String courseCode;
	public String courseName;
	public List<CourseDataInfo> courseData;
}
