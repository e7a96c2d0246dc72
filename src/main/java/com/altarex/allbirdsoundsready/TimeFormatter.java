/*
 * Formats playback times as minutes and seconds: negative values show 0:00, and 3723000 ms shows
 * 62:03, because minutes never roll over into hours.
 */
package com.altarex.allbirdsoundsready;

import java.util.Locale;

public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * Milliseconds as "m:ss", for example 83000 gives "1:23".
	 */
	public static String format(int milliseconds)
	{
		int seconds = Math.max(0, milliseconds) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
