/*
 * Holds a null-safe equality check, used to compare playlist ids.
 */
package com.altarex.allbirdsoundsready;

public final class ObjectUtil
{
	private ObjectUtil()
	{
	}

	/**
	 * Null-safe equality: two nulls are equal, a null and a non-null are not.
	 */
	public static boolean equal(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
