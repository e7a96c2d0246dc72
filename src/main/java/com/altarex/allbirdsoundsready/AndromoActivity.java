/*
 * Base screen for the app: subclasses supply their layout, toolbar switch and parent list through
 * the abstract methods, and onCreate uses them to set the content and to install the toolbar as
 * the action bar. The up arrow is shown only when isParentReachable says so, and
 * ParentReachability answers that question from the same parent list. setToolbarTitle works with
 * whichever action bar onCreate left in place.
 */
package com.altarex.allbirdsoundsready;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the content view and, where enabled, the toolbar as
 * the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// setContentView must run before the toolbar lookup, since the toolbar is found in the
		// layout it sets; a layout without R.id.toolbar keeps the theme's own action bar.
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				// Asked only after setSupportActionBar, so it returns the bar backed by the
				// toolbar.
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null)
				{
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
	}

	protected void setToolbarTitle(int titleResId)
	{
		ActionBar actionBar = getSupportActionBar();
		// Without an action bar the activity title is set instead, so the call always shows the
		// title somewhere.
		if (actionBar != null)
		{
			actionBar.setTitle(titleResId);
		}
		else
		{
			setTitle(titleResId);
		}
	}

	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showIcons)
	{
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called with the toolbar image's vibrant colours; -1 where the swatch has none.
	 */
	protected void onToolbarSwatchReady(int vibrantColor, int darkVibrantColor)
	{
	}

	public static class ParentReachability
	{
		/**
		 * True only when the activity's parent class list names another activity of this app.
		 */
		public boolean isReachable(Activity activity, String style)
		{
			if (activity instanceof AndromoActivity)
			{
				String packageName = activity.getPackageName();
				for (String name : ((AndromoActivity)activity).getParentClassNamesArray())
				{
					String className = packageName + "." + name;
					// The activity's own class is skipped, so a list naming only itself gives
					// false; the first other name that resolves returns true at once.
					if (!className.equals(activity.getClass().getName()))
					{
						try
						{
							// The lookup only tests that the activity exists;
							// NameNotFoundException moves on to the next name.
							activity.getPackageManager().getActivityInfo(new ComponentName(packageName, className), 0);
							return true;
						}
						catch (PackageManager.NameNotFoundException e)
						{
							// Not an activity of this app.
						}
					}
				}
			}
			return false;
		}
	}
}
