/*
 * Checks TCPath on its own: decoding base64 stroke data into point lists and into graphics paths,
 * splitting long segments, and a parcel round trip. The encode helper builds input in the layout
 * the decoder reads, so the test picks each value's index and the order in which the values are
 * written.
 */
package com.quanetia.pinyintrainer.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCPathTest {

    /**
     * Encodes values as intsFromBase64 reads them: 48 leading bytes, one position token a value
     * (R$d, S$dd or T$ddd in turn), then the values in token order, each behind its size token.
     */
    static String encode(int[] positions, int[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 48 leading bytes are zero.
        out.write(new byte[48], 0, 48);
        for (int i = 0; i < positions.length; i++) {
            // The tokens cycle every three through one-, two- and three-digit forms. Example:
            // index 4, then 0, then 1 give "R$4", "S$00" and "T$001".
            String token = i % 3 == 0 ? "R$" + positions[i] : i % 3 == 1 ? String.format("S$%02d", positions[i]) : String.format("T$%03d", positions[i]);
            out.write(token.getBytes(), 0, token.length());
        }
        for (int i = 0; i < positions.length; i++) {
            int value = values[positions[i]];
            // A value under 256 is written as 16 and one byte. A larger value is written as 17 and
            // two bytes, high byte first, so 300 becomes 17, 1, 44.
            if (value < 256) {
                out.write(16);
                out.write(value);
            } else {
                out.write(17);
                out.write(value >> 8);
                out.write(value & 0xFF);
            }
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    static final int[] STROKES = {10, 20, 300, 40, 32767, 50, 60, 70, 80, 90, 100};
    /**
     * Values are written in this scrambled order, but they decode by index. The value at index 4
     * lies between the two decoded strokes and appears in neither.
     */
    static final int[] POSITIONS = {4, 0, 1, 2, 3, 10, 9, 8, 7, 6, 5};

    @Test
    public void base64StrokeDataDecodesIntoPathsOfEitherClass() throws Exception {
        // Data with no positions ends; on a daemon thread, so a hang fails the test.
        FutureTask<ArrayList<TCPath>> none = new FutureTask<>(() -> TCPath.decodeTCPathsFromBase64(encode(new int[0], new int[0])));
        Thread thread = new Thread(none);
        thread.setDaemon(true);
        thread.start();
        assertTrue(none.get(10, TimeUnit.SECONDS).isEmpty());

        String data = encode(POSITIONS, STROKES);

        ArrayList<TCPath> paths = TCPath.decodeTCPathsFromBase64(data);
        assertEquals(2, paths.size());
        // The first stroke's points (10,20) and (300,40) give this array, in which every point
        // after the first appears twice.
        assertArrayEquals(new float[] {10, 20, 300, 40, 300, 40}, paths.get(0).getLines(), 0f);
        assertArrayEquals(new float[] {50, 60, 70, 80, 70, 80, 90, 100, 90, 100}, paths.get(1).getLines(), 0f);

        ArrayList<Path> graphics = TCPath.decodeGraphicsPathsFromBase64(data);
        assertEquals(2, graphics.size());
        RectF bounds = new RectF();
        graphics.get(1).computeBounds(bounds, true);
        // The second stroke spans x 50 to 90 and y 60 to 100. The combined path covers both
        // strokes, from 10,20 to 300,100.
        assertEquals(new RectF(50, 60, 90, 100), bounds);
        TCPath.decodeCombinedGraphicsPathFromBase64(data).computeBounds(bounds, true);
        assertEquals(new RectF(10, 20, 300, 100), bounds);
    }

    @Test
    public void interpolationSplitsLongSegmentsAndKeepsShortOnes() {
        TCPath path = new TCPath(new float[] {0, 0, 10, 0, 10, 0, 12, 0, 12, 0});
        // Only the 0 to 10 segment is longer than 4, so it gains points at 4 and 8. The 10 to 12
        // segment, of length 2, stays as it is.
        assertArrayEquals(new float[] {0, 0, 4, 0, 4, 0, 8, 0, 8, 0, 10, 0, 10, 0, 12, 0}, path.interpolate(4).getLines(), 0f);
        // Afterwards size() reports 16, the length of the interpolated array.
        assertEquals(16, path.size());
    }

    @Test
    public void aParcelledPathReadsBack() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new TCPath(new float[] {1, 2, 3, 4}), 0);
        // The parcel is rewound before reading so the read starts at the written path.
        parcel.setDataPosition(0);
        TCPath path = parcel.readParcelable(TCPath.class.getClassLoader());
        assertArrayEquals(new float[] {1, 2, 3, 4}, path.getLines(), 0f);
    }
}
