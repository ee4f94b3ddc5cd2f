/*
 * Tone-drawing quiz with one square single-stroke drawing area per pinyin word, stacked vertically
 * with equal weight. Each finished stroke is sorted into tone 1 to 5 by its endpoints and its
 * lowest point. The tone is stored for that word and the stroke is replaced on screen by a
 * standard shape for the tone. Once every word has a tone, a delayed message checks them all,
 * colours each frame green or red, and submits the overall result. Starting a new stroke cancels a
 * pending check, so the user can redraw during the delay.
 */
package com.quanetia.pinyintrainer.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;

import com.quanetia.pinyintrainer.model.TCPath;
import com.quanetia.pinyintrainer.model.TCPinyinTest;
import com.quanetia.pinyintrainer.utils.TCStringUtils;

import java.util.ArrayList;
import java.util.List;

public class TCToneDrawingPinyinTestLayout extends TCAbstractPinyinTestLayout implements TCDrawingArea.OnDrawingChangeListener
{
	private static final int SUBMISSION_DELAY = 1000; // ms of time after draw/redraw to make submission
	private static final int PATH_INTERPOLATION = 1;
	/**
	 * Both distances are in the drawing area's 0 to 1000 units. A stroke narrower than
	 * MIN_DISTANCE is tone 5, and SIG_DISTANCE is the vertical change that counts as a rise, fall
	 * or dip.
	 */
	private static final float MIN_DISTANCE = 50f;
	private static final float SIG_DISTANCE = 150f;
	/**
	 * Identifies the delayed check, so that removeMessages can cancel it.
	 */
	private static final int WHAT_SUBMISSION = 159856;

	ArrayList<TCDrawingArea> areas;
	private SubmissionHandler submissionHandler = new SubmissionHandler();
	/**
	 * Indexed like areas and the pinyin words; -1 means no tone has been drawn for that word yet.
	 */
	int[] submittedTones;
	int[] correctTones;

	public TCToneDrawingPinyinTestLayout( Context context, TCPinyinTest pinyinTest, TCAbstractPinyinTestLayoutListener listener )
	{
		super( context, pinyinTest, listener );
		setOrientation( VERTICAL );

		List<String> pinyinWords = pinyinTest.getPinyinWords();
		int wordIndex = 0;
		int size = pinyinWords.size();

		areas = new ArrayList<TCDrawingArea>( size );
		correctTones = new int[size];
		submittedTones = new int[size];

		for( String word : pinyinWords )
		{
			TCDrawingArea drawingArea = new TCDrawingArea( context, true, Color.argb( 50, 255, 255, 255 ), true );
			drawingArea.setLayoutParams( new LayoutParams( LayoutParams.MATCH_PARENT, 0, 1.0f ) );
			drawingArea.setOnDrawingChangeListener( this );
			areas.add( drawingArea );
			addView( drawingArea );
			correctTones[wordIndex] = TCStringUtils.getToneNumber( word );
			submittedTones[wordIndex] = -1;
			++wordIndex;
		}
	}

	@Override
	public void onDrawingStarted( TCDrawingArea speedWrite )
	{
		if( answered )
			return;

		// User is drawing something new, ignore anything that was probably gonna happen.
		submissionHandler.removeMessages( WHAT_SUBMISSION );
	}

	@Override
	public void onDrawingChanged( TCDrawingArea drawingArea, ArrayList<TCPath> pathSegments )
	{
		if( answered )
			return;

		int word = -1;
		// Dims the frame to show the stroke was taken; checkAnswers later sets the green or red
		// colour.
		drawingArea.setFrameColour( Color.argb( 30, 255, 255, 255 ) );
		word = areas.indexOf( drawingArea );

		// Ignores areas this layout does not own, and calls that carry no strokes.
		if( word == -1 || pathSegments.size() == 0 )
		{
			return;
		}

		// Single-stroke areas clear themselves on touch down, so the list holds just this stroke.
		int tone = toneFromPath( pathSegments.get( 0 ) );
		submittedTones[word] = tone;
		// setPath only clears and adds a path, so it does not call back into this listener.
		drawingArea.setPath( pathFromTone( tone ) );

		// Check if a tone has been submitted for every word at this point
		boolean allInputted = true;

		for ( int i = 0; i < submittedTones.length; ++i )
		{
			if( submittedTones[i] == -1 )
			{
	 			allInputted = false;
				break;
			}
		}

		// Each complete set of tones sends the message again; onDrawingStarted removes any pending
		// one first.
		if( allInputted )
			submissionHandler.sendEmptyMessageDelayed( WHAT_SUBMISSION, SUBMISSION_DELAY );
	}

