/*
 * Base view for one pinyin quiz item: a full-size, centred LinearLayout that paints its own
 * translucent rounded background, plays the item's sound from the app assets, and reports a right
 * or wrong answer to its listener. Subclasses build the answer controls and call submitAnswer once
 * they know the result. submitAnswer sets answered, may show the correct pinyin in a toast, then
 * calls the listener after a delay. The dimension statics are shared by every instance and are
 * filled in by the first constructor that runs.
 */
package com.quanetia.pinyintrainer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetia.pinyintrainer.R;
import com.quanetia.pinyintrainer.model.TCPinyinTest;
import com.quanetia.pinyintrainer.utils.TCMediaUtils;

public abstract class TCAbstractPinyinTestLayout extends LinearLayout
{
	private static final String LOG_TAG = "PinyinTestLayout";
	/*
	 * STATIC VARS
	 */
	protected static int backgroundBorderRadius, backgroundBorderPadding;
	/**
	 * padding doubles as the not-yet-initialised flag, because the constructor computes all three
	 * statics only while it is 0.
	 */
	protected static int padding;

	/*
	 * INSTANCE VARS
	 */
	protected Context context;
	protected TCPinyinTest pinyinTest;
	protected TCAbstractPinyinTestLayoutListener listener;
	/**
	 * Set by submitAnswer; subclasses check it to ignore further input.
	 */
	protected boolean answered = false;

	private Paint backgroundPaintFill;

	public TCAbstractPinyinTestLayout( Context context, TCPinyinTest pinyinTest, TCAbstractPinyinTestLayoutListener listener )
	{
		super( context );
		setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
		setOrientation( HORIZONTAL );
		setGravity( Gravity.CENTER );

		this.context = context;
		this.pinyinTest = pinyinTest;
		this.listener = listener;

		// Set our static vars, if they haven't been set yet
		if ( padding == 0 )
		{
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			backgroundBorderRadius = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics );
			backgroundBorderPadding = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics );
			// Each value is 5 dip converted to whole pixels, so at density 2 it is 10 px.
			padding = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics );
		}

		// The background rect is inset by twice the border padding at the bottom (see onDraw), so
		// the extra bottom padding keeps children inside it.
		setPadding( padding, padding, padding, padding + backgroundBorderPadding );

		// We'll be drawing our own bg
		setWillNotDraw( false );
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		// Draw background
		if ( backgroundPaintFill == null )
		{
			// Created lazily on the first draw and reused after that: black at alpha 60.
			backgroundPaintFill = new Paint();
			backgroundPaintFill.setStyle( Paint.Style.FILL );
			backgroundPaintFill.setColor( Color.argb( 60, 0, 0, 0 ) );
		}

		RectF bgRect = new RectF( 0, 0, getWidth(), getHeight() );
		bgRect.top += backgroundBorderPadding;
		bgRect.left += backgroundBorderPadding;
		bgRect.right -= backgroundBorderPadding;
		// For a 200x100 view with 10 px border padding, the rect runs from (10,10) to (190,80).
		bgRect.bottom -= backgroundBorderPadding * 2;

		canvas.drawRoundRect( bgRect, backgroundBorderRadius, backgroundBorderRadius, backgroundPaintFill );

		// Anything super paints lands on top of the background drawn above.
		super.onDraw( canvas );
	}

	public boolean listen()
	{
		try
		{
			// Any exception, such as a missing asset, is logged and turned into a false return
			// rather than thrown.
			TCMediaUtils.playAudioFromAssetFileDescriptor( context.getAssets().openFd( pinyinTest.getSound() ) );
			return true;
		}
		catch ( Exception e )
		{
			Log.e( LOG_TAG, "<< AUDIO (" + pinyinTest.getSound() + ") FAILED: " + e + ">>" );
			e.printStackTrace();
			return false;
		}
	}

	public TCPinyinTest getPinyinTest()
	{
		return pinyinTest;
	}

	//=================
	// Protected methods
	//=================

	/**
	 * Marks the test as answered, optionally shows the correct pinyin in a toast,
	 * and notifies the listener after a delay.
	 * @param finalRight Was the answer right
	 */
	protected void submitAnswer( final boolean finalRight, final String notes, boolean showToast )
	{
		answered = true;
		// Inside the anonymous Runnable, this would mean the Runnable, so the layout is captured
		// here.
		final TCAbstractPinyinTestLayout self = this;

		// Wait 500 for correct, 1200 per word for wrong
		final int delayDuration = ( finalRight ? 500 : ( 1200 * pinyinTest.getPinyinWords().size() ) );

		// For example, a right answer waits 500 ms and gets a short toast, while a wrong
		// three-word answer waits 3600 ms and gets a long one.
		if ( showToast )
		{
			LayoutInflater inflater = LayoutInflater.from( context );
			View toastLayout = inflater.inflate( R.layout.answer_toast_layout, null );
			String pinyinText = "";

			// Build pinyin string
			for ( String pw : pinyinTest.getPinyinWords() )
				pinyinText += pw + " ";

			TextView pinyinTextView = (TextView)toastLayout.findViewById( R.id.answer_toast_text );

			// trim drops the trailing space the loop leaves, so words "a" and "b" show as "a b".
			pinyinTextView.setText( pinyinText.trim() );

			Toast toast = new Toast( context.getApplicationContext() );
			// A toast takes only its two length constants; the short one lasts 2 s.
			toast.setDuration( delayDuration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT );
			toast.setView( toastLayout );
			toast.show();
		}

		// The Handler is bound to the calling thread's Looper, so the listener is called on that
		// thread after delayDuration ms.
		new Handler().postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				if ( finalRight )
					listener.onPinyinTestLayoutSubmittedRightAnswer( self );
				else
					listener.onPinyinTestLayoutSubmittedWrongAnswer( self, notes );
			}
		}, delayDuration );
	}
}
