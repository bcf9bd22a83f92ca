/*
 * Runs a category on CategoryFullScreen. This screen has no title bar and keeps the screen on. It
 * highlights the current item at the top of its list and removes finished rows. It plays the
 * task_end sound when moving to the next item and the activity_end sound when the run ends. Two
 * settings, s_fullscreen_ring and s_fullscreen_screen_on, turn off the sounds and the screen-on
 * flag. Leaving while running schedules the same alarm as CategoryActivity. The tests reuse
 * CategoryActivityTest's KEY, tick, names and icon, and every test calls open before tearDown
 * reads a.
 */
package com.meldavik.routinetimer;

import static com.meldavik.routinetimer.CategoryActivityTest.icon;
import static com.meldavik.routinetimer.CategoryActivityTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.meldavik.routinetimer.utily.DataUtily;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CategoryFullScreenTest {
	static final String KEY = CategoryActivityTest.KEY;
	Context c = RuntimeEnvironment.getApplication();
	SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(c);
	ActivityController<CategoryFullScreen> controller;
	CategoryFullScreen a;

	/** The host knows the app's two sounds; Yoga holds Stretch (1:00) and Breathe (0:05). */
	@Before
	public void setUp() {
		// Registering both raw sound resources with ShadowMediaPlayer lets the screen's players
		// load and start them.
		for (int raw : new int[] {R.raw.task_end, R.raw.activity_end}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
					+ c.getPackageName() + "/" + raw), new ShadowMediaPlayer.MediaInfo());
		}
		DataUtily.updateItem(c, KEY, "1", DataUtily.jsonToString("Stretch", 60000));
		DataUtily.updateItem(c, KEY, "2", DataUtily.jsonToString("Breathe", 5000));
	}

	@After
	public void tearDown() {
		// Cancelling a live Timer stops its thread from outliving the test.
		if (a.mTimer != null) {
			a.mTimer.cancel();
		}
	}

	private void open() {
		Intent i = new Intent(c, CategoryFullScreen.class).putExtra("category_name", "Yoga")
				.putExtra("category_key", KEY);
		controller = Robolectric.buildActivity(CategoryFullScreen.class, i).setup();
		a = controller.get();
	}

	private void tick() {
		CategoryActivityTest.tick(() -> a.now);
	}

	private boolean started(MediaPlayer p) {
		return shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED;
	}

	private boolean keepsScreenOn() {
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/**
	 * The first row of the list is the current item, so its background colour shows whether the
	 * highlight is applied.
	 */
	private int highlight() {
		View current = ((ViewGroup) a.findViewById(R.id.category_items_down)).getChildAt(0);
		return ((ColorDrawable) current.getBackground()).getColor();
	}

	@Test
	public void runsWithoutTitleRingsAtEachTaskAndAtTheEnd() {
		open();
		assertTrue(a.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue(keepsScreenOn());
		assertEquals("Stretch 01:00;Breathe 00:05;", names(a, R.id.category_items_down));
		assertEquals(a.getResources().getColor(R.color.light_color_3040), highlight());

		a.findViewById(R.id.category_play_pause).performClick();
		tick();
		assertEquals(R.drawable.pause_icon, icon(a));
		// Next drops Stretch from the list, highlights Breathe and starts the task sound.
		a.findViewById(R.id.category_next).performClick();
		tick();
		assertEquals("Breathe 00:05;", names(a, R.id.category_items_down));
		assertEquals(a.getResources().getColor(R.color.light_color_3040), highlight());
		assertTrue(started(a.taskPlayer));

		a.findViewById(R.id.category_play_pause).performClick();
		assertEquals(R.drawable.play_icon, icon(a));
		assertNull(a.mTimer);
		// The players are kept here because pressing play again releases them, leaving both in
		// END. The checks after that read the fields again.
		MediaPlayer task = a.taskPlayer, finish = a.finishPlayer;
		a.findViewById(R.id.category_play_pause).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(task).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(finish).getState());
		tick();
		// Next from the last item ends the run: the finish sound plays, the timer is hidden and
		// the play icon returns.
		a.findViewById(R.id.category_next).performClick();
		tick();
		assertTrue(started(a.finishPlayer));
		assertEquals(View.GONE, a.findViewById(R.id.category_timer).getVisibility());
		assertEquals(R.drawable.play_icon, icon(a));

		a.findViewById(R.id.category_play_pause).performClick();
		tick();
		a.findViewById(R.id.category_next).performClick();
		tick();
		// Reset after a run brings every item back into the list.
		a.findViewById(R.id.category_reset).performClick();
		assertEquals(R.drawable.play_icon, icon(a));
		assertEquals("Stretch 01:00;Breathe 00:05;", names(a, R.id.category_items_down));
	}

	@Test
	public void nextOnAnEmptyCategoryLeavesItStopped() {
		// With both items removed, next has nothing to start, so no Timer is created.
		DataUtily.removeItem(c, KEY, "1");
		DataUtily.removeItem(c, KEY, "2");
		open();
		a.findViewById(R.id.category_next).performClick();
		assertNull(a.mTimer);
		assertEquals(R.drawable.play_icon, icon(a));
	}

	@Test
	public void ringAndScreenSettingsOffAreHonoured() {
		// With both settings off, the window lacks FLAG_KEEP_SCREEN_ON. The list still advances,
		// but the task sound is not started.
		setting.edit().putBoolean(c.getString(R.string.s_fullscreen_ring), false)
				.putBoolean(c.getString(R.string.s_fullscreen_screen_on), false).commit();
		open();
		assertTrue(!keepsScreenOn());
		a.findViewById(R.id.category_play_pause).performClick();
		tick();
		a.findViewById(R.id.category_next).performClick();
		tick();
		assertEquals("Breathe 00:05;", names(a, R.id.category_items_down));
		assertTrue(!started(a.taskPlayer));
	}

	@Test
	public void leavingWhileRunningSetsTheAlarmAndReturningCancelsIt() {
		open();
		a.findViewById(R.id.category_play_pause).performClick();
		tick();
		// Pausing during the first item stores state 0 and schedules Stretch's alarm, and resuming
		// cancels it.
		controller.pause();
		assertEquals(0, setting.getInt(KEY + "current_state", -1));
		ShadowAlarmManager am = shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
		Intent alarm = shadowOf(am.peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("Stretch", alarm.getStringExtra("item_name"));
		controller.resume();
		tick();
		assertEquals(R.drawable.pause_icon, icon(a));
		assertTrue(am.getScheduledAlarms().isEmpty());
	}
}
