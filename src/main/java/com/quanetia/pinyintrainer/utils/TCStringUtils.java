/*
 * Converts pinyin between tone-marked form (hǎo) and numbered form (hao3), reads a syllable's tone
 * and initial, and builds wrong answer choices. Position p of TONED_VOWELS is the marked form of
 * position p in UNTONED_VOWELS, and p / 6 + 1 is its tone; v stands for ü on the untoned side.
 * Alternatives come either from the other tones of the same syllable or from confusable initials
 * that form a syllable listed in the caller's map.
 */
package com.quanetia.pinyintrainer.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TCStringUtils {

	public static final String SOFT_INITIAL = "(soft)";

	// Six vowels per tone, tones 1 to 4, in the same order as UNTONED_VOWELS
	private static final String TONED_VOWELS = "āēīōūǖáéíóúǘǎěǐǒǔǚàèìòùǜ";
	private static final String UNTONED_VOWELS = "aeiouvaeiouvaeiouvaeiouv";
	public static final String[] INITIALS = {
		"b", "p", "m", "f", "d", "t", "n", "l", "g", "k", "h", "j", "q", "x", "zh", "ch", "sh", "r", "z", "c", "s", "w", "y" 
	};
	public static final String[] INITIALS_PLUS_SOFT = {
		SOFT_INITIAL, "b", "p", "m", "f", "d", "t", "n", "l", "g", "k", "h", "j", "q", "x", "zh", "ch", "sh", "r", "z", "c", "s", "w", "y" 
	};
	/**
	 * s, sh and x each appear in two groups, but only the first group that holds an initial is
	 * used.
	 */
	private static final String[][] CONFUSED_INITIALS = {
		{ "b", "p" },
		{ "zh", "ch", "sh", "j", "q" },
		{ "s", "z", "c" },
		{ "g", "k" },
		{ "r", "l" },
		{ "d", "t" },
		{ "x", "s", "sh" }
	};
	
	public static boolean endsWithToneNumber(String word) {
		return word.matches(".*[1-5]"); 
	}
	
	public static String getNumericFromPinyin(String pinyin) {
		return getUntonedPinyin(pinyin) + getToneNumber(pinyin);
	}
	
	public static int getToneNumber(String word) {
		if(endsWithToneNumber(word))
			return Integer.parseInt(word.substring(word.length() - 1));
		
		int i = 0, index = -1;
		while(i < word.length() && index == -1)
			index = TONED_VOWELS.indexOf(word.charAt(i++));
		// Integer division picks the row: 'á' at index 6 gives 6 / 6 + 1 = tone 2; a word with no
		// marked vowel counts as tone 5.
		return (index > -1) ? (int) Math.ceil(index / 6) + 1 : 5;
	}
	
	public static String getUntonedPinyin(String word) {
		if(endsWithToneNumber(word))
			return word.substring(0, word.length() - 1);
		
		for(int j = 0; j < TONED_VOWELS.length(); j++)
			word = word.replace(TONED_VOWELS.charAt(j), UNTONED_VOWELS.charAt(j));
		return word;
	}
	
	public static String getPinyinFromNumeric(String word) {
		if(!endsWithToneNumber(word))
			return null;
		int tone = Integer.parseInt(word.substring(word.length() - 1));
		String result = getUntonedPinyin(word);
		
		// The mark goes on a, else e, else the o of ou, the u of iu and so on; e.g. hao3 holds a,
		// so index 6 * 2 + 0 = 12 gives ǎ and the result is hǎo.
		if(tone == 5)
			return result;
		else if(result.contains("a"))
			result = result.replace("a", TONED_VOWELS.charAt(6 * (tone - 1) + 0) + "");
		else if(result.contains("e"))
			result = result.replace("e", TONED_VOWELS.charAt(6 * (tone - 1) + 1) + "");
		else if(result.contains("ou"))
			result = result.replace("ou", TONED_VOWELS.charAt(6 * (tone - 1) + 3) + "u");
		else if(result.contains("iu"))
			result = result.replace("iu", "i" + TONED_VOWELS.charAt(6 * (tone - 1) + 4));
		else if(result.contains("io"))
			result = result.replace("io", "i" + TONED_VOWELS.charAt(6 * (tone - 1) + 3));
		else if(result.contains("i"))
			result = result.replace("i", TONED_VOWELS.charAt(6 * (tone - 1) + 2) + "");
		else if(result.contains("o"))
			result = result.replace("o", TONED_VOWELS.charAt(6 * (tone - 1) + 3) + "");
		else if(result.contains("u"))
			result = result.replace("u", TONED_VOWELS.charAt(6 * (tone - 1) + 4) + "");
		else if(result.contains("v"))
			result = result.replace("v", TONED_VOWELS.charAt(6 * (tone - 1) + 5) + "");
		
		// A plain v left over, as in lve4 giving lvè, is shown as ü: lüè.
		if(result.contains("v"))
			result = result.replace("v", "ü");
		return result;
	}
	
	public static String getInitialForPinyin(String word) {
		// zh, ch and sh come before z, c and s in INITIALS, so zhong yields zh; a syllable
		// starting with a vowel gets SOFT_INITIAL.
		for(String i : INITIALS)
			if(word.startsWith(i))
				return i;
		return SOFT_INITIAL;
	}
	
	public static String[] getAlternativeTonesForWord(String word, boolean fifthToneEnabled, boolean simpleTones) {
		// Get tone
		int tone = getToneNumber(word);
		
		// Get untoned pinyin
		String untoned = (simpleTones) ? null : getUntonedPinyin(word);
		
		// Prepare others
		int i = 0, numChoices = ((tone == 5 || fifthToneEnabled) ? 4 : 3);
		String[] others = new String[numChoices];
		
		// Get pinyin variation with all other tones
    	for(int j = 1; j <= ((tone == 5 || fifthToneEnabled) ? 5 : 4); j++)
    		if (j != tone)
    			if (simpleTones)
    				others[i++] = j + "";
    			else
    				others[i++] = getPinyinFromNumeric(untoned + j).replace("v", "ü");
    	
    	return others;
	}
	
	public static String[] getAlternativeInitialsForWord(String word, HashMap<String, List<String>> existingPinyinsByInitial) {
		String initial = getInitialForPinyin(word);
		String[] alt = null;
		for(String[] group : CONFUSED_INITIALS) {
			for(String i : group)
				if(i.equals(initial)) {
					alt = group;
					break;
				}
			if(alt != null)
				break;
		}
		if(alt == null)
			return new String[] { };
		
		// The rest after the initial is paired with each other initial in the group, e.g. bao
		// gives pao, which is kept only if the map's list under p holds it; the map needs a list
		// for each of those initials.
		word = word.substring(initial.length());
		List<String> alternatives = new ArrayList<>();
		int length = 0;
		for(String i : alt) {
			if(i.equals(initial))
				continue;
			i += word;
			if(existingPinyinsByInitial.get(i.substring(0, i.length() - word.length())).contains(i)) {
				alternatives.add(i);
				length++;
			}
		}
		return alternatives.toArray(new String[length]);
	}
}
