/*
 * A read-only material file set once by the constructor; uid is stored without a getter.
 */
package com.galrolia.container;

/**
 * A material file of a lecture; filesize is in bytes.
 */
public class LecDataItem {
	private int uid;
	private String url;
	private String filename;
	private int filesize;

	public LecDataItem(int uid, String url, String filename, int filesize) {
		this.uid = uid;
		this.url = url;
		this.filename = filename;
		this.filesize = filesize;
	}

	public String getUrl() { return url; }
	public String getFileName() { return filename; }
	/**
	 * An int, so sizes are limited to Integer.MAX_VALUE bytes.
	 */
	public int getFileSize() { return filesize; }
}
