/*
 * Covers MainActivity. It tests the category list, read from "categories" in key order, with each
 * category's total time and a distinct look for running categories. It also tests the add, rename
 * and delete dialogs, the row context menu, opening a category, and the drawer that lists running
 * categories with a ticking time left. The last test checks that the settings screen holds every
 * key that PrefData reads. seeded writes Run before Yoga, so the expected row order shows that
 * sorting is by key, not by insertion. It marks Yoga as running by storing state 0 and a future
 * last_time.
 */
package com.meldavik.routinetimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavik.routinetimer.utily.DataUtily;
import com.meldavik.routinetimer.utily.PrefData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * As strings, YOGA's key sorts before RUN's, which puts Yoga in row 0.
	 */
	static final String YOGA = "2026-01-01 10:00:00 +0000", RUN = "2026-01-02 10:00:00 +0000";
	SharedPreferences setting;

	@Before
	public void setUp() {
		setting = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Yoga (running, items 1:00 and 0:05) and Run, stored with later keys first by name. */
	private MainActivity seeded() {
		android.content.Context c = RuntimeEnvironment.getApplication();
		c.getSharedPreferences("categories", 0).edit().putString(RUN, "Run").putString(YOGA, "Yoga").commit();
		DataUtily.updateItem(c, YOGA, "a", DataUtily.jsonToString("Stretch", 60000));
		DataUtily.updateItem(c, YOGA, "b", DataUtily.jsonToString("Breathe", 5000));
		// A future last_time with state 0 marks Yoga as running. It is 90500 ms ahead, less
		// Breathe's 5000 ms, so Stretch has 85500 ms left, shown in the drawer as 0 h 01 min.
		setting.edit().putInt(YOGA + "current_state", 0)
				.putLong(YOGA + "last_time", System.currentTimeMillis() + 90500).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private View row(MainActivity a, int id, int position) {
		ListView list = (ListView) a.findViewById(id);
		// Asks the adapter for a fresh row view, so checks do not depend on which rows the
		// ListView has laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void contextItem(MainActivity a, int id, final int position) {
		final ListView list = (ListView) a.findViewById(R.id.categories_list);
		// A bare RoboMenuItem carries no menu info, so getMenuInfo is overridden to supply the
		// list position that onContextItemSelected uses to pick the row.
		a.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list, position, position);
			}
		});
	}

	private AlertDialog clickDialog(int button) {
		// Clicks a button on the newest dialog and idles the looper so any follow-up, such as a
		// confirmation dialog or a list refresh, has run. It returns the clicked dialog so a
		// caller can tell it apart from the next one.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return d;
	}

	private int count(MainActivity a, int id) {
		return ((ListView) a.findViewById(id)).getAdapter().getCount();
	}

	@Test
	public void startsWithTitleAndHint() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Routine Timer", a.getSupportActionBar().getTitle().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.add_text).getVisibility());
	}

	@Test
	public void listsCategoriesInKeyOrderWithTotalsAndRunningLook() {
		MainActivity a = seeded();
		assertEquals(View.GONE, a.findViewById(R.id.add_text).getVisibility());
		View yoga = row(a, R.id.categories_list, 0), run = row(a, R.id.categories_list, 1);
		assertEquals("Yoga", text(yoga, R.id.m_catergory_name));
		assertEquals("00:01:05", text(yoga, R.id.m_catergory_totalTime));
		// A running category shows a white name and its play icon. Run has no items, so its total
		// is 00:00:00, and being idle it has the muted colour and no icon.
		assertEquals(Color.WHITE, ((TextView) yoga.findViewById(R.id.m_catergory_name)).getCurrentTextColor());
		assertEquals(View.VISIBLE, yoga.findViewById(R.id.m_catergory_playicon).getVisibility());
		assertEquals("Run", text(run, R.id.m_catergory_name));
		assertEquals("00:00:00", text(run, R.id.m_catergory_totalTime));
		assertEquals(a.getResources().getColor(R.color.main_light_65),
				((TextView) run.findViewById(R.id.m_catergory_name)).getCurrentTextColor());
		assertEquals(View.GONE, run.findViewById(R.id.m_catergory_playicon).getVisibility());
	}

	@Test
	public void addDialogAddsAndCancelAddsNothing() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.action_add);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.add_cat_edittext)).setText("Swim");
		// Adding replaces the empty-list hint with the new row. Cancelling the second dialog adds
		// nothing.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, count(a, R.id.categories_list));
		assertEquals("Swim", text(row(a, R.id.categories_list, 0), R.id.m_catergory_name));
		assertEquals(View.GONE, a.findViewById(R.id.add_text).getVisibility());

		shadowOf(a).clickMenuItem(R.id.action_add);
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, count(a, R.id.categories_list));
	}

	@Test
	public void renameKeepsTheKey() {
		MainActivity a = seeded();
		contextItem(a, R.id.context_edit, 0);
		EditText name = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.add_cat_edittext);
		assertEquals("Yoga", name.getText().toString());
		name.setText("Pilates");
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// The new name is stored under the same key, so the items, kept in the file named by that
		// key, still total 00:01:05.
		assertEquals("Pilates", a.getSharedPreferences("categories", 0).getString(YOGA, null));
		assertEquals("Pilates", text(row(a, R.id.categories_list, 0), R.id.m_catergory_name));
		assertEquals("00:01:05", text(row(a, R.id.categories_list, 0), R.id.m_catergory_totalTime));
	}

	@Test
	public void deleteFromContextMenuAndFromEditDialog() {
		MainActivity a = seeded();
		contextItem(a, R.id.context_delete, 0);
		assertEquals("Are you sure to delete Yoga",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, count(a, R.id.categories_list));
		assertEquals("Run", text(row(a, R.id.categories_list, 0), R.id.m_catergory_name));
		// Deleting Yoga also removes its items and its drawer entry, since it was the only running
		// category.
		assertEquals(0, count(a, R.id.left_drawer));
		assertTrue(DataUtily.listOfItems(a, YOGA).isEmpty());

		contextItem(a, R.id.context_edit, 0);
		// The edit dialog's negative button opens a separate delete confirmation.
		AlertDialog edit = clickDialog(AlertDialog.BUTTON_NEGATIVE);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm != edit);
		assertEquals("Are you sure to delete Run", shadowOf(confirm).getMessage().toString());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, count(a, R.id.categories_list));
		assertEquals(View.VISIBLE, a.findViewById(R.id.add_text).getVisibility());
	}

	@Test
	public void unknownContextItemDefersToSuperclass() {
		MainActivity a = seeded();
		// An id the activity does not handle opens no dialog and leaves the list unchanged.
		contextItem(a, android.R.id.copy, 0);
		assertEquals(2, count(a, R.id.categories_list));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void tappingARowOpensItsCategory() {
		MainActivity a = seeded();
		ListView list = (ListView) a.findViewById(R.id.categories_list);
		// Position 1 is Run, whose name and key travel as extras to CategoryActivity.
		list.performItemClick(row(a, R.id.categories_list, 1), 1, 1);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(CategoryActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("Run", i.getStringExtra("category_name"));
		assertEquals(RUN, i.getStringExtra("category_key"));
	}

	@Test
	public void drawerListsRunningCategoriesWithTimeLeftAndTicks() {
		MainActivity a = seeded();
		// Only Yoga is running, so the drawer has one entry.
		assertEquals(1, count(a, R.id.left_drawer));
		shadowOf(a).clickMenuItem(android.R.id.home);
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		settle(drawer);
		assertEquals("Active timers", a.getSupportActionBar().getTitle().toString());
		View row = ((ListView) a.findViewById(R.id.left_drawer)).getChildAt(0);
		assertEquals("Yoga", text(row, R.id.m_catergory_name));
		assertEquals("0 01", text(row, R.id.hours) + " " + text(row, R.id.minutes));
		String seconds = text(row, R.id.seconds);
		// Waits until the drawer row's seconds change, which shows that a timer refreshes the
		// drawer while it is open.
		CategoryActivityTest.tick(() -> text(((ListView) a.findViewById(R.id.left_drawer)).getChildAt(0), R.id.seconds));
		row = ((ListView) a.findViewById(R.id.left_drawer)).getChildAt(0);
		assertNotEquals(seconds, text(row, R.id.seconds));

		ListView drawerList = (ListView) a.findViewById(R.id.left_drawer);
		drawerList.performItemClick(row, 0, 0);
		assertEquals(YOGA, shadowOf(a).getNextStartedActivity().getStringExtra("category_key"));

		shadowOf(a).clickMenuItem(android.R.id.home);
		settle(drawer);
		assertEquals("Routine Timer", a.getSupportActionBar().getTitle().toString());
		// Closing the drawer restores the app title and clears myTimer.
		assertNull(a.myTimer);
	}

	private void settle(DrawerLayout drawer) {
		// Robolectric does not draw frames, so this steps the clock in 16 ms slices and calls
		// computeScroll each time to move the drawer's slide, about 1.6 s in all.
		for (int k = 0; k < 100; k++) {
			ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
	}

	@Test
	public void settingsScreenHoldsEverySettingPrefDataReads() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.action_settings);
		assertEquals(Preferences.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
		// Each key that PrefData and CategoryFullScreen read must exist on the settings screen.
		for (int key : new int[] {R.string.s_notifocation, R.string.s_alarm, R.string.s_vibration,
				R.string.s_ringtone, R.string.s_alarm_duration, R.string.s_fullscreen_ring,
				R.string.s_fullscreen_screen_on}) {
			assertNotNull(p.findPreference(p.getString(key)));
		}
		PrefData pd = new PrefData(p);
		// The alarm duration reads 60 until it is changed.
		assertEquals(60, pd.Alarmduration());
		((CheckBoxPreference) p.findPreference(p.getString(R.string.s_alarm))).setChecked(true);
		((EditTextPreference) p.findPreference(p.getString(R.string.s_alarm_duration))).setText("5");
		// Changes made through the preference widgets are read back by the same PrefData straight
		// away. The duration, stored as the text "5", comes back as 5.
		assertTrue(pd.AlarmEnable());
		assertEquals(5, pd.Alarmduration());
	}
}
