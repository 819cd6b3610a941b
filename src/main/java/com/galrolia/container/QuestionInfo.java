/*
 * Holds the two page addresses as public strings, with no logic.
 */
package com.galrolia.container;

/**
 * Question and answer pages of a word (questions.php).
 */
public class QuestionInfo {
	public String questionURL;
	public String answerURL;
}
