/*
 * Public fields; uid and filesize are ints, and url and filename are strings.
 */
package com.galrolia.container;

/**
 * A material file of a lecture (lecture_data.php).
 */
public class LecDataInfo {
	public int uid;
	public String url;
	public String filename;
	public int filesize;
}
