/*
 * Builds a pinyin quiz view with one vertical column of toggle buttons for each pinyin word in the
 * test. Each column holds the right pinyin plus its confusable alternatives in random order.
 * Clicks act like a radio group within each column. Once every column has a checked button, the
 * right buttons turn dark green, each chosen button gets a right or wrong badge, all buttons are
 * disabled and the joined answer goes to submitAnswer. The per-column lists in buttonColumns are
 * shared by the click handler and the lookup helpers, and the integer tags tell right buttons from
 * wrong ones.
 */
package com.quanetia.pinyintrainer.view;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.quanetia.pinyintrainer.R;
import com.quanetia.pinyintrainer.model.TCPinyinTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TCWordButtonPinyinTestLayout extends TCAbstractPinyinTestLayout implements OnClickListener {
    private static final String LOG_TAG = "WordButton...Layout";

    /**
     * One list per column, in pinyin word order; index 0 of each list is always the right button,
     * whatever its position on screen.
     */
    private ArrayList<ArrayList<ToggleButton>> buttonColumns;

    private static final int RIGHT_TAG = 1;
    private static final int WRONG_TAG = 2;

    /**
     * Shared by all instances: the first constructor converts 2 dp to pixels for the current
     * display, and 0 means it has not been computed yet.
     */
    private static int buttonMargins = 0;

    public TCWordButtonPinyinTestLayout(Context context, TCPinyinTest pinyinTest,
            final HashMap<String, List<String>> confusingWords, TCAbstractPinyinTestLayoutListener listener) {

        super(context, pinyinTest, listener);

        LayoutInflater inflater = LayoutInflater.from(context);
        int columns = pinyinTest.getPinyinWords().size();

        if (buttonMargins == 0)
            // 2 dp margins
            buttonMargins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());


        buttonColumns = new ArrayList<ArrayList<ToggleButton>>(columns);

        // The weight sum equals the column count and each column has weight 1, so all columns get
        // equal widths.
        setWeightSum(columns);

        for (String tmpRight : pinyinTest.getPinyinWords()) {
            LinearLayout columnLayout = new LinearLayout(context);
            columnLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    LayoutParams.FILL_PARENT,
                    1f));
            columnLayout.setOrientation(LinearLayout.VERTICAL);
            columnLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            // Collect the buttons: first the right pinyin,
            // then the pinyins of the confusable words
            ArrayList<ToggleButton> actualButtonList = new ArrayList<ToggleButton>();

            actualButtonList.add(createPinyinButton(tmpRight, inflater, RIGHT_TAG, false, this));

            // confusingWords must hold a list for every pinyin word in the test; an empty list
            // gives a column with only the right button.
            List<String> tmpConfusables = confusingWords.get(tmpRight);
            for (String tmpWrong : tmpConfusables)
                actualButtonList.add(createPinyinButton(tmpWrong, inflater, WRONG_TAG, false, this));

            // Each button has weight 1, so the weight sum matches the button count and the buttons
            // share the column height evenly.
            columnLayout.setWeightSum(actualButtonList.size());

            // Shuffle by randomly adding each button at the top or the bottom
            for (ToggleButton tmpButton : actualButtonList) {
                // Each button goes to the top or the bottom with equal chance. For example, right
                // A goes in, then wrong B goes to the top, giving B, A; then C goes to the bottom,
                // giving B, A, C.
                if (((int) (Math.random() * 2)) == 0)
                    columnLayout.addView(tmpButton, 0);
                else
                    columnLayout.addView(tmpButton);
            }

            buttonColumns.add(actualButtonList);

            addView(columnLayout);
        }
    }

    private ToggleButton createPinyinButton(String title, LayoutInflater inflater, int tag,
            boolean checked, OnClickListener listener) {

        // The button is inflated with no parent, so its layout params are replaced right below.
        ToggleButton newButton = (ToggleButton) inflater.inflate(R.layout.pinyin_word_button, null);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                // Zero height with weight 1 shares the column height evenly
                0,
                1f);

        buttonParams.setMargins(buttonMargins, buttonMargins, buttonMargins, buttonMargins);

        newButton.setLayoutParams(buttonParams);

        newButton.setChecked(checked);
        newButton.setTag(tag);

        newButton.setText(title);
        // A ToggleButton replaces its text with textOn or textOff when its state changes, so all
        // three are set to keep the title fixed.
        newButton.setTextOn(title);
        newButton.setTextOff(title);

        newButton.setOnClickListener(listener);

        return newButton;
    }

    @Override
    public void onClick(View v) {
        if (answered)
            return;

        // Only ToggleButtons created here are handled; other views are ignored.
        if (!(v instanceof ToggleButton))
            return;

        ToggleButton pressedButton = (ToggleButton) v;
        int column = columnForButton(pressedButton);
        if (column == -1) {
            Log.e(LOG_TAG, "[[ ERROR: Button not found in any column! ]]");
            return;
        }

        // Deactivate all other buttons in this column
        for (ToggleButton tmpButton : buttonColumns.get(column))
            tmpButton.setChecked(false);

        // Then activate our pressed button
        pressedButton.setChecked(true);


        // After the step above, each column has at most one checked button, so the count reaches
        // the column count only when every column has a choice.
        ArrayList<ToggleButton> allChecks = checkedButtons();
        if (allChecks.size() == buttonColumns.size()) {
            // All columns done, check answer for all

            // Turn the right button in all columns dark green
            for (ToggleButton tmpRight : rightButtons()) {
                tmpRight.setBackgroundColor(Color.rgb(0, 100, 0));
            }

            boolean correct = true;

            StringBuilder ans = new StringBuilder();

            for (ToggleButton tmpCheck : allChecks) {
                // The tag was stored as a boxed Integer, so it is cast and unboxed before the
                // comparison.
                boolean tmpRight = (((Integer) tmpCheck.getTag()) == RIGHT_TAG);

                // Mark each chosen button with a right or wrong badge
                ans.append(tmpCheck.getText() + " ");
                tmpCheck.setCompoundDrawablesWithIntrinsicBounds((tmpRight ? R.drawable.badge_right : R.drawable.badge_wrong),
                        0, 0, 0);

                // The answer is correct only if every chosen button is the right one.
                correct = (correct && tmpRight);
            }

            // Disabling every button stops any further change to the answer after it is submitted.
            for (ArrayList<ToggleButton> tmpColumn : buttonColumns) {
                for (ToggleButton tmpButton : tmpColumn) {
                    // Disable ALL buttons!
                    tmpButton.setEnabled(false);
                }
            }

            // Execute listener code
            submitAnswer(correct, ans.toString().trim(), false);
        }
    }

    /**
     * Walks the columns in order, so the answer text follows the pinyin word order.
     */
    private ArrayList<ToggleButton> checkedButtons() {
        ArrayList<ToggleButton> allChecks = new ArrayList<ToggleButton>();

        for (ArrayList<ToggleButton> tmpColumn : buttonColumns) {
            for (ToggleButton tmpButton : tmpColumn) {
                if (tmpButton.isChecked())
                    allChecks.add(tmpButton);
            }
        }

        return allChecks;
    }

    /**
     * Returns exactly one button per column, the one tagged RIGHT_TAG.
     */
    private ArrayList<ToggleButton> rightButtons() {
        ArrayList<ToggleButton> allRights = new ArrayList<ToggleButton>();

        for (ArrayList<ToggleButton> tmpColumn : buttonColumns) {
            for (ToggleButton tmpButton : tmpColumn) {
                if (((Integer) tmpButton.getTag()) == RIGHT_TAG)
                    allRights.add(tmpButton);
            }
        }

        return allRights;
    }

    /**
     * Linear search by List.contains; returns -1 when the button belongs to no column.
     */
    private int columnForButton(ToggleButton button) {
        int tmpColumnIndex = 0;

        for (ArrayList<ToggleButton> tmpColumn : buttonColumns) {
            if (tmpColumn.contains(button))
                return tmpColumnIndex;

            tmpColumnIndex++;
        }

        return -1;
    }

}
