/*
 * A dictionary word for the screens; only scrap can change after construction.
 */
package com.galrolia.container;

/**
 * A dictionary word; scrap is 1 when the user kept it.
 */
public class DictionaryItem {
	/**
	 * The defaults of "" and 0 mean an item from the empty constructor never returns null from its
	 * getters.
	 */
	private String uid = "";
	private int scrap;
	private String word = "";
	private String desc = "";
	private int frequency;
	private String subject1 = "";
	private String prevQuestion = "";

	public DictionaryItem() {
	}

	public DictionaryItem(String uid, int scrap, String word, String desc, int frequency, String subject1, String prevQuestion) {
		this.uid = uid;
		this.scrap = scrap;
		this.word = word;
		this.desc = desc;
		this.frequency = frequency;
		this.subject1 = subject1;
		this.prevQuestion = prevQuestion;
	}

	public String getUid() { return uid; }
	public int getScrap() { return scrap; }
	/**
	 * Lets a screen flip the kept state in place without rebuilding the item.
	 */
	public void setScrap(int scrap) { this.scrap = scrap; }
	public String getWord() { return word; }
	public String getDesc() { return desc; }
	public int getFrequency() { return frequency; }
	public String getSubject1() { return subject1; }
	public String getPrevQuestion() { return prevQuestion; }
}
