/*
 * Holds one word as the constructor set it. Only isfinish and seen can change afterwards, through
 * their setters, so the user's marks can be updated in place while the word, meaning and
 * visibility flags stay fixed.
 */
package com.galrolia.container;

/**
 * A vocabulary word; wordVisible and meanVisible are 0 to hide the word or its meaning,
 * isfinish and seen are the user's marks.
 */
public class VocaItem {
	private String uid;
	private String word;
	private String meaning;
	private int wordVisible;
	private int meanVisible;
	private int isfinish;
	private int seen;

	public VocaItem(String uid, String word, String meaning, int wordVisible, int meanVisible, int isfinish, int seen) {
		this.uid = uid;
		this.word = word;
		this.meaning = meaning;
		this.wordVisible = wordVisible;
		this.meanVisible = meanVisible;
		this.isfinish = isfinish;
		this.seen = seen;
	}

	public String getUid() { return uid; }
	public String getWord() { return word; }
	public String getMeaning() { return meaning; }
	public int getWordVisible() { return wordVisible; }
	public int getMeanVisible() { return meanVisible; }
	public int getIsfinish() { return isfinish; }
	/**
	 * Stores the value as given with no range check; callers decide which numbers mark a word
	 * finished.
	 */
	public void setIsfinish(int isfinish) { this.isfinish = isfinish; }
	public int getSeen() { return seen; }
	/**
	 * Like setIsfinish, this changes only this object; nothing here writes the new mark anywhere
	 * else.
	 */
	public void setSeen(int seen) { this.seen = seen; }
}
