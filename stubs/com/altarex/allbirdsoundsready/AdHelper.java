/*
 * Every call returns at once.
 */
package com.altarex.allbirdsoundsready;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad and leaves the
 * ad layout empty.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	public static void attach(Activity activity, LinearLayout layout)
	{
	}

	public static void reset()
	{
	}
}
