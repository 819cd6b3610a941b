/*
 * Checks KoreanTextMatcher.match on Hangul text. A consonant in the query matches any syllable
 * with that initial, while full syllables, letters and spaces must match exactly. The query
 * characters must match consecutive characters of the text.
 */
package com.galrolia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrolia.common.KoreanTextMatcher;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GalroliaTestRunner.class)
public class KoreanTextMatcherTest {

    @Test
    public void initialConsonantsMatchSyllablesAnywhereInTheWord() {
        assertTrue(KoreanTextMatcher.match("감가상각", "ㄱㄱ").success());
        assertTrue(KoreanTextMatcher.match("감가상각", "ㅅㄱ").success());
        // conjoining initial (U+1109 U+1100) works like the compatibility letters
        assertTrue(KoreanTextMatcher.match("감가상각", "\u1109\u1100").success());
    }

    @Test
    public void mixedInputMatchesSyllablesExactlyAndInitialsByConsonant() {
        assertTrue(KoreanTextMatcher.match("감가상각", "가ㅅ").success());
        assertTrue(KoreanTextMatcher.match("IFRS 기준", "S ㄱ").success());
        // This fails because the only 가 is followed by 상, whose initial is ㅅ. The match therefore
        // has to be consecutive, not just later in the word.
        assertFalse(KoreanTextMatcher.match("감가상각", "가ㄱ").success());
    }

    @Test
    public void noMatch() {
        assertFalse(KoreanTextMatcher.match("감가상각", "ㄴ").success());
        // Three initials cannot fit in a two-syllable word, even though both syllables start with
        // ㄱ.
        assertFalse(KoreanTextMatcher.match("감가", "ㄱㄱㄱ").success());
        // ㄳ is only a final consonant, so no syllable starts with it
        assertFalse(KoreanTextMatcher.match("값", "ㄳ").success());
    }
}
