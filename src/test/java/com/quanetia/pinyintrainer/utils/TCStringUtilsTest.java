/*
 * Plain JUnit tests of TCStringUtils: reading tone numbers, converting numeric pinyin to tone
 * marks and back, finding a syllable's initial, and building tone and initial alternatives for a
 * word.
 */
package com.quanetia.pinyintrainer.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class TCStringUtilsTest {

    @Test
    public void toneNumbersFromDigitsMarksOrNeither() {
        assertEquals(3, TCStringUtils.getToneNumber("ma3"));
        assertEquals(2, TCStringUtils.getToneNumber("má"));
        assertEquals(4, TCStringUtils.getToneNumber("lǜ"));
        // A syllable with neither a digit nor a mark reads as tone 5.
        assertEquals(5, TCStringUtils.getToneNumber("ma"));
    }

    @Test
    public void numericAndMarkedPinyinConvertBothWays() {
        // The cases below pin where the mark lands: on a in hao, on e in xie, on o in gou, and on
        // the second vowel in liu.
        assertEquals("hǎo", TCStringUtils.getPinyinFromNumeric("hao3"));
        assertEquals("xiè", TCStringUtils.getPinyinFromNumeric("xie4"));
        assertEquals("gǒu", TCStringUtils.getPinyinFromNumeric("gou3"));
        assertEquals("liú", TCStringUtils.getPinyinFromNumeric("liu2"));
        // The letter v in numeric form stands for ü and comes back with the mark on ü.
        assertEquals("lǜ", TCStringUtils.getPinyinFromNumeric("lv4"));
        assertEquals("ma", TCStringUtils.getPinyinFromNumeric("ma5"));
        // Tone 5 gives the bare syllable, while a syllable with no digit at all gives null rather
        // than a guess.
        assertNull(TCStringUtils.getPinyinFromNumeric("ma"));
        assertEquals("nv3", TCStringUtils.getNumericFromPinyin("nǚ"));
        // The unmarked syllable gets an explicit 5, so the conversion always ends in a digit.
        assertEquals("ma5", TCStringUtils.getNumericFromPinyin("ma"));
    }

    @Test
    public void initialsPreferTheLongerOneAndFallBackToSoft() {
        // zh must win over z, so the longer initial is matched first.
        assertEquals("zh", TCStringUtils.getInitialForPinyin("zhī"));
        assertEquals("s", TCStringUtils.getInitialForPinyin("sān"));
        // A syllable that starts with a vowel gets the SOFT_INITIAL constant instead of an empty
        // string.
        assertEquals(TCStringUtils.SOFT_INITIAL, TCStringUtils.getInitialForPinyin("ài"));
    }

    @Test
    public void toneAlternativesLeaveOutTheWordsOwnTone() {
        // The word's own third tone is left out of the result; setting the second flag appends the
        // unmarked form, and setting the third flag returns bare digits instead of syllables.
        assertArrayEquals(new String[] {"mā", "má", "mà"}, TCStringUtils.getAlternativeTonesForWord("mǎ", false, false));
        assertArrayEquals(new String[] {"mā", "má", "mà", "ma"}, TCStringUtils.getAlternativeTonesForWord("mǎ", true, false));
        assertArrayEquals(new String[] {"1", "2", "3", "4"}, TCStringUtils.getAlternativeTonesForWord("ma", false, true));
    }

    @Test
    public void initialAlternativesComeFromTheFirstConfusedGroupAndTheIndex() {
        HashMap<String, List<String>> index = new HashMap<>();
        index.put("s", Arrays.asList("sì"));
        index.put("z", Arrays.asList("zì", "zā"));
        index.put("c", Arrays.asList("cā"));
        index.put("b", Arrays.asList("bā"));
        index.put("p", Arrays.asList("pí"));
        // For sā the result keeps only index entries that differ from it in the initial alone: zā
        // and cā qualify, while zì and sì do not.
        assertArrayEquals(new String[] {"zā", "cā"}, TCStringUtils.getAlternativeInitialsForWord("sā", index));
        // No index entry differs from bā or mā in the initial alone, so both results are empty
        // arrays rather than null.
        assertArrayEquals(new String[] {}, TCStringUtils.getAlternativeInitialsForWord("bā", index));
        assertArrayEquals(new String[] {}, TCStringUtils.getAlternativeInitialsForWord("mā", index));
    }
}
