/*
 * Reads colours and style references from Android themes, and builds a copy of a context's theme
 * with another style laid over it.
 */
package com.altarex.allbirdsoundsready;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtil
{
	private ThemeUtil()
	{
	}

	/**
	 * The colour that the context's theme gives the attribute.
	 */
	public static int getAttrColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs true, a reference is followed to its final value; if the attribute is
		// missing, data keeps its initial 0.
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	/**
	 * The style resource that the attribute names in the context's theme, 0 if none.
	 */
	public static int getThemeResource(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// resolveRefs false keeps the reference itself, so data is the style's resource id rather
		// than its contents.
		if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE)
		{
			return value.data;
		}
		return 0;
	}

	/**
	 * The context's theme with the given style applied over it.
	 */
	public static Resources.Theme resolveTheme(Context context, int themeRes)
	{
		Resources.Theme theme = context.getResources().newTheme();
		// Copying first means that applyStyle, forced over existing values, changes only the new
		// theme and not the context's.
		theme.setTo(context.getTheme());
		theme.applyStyle(themeRes, true);
		return theme;
	}

	/**
	 * The theme's primary text colour.
	 */
	public static int getThemeColor(Resources.Theme theme)
	{
		return getColor(theme, android.R.attr.textColorPrimary);
	}

	/**
	 * The theme's secondary text colour, or the active colour at half its alpha.
	 */
	public static int deriveInactive(Resources.Theme theme, int activeColor)
	{
		int secondary = getColor(theme, android.R.attr.textColorSecondary);
		// A resolved colour of 0 counts as absent. Example: white 0xFFFFFFFF has alpha 255, which
		// halves to 127, giving 0x7FFFFFFF.
		return secondary != 0 ? secondary : (activeColor & 0x00ffffff) | ((Color.alpha(activeColor) / 2) << 24);
	}

	private static int getColor(Resources.Theme theme, int attr)
	{
		TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
		try
		{
			return array.getColor(0, 0);
		}
		finally
		{
			// Recycled in finally so that the array returns to the pool even if getColor throws.
			array.recycle();
		}
	}
}
