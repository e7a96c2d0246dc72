/*
 * Stands in for the system's service handling for the Robolectric tests. The constructor creates
 * AudioService and AudioCacheService and registers their binders, so the activity's bind calls
 * reach those instances. service keeps one instance per class, creating it on first use. run
 * delivers started intents to those instances and idles the loopers until a round finds nothing
 * left to do. registerTracks and assetSource give the media player shadow a known duration for
 * each asset track.
 */
package com.altarex.allbirdsoundsready;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the system's part for the tests and the start command: the Robolectric host starts no
 * service by itself, so this hands every service intent that the app starts or binds to one
 * instance of the real service class, and runs the loopers until all is quiet.
 */
final class ServiceRunner
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by concrete class; an intent service's entry is removed when it stops itself, so the
	 * next start creates a fresh instance.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Increases with each delivered command, across all services of this runner.
	 */
	private int startId;

	ServiceRunner()
	{
		bindable(AudioService.class, "com.altarex.allbirdsoundsready.audio.action.START");
		bindable(AudioCacheService.class, "com.altarex.allbirdsoundsready.AudioCache.action.START");
	}

	/**
	 * A bind with the given action reaches the one instance of the service class.
	 */
	private void bindable(Class<? extends Service> serviceClass, String action)
	{
		Service service = service(serviceClass);
		Intent intent = new Intent(action, null, app, serviceClass);
		// onBind is called once here, so every later bind with this action gets the same binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), service.onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass)
	{
		Service service = services.get(serviceClass);
		if (service == null)
		{
			// create runs the service's onCreate before it is stored.
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}
		return (T)service;
	}

	/**
	 * Registers the playlist's asset tracks with the media player shadow, as a device's decoder
	 * would know them, each with the given duration.
	 */
	static void registerTracks(Playlist playlist, int durationMs) throws Exception
	{
		for (AudioItem item : playlist.items)
		{
			ShadowMediaPlayer.addMediaInfo(assetSource(playlist, item), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		}
	}

	/**
	 * The player's data source for an asset track. Each asset has its own offset in the resource
	 * apk, which names it whatever descriptor opened it.
	 */
	static DataSource assetSource(Playlist playlist, AudioItem item) throws Exception
	{
		// The transform is global to DataSource and keys a source by offset only, so the key built
		// here matches the one made from the service's own descriptor; offset 1234 gives
		// "asset@1234".
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// try-with-resources closes the descriptor once the key has been built.
		try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(playlist.folderPath + "/" + item.url))
		{
			return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
	}

	/**
	 * Runs the started services and idles every looper until nothing is left to do. An intent
	 * service that stopped itself is destroyed, as the system does, and made anew on its next
	 * start.
	 */
	void run()
	{
		// Capped at 100 rounds, so work that keeps rescheduling itself ends the loop instead of
		// hanging the test.
		for (int round = 0; round < 100; round++)
		{
			boolean busy = false;
			Intent intent;
			// Intents started while earlier ones are handled are picked up by the same loop.
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				busy = true;
				try
				{
					// The class comes from the intent's component, so only explicit intents can be
					// delivered.
					Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
					service.onStartCommand(intent, 0, ++startId);
				}
				catch (ClassNotFoundException e)
				{
					throw new IllegalStateException(e);
				}
			}
			// Background loopers are idled first, so whatever they post to the main looper is
			// counted in this round.
			for (Looper looper : ShadowLooper.getAllLoopers())
			{
				if (looper != Looper.getMainLooper())
				{
					shadowOf(looper).idle();
				}
			}
			// Checked before idling, because idle leaves the main looper empty.
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			// Iterates over a copy, because entries are removed from the map inside the loop.
			for (Service service : services.values().toArray(new Service[0]))
			{
				if (service instanceof IntentService && shadowOf(service).isStoppedBySelf())
				{
					service.onDestroy();
					services.remove(service.getClass());
					// Counts as activity, so another round runs after a service has been
					// destroyed.
					busy = true;
				}
			}
			if (!busy)
			{
				return;
			}
		}
	}
}
