/*
 * Splits precomposed Hangul syllables using the Unicode layout, where each code is 0xAC00 plus
 * (initial × 21 + medial) × 28 + final. It recovers the initial consonant either as a conjoining
 * jamo or as a compatibility jamo. isSyllable guards both getters, and anything outside the
 * 11,172-code block returns char 0.
 */
package com.galrolia.common;

public final class KoreanChar {

	private KoreanChar() {

	}

	/**
	 * Conjoining initials lie in order from 0x1100, so the index is added straight to that base.
	 */
	public static char getChoseong(final char c) {
		if (!isSyllable(c)) {
			return 0;
		}
		int index = getChoseongIndex(c);
		return (char) (HANGUL_CHOSEONG_BASE + index);
	}

	/**
	 * Compatibility initials are not contiguous, so the index selects from COMPATIBILITY_CHOSEONG
	 * instead. For example, 0xB098 has offset 1176 and index 2, so it returns the table's third
	 * entry.
	 */
	public static char getCompatibilityChoseong(final char c) {
		if (!isSyllable(c)) {
			return 0;
		}
		int index = getChoseongIndex(c);
		return (char) COMPATIBILITY_CHOSEONG[index];
	}

	private static int getChoseongIndex(final char c) {
		// Dividing by 21 × 28 = 588 drops the medial and final parts; e.g. 0xAC00 gives 0 and
		// 0xD7A3 gives 18.
		int index = (c - HANGUL_SYLLABLES_BASE) / (JONGSEONG_COUNT * JUNGSEONG_COUNT);
		return index;
	}

	public static boolean isChoseong(final char c) {
		return HANGUL_CHOSEONG_BASE <= c && c <= HANGUL_CHOSEONG_END;
	}

	public static boolean isCompatibilityChoseong(final char c) {
		return HANGUL_COMPATIBILITY_CHOSEONG_BASE <= c
				&& c <= HANGUL_COMPATIBILITY_CHOSEONG_END;
	}
	public static boolean isSyllable(final char c) {
		// The upper bound is exclusive: 0xAC00 + 11,172 = 0xD7A4 is the first code outside the
		// block.
		return HANGUL_SYLLABLES_BASE <= c && c < HANGUL_SYLLABLES_BASE + HANGUL_SYLLABLE_COUNT;
	}

	/**
	 * Holds 19 entries, one per initial index 0–18, so any index taken from a syllable is in
	 * range.
	 */
	static final int[] COMPATIBILITY_CHOSEONG = {
		0x3131,
		0x3132,
		0x3134,
		0x3137,
		0x3138,
		0x3139,
		0x3141,
		0x3142,
		0x3143,
		0x3145,
		0x3146,
		0x3147,
		0x3148,
		0x3149,
		0x314a,
		0x314b,
		0x314c,
		0x314d,
		0x314e,
	};

	static final int HANGUL_SYLLABLES_BASE = 0xac00;

	static final int HANGUL_CHOSEONG_BASE = 0x1100;
	static final int HANGUL_CHOSEONG_END = 0x1112;
	static final int HANGUL_COMPATIBILITY_CHOSEONG_BASE = 0x3131;
	static final int HANGUL_COMPATIBILITY_CHOSEONG_END = 0x314e;
	static final int HANGUL_SYLLABLES_END = 0xd7a4;
	static final int CHOSEONG_COUNT = 19;
	static final int JUNGSEONG_COUNT = 21;
	static final int JONGSEONG_COUNT = 28;
	static final int HANGUL_SYLLABLE_COUNT = CHOSEONG_COUNT * JUNGSEONG_COUNT
			* JONGSEONG_COUNT;

}
