/*
 * Robolectric test of how TCToneDrawingPinyinTestLayout turns a single drawn stroke into a tone
 * number. toneOf hands a stroke straight to the layout's drawing callback for a one-word test and
 * reads back the tone the layout submits.
 */
package com.quanetia.pinyintrainer.view;

import static org.junit.Assert.assertEquals;

import com.quanetia.pinyintrainer.model.TCPath;
import com.quanetia.pinyintrainer.model.TCPinyinTest;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TCToneDrawingPinyinTestLayoutTest {

    /** Reads one stroke, in drawing units with y up, as the layout reads a finished stroke. */
    static int toneOf(float... points) {
        TCPath stroke = new TCPath().addLinePoint(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) stroke.addLinePoint(points[i], points[i + 1]).addLinePoint(points[i], points[i + 1]);
        TCToneDrawingPinyinTestLayout layout = new TCToneDrawingPinyinTestLayout(RuntimeEnvironment.getApplication(),
                new TCPinyinTest(Arrays.asList("mā"), "pinyin/ma1.mp3", TCPinyinTest.ALTERNATIVE_TONES), null);
        // A one-word test has a single drawing area, so the stroke goes to area 0, and the first
        // submitted tone is the one it was read as.
        layout.onDrawingChanged(layout.areas.get(0), new ArrayList<>(Arrays.asList(stroke)));
        return layout.submittedTones[0];
    }

    @Test
    public void strokesReadAsTones() {
        // Flat left to right gives tone 1, because y moves only 20 units across 800.
        assertEquals(1, toneOf(100, 500, 900, 520));
        assertEquals(2, toneOf(100, 200, 800, 600));
        // The same rising line drawn from right to left still reads as tone 2, so the direction of
        // drawing does not count.
        assertEquals(2, toneOf(800, 600, 100, 200));
        // With y pointing up, this stroke falls from 700 to 200 and rises back to 700, which reads
        // as the dipping tone 3.
        assertEquals(3, toneOf(100, 700, 500, 200, 900, 700));
        assertEquals(4, toneOf(100, 800, 900, 100));
        // A stroke only 40 units long with no rise reads as 5, the tone for an unmarked syllable.
        assertEquals(5, toneOf(480, 500, 520, 500));
    }
}
