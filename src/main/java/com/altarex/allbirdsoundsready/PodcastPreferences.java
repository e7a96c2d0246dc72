/*
 * Reads the player mode from the default shared preferences.
 */
package com.altarex.allbirdsoundsready;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences
{
	private static final String PREF_PLAYER_MODE = "PLAYER_MODE";

	private PodcastPreferences()
	{
	}

	/**
	 * The stored player mode, STREAM when none is stored.
	 */
	public static PlayerMode getPlayerMode(Context context)
	{
		String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PLAYER_MODE, PlayerMode.STREAM.name());
		// valueOf throws IllegalArgumentException if the stored name is not a PlayerMode constant.
		return PlayerMode.valueOf(mode);
	}
}
