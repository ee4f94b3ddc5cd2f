/*
 * Exercises answering tests on the home screen through small helpers: start launches the app,
 * choose clicks a settings control, answer clicks through every column and waits out the grading,
 * score reads a score label, and draw sends one touch stroke. The tests cover each word-button
 * kind, a sketched tone graded by timing, sound replays, the one-time tips, and the lite daily
 * limit across restarts, including a new day. HomeScreensTest reuses start, answer and title.
 */
package com.quanetia.pinyintrainer.controller;

import static com.quanetia.pinyintrainer.AppTestSupport.get;
import static com.quanetia.pinyintrainer.AppTestSupport.idle;
import static com.quanetia.pinyintrainer.AppTestSupport.idleFor;
import static com.quanetia.pinyintrainer.AppTestSupport.lastPlayed;
import static com.quanetia.pinyintrainer.AppTestSupport.played;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetia.pinyintrainer.AppTestSupport;
import com.quanetia.pinyintrainer.R;
import com.quanetia.pinyintrainer.model.TCPinyinTest;
import com.quanetia.pinyintrainer.utils.TCStringUtils;
import com.quanetia.pinyintrainer.view.TCDrawingArea;
import com.quanetia.pinyintrainer.view.TCToneDrawingPinyinTestLayout;
import com.quanetia.pinyintrainer.view.TCWordButtonPinyinTestLayout;
import com.quanetia.shared.appgallery.TCAppGalleryActivity;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Taking tests on the home screen: word buttons, sketched tones, hearing again, the tips and the lite daily limit. */
@RunWith(RobolectricTestRunner.class)
public class TakingTestsTest {

    static TCHomeActivity start() throws Exception {
        // The launcher activity is the home activity, as StartTest checks.
        return (TCHomeActivity) AppTestSupport.launch().get();
    }

    static void choose(TCHomeActivity home, int settingId) {
        home.findViewById(settingId).performClick();
    }

    /** Picks in every column the right button, or a wrong one, and lets the answer's delay pass. */
    static void answer(TCHomeActivity home, boolean right) {
        ViewGroup test = home.testLayout;
        for (int c = 0; c < test.getChildCount(); c++) {
            ViewGroup column = (ViewGroup) test.getChildAt(c);
            for (int b = 0; b < column.getChildCount(); b++) {
                // A button tagged 1 is the right answer and a button tagged 2 is a wrong one. The
                // loop breaks after the first match, so each column gets exactly one click, and a
                // column with no match gets none.
                if (Integer.valueOf(right ? 1 : 2).equals(column.getChildAt(b).getTag())) {
                    column.getChildAt(b).performClick();
                    break;
                }
            }
        }
        // 4000 ms outlasts the grading delays, so the next test is on screen when answer returns.
        idleFor(4000);
    }

