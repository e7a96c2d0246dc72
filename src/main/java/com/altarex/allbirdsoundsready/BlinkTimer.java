/*
 * Repeats a runnable every 500 ms on the thread whose looper the Handler was made on, for as long
 * as running stays set.
 */
package com.altarex.allbirdsoundsready;

import android.os.Handler;

/**
 * Runs a runnable every interval while running; the activity starts and stops it.
 */
public class BlinkTimer
{
	final Handler handler = new Handler();
	final long interval = 500L;
	boolean running;
	final Runnable tick;

	public BlinkTimer(final Runnable runnable)
	{
		tick = new Runnable()
		{
			@Override
			public void run()
			{
				runnable.run();
				// The runnable runs before this check, so clearing running lets the current tick
				// finish and only stops the reposting.
				if (running)
				{
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
