/*
 * A substring search with initial-consonant matching for Hangul. match tries every start offset,
 * matchAt compares the pattern there one character at a time, and matchChar decides each pair
 * using KoreanChar's consonant lookups.
 */
package com.galrolia.common;

/**
 * Finds a pattern anywhere in a text. A Hangul initial consonant in the pattern (ㄱ or the
 * conjoining U+1100 form) matches any syllable that starts with it, so "ㄱㄴ" is found in "가나다";
 * every other character must be equal.
 */
public final class KoreanTextMatcher {

	private KoreanTextMatcher() {

	}

	public static KoreanTextMatch match(final String text, final String pattern) {
		// An empty pattern matches at offset 0 of any text, and a pattern longer than the text
		// finds no offset and fails. For example, text "가나다" with pattern "ㄱㄴ" tries starts 0 and
		// 1.
		for (int start = 0; start + pattern.length() <= text.length(); start++) {
			if (matchAt(text, start, pattern)) {
				return new KoreanTextMatch(true);
			}
		}
		return new KoreanTextMatch(false);
	}

	private static boolean matchAt(final String text, final int start, final String pattern) {
		for (int i = 0; i < pattern.length(); i++) {
			if (!matchChar(text.charAt(start + i), pattern.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static boolean matchChar(final char textChar, final char patternChar) {
		if (KoreanChar.isCompatibilityChoseong(patternChar)) {
			return KoreanChar.getCompatibilityChoseong(textChar) == patternChar;
		}
		if (KoreanChar.isChoseong(patternChar)) {
			return KoreanChar.getChoseong(textChar) == patternChar;
		}
		// A pattern character that is a full syllable, or anything other than an initial
		// consonant, must equal the text character exactly.
		return textChar == patternChar;
	}
}
