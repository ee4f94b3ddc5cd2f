/*
 * Checks that a TCPinyinTest carrying a result keeps every field through a round trip as JSON text
 * and through a Parcel, and that JSON without its sound key makes fromJSONObject return null
 * instead of a test.
 */
package com.quanetia.pinyintrainer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCPinyinTestTest {

    /**
     * Compares the five getters one at a time, so a mismatch is reported for the single field that
     * differs.
     */
    static void assertSameTest(TCPinyinTest expected, TCPinyinTest actual) {
        assertEquals(expected.getPinyinWords(), actual.getPinyinWords());
        assertEquals(expected.getSound(), actual.getSound());
        assertEquals(expected.getAlternativesType(), actual.getAlternativesType());
        assertEquals(expected.getResult(), actual.getResult());
        assertEquals(expected.getResultNotes(), actual.getResultNotes());
    }

    @Test
    public void survivesJsonAndParcelAndRefusesIncompleteJson() throws Exception {
        TCPinyinTest test = new TCPinyinTest(Arrays.asList("nǐ", "hǎo"), "pinyin/ni3hao3.mp3", TCPinyinTest.ALTERNATIVE_TONES)
                .setResult(TCPinyinTest.RESULT_FAILED, "ní hǎo");

        // Converting to a string and parsing it again sends the test through JSON text, not
        // through the same JSONObject in memory.
        assertSameTest(test, TCPinyinTest.fromJSONObject(new JSONObject(test.toJSONObject().toString())));

        Parcel parcel = Parcel.obtain();
        test.writeToParcel(parcel, 0);
        // Rewinding to position 0 is required, because writing leaves the position at the end and
        // createFromParcel would then read nothing that was written.
        parcel.setDataPosition(0);
        assertSameTest(test, TCPinyinTest.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        JSONObject withoutSound = test.toJSONObject();
        // Removing one required key checks that an incomplete object yields null rather than a
        // test with a missing sound.
        withoutSound.remove("sound");
        assertNull(TCPinyinTest.fromJSONObject(withoutSound));
    }
}
