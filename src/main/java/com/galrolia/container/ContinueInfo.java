/*
 * Three public fields naming a course, a lecture and its lecdanidx, with no logic.
 */
package com.galrolia.container;

/**
 * The lecture played last (play_continue.php).
 */
public class ContinueInfo {
	public String courseid;
	public String lectureid;
	public int lecdanidx;
}
