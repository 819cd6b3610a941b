/*
 * Keeps one row's day and week numbers and its two word counts. All four are set by the
 * constructor and read through getters with no setters, so a changed count needs a new object.
 */
package com.galrolia.container;

/**
 * A day (or week) of vocabulary with the counts of finished and seen words.
 */
public class VocaDayItem {
	private int day;
	private int week;
	private int sumFinished;
	private int sumSeen;

	public VocaDayItem(int day, int week, int sumFinished, int sumSeen) {
		this.day = day;
		this.week = week;
		this.sumFinished = sumFinished;
		this.sumSeen = sumSeen;
	}

	public int getDay() { return day; }
	public int getWeek() { return week; }
	public int getSumFinished() { return sumFinished; }
	public int getSumSeen() { return sumSeen; }
}
