/*
 * A row of the downloaded-files list. The constructor fixes the file's ids and titles, and only
 * the check state changes later.
 */
package com.galrolia.container;

/**
 * A downloaded lecture file of the download table; selected is the row's check state.
 */
public class DownloadItem {
	private String uid;
	private String courseId;
	/**
	 * Public as well as readable through getLeccode, so other code can also write it directly.
	 */
	public int leccode;
	private String course_title;
	private String title;
	/**
	 * False for a new item until setSelected is called.
	 */
	private boolean selected;

	public DownloadItem(String uid, String courseId, int leccode, String course_title, String title) {
		this.uid = uid;
		this.courseId = courseId;
		this.leccode = leccode;
		this.course_title = course_title;
		this.title = title;
	}

	public String getUid() { return uid; }
	public String getCourseId() { return courseId; }
	public int getLeccode() { return leccode; }
	public String getCourse_title() { return course_title; }
	public String getTitle() { return title; }
	public boolean isSelected() { return selected; }
	public void setSelected(boolean selected) { this.selected = selected; }
}
