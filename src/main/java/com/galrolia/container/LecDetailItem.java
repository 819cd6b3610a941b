/*
 * A lecture row for the screens, built either empty or from the reply's thirteen values. After
 * that, only the download fields change.
 */
package com.galrolia.container;

/**
 * A lecture row. lastplayed, percent and playedtime hold the reply's updatedDate, progress and
 * currentTime; isDown, filePath and selected are the row's download state.
 */
public class LecDetailItem {
	/**
	 * refund, refundColor, lecidx and playedtime are stored but have no getters.
	 */
	private int refund;
	private int refundColor;
	private String uid;
	private String lecidx;
	private String title;
	private String duration;
	private String lastplayed;
	private int percent;
	private String orderid;
	private String courseid;
	private int leccode;
	private String etc;
	private int playedtime;
	/**
	 * 0 until setIsDown is called; filePath has a setter but no getter, and selected starts false.
	 */
	private int isDown;
	private String filePath;
	private boolean selected;

	/**
	 * Leaves every string null and every number 0.
	 */
	public LecDetailItem() {
	}

	/**
	 * The arguments are positional, and several adjacent ones are strings, so they must follow
	 * this order exactly.
	 */
	public LecDetailItem(int refund, int refundColor, String uid, String lecidx, String title, String duration,
			String lastplayed, int percent, String orderid, String courseid, int leccode, String etc, int playedtime) {
		this.refund = refund;
		this.refundColor = refundColor;
		this.uid = uid;
		this.lecidx = lecidx;
		this.title = title;
		this.duration = duration;
		this.lastplayed = lastplayed;
		this.percent = percent;
		this.orderid = orderid;
		this.courseid = courseid;
		this.leccode = leccode;
		this.etc = etc;
		this.playedtime = playedtime;
	}

	public String getUid() { return uid; }
	public String getTitle() { return title; }
	public String getDuration() { return duration; }
	public String getUpdatedDate() { return lastplayed; }
	public int getProgress() { return percent; }
	public String getOrderId() { return orderid; }
	public String getCourseId() { return courseid; }
	public int getLeccode() { return leccode; }
	public String getEtc() { return etc; }

	public int getIsDown() { return isDown; }
	public void setIsDown(int isDown) { this.isDown = isDown; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	public boolean isSelected() { return selected; }
	public void setSelected(boolean selected) { this.selected = selected; }
}
