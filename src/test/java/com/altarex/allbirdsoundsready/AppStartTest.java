/*
 * Launches the main activity under Robolectric, prints its toolbar title, track rows and visible
 * controls, and checks them against the app's resources. It then drives two menu items and checks
 * the resulting toast and share intent. Output goes to standard out, so a run shows the same text
 * a user would see on screen.
 */
package com.altarex.allbirdsoundsready;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its launcher does and prints what the screen shows; the README's start
 * command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void startShowsTitleRowsAndControls()
	{
		ServiceRunner runner = new ServiceRunner();
		ActivityController<Audio251262> controller = Robolectric.buildActivity(Audio251262.class).setup();
		runner.run();
		Audio251262 activity = controller.get();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// The list is measured and laid out by hand at 480 by 800 so that it creates its child
		// rows. The row count assertion below holds only if every track fits in that height.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);

		System.out.println("Toolbar: " + toolbar.getTitle());
		String[] titles = activity.getResources().getStringArray(R.array.Audio251262_track_titles);
		for (int i = 0; i < recycler.getChildCount(); i++)
		{
			ViewGroup row = (ViewGroup)recycler.getChildAt(i);
			System.out.println("Row " + i + ": " + ((TextView)row.findViewById(android.R.id.text1)).getText() + " | "
					+ ((TextView)row.findViewById(android.R.id.text2)).getText());
		}
		ViewGroup controls = activity.findViewById(R.id.music_controls);
		StringBuilder shown = new StringBuilder("Controls:");
		// Only visible buttons are listed, each by its content description, followed by the
		// current and total time texts.
		for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat})
		{
			View button = controls.findViewById(id);
			if (button.getVisibility() == View.VISIBLE)
			{
				shown.append(' ').append(button.getContentDescription());
			}
		}
		shown.append(" | ").append(((TextView)controls.findViewById(R.id.time_current)).getText())
				.append(" / ").append(((TextView)controls.findViewById(R.id.time_total)).getText());
		System.out.println(shown);

		assertEquals(activity.getString(R.string.Audio251262_activity_title), toolbar.getTitle().toString());
		assertEquals(titles.length, recycler.getChildCount());
		assertEquals(titles[0], ((TextView)recycler.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		assertTrue(controls.findViewById(R.id.play) instanceof ImageButton);
		// The controls take the toolbar theme's (dark) primary text colour.
		assertEquals(Color.WHITE, ((TextView)controls.findViewById(R.id.time_current)).getCurrentTextColor());

		// With no current track, the goto item shows the no_current_track toast.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		// The share item starts an activity whose EXTRA_TEXT is listening_to filled in with the
		// activity title.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.Audio251262_activity_title)),
				share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
