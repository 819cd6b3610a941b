/*
 * Holds the version reply as public fields; servercheck, update and regdate are integers, the rest
 * strings.
 */
package com.galrolia.container;

/**
 * App version and server state (version.php).
 */
public class Version {
	public String version;
	public int servercheck;
	public int update;
	public String link;
	public String serverstr;
	public int regdate;
	public String contents;
}