    static String score(TCHomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void wordButtonTestsOfEveryKindGradeAndMoveOn() throws Exception {
        TCHomeActivity home = start();
        int[] kinds = {R.id.settings_radio_single_tones, R.id.settings_radio_double_tones, R.id.settings_radio_initials, R.id.settings_radio_random};
        // The kind is checked on the test that appears after each answer. The right score counts k
        // + 1, so switching the kind does not reset it.
        for (int k = 0; k < kinds.length; k++) {
            choose(home, kinds[k]);
            answer(home, true);
            assertEquals(String.valueOf(k + 1), score(home, R.id.review_score_right));
            assertTrue(home.testLayout instanceof TCWordButtonPinyinTestLayout);
            TCPinyinTest test = home.testLayout.getPinyinTest();
            List<String> words = test.getPinyinWords();
            ViewGroup firstColumn = (ViewGroup) home.testLayout.getChildAt(0);
            // There is one column per pinyin word.
            assertEquals(words.size(), home.testLayout.getChildCount());
            assertTrue(firstColumn.getChildCount() >= 2);
            if (k == 0) assertEquals(1, words.size());
            if (k == 1) assertEquals(2, words.size());
            // In an initials test every button keeps the word's part after the initial, and only
            // the right-tagged button is the word itself. Example: for a word "zhang" the rest is
            // "ang", and buttons such as "zang" or "chang" qualify.
            if (k == 2) {
                assertEquals(TCPinyinTest.ALTERNATIVE_INITIALS, test.getAlternativesType());
                String word = words.get(0);
                String rest = word.substring(TCStringUtils.getInitialForPinyin(word).length());
                for (int b = 0; b < firstColumn.getChildCount(); b++) {
                    String shown = ((TextView) firstColumn.getChildAt(b)).getText().toString();
                    assertTrue(shown.endsWith(rest));
                    assertEquals(shown.equals(word), Integer.valueOf(1).equals(firstColumn.getChildAt(b).getTag()));
                }
            }
        }

        TCPinyinTest asked = home.testLayout.getPinyinTest();
        answer(home, false);
        assertEquals("1", score(home, R.id.review_score_wrong));
        // The newest filed test is at index 0. It keeps the asked sound, is marked failed, and the
        // first word of its notes is not one of the asked words.
        TCPinyinTest filed = ((List<TCPinyinTest>) get(home, "previousTests")).get(0);
        assertEquals(asked.getSound(), filed.getSound());
        assertEquals(TCPinyinTest.RESULT_FAILED, filed.getResult());
        assertFalse(asked.getPinyinWords().contains(filed.getResultNotes().split(" ")[0]));
    }

    /** Draws one stroke through the points, given as fractions of the area, y down as on screen. */
    static void draw(View area, float... points) {
        // Coordinates are fractions scaled by the area's size, so 0.5, 0.5 on a 200 × 100 area
        // lands at 100, 50. The event times increase with i so the events stay in order. points
        // must hold at least one x, y pair, because the up event reads the last pair.
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            area.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, points[i] * area.getWidth(), points[i + 1] * area.getHeight(), 0));
        }
        area.dispatchTouchEvent(MotionEvent.obtain(time, time + points.length, MotionEvent.ACTION_UP,
                points[points.length - 2] * area.getWidth(), points[points.length - 1] * area.getHeight(), 0));
    }

    /**
     * Indexed by tone number. Since y grows downward, 1 is level, 2 rises from the bottom left, 3
     * dips and comes back up, and 4 falls from the top left. Index 0 is empty.
     */
    static final float[][] STROKES = {
        {},
        {0.1f, 0.5f, 0.5f, 0.5f, 0.9f, 0.5f},
        {0.1f, 0.9f, 0.5f, 0.5f, 0.9f, 0.1f},
        {0.1f, 0.4f, 0.5f, 0.9f, 0.9f, 0.4f},
        {0.1f, 0.1f, 0.5f, 0.5f, 0.9f, 0.9f},
    };

    @Test
    public void sketchedToneTestReadsStrokesAndGradesAfterASecond() throws Exception {
        TCHomeActivity home = start();
        choose(home, R.id.settings_radio_single_tones);
        choose(home, R.id.settings_check_sketching);
        // After the answer the next test is a sketched one, and idling lays it out so the area has
        // a size to scale the stroke by.
        answer(home, true);
        idle();
        assertTrue(home.testLayout instanceof TCToneDrawingPinyinTestLayout);
        TCToneDrawingPinyinTestLayout test = (TCToneDrawingPinyinTestLayout) home.testLayout;
        TCDrawingArea area = (TCDrawingArea) test.getChildAt(0);
        int tone = TCStringUtils.getToneNumber(test.getPinyinTest().getPinyinWords().get(0));

        draw(area, STROKES[tone]);
        // the stroke is replaced by the two or four points of the tone's shape
        assertTrue(area.getPaths().get(0).size() <= 8);
        // At 900 ms the stroke is not graded yet, so the score still shows only the earlier
        // answer.
        idleFor(900);
        assertEquals("1", score(home, R.id.review_score_right));
        // By 1100 ms the frame has turned translucent green and a toast shows the answer's words.
        idleFor(200);
        assertEquals(Color.argb(100, 0, 255, 0), ((Paint) get(area, "drawAreaFramePaint")).getColor());
        assertEquals(String.join(" ", test.getPinyinTest().getPinyinWords()),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.answer_toast_text)).getText().toString());
        // By 1700 ms the score counts the sketch and a new layout has replaced the graded one.
        idleFor(600);
        assertEquals("2", score(home, R.id.review_score_right));
        assertNotSame(test, home.testLayout);
    }

    @Test
    public void hearAgainAndReturningToTheTestTabReplayTheSound() throws Exception {
        TCHomeActivity home = start();
        String sound = home.testLayout.getPinyinTest().getSound();
        home.findViewById(R.id.btnHearAgain).performClick();
        // Start played once, and Hear again adds a second play.
        assertEquals(2, played.size());
        home.findViewById(R.id.tabGuide).performClick();
        // Coming back to the test tab plays the current sound a third time.
        home.findViewById(R.id.tabTest).performClick();
        assertEquals(3, played.size());
        assertTrue(lastPlayed(home, sound));
    }

    @Test
    public void eachKindsTipShowsTheFirstTimeOnly() throws Exception {
        TCHomeActivity home = start();
        choose(home, R.id.settings_radio_single_tones);
        // Each kind is answered twice, so its tests appear more than once and a repeated tip would
        // be counted.
        answer(home, true);
        answer(home, true);
        choose(home, R.id.settings_radio_initials);
        answer(home, true);
        answer(home, true);
        choose(home, R.id.settings_radio_single_tones);
        choose(home, R.id.settings_check_sketching);
        answer(home, true);
        // Every tip title, the sketched-tones tip included, must appear in exactly one shown
        // dialog.
        for (int title : new int[] {R.string.test_title_tones, R.string.test_title_initials, R.string.test_title_tones_sketched}) {
            int shown = 0;
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog instanceof AlertDialog && home.getString(title).equals(title(dialog))) shown++;
            assertEquals(1, shown);
        }
    }

    static String title(Dialog dialog) {
        // String.valueOf turns a missing title into the text "null" instead of throwing.
        return String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
    }

    @Test
    public void liteAllowsTwentyFiveTestsADayThenOffersTheUpgrade() throws Exception {
        TCHomeActivity home = start();
        TextView badge = (TextView) get(home, "upgradeBadge");
        // The badge starts at 24, and each of the next 23 answers takes one off.
        for (int left = 23; left >= 1; left--) {
            answer(home, true);
            assertEquals(String.valueOf(left), badge.getText().toString());
        }
        View lastTest = home.testLayout;
        // The 24th answer uses up the allowance. No new test replaces the last one, and the
        // upgrade dialog opens.
        answer(home, true);
        assertEquals("0", badge.getText().toString());
        assertSame(lastTest, home.testLayout);
        assertEquals(home.getString(R.string.app_gallery_upgrade_title), title(ShadowAlertDialog.getLatestAlertDialog()));

        // A restart on the same day keeps the count at 0 and puts no test in tests_parent.
        TCHomeActivity sameDay = start();
        assertEquals("0", ((TextView) get(sameDay, "upgradeBadge")).getText().toString());
        assertEquals(0, ((ViewGroup) sameDay.findViewById(R.id.tests_parent)).getChildCount());

        int today = TCAppGalleryActivity.getDaysSinceJan2010(new Date());
        // Writes yesterday's day number under this key, and the next start then resets the count
        // to 24 and shows a test.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putInt("volume-setting-pinyin", today - 1).commit();
        TCHomeActivity nextDay = start();
        assertEquals("24", ((TextView) get(nextDay, "upgradeBadge")).getText().toString());
        assertEquals(1, ((ViewGroup) nextDay.findViewById(R.id.tests_parent)).getChildCount());
    }
}
