/*
 * Public string fields only, with no logic or defaults.
 */
package com.galrolia.container;

/**
 * The lecture to continue (lecture.php).
 */
public class ContinueLeclInfo {
	public String uid;
	public String courseid;
	public String etc;
	public String orderid;
}
