/*
 * Launches the app through its launcher intent and checks the first screen a user sees: the home
 * activity, the "lite" caption, an upgrade badge of 24 that is showing, and one sound that is
 * already playing. It then renders that screen as text and prints it: the title bar, the four
 * tabs, each column of answer buttons in the current test, and the right and wrong scores.
 */
package com.quanetia.pinyintrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quanetia.pinyintrainer.controller.TCHomeActivity;
import com.quanetia.pinyintrainer.view.BadgeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher activity as a user first sees it. README's start runs this and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsLiteHomeWithFirstTestPlaying() throws Exception {
        // launch first resets the shared store and the record of played sources, so the counts
        // below cover only this start.
        Activity home = AppTestSupport.launch().get();
        assertTrue(home instanceof TCHomeActivity);

        TextView caption = home.findViewById(R.id.home_titlebar_caption);
        BadgeView badge = (BadgeView) AppTestSupport.get(home, "upgradeBadge");
        assertEquals("lite", caption.getText().toString());
        // The first test is already on screen, so one of the lite day's tests is used up; the
        // other tests show the count falling by one per answer until it reaches 0.
        assertEquals("24", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertTrue(AppTestSupport.player().isPlaying());
        // Exactly one source was played, the first test's sound, which starts without any click.
        assertEquals(1, AppTestSupport.played.size());

        StringBuilder screen = new StringBuilder();
        screen.append("[").append(caption.getText()).append("]  ")
                .append(((TextView) home.findViewById(R.id.btnUpgrade)).getText()).append(" (").append(badge.getText()).append(" left today)\n");
        // The checked tab is printed in brackets and the others are padded with spaces, so the tab
        // names stay lined up.
        for (int id : new int[] {R.id.tabTest, R.id.tabGuide, R.id.tabSettings, R.id.tabMore}) {
            ToggleButton tab = home.findViewById(id);
            screen.append(tab.isChecked() ? "[" + tab.getText() + "] " : " " + tab.getText() + "  ");
        }
        screen.append("\n");
        // The current test layout is the first child of tests_parent, and each of its children is
        // a column of answer buttons.
        ViewGroup test = (ViewGroup) ((ViewGroup) home.findViewById(R.id.tests_parent)).getChildAt(0);
        for (int c = 0; c < test.getChildCount(); c++) {
            ViewGroup column = (ViewGroup) test.getChildAt(c);
            screen.append("column ").append(c + 1).append(":");
            for (int b = 0; b < column.getChildCount(); b++)
                screen.append("  ").append(((TextView) column.getChildAt(b)).getText());
            screen.append("\n");
        }
        screen.append("right ").append(((TextView) home.findViewById(R.id.review_score_right)).getText())
                .append("  wrong ").append(((TextView) home.findViewById(R.id.review_score_wrong)).getText());
        System.out.println(screen);
    }
}
