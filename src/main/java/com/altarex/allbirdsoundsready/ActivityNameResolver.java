/*
 * Turns an index of the activity_000_classes array into a screen title by asking the package
 * manager for the label of that activity of this app, and falls back to the app name when the
 * lookup cannot be made.
 */
package com.altarex.allbirdsoundsready;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityNameResolver
{
	private ActivityNameResolver()
	{
	}

	/**
	 * The label of the activity at that index of activity_000_classes, or the app's name for an
	 * index outside the list.
	 */
	public static String resolve(Context context, int index)
	{
		String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
		// With a three-name array, index 3 fails this check and yields the app name, and so does
		// -1.
		if (index >= 0 && index < names.length)
		{
			try
			{
				String packageName = context.getPackageName();
				PackageManager pm = context.getPackageManager();
				// The array holds class names relative to the package, so a name "Main" is looked
				// up as the package name followed by ".Main".
				return pm.getActivityInfo(new ComponentName(packageName, packageName + "." + names[index]), 0).loadLabel(pm).toString();
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// Fall back to the app's name.
			}
		}
		return context.getString(R.string.app_name);
	}
}
