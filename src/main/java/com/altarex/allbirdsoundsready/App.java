/*
 * Gives NetworkUtil the application once at process start, before any screen or service of the app
 * runs.
 */
package com.altarex.allbirdsoundsready;

import android.app.Application;

public class App extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		NetworkUtil.init(this);
	}
}
