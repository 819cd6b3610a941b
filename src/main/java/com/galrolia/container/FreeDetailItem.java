/*
 * A free-lecture part for the screens, filled in two steps: setFree copies the reply values, then
 * the download setters mark the row.
 */
package com.galrolia.container;

/**
 * A part of a free lecture; isDown, filePath and selected are the row's download state.
 */
public class FreeDetailItem {
	private String lecInfo;
	private String url;
	private String lecDtlCode;
	/**
	 * 0 until setIsDown is called.
	 */
	private int isDown;
	/**
	 * Write-only here: it has a setter but no getter.
	 */
	private String filePath;
	private boolean selected;

	public void setFree(String lecInfo, String url, String lecDtlCode) {
		this.lecInfo = lecInfo;
		this.url = url;
		this.lecDtlCode = lecDtlCode;
	}

	public String getLecInfo() { return lecInfo; }
	public String getUrl() { return url; }
	public String getLecDtlCode() { return lecDtlCode; }

	public int getIsDown() { return isDown; }
	public void setIsDown(int isDown) { this.isDown = isDown; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	public boolean isSelected() { return selected; }
	public void setSelected(boolean selected) { this.selected = selected; }
}
