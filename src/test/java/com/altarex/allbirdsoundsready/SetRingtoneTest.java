/*
 * Drives the activity's context menu to make a playlist track the ringtone, notification or alarm
 * sound, then checks the result against the app's broadcasts, toasts and the media store row the
 * system default now points at. start() grants storage, mounts external storage, builds the
 * activity and takes the playlist from the running AudioService. The helpers canWrite, select and
 * click stand in for the user, and select and click call runner.run() after each action so that
 * started work is carried out before anything is asserted. The assertions show the menu groups: 1
 * is ringtone, 2 is notification and 3 is alarm, with the item id as the playlist row.
 */
package com.altarex.allbirdsoundsready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest
{
	/**
	 * Prefix of the service's broadcast actions and extras; tests append RINGTONE_SET, ERROR or
	 * MESSAGE to it.
	 */
	private static final String SERVICE = "com.altarex.allbirdsoundsready.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceRunner runner;
	private Audio251262 activity;
	/**
	 * This is the same list the menu positions index, so a test can append an item and select it
	 * at size() - 1.
	 */
	private Playlist playlist;

	@Before
	public void start()
	{
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Storage must be mounted for a request to get past the activity; the refusal test
		// unmounts it to reach the no-storage toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		runner = new ServiceRunner();
		activity = Robolectric.buildActivity(Audio251262.class).setup().get();
		runner.run();
		playlist = runner.service(AudioService.class).getCurrentPlaylist();
	}

	private void canWrite(boolean allowed)
	{
		// MODE_ERRORED is what makes the activity treat write-settings as denied and show its
		// dialog; MODE_ALLOWED lets a request go straight through.
		shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void select(int group, int position)
	{
		// The menu item id carries the playlist row and the group id carries the kind of sound.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		runner.run();
	}

	private void click(int button)
	{
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
		runner.run();
	}

	private String lastBroadcast()
	{
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Throws when nothing has been broadcast yet.
		return sent.get(sent.size() - 1).getAction();
	}

	/** The media store row that the type's default names: its flag, folder, title and bytes. */
	private void assertDefault(int type, String flag, String folder, String title, byte[] bytes) throws Exception
	{
		// The row must have the type's flag column set to 1, the matching standard folder and the
		// given title, and its stream must hold exactly the given bytes: one read fills the
		// expected length and the next read must return -1, so a file that is longer by even one
		// byte fails.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		try (Cursor row = app.getContentResolver().query(uri, new String[]{flag, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE}, null, null, null);
				InputStream in = app.getContentResolver().openInputStream(uri))
		{
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(0));
			assertEquals(folder, row.getString(1));
			assertEquals(title, row.getString(2));
			byte[] read = new byte[bytes.length];
			assertEquals(bytes.length, in.read(read));
			assertEquals(-1, in.read());
			assertArrayEquals(bytes, read);
		}
	}

	private void assertNothingResumes()
	{
		canWrite(true);
		// Grants the right and then delivers a RESULT_OK for request code 50. If an earlier
		// request had been kept pending, this would start a service, so a null here shows that the
		// request was dropped.
		activity.onActivityResult(50, Activity.RESULT_OK, null);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void alarmSoundGoesThroughSettingsAndBecomesTheDefault() throws Exception
	{
		canWrite(false);
		// Row 1 as an alarm while write-settings is denied opens the dialog, and its positive
		// button sends the user to the system screen for a result.
		select(3, 1);
		click(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

		canWrite(true);
		// The result goes back only after the grant, so the activity resumes the saved request.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		runner.run();

		assertEquals(SERVICE + "RINGTONE_SET", lastBroadcast());
		AudioItem track = playlist.getItem(1);
		try (InputStream asset = app.getAssets().open(playlist.folderPath + "/" + track.url))
		{
			// The whole asset is read for the expected bytes, and the end-of-stream check makes
			// sure that available() covered all of it.
			byte[] bytes = new byte[asset.available()];
			assertEquals(bytes.length, asset.read(bytes));
			assertEquals(-1, asset.read());
			assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS, track.title, bytes);
		}

		// With write-settings held, a web file goes straight through as the notification sound.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.mp3", exchange ->
		{
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("tone".getBytes());
			exchange.close();
		});
		server.start();
		try
		{
			// A URL item has to be fetched over HTTP before it can be stored.
			playlist.items.add(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3", "Tone", "", AudioItem.Source.URL));
			select(2, playlist.size() - 1);
		}
		finally
		{
			// The server is stopped as soon as select returns, so the download has to be finished
			// by then; the asserts below read only the stored copy.
			server.stop(0);
		}
		assertEquals(SERVICE + "RINGTONE_SET", lastBroadcast());
		assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "Tone", "tone".getBytes());
	}

	@Test
	public void refusalsStartNothingAndFailuresAreReported()
	{
		// Declining the dialog, or coming back from settings without the grant, drops the request.
		canWrite(false);
		select(3, 0);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertNothingResumes();
		canWrite(false);
		select(3, 0);
		click(DialogInterface.BUTTON_POSITIVE);
		// A cancelled return from settings, with the right still denied, must also drop the
		// pending request.
		activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
		assertNothingResumes();

		// A live stream is refused, and the toast names the kind of sound that was asked for.
		playlist.items.add(new AudioItem("http://127.0.0.1/live", "Live", "", AudioItem.Source.LIVE));
		select(2, playlist.size() - 1);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());

		// A device with no phone radio gets the Wi-Fi refusal for ringtones.
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		select(3, 0);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		// The refusal happens before any service broadcast, so the last broadcast is not one of
		// the service's.
		assertFalse(lastBroadcast().startsWith(SERVICE));

		// A track whose file is missing ends in ERROR with a message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// An asset name with no file behind it makes the service fail after it starts.
		playlist.items.add(new AudioItem("missing.ogg", "Missing", "", AudioItem.Source.ASSET));
		select(2, playlist.size() - 1);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(SERVICE + "ERROR", lastBroadcast());
		assertTrue(sent.get(sent.size() - 1).hasExtra(SERVICE + "MESSAGE"));
	}
}
