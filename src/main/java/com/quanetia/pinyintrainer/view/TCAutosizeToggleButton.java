package com.quanetia.pinyintrainer.view;

import android.content.Context;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ToggleButton;

/**
 * Toggle button that shrinks its text in steps of AUTOSIZE_ATTEMPT_DEC, starting from
 * MAX_TEXT_SIZE, until the text fits inside its compound padding plus a fixed margin.
 */
public class TCAutosizeToggleButton extends ToggleButton
{
	private static final float DEFAULT_TEXT_SIZE = 36f;
	private static final int MIN_TEXT_SIZE = 10;
	private static final int MAX_TEXT_SIZE = 50;
	private static final int AUTOSIZE_ATTEMPT_DEC = 2; // Decrement/attempt
	private static int AUTOSIZE_PADDING_H, AUTOSIZE_PADDING_V; // Text padding

	private TextPaint paint;

	public TCAutosizeToggleButton( Context context )
	{
		super(context);

		paint = new TextPaint();
		paint.setTextSize( DEFAULT_TEXT_SIZE );
	}

	public TCAutosizeToggleButton( Context context, AttributeSet attrs )
	{
		super(context, attrs);

		paint = new TextPaint();
		paint.setTextSize( DEFAULT_TEXT_SIZE );
	}

	@Override
	public void onLayout( boolean changed, int left, int top, int right, int bottom )
	{
		super.onLayout( changed, left, top, right, bottom );
		autosize();
	}

	/**
	 * Runs on every layout pass. It does nothing until the view has a height, since fitting needs
	 * measured bounds.
	 */
	public void autosize()
	{
		if( getHeight() == 0 )
			return;

		// Set up our padding. All border padding params are in dip.
		if ( AUTOSIZE_PADDING_H == 0 || AUTOSIZE_PADDING_V == 0 )
		{
			// Static, so computed once from the first instance's display metrics and shared by all
			// buttons afterwards.
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

			AUTOSIZE_PADDING_H = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics );
			AUTOSIZE_PADDING_V = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics );
		}

		/*
		 * Next set the text size of the button so the text fits.
		 *
		 * This is done by getting the width and height available in
		 * the button and working out the maximum font size.
		 */

		int widthLimit = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int heightLimit = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		paint.setTextSize( MAX_TEXT_SIZE );
		CharSequence text = getText();
		String textToMeasure = text.toString();
		float dp = getContext().getResources().getDisplayMetrics().density;

		DynamicLayout layout;

		// The loop ends when the text fits or once the size drops below MIN_TEXT_SIZE. Starting at
		// 50 and stepping by 2, the smallest size it can end on is 8.
		do
		{
			layout = new DynamicLayout(text, paint, getWidth(),
					Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);

			// are we too small?
			if(paint.getTextSize() < MIN_TEXT_SIZE )
				break;

			// check the size
			int recalculatedWidth = (int) (widthLimit - paint.measureText( textToMeasure ) * dp );
			int recalculatedHeight = (int) (heightLimit - layout.getHeight() * dp );

			// Check the width / height of our text.
			if ( recalculatedWidth <= AUTOSIZE_PADDING_H * 2 || recalculatedHeight <= AUTOSIZE_PADDING_V * 2 )
				paint.setTextSize(paint.getTextSize() - AUTOSIZE_ATTEMPT_DEC);
			else
				break;
		}

		while ( true );

		// Set the test size to the paint size
		setTextSize( paint.getTextSize() );
	}
}
