/*
 * The player modes, stored by name in preferences; only STREAM exists.
 */
package com.altarex.allbirdsoundsready;

public enum PlayerMode
{
	STREAM
}
