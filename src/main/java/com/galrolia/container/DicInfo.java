/*
 * Public fields only; frequency is an int, and the rest are strings.
 */
package com.galrolia.container;

/**
 * A dictionary word (dictionary.php).
 */
public class DicInfo {
	public String uid;
	public String word;
	public String desc;
	public int frequency;
	public String subject1;
	public String prevQuestion;
}