	private int toneFromPath( TCPath speedWritePath )
	{
		TCPath smoothedPath = new TCPath( speedWritePath ).interpolate( PATH_INTERPOLATION );
		PointF start = smoothedPath.getFirstPoint();
		PointF end = smoothedPath.getLastPoint();

		// An empty stroke is treated as tone 5.
		if( start == null || end == null )
			return 5;

		// Make start the rightmost point and end the leftmost
		if( !( end.x < start.x ) )
		{
			PointF temp = end;
			end = start;
			start = temp;
		}

		float min = smoothedPath.getMinY();

		if( Math.abs( start.x - end.x ) < MIN_DISTANCE )
			return 5;

		// With y pointing up: right end (800,300), left end (200,300) and lowest y 100 give a dip,
		// so tone 3. Right end (800,700) with left end (200,300) fails the tests for 3 and 4 and
		// passes the one for 2, since 300 < 550.
		if( min < end.y - SIG_DISTANCE && min < start.y - SIG_DISTANCE )
			return 3;

		if( start.y < end.y - SIG_DISTANCE )
			return 4;

		if( end.y < start.y - SIG_DISTANCE )
			return 2;

		// Both ends are within SIG_DISTANCE of each other and there is no dip, so the stroke
		// counts as level.
		return 1;
	}

	private TCPath pathFromTone( int tone )
	{
		// drawLines pairs points into segments, which is why tone 3 repeats its bottom middle
		// point. Any other tone gets a short 20-unit dash in the centre.
		switch( tone )
		{
			case 1:
				return new TCPath( new float[]{
						0,				TCDrawingArea.DRAWING_SCALE / 2f,
						TCDrawingArea.DRAWING_SCALE,	TCDrawingArea.DRAWING_SCALE / 2f } );
			case 2:
				return new TCPath( new float[]{
						0,						0,
						TCDrawingArea.DRAWING_SCALE,	TCDrawingArea.DRAWING_SCALE });
			case 3:
				return new TCPath( new float[]{
						0,						TCDrawingArea.DRAWING_SCALE,
						TCDrawingArea.DRAWING_SCALE / 2f,	0,
						TCDrawingArea.DRAWING_SCALE / 2f,	0,
						TCDrawingArea.DRAWING_SCALE,		TCDrawingArea.DRAWING_SCALE } );
			case 4:
				return new TCPath( new float[]{
						0,				TCDrawingArea.DRAWING_SCALE,
						TCDrawingArea.DRAWING_SCALE, 	0 } );
		}

		return new TCPath( new float[]{
				490f,	TCDrawingArea.DRAWING_SCALE / 2f,
				510f,	TCDrawingArea.DRAWING_SCALE / 2f } );
	}

	private void checkAnswers()
	{
		boolean completelyCorrect = true;

		for ( int i = 0; i < submittedTones.length; ++i )
		{
			boolean wordCorrect = ( submittedTones[i] == correctTones[i] );
			completelyCorrect = completelyCorrect && wordCorrect;
			areas.get( i ).setFrameColour( wordCorrect ? Color.argb( 100, 0, 255, 0 ) : Color.argb( 100, 255, 0, 0 ) );
		}

		// Passing true shows the correct pinyin in a toast whatever the result.
		submitAnswer( completelyCorrect, null, true );
	}

	/**
	 * Created in a field initializer, so it binds to the thread that constructed the layout, and
	 * checkAnswers runs there.
	 */
	class SubmissionHandler extends Handler
	{

		@Override
		public void handleMessage( Message msg )
		{
			switch ( msg.what )
			{
				case WHAT_SUBMISSION:
					checkAnswers();
					break;
			}
		}
	}
}
