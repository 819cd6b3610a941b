/*
 * An immutable yes-or-no result; the package-private constructor lets only com.galrolia.common
 * code create one.
 */
package com.galrolia.common;

/**
 * Result of KoreanTextMatcher.match: whether the pattern was found in the text.
 */
public final class KoreanTextMatch {

	private final boolean success;

	KoreanTextMatch(final boolean success) {
		this.success = success;
	}

	public boolean success() {
		return success;
	}
}
