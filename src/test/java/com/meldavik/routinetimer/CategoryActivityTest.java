/*
 * Drives CategoryActivity through Robolectric. It covers listing a category's items, adding and
 * editing them through the addItem editor and its time picker, and running, pausing, skipping,
 * resetting and repeating the timer. It also covers renaming and deleting the category, and what
 * is saved when the screen is left. Items live in a preferences file named by the category key,
 * and names live in "categories". Run state sits in the default preferences under KEY followed by
 * "current_state", "last_time", "time_passed" or "repeat". The activity's Timer runs on its own
 * thread and posts updates to the main looper, so each start is followed by tick before its
 * display is checked. KEY, tick, names and icon are reused by the other screen tests.
 */
package com.meldavik.routinetimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavik.routinetimer.utily.DataUtily;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Objects;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {
	/**
	 * KEY is both the category key and the name of the file holding its items. FIRST is Stretch's
	 * item key, used later to check that an edit writes back under the same key.
	 */
	static final String KEY = "2026-01-01 10:00:00 +0000", FIRST = "2026-01-01 10:00:01.000 +0000";
	Context c = RuntimeEnvironment.getApplication();
	SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(c);
	ActivityController<CategoryActivity> controller;
	CategoryActivity a;

	/** The category Yoga with Stretch (1:00) and Breathe (0:05), opened as MainActivity opens it. */
	@Before
	public void setUp() {
		c.getSharedPreferences("categories", 0).edit().putString(KEY, "Yoga").commit();
		DataUtily.updateItem(c, KEY, FIRST, DataUtily.jsonToString("Stretch", 60000));
		DataUtily.updateItem(c, KEY, "2026-01-01 10:00:02.000 +0000", DataUtily.jsonToString("Breathe", 5000));
		open();
	}

	@After
	public void tearDown() {
		// Cancelling the activity's Timer stops its thread from running on after the test. open
		// calls this first because it replaces a.
		if (a != null && a.mTimer != null) {
			a.mTimer.cancel();
		}
	}

	void open() {
		tearDown();
		Intent i = new Intent(c, CategoryActivity.class).putExtra("category_name", "Yoga")
				.putExtra("category_key", KEY);
		controller = Robolectric.buildActivity(CategoryActivity.class, i).setup();
		a = controller.get();
	}

	/** Runs the main thread's work until a tick of a running Timer changes what probe reads. */
	static void tick(Supplier<Object> probe) {
		// Polls up to 300 times, about every 10 ms (roughly 3 s in all), idling the main looper
		// each time, until probe's value changes. If it never changes, the loop simply ends and
		// the caller's assertions report it.
		Object before = probe.get();
		try {
			for (int k = 0; k < 300 && Objects.equals(before, probe.get()); k++) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
		} catch (InterruptedException e) {
			// The interrupt is rethrown unchecked so that callers, including lambdas, need not
			// declare it.
			throw new RuntimeException(e);
		}
	}

	private void tick() {
		tick(() -> a.now);
	}

	/**
	 * Builds "name time;" for each row in the given container, so an empty container gives "".
	 */
	static String names(Activity a, int layout) {
		ViewGroup g = (ViewGroup) a.findViewById(layout);
		StringBuilder s = new StringBuilder();
		for (int k = 0; k < g.getChildCount(); k++) {
			s.append(((TextView) g.getChildAt(k).findViewById(R.id.category_item_name)).getText()).append(' ')
					.append(((TextView) g.getChildAt(k).findViewById(R.id.category_item_time)).getText()).append(';');
		}
		return s.toString();
	}

	static int icon(Activity a) {
		ImageView v = (ImageView) a.findViewById(R.id.category_play_pause_image);
		// Reports which drawable resource the play/pause image was created from, which tells
		// playing from paused.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void listsItemsWithDurationsAndHint() {
		assertEquals("Yoga", a.getSupportActionBar().getTitle().toString());
		assertEquals("", names(a, R.id.category_items_up));
		assertEquals("Stretch 01:00;Breathe 00:05;", names(a, R.id.category_items_down));
		assertEquals(View.GONE, a.findViewById(R.id.add_text).getVisibility());
		// Once the category and its items are removed, reopening the screen shows the add hint.
		DataUtily.removeCategory(c, KEY);
		open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.add_text).getVisibility());
	}

	private addItem editor(Intent fromCategory) {
		return Robolectric.buildActivity(addItem.class, fromCategory).setup().get();
	}

	private void ok(addItem e) {
		e.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_button_ok).performClick();
	}

	@Test
	public void addItemThroughThePickerValidatesAndSaves() {
		// The add action starts the editor in add mode with a fresh item key, which the saved JSON
		// is later looked up by.
		shadowOf(a).clickMenuItem(R.id.action_add);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(addItem.class.getName(), started.getComponent().getClassName());
		assertFalse(started.getBooleanExtra("edit_mode", true));
		String itemKey = started.getStringExtra("item_key");

		addItem e = editor(started);
		// OK with no time set is refused with a toast.
		ok(e);
		assertEquals("please enter a valid time", ShadowToast.getTextOfLatestToast());
		e.findViewById(R.id.add_item_t).performClick();
		ShadowLooper.idleMainLooper();
		DialogFragment picker = (DialogFragment) e.getSupportFragmentManager().getFragments().get(0);
		View keys = picker.getDialog().getWindow().getDecorView();
		keys.findViewById(R.id.first).findViewById(R.id.key_left).performClick(); // 1
		keys.findViewById(R.id.first).findViewById(R.id.key_middle).performClick(); // 2
		keys.findViewById(R.id.fourth).findViewById(R.id.key_middle).performClick(); // 0
		// Digits fill from the right, so 1, 2, 0 read as 1 min 20 s, which is saved as 80000 ms.
		keys.findViewById(R.id.set_button).performClick();
		assertEquals("00:01:20", ((TextView) e.findViewById(R.id.add_item_t)).getText().toString());
		ok(e);
		assertEquals("please enter a name", ShadowToast.getTextOfLatestToast());
		// Both refused saves wrote nothing, so only the two seeded items remain.
		assertEquals(2, DataUtily.listOfItems(c, KEY).size());

		((EditText) e.findViewById(R.id.add_cat_edittext)).setText("Plank");
		ok(e);
		assertTrue(e.isFinishing());
		// An item is stored as a JSON array of its name and its duration in milliseconds.
		assertEquals("[\"Plank\",80000]", c.getSharedPreferences(KEY, 0).getString(itemKey, null));
		// Handing back RESULT_OK makes the category screen reload its list, and the new item
		// appears after the existing ones.
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, null);
		assertEquals("Stretch 01:00;Breathe 00:05;Plank 01:20;", names(a, R.id.category_items_down));

		e = editor(started);
		// Cancel in add mode saves nothing, so the count stays at 3.
		e.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_button_cancel).performClick();
		assertTrue(e.isFinishing());
		assertEquals(3, DataUtily.listOfItems(c, KEY).size());
	}

	@Test
	public void tappingAnItemEditsItUnderItsKeyAndMenuDeletesIt() {
		ViewGroup down = (ViewGroup) a.findViewById(R.id.category_items_down);
		// Tapping a row opens the editor in edit mode for that item, here Stretch under FIRST.
		down.getChildAt(0).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertTrue(started.getBooleanExtra("edit_mode", false));
		addItem e = editor(started);
		assertEquals("edit", e.getSupportActionBar().getTitle().toString());
		// In edit mode the cancel button is hidden and the title reads "edit".
		assertEquals(View.GONE, e.getSupportActionBar().getCustomView()
				.findViewById(R.id.action_bar_button_cancel).getVisibility());
		EditText name = (EditText) e.findViewById(R.id.add_cat_edittext);
		assertEquals("Stretch", name.getText().toString());
		assertEquals("00:01:00", ((TextView) e.findViewById(R.id.add_item_t)).getText().toString());
		name.setText("Reach");
		ok(e);
		// The rename is saved under the item's existing key with its 60000 ms unchanged, so no new
		// item appears.
		assertEquals("[\"Reach\",60000]", c.getSharedPreferences(KEY, 0).getString(FIRST, null));

		e = editor(started);
		// The editor's delete action removes the item and finishes the editor.
		shadowOf(e).clickMenuItem(R.id.action_delete);
		assertTrue(e.isFinishing());
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, null);
		assertEquals("Breathe 00:05;", names(a, R.id.category_items_down));
	}

	@Test
	public void tappingARowWhileRunningStopsTheTimer() {
		a.findViewById(R.id.category_play_pause).performClick();
		tick();
		((ViewGroup) a.findViewById(R.id.category_items_down)).getChildAt(0).performClick();
		// Tapping a row while running cancels and clears mTimer, resets the icon and hides the
		// timer panel.
		assertNull(a.mTimer);
		assertEquals(R.drawable.play_icon, icon(a));
		assertEquals(View.GONE, a.findViewById(R.id.category_timer).getVisibility());
	}

	@Test
	public void runPauseResumeSkipResetAndEnd() {
		a.findViewById(R.id.category_play_pause).performClick();
		tick();
		assertEquals(R.drawable.pause_icon, icon(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.category_timer).getVisibility());
		// After one tick Stretch's 60 s shows as 0 h 00 min 59 s. The total is 60 + 5 = 65 s, and
		// 64 s of it are left.
		assertEquals("0 00 59", text(R.id.hours) + " " + text(R.id.minutes) + " " + text(R.id.seconds));
		assertEquals("00:01:05", text(R.id.category_total));
		assertEquals("00:01:04", text(R.id.category_totalleft));

		a.findViewById(R.id.category_play_pause).performClick();
		assertEquals(R.drawable.play_icon, icon(a));
		// Pausing drops the Timer entirely rather than leaving it idle.
		assertNull(a.mTimer);
		a.findViewById(R.id.category_play_pause).performClick();
		tick();
		assertEquals(R.drawable.pause_icon, icon(a));

		// Skip moves Stretch into the finished list above and starts Breathe. One tick later its 5
		// s reads 04.
		shadowOf(a).clickMenuItem(R.id.action_skip);
		tick();
		assertEquals("Stretch 01:00;", names(a, R.id.category_items_up));
		assertEquals("04", text(R.id.seconds));

		// Reset stops the run, hides the timer and empties the finished list.
		shadowOf(a).clickMenuItem(R.id.action_reset);
		assertEquals(R.drawable.play_icon, icon(a));
		assertEquals(View.GONE, a.findViewById(R.id.category_timer).getVisibility());
		assertEquals("", names(a, R.id.category_items_up));

		// Skipping past the last item ends the run.
		playAndSkipBothItems();
		assertEquals(R.drawable.play_icon, icon(a));
		assertEquals(View.GONE, a.findViewById(R.id.category_timer).getVisibility());
	}

	@Test
	public void skippingAnEmptyCategoryLeavesItStopped() {
		// With both items removed, skip has nothing to start, so no Timer is created.
		DataUtily.removeItem(c, KEY, FIRST);
		DataUtily.removeItem(c, KEY, "2026-01-01 10:00:02.000 +0000");
		open();
		shadowOf(a).clickMenuItem(R.id.action_skip);
		assertNull(a.mTimer);
		assertEquals(R.drawable.play_icon, icon(a));
	}

	private void playAndSkipBothItems() {
		a.findViewById(R.id.category_play_pause).performClick();
		tick();
		shadowOf(a).clickMenuItem(R.id.action_skip);
		tick();
		shadowOf(a).clickMenuItem(R.id.action_skip);
		tick();
	}

	@Test
	public void repeatIsMenuItemThreeAndRestartsAtTheEnd() {
		// A RoboMenu lets the test read the menu's items and check state directly.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// The repeat toggle is the fourth menu item, index 3, and selecting it stores KEY +
		// "repeat" as true.
		assertEquals(R.id.action_repeat, menu.getItem(3).getItemId());
		assertFalse(menu.getItem(3).isChecked());
		a.onOptionsItemSelected(menu.getItem(3));
		assertTrue(setting.getBoolean(KEY + "repeat", false));

		// With repeat on, skipping past the last item starts again from the first. The run keeps
		// going and the finished list is empty.
		playAndSkipBothItems();
		assertEquals(R.drawable.pause_icon, icon(a));
		assertEquals("", names(a, R.id.category_items_up));

		// Reopening the screen reads the stored repeat flag back into the menu item's check mark.
		open();
		menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertTrue(menu.getItem(3).isChecked());
	}

	@Test
	public void renameAndDeleteFromTheCategoryScreen() {
		shadowOf(a).clickMenuItem(R.id.action_edit);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) d.findViewById(R.id.add_cat_edittext);
		assertEquals("Yoga", name.getText().toString());
		name.setText("Hatha");
		// Confirming the edit dialog saves the new name under the same key and updates the action
		// bar title.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Hatha", a.getSupportActionBar().getTitle().toString());
		assertEquals("Hatha", c.getSharedPreferences("categories", 0).getString(KEY, null));

		shadowOf(a).clickMenuItem(R.id.action_edit);
		// The edit dialog's negative button is delete. It opens a confirmation dialog rather than
		// cancelling.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure to delete Hatha", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(c.getSharedPreferences("categories", 0).contains(KEY));
		assertTrue(a.isFinishing());
		// After deleting, the screen finishes with RESULT_OK so the screen that opened it can
		// refresh.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void leavingWhileRunningSavesStateAndSetsTheAlarm() {
		a.findViewById(R.id.category_play_pause).performClick();
		tick();
		long now = System.currentTimeMillis();
		controller.pause();
		// Leaving during the first item stores state 0, meaning item index 0.
		assertEquals(0, setting.getInt(KEY + "current_state", -1));
		// last_time is the end of the whole run, 60000 + 5000 ms ahead, while the alarm at 585 is
		// due when Stretch ends, 60000 ms ahead.
		assertEquals(now + 65000, setting.getLong(KEY + "last_time", 0), 1000);
		// Nothing of the run has passed yet, within a one-second margin.
		assertEquals(0, setting.getLong(KEY + "time_passed", -1), 1000);
		ShadowAlarmManager am = shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
		assertEquals(now + 60000, alarm.triggerAtTime, 1000);
		Intent i = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(NotifyRecieve.class.getName(), i.getComponent().getClassName());
		assertEquals("Stretch", i.getStringExtra("item_name"));
		assertEquals(0, i.getIntExtra("item_position", -1));
		assertEquals("Yoga", i.getStringExtra("category_name"));
		assertEquals(KEY, i.getStringExtra("category_key"));

		// Resuming cancels the pending alarm and carries on counting from the saved state.
		controller.resume();
		tick();
		assertEquals(R.drawable.pause_icon, icon(a));
		assertTrue(am.getScheduledAlarms().isEmpty());
		assertEquals("00:01:04", text(R.id.category_totalleft));
	}

	@Test
	public void comingBackAfterTheEndOrPausedRestoresThatState() {
		// State 0 with a last_time already past means the run ended while the screen was away, so
		// it opens stopped with the timer hidden.
		setting.edit().putInt(KEY + "current_state", 0)
				.putLong(KEY + "last_time", System.currentTimeMillis() - 1000).commit();
		open();
		assertEquals(R.drawable.play_icon, icon(a));
		assertEquals(View.GONE, a.findViewById(R.id.category_timer).getVisibility());

		a.findViewById(R.id.category_play_pause).performClick();
		tick();
		a.findViewById(R.id.category_play_pause).performClick();
		controller.pause();
		// Leaving while paused stores state 2.
		assertEquals(2, setting.getInt(KEY + "current_state", -1));
		controller.resume();
		// After returning to a paused run, the play icon shows while the timer panel stays visible
		// with the saved time left.
		assertEquals(R.drawable.play_icon, icon(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.category_timer).getVisibility());
		assertEquals("00:01:04", text(R.id.category_totalleft));
	}
}
