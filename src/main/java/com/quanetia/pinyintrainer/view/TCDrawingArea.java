package com.quanetia.pinyintrainer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.quanetia.pinyintrainer.model.TCPath;

import java.util.ArrayList;

/**
 * View that reads finger-drawn strokes in a coordinate system running
 * from 0 to DRAWING_SCALE on both axes, with the y axis pointing up.
 */
public class TCDrawingArea extends View
{
	/**
	 * Stroke coordinates run from 0 to DRAWING_SCALE on both axes, whatever the view's pixel size.
	 */
	public static final float DRAWING_SCALE = 1000;
	private static final int kTCDrawingPadding = 8;
	private static final float kTCDrawPathWidth = 18f;
	private static final int kTCMinimumDrawDistance = 0;

	private boolean square, singleStroke;
	private Paint paint;
	private TCPath drawingPath = null;
	/**
	 * Completed strokes. getPaths returns this same list, so callers see and can change the live
	 * contents.
	 */
	private ArrayList<TCPath> paths = new ArrayList<TCPath>();
	private Paint drawAreaFramePaint;
	private float downX, downY;
	private OnDrawingChangeListener listener;

	public TCDrawingArea( Context c, boolean square, int frameColour, boolean singleStroke )
	{
		super( c );
		this.square = square;
		this.singleStroke = singleStroke;

		drawAreaFramePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
		drawAreaFramePaint.setColor( frameColour );
		drawAreaFramePaint.setStrokeJoin( Paint.Join.ROUND );
		drawAreaFramePaint.setStrokeWidth( 3f );
		drawAreaFramePaint.setStyle( Paint.Style.FILL );

		paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		paint.setColor( Color.WHITE );
		paint.setStrokeWidth( kTCDrawPathWidth );
		paint.setStrokeCap( Paint.Cap.ROUND );
		paint.setStrokeJoin( Paint.Join.ROUND );
	}

	public void setOnDrawingChangeListener( OnDrawingChangeListener listener )
	{
		this.listener = listener;
	}

	public void setFrameColour( int colour )
	{
		drawAreaFramePaint.setColor( colour );
		invalidate();
	}

	public void clear()
	{
		paths.clear();
		invalidate();
	}

	public void undoLast()
	{
		final int pathCount = paths.size();

		if( pathCount > 0 )
			paths.remove( pathCount - 1 );

		invalidate();
	}

	/**
	 * Add a path to the paths being "rendered". If you want to remove them, use <code>clear()</code>
	 */
	public void addPath( TCPath path )
	{
		if( path != null )
			paths.add( path );
	}

	public void addPaths( ArrayList<TCPath> _paths )
	{
		if( _paths != null )
			paths.addAll( _paths );
	}

	public ArrayList<TCPath> getPaths()
	{
		return paths;
	}


	/**
	 * <p>Resets the paths then adds the path passed to this method.</p>
	 */
	public void setPath( TCPath path )
	{
		clear();
		addPath( path );
	}


	/**
	 * <p>Resets the paths and adds the paths passed to this method.</p>
	 */
	public void setPaths( ArrayList<TCPath> _paths )
	{
		clear();
		addPaths( _paths );
	}

	/**
	 * Square mode centres the largest square that fits, shrunk by kTCDrawingPadding. Otherwise the
	 * bounds are inset by the padding. Example: 300x200 in square mode gives a 192 square from
	 * (54,4) to (246,196).
	 */
	private RectF getDrawingBounds()
	{
		int w = getWidth();
		int h = getHeight();

		if( square )
		{
			int size = Math.min( w, h ) - kTCDrawingPadding;
			int hSize = size / 2;
			int cw = w / 2;
			int ch = h / 2;
			int cx = cw - hSize;
			int cy = ch - hSize;

			return new RectF( cx, cy, cx + size, cy + size );
		}
		else
		{
			int pWidth = w - kTCDrawingPadding;
			int pHeight = h - kTCDrawingPadding;

			RectF rect = new RectF( kTCDrawingPadding, kTCDrawingPadding, pWidth, pHeight );
			return rect;
		}
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		float x = event.getX();
		float y = event.getY();

		RectF rect = getDrawingBounds();

		// First normalize x, y on a zero,zero to size,size range
		float normalizedX = ( (x - rect.left ) / rect.width() ) * DRAWING_SCALE;
		// Y is flipped so 0 is the bottom edge. Touches outside the bounds give values below 0 or
		// above DRAWING_SCALE, and these are kept as they are.
		float normalizedY = ( ( rect.height() - ( y - rect.top ) ) / rect.height() ) * DRAWING_SCALE;

		switch (event.getAction())
		{
			// ACTION_DOWN has no break and falls into ACTION_MOVE, so the down event itself starts
			// the path.
			case MotionEvent.ACTION_DOWN:

				if( listener != null )
					listener.onDrawingStarted( this );

				// In single-stroke mode, starting a stroke wipes the previous ones.
				if( singleStroke )
					clear();

				drawingPath = null;
				downX = normalizedX;
				downY = normalizedY;

			case MotionEvent.ACTION_MOVE:

				// Useful if initial down points too close
				if( drawingPath == null )
				{
					// With kTCMinimumDrawDistance at 0 this never breaks, so a path always begins
					// on the down event.
					if( Math.abs( normalizedX - downX ) < kTCMinimumDrawDistance || Math.abs( normalizedY - downY) < kTCMinimumDrawDistance )
						break;

					drawingPath = new TCPath();
					drawingPath.addLinePoint( downX, downY );
				}

				drawingPath.addLinePoint( normalizedX, normalizedY );
				drawingPath.addLinePoint( normalizedX, normalizedY );
				invalidate();
				break;

			case MotionEvent.ACTION_UP:

				// Don't allow empty paths
				if( drawingPath != null )
				{
					// A tap alone still yields a path here, because the down event already created
					// one.
					paths.add( drawingPath );
					drawingPath = null;

					if( listener != null )
						listener.onDrawingChanged( this, paths );
				}

				invalidate();
				break;
		}

		return true;
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		RectF rect = getDrawingBounds();
		canvas.drawRoundRect( rect, 3, 3, drawAreaFramePaint );
		canvas.save();
		// Maps the 0..DRAWING_SCALE space onto the bounds with y negated, matching the flip
		// applied to touch input.
		canvas.translate( rect.left, rect.top + rect.height() );
		canvas.scale( rect.width() / TCDrawingArea.DRAWING_SCALE, -rect.height() / TCDrawingArea.DRAWING_SCALE );

		if( drawingPath != null )
			canvas.drawLines( drawingPath.getLines(), paint );

		for ( TCPath path : paths )
			canvas.drawLines( path.getLines(), paint );

		// The canvas is restored before super.onDraw so superclass drawing uses plain view
		// coordinates.
		canvas.restore();

		super.onDraw( canvas );
	}

	public interface OnDrawingChangeListener
	{
		/**
		 * Will be fired after each <em>stroke</em> is completed (on the UP event).
		 */
		public void onDrawingChanged( TCDrawingArea speedWrite, ArrayList<TCPath> segments );

		/**
		 * Will be fired when a new stroke is started.
		 */
		public void onDrawingStarted( TCDrawingArea speedWrite );
	}
}
