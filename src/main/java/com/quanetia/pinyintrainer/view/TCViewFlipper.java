package com.quanetia.pinyintrainer.view;

import android.content.Context;
import android.widget.ViewFlipper;

/**
 * The flipper that holds the home screen's tab pages, one shown at a time.
 */
public class TCViewFlipper extends ViewFlipper
{
	public TCViewFlipper( Context context )
	{
		super( context );
	}
}
