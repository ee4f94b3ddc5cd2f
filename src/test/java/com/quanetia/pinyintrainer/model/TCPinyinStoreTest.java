/*
 * Robolectric tests of TCPinyinStore against the app's bundled pinyin index asset. They cover how
 * single syllables are grouped by initial, conversion between numeric sounds and tone-marked
 * words, the length of random word arrays, and generated tests together with the alternatives they
 * offer. Each test starts from a store that has read the same index twice.
 */
package com.quanetia.pinyintrainer.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TCPinyinStoreTest {
    private Context context;
    private TCPinyinStore store;

    @Before
    public void readIndex() throws Exception {
        context = RuntimeEnvironment.getApplication();
        store = new TCPinyinStore(context);
        // The second read of the same file makes the grouping assertions below a check for
        // duplicates as well, since the expected lists hold each syllable only once.
        store.readPinyinIndex("pinyin/index.txt");
        store.readPinyinIndex("pinyin/index.txt");
    }

    @Test
    public void indexGroupsSingleSyllablesByInitialOnceAndConvertsSounds() {
        HashMap<String, List<String>> byInitial = store.getPinyinsByInitial();
        assertEquals(Arrays.asList("mā", "má", "mǎ", "mà"), byInitial.get("m"));
        assertEquals(Arrays.asList("zhì"), byInitial.get("zh"));
        // The store must hold no "n" group, though "nǐ" is converted below: pinyinWordsFromSound
        // and the other converters are static and work without the index.
        assertFalse(byInitial.containsKey("n"));
        assertArrayEquals(new String[] {"nǐ", "hǎo"}, TCPinyinStore.pinyinWordsFromSound("ni3hao3"));
        assertEquals("lv4", TCPinyinStore.soundFromPinyin("lǜ"));
        // The input mixes a marked word with one already in numeric form, and both come out
        // numeric, joined with no separator.
        assertEquals("ni3hao3", TCPinyinStore.soundFromPinyinWords(new String[] {"nǐ", "hao3"}));
    }

    @Test
    public void randomWordsKeepToTheirCount() {
        for (int i = 0; i < 50; i++) {
            // Random output is drawn fifty times so that a length off by one has many chances to
            // show; with equal bounds the length must equal them.
            assertEquals(2, store.randomPinyinWords(2, 2, false).length);
            assertEquals(1, store.randomPinyinWords(1, 1, false).length);
        }
        // A store that has read no index returns null here rather than an empty array.
        assertEquals(null, new TCPinyinStore(context).randomPinyinWords(1, 2, false));
    }

    @Test
    public void generatedTestsOfferBoundedAlternativesAndAPlayableSound() throws Exception {
        for (int type = 0; type <= 1; type++) {
            for (int i = 0; i < 20; i++) {
                HashMap<String, List<String>> alternatives = new HashMap<>();
                // The alternatives map is filled by the call, with one entry per word of the
                // generated test.
                TCPinyinTest test = store.generateTest(1, 2, type, alternatives, 2, 3);
                assertEquals(type, test.getAlternativesType());
                // openFd throws when the path names no asset, so a test whose sound cannot be
                // opened fails here.
                context.getAssets().openFd(test.getSound()).close();
                assertEquals(test.getPinyinWords().size(), alternatives.size());
                for (String word : test.getPinyinWords()) {
                    List<String> offered = alternatives.get(word);
                    assertTrue(offered.size() >= 1 && offered.size() <= 2);
                    assertFalse(offered.contains(word));
                }
            }
        }
        try {
            // Type 2 is outside the two types the loop above exercises, and the store must reject
            // it with its own exception rather than return a test.
            store.generateTest(1, 1, 2, new HashMap<String, List<String>>(), 2, 5);
            throw new AssertionError("an unknown alternatives type was accepted");
        } catch (TCPinyinStore.TCPinyinStoreException expected) {
        }
    }
}
