/*
 * Checks the path from a category left running to the alarm it leaves behind. CategoryActivity
 * schedules an AlarmManager alarm when paused. Firing that alarm either opens AlarmScreen, when
 * the alarm setting is on, or posts a notification. Each firing schedules the next item's alarm
 * until the last item. All tests share the default shared preferences and the shadow alarm
 * manager, and setUp seeds Yoga with Stretch (60000 ms) and Breathe (5000 ms). leaveRunning must
 * come before fireNext, because fireNext fires whatever alarm is due first. The file also covers
 * AlarmScreen's wake flags, ringtone, vibration and timeout, and KeyTimer's time-left text.
 */
package com.meldavik.routinetimer;

import static com.meldavik.routinetimer.CategoryActivityTest.KEY;
import static com.meldavik.routinetimer.CategoryActivityTest.icon;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.TextView;

import com.meldavik.routinetimer.utily.DataUtily;
import com.meldavik.routinetimer.utily.KeyTimer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	/**
	 * Every screen and receiver under test reads its settings and per-category run state from
	 * these default preferences, so each test writes its settings here before opening anything.
	 */
	Application c = RuntimeEnvironment.getApplication();
	SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(c);
	/**
	 * The shadow lets a test inspect scheduled alarms and fire one directly, without waiting on
	 * the real clock.
	 */
	ShadowAlarmManager am = shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
	/**
	 * Set by the create listener in alarmScreen, so a test can reach the player that AlarmScreen
	 * builds for itself.
	 */
	MediaPlayer player;

	@Before
	public void setUp() {
		// The category name goes into the "categories" file and the items go through DataUtily
		// under keys "1" and "2", so Stretch sorts first and Breathe is item position 1.
		c.getSharedPreferences("categories", 0).edit().putString(KEY, "Yoga").commit();
		DataUtily.updateItem(c, KEY, "1", DataUtily.jsonToString("Stretch", 60000));
		DataUtily.updateItem(c, KEY, "2", DataUtily.jsonToString("Breathe", 5000));
	}

	/** Leaves a category running on its first item, so the category screen sets its alarm. */
	private void leaveRunning(String name, String key) {
		Intent i = new Intent(c, CategoryActivity.class).putExtra("category_name", name)
				.putExtra("category_key", key);
		// setup() carries the activity through create, start and resume, so the play button exists
		// and works.
		ActivityController<CategoryActivity> screen = Robolectric.buildActivity(CategoryActivity.class, i).setup();
		screen.get().findViewById(R.id.category_play_pause).performClick();
		// Waiting for one timer tick makes sure the run has really started before the screen is
		// paused.
		CategoryActivityTest.tick(() -> screen.get().now);
		// Pausing a running category saves its state and sets the first item's alarm, which is the
		// alarm fireNext then fires.
		screen.pause().stop();
	}

	/**
	 * Fires the earliest scheduled alarm, then idles the main looper. The idle lets the receiver
	 * finish starting its activity, posting its notification and scheduling the following alarm
	 * before anything is asserted. It returns the fired alarm so the caller can read its intent.
	 */
	private ShadowAlarmManager.ScheduledAlarm fireNext() {
		ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
		am.fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		return alarm;
	}

	@Test
	public void withAlarmOnItOpensTheAlarmScreenAndChainsToTheLastItem() {
		setting.edit().putBoolean(c.getString(R.string.s_alarm), true).commit();
		leaveRunning("Yoga", KEY);
		// The id carried by the first alarm is kept so it can be compared with the chained alarm's
		// id below.
		int id = shadowOf(fireNext().operation).getSavedIntent().getIntExtra("id", -1);
		Intent screen = shadowOf(c).getNextStartedActivity();
		assertEquals(AlarmScreen.class.getName(), screen.getComponent().getClassName());
		assertEquals("Stretch", screen.getStringExtra("item_name"));
		assertEquals("Yoga", screen.getStringExtra("category_name"));

		ShadowAlarmManager.ScheduledAlarm next = am.peekNextScheduledAlarm();
		// Breathe lasts 5000 ms, so its alarm is due about 5 s after Stretch's alarm fires. The
		// 1000 ms margin absorbs the time the test itself takes.
		assertEquals(System.currentTimeMillis() + 5000, next.triggerAtTime, 1000);
		Intent nextIntent = shadowOf(next.operation).getSavedIntent();
		assertEquals("Breathe", nextIntent.getStringExtra("item_name"));
		assertEquals(1, nextIntent.getIntExtra("item_position", -1));
		assertEquals(id, nextIntent.getIntExtra("id", -2));

		// Firing the last item's alarm opens the screen at position 1, stores 1 as the current
		// state and leaves no alarm scheduled.
		fireNext();
		assertEquals(1, shadowOf(c).getNextStartedActivity().getIntExtra("item_position", -1));
		assertEquals(1, setting.getInt(KEY + "current_state", -1));
		assertTrue(am.getScheduledAlarms().isEmpty());
		// Reopening the category after its last alarm shows the play icon, so it is no longer
		// treated as running.
		assertEquals(R.drawable.play_icon, icon(Robolectric.buildActivity(CategoryActivity.class,
				new Intent().putExtra("category_name", "Yoga").putExtra("category_key", KEY)).setup().get()));
	}

	@Test
	public void withAlarmOffItPostsANotificationThatOpensTheCategory() {
		// The alarm setting is left unset here, which sends the fired alarm down the notification
		// path instead of opening AlarmScreen.
		leaveRunning("Yoga", KEY);
		fireNext();
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Stretch", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Yoga", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_home, n.getSmallIcon().getResId());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(CategoryActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(KEY, open.getStringExtra("category_key"));
		assertEquals("Breathe", shadowOf(am.peekNextScheduledAlarm().operation).getSavedIntent()
				.getStringExtra("item_name"));
	}

	@Test
	public void eachCategorysNotificationOpensItsOwnCategory() {
		// A second category with one 30000 ms item. Its alarm falls before Yoga's 60000 ms alarm,
		// so the two fireNext calls fire Night first and then Yoga.
		String night = "2026-01-02 10:00:00 +0000";
		c.getSharedPreferences("categories", 0).edit().putString(night, "Night").commit();
		DataUtily.updateItem(c, night, "1", DataUtily.jsonToString("Read", 30000));
		leaveRunning("Yoga", KEY);
		leaveRunning("Night", night);
		fireNext();
		fireNext();
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		// Firing Yoga's alarm also schedules Breathe, but that alarm is not fired here, so exactly
		// two notifications exist.
		assertEquals(2, shadowOf(nm).getAllNotifications().size());
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// Each notification's text names its category, and its content intent must carry that
			// same category. This shows the two notifications do not share one intent.
			assertEquals(n.extras.getString(Notification.EXTRA_TEXT),
					shadowOf(n.contentIntent).getSavedIntent().getStringExtra("category_name"));
		}
	}

	/** The host knows the chosen ringtone; the alarm screen opens as NotifyRecieve opens it. */
	private ActivityController<AlarmScreen> alarmScreen(int position, String item) {
		// Registering the tone with ShadowMediaPlayer lets the player that AlarmScreen builds from
		// the ringtone setting prepare and play.
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c, tone), new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
		setting.edit().putString(c.getString(R.string.s_ringtone), tone.toString()).commit();
		Intent i = new Intent(c, AlarmScreen.class).putExtra("category_name", "Yoga")
				.putExtra("category_key", KEY).putExtra("item_name", item).putExtra("item_position", position);
		return Robolectric.buildActivity(AlarmScreen.class, i).setup();
	}

	@Test
	public void alarmScreenWakesShowsRingsVibratesAndClosesAfterItsDuration() {
		((AudioManager) c.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
		setting.edit().putBoolean(c.getString(R.string.s_vibration), true)
				.putString(c.getString(R.string.s_alarm_duration), "3").commit();
		ActivityController<AlarmScreen> controller = alarmScreen(0, "Stretch");
		AlarmScreen a = controller.get();
		int flags = a.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		assertEquals("Yoga", ((TextView) a.findViewById(R.id.alarm_title)).getText().toString());
		assertEquals("Stretch", ((TextView) a.findViewById(R.id.alarm_content)).getText().toString());
		// The next line shows the following item's name and its 5000 ms as mm:ss, so 00:05.
		assertEquals("next:  Breathe 00:05", ((TextView) a.findViewById(R.id.alarm_next)).getText().toString());
		assertTrue(player.isPlaying() && player.isLooping());
		assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());
		Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(v).isVibrating());
		// The expected pattern is a 0 ms delay, 200 ms of vibration and a 500 ms pause.
		assertArrayEquals(new long[] {0, 200, 500}, shadowOf(v).getPattern());

		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(a.isFinishing());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(a.isFinishing());
		// Pausing the finishing screen must stop both the vibration and the ringtone.
		controller.pause();
		assertFalse(shadowOf(v).isVibrating());
		assertFalse(player.isPlaying());
	}

	@Test
	public void alarmScreenCloseIconContentTapAndLastItem() {
		AlarmScreen a = alarmScreen(1, "Breathe").get();
		assertFalse(player.isPlaying()); // the alarm stream's volume is 0
		// Opening the screen records the item's position as the category's current state.
		assertEquals(1, setting.getInt(KEY + "current_state", -1));
		// Position 1 is the last item, so there is no next item to show.
		assertEquals("", ((TextView) a.findViewById(R.id.alarm_next)).getText().toString());
		a.findViewById(R.id.alarm_content).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(CategoryActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(KEY, open.getStringExtra("category_key"));
		a.findViewById(R.id.alarm_close).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void keyTimerGivesTheCurrentItemsTimeLeft() {
		// With no last_time stored, the time-left text is "0".
		assertEquals("0", new KeyTimer().getTimeLeft(c, KEY));
		// last_time marks the end of the whole run. The expected 00:00:25 is 30500 ms less
		// Breathe's 5000 ms, which gives 25500 ms, shown in whole seconds.
		setting.edit().putLong(KEY + "last_time", System.currentTimeMillis() + 30500).commit();
		assertEquals("00:00:25", new KeyTimer().getTimeLeft(c, KEY));
		// A last_time already in the past also gives "0".
		setting.edit().putLong(KEY + "last_time", System.currentTimeMillis() - 1000).commit();
		assertEquals("0", new KeyTimer().getTimeLeft(c, KEY));
	}
}
