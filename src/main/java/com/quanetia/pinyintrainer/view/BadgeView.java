package com.quanetia.pinyintrainer.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count badge over a corner of its target view. The first show() wraps the target in a
 * frame that takes the target's place in its parent, and the badge sits in that frame's corner.
 */
public class BadgeView extends TextView
{
	/**
	 * Gravities by position: 0 top left, 1 top right, 2 bottom left, 3 bottom right.
	 */
	private static final int[] POSITION_GRAVITIES = {
		Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT, Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT
	};

	private final View target;
	private int position = 1;

	public BadgeView( Context context, View target )
	{
		super( context );
		this.target = target;

		int padding = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics() );
		GradientDrawable background = new GradientDrawable();
		background.setColor( Color.rgb( 200, 0, 0 ) );
		background.setCornerRadius( padding * 3 );
		setBackground( background );
		setTextColor( Color.WHITE );
		setTextSize( TypedValue.COMPLEX_UNIT_SP, 11 );
		setPadding( padding * 2, 0, padding * 2, 0 );
		setVisibility( GONE );
		// Above the target's elevation, which a pressed button raises to 6 dp; below SDK 21 the later sibling draws on top anyway.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			setElevation( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics() ) );
		}
	}

	public void setBadgePosition( int position )
	{
		// Read by the first show(), which places the badge.
		this.position = position;
	}

	public void show()
	{
		if ( getParent() == null )
		{
			ViewGroup parent = (ViewGroup) target.getParent();
			int index = parent.indexOfChild( target );
			FrameLayout frame = new FrameLayout( getContext() );
			parent.removeView( target );
			parent.addView( frame, index, target.getLayoutParams() );
			frame.addView( target, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
			frame.addView( this, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, POSITION_GRAVITIES[position] ) );
		}
		setVisibility( VISIBLE );
	}

	public void hide()
	{
		setVisibility( GONE );
	}
}
