/*
 * Answers whether the device has a connected network, and whether that network is Wi-Fi, using the
 * ConnectivityManager of a context stored once by init.
 */
package com.altarex.allbirdsoundsready;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil
{
	private static Context appContext;

	private NetworkUtil()
	{
	}

	/**
	 * The app hands its application context over at start.
	 */
	public static void init(Context context)
	{
		// Keeping the application context rather than the caller's context lets this static field
		// outlive any activity.
		appContext = context.getApplicationContext();
	}

	private static NetworkInfo activeNetwork()
	{
		// Before init is called there is no context, so both checks return false.
		ConnectivityManager manager = appContext != null ? (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	public static boolean isAvailable()
	{
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isWifi()
	{
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
