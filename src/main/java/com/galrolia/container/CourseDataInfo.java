/*
 * Two public string fields, code and name, with no logic.
 */
package com.galrolia.container;

/**
 * A lecture inside a free course.
 */
public class CourseDataInfo {
	public String lecCode;
	public String lecName;
}
