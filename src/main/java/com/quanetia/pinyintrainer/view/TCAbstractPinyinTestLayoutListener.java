/*
 * Receives a test layout's verdict after submitAnswer's delay; wrong answers also carry notes.
 */
package com.quanetia.pinyintrainer.view;

public interface TCAbstractPinyinTestLayoutListener
{

	public void onPinyinTestLayoutSubmittedRightAnswer( TCAbstractPinyinTestLayout layout );

	public void onPinyinTestLayoutSubmittedWrongAnswer( TCAbstractPinyinTestLayout layout, String notes );
}
