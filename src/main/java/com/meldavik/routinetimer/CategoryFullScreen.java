/*
 * Runs a full-screen countdown through one category's items in turn, showing the current item's
 * time left, the total left and the rows from the current item onward. Button clicks move a
 * RUNNING/STOPPED/PAUSED state machine through startTT, pauseTT, resumeTT and stopTT, and a
 * java.util.Timer posts timerTic to the UI thread once a second to read the schedule of dates held
 * in currentDates. State, elapsed time and the run's end timestamp are saved under the category
 * key in onPause and read back in onResume. Leaving while running sets an alarm for the current
 * item's end, and returning cancels it.
 */
package com.meldavik.routinetimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavik.routinetimer.utily.DataUtily;
import com.meldavik.routinetimer.utily.FontUtil;
import com.meldavik.routinetimer.utily.NowInfo;
import com.meldavik.routinetimer.utily.SavedItem;
import com.meldavik.routinetimer.utily.Ttimer;
import com.meldavik.routinetimer.utily.timeUtily;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CategoryFullScreen extends Activity {

	/**
	 * mCurrentState starts at -1, meaning no state is stored yet; the click handler and onResume
	 * both treat -1 like STOPPED.
	 */
	private static final int RUNNING = 0;
	private static final int STOPPED = 1;
	private static final int PAUSED = 2;
	Button btn;
	TextView totalTv, totalLeftTv, th, tm, ts;
	int mCurrentState = -1;
	Timer mTimer;
	RelativeLayout timerlayout;
	MediaPlayer taskPlayer,finishPlayer;
	/**
	 * setTimePassed reads the last entry as the end of the whole run.
	 */
	List<Date> currentDates = new ArrayList<Date>();
	String TAG = getClass().getSimpleName();
	Ttimer tt;
	NowInfo now;
	/**
	 * Milliseconds elapsed since the run started, worked out as the total minus the time left
	 * until the last date.
	 */
	long timePassed = 0;
	int currentPosition = 0;
	/**
	 * 99 marks that no tick has run yet, so the first tick redraws the list without ringing.
	 */
	int lastPosition = 99;
	/**
	 * End of the whole run in epoch milliseconds; it is persisted and later compared with the
	 * current time here and in DrawerAdapter.
	 */
	long lastTimeStamp;
	List<SavedItem> items;
	String KEY;
	String CATEGORY;
	boolean repeat;
	boolean taskRing;
	boolean finishRing;
	SharedPreferences setting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the window rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Window win = getWindow();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		setContentView(R.layout.category_full_screen);
		setting = PreferenceManager.getDefaultSharedPreferences(this);
		Intent intent = getIntent();
		CATEGORY = intent.getExtras().getString("category_name");
		KEY = intent.getExtras().getString("category_key");
		// KEY must be set first, because refreshList loads the items stored under it.
		refreshList();
		// The repeat flag is stored per category, while the ring and keep-screen settings are
		// shared by all categories.
		repeat = setting.getBoolean(KEY + "repeat", false);
		taskRing = setting.getBoolean(getResources().getString(R.string.s_fullscreen_ring), true);
		finishRing = taskRing;
		Boolean keepScreen = setting.getBoolean(getResources().getString(R.string.s_fullscreen_screen_on), true);
		if (!keepScreen) {
			win.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		}

		btn = (Button) findViewById(R.id.category_play_pause);
		timerlayout = (RelativeLayout) findViewById(R.id.category_timer);
		totalTv = (TextView) findViewById(R.id.category_total);
		totalLeftTv = (TextView) findViewById(R.id.category_totalleft);
		th = (TextView) findViewById(R.id.hours);
		tm = (TextView) findViewById(R.id.minutes);
		ts = (TextView) findViewById(R.id.seconds);

		th.setTypeface(FontUtil.getType(this, FontUtil.BOLD));
		tm.setTypeface(FontUtil.getType(this, FontUtil.LIGHT));
		ts.setTypeface(FontUtil.getType(this, FontUtil.THIN));
		totalLeftTv.setTypeface(FontUtil.getType(this, FontUtil.LIGHT));
		totalTv.setTypeface(FontUtil.getType(this, FontUtil.BOLD));

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (mCurrentState) {
				case RUNNING:
					pauseTT();
					break;
				case STOPPED:
					startTT();
					break;
				case PAUSED:
					resumeTT();
					break;
				default:
					startTT();
					break;
				}
			}

		});
		ImageView nextButton = (ImageView) findViewById(R.id.category_next);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				skipTask();

			}

		});
		ImageView resetButton = (ImageView) findViewById(R.id.category_reset);
		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopTT();
			}

		});
		tt = new Ttimer();
	}

	/**
	 * Reloads the items on every call and rebuilds the rows, adding only rows at or after
	 * currentPosition and tinting the current one. For example, with 4 items and currentPosition
	 * 2, rows 2 and 3 are shown and row 2 is tinted.
	 */
	private void refreshList() {
		items = DataUtily.listOfItems(this, KEY);
		TextView tv = (TextView) findViewById(R.id.add_text);
		if (items.size() == 0) {
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}
		// bottom layout
		LinearLayout downParent = (LinearLayout) findViewById(R.id.category_items_down);

		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		downParent.removeAllViews();
		int index = 0;
		for (SavedItem item : items) {
			DataUtily.extractValues values = new DataUtily.extractValues(
					item.getText());
			int time = values.gettime();
			String name = values.getName();
			View view = layoutInflater.inflate(R.layout.category_item_field,
					null);
			RelativeLayout holderlayout = (RelativeLayout) view
					.findViewById(R.id.category_item_holder);
			TextView tx = (TextView) view.findViewById(R.id.category_item_name);
			TextView timetv = (TextView) view
					.findViewById(R.id.category_item_time);
			tx.setText(name);
			timetv.setText(addItem.ms2HmsZero(time));
			tx.setTypeface(FontUtil.getType(this, FontUtil.R_LIGHT));
			timetv.setTypeface(FontUtil.getType(this, FontUtil.THIN));
			if (index >= currentPosition) {
				downParent.addView(view);
			}
			if (index == currentPosition) {
				holderlayout.setBackgroundColor(getResources().getColor(
						R.color.light_color_3040));
			}
			index++;
		}

	}

	/**
	 * Builds a fresh schedule from the items, starting from zero, and shows its total.
	 */
	private void initialTimerlist() {
		tt.initialT(items);
		currentDates = tt.getListDates();
		totalTv.setText(addItem
				.millisecondToString(tt.getTotal()));
	}

	/**
	 * Builds the schedule offset by timePassed so that the run continues where it stopped.
	 */
	private void resumeTimerlist() {
		tt.resumeT(items, timePassed);
		currentDates = tt.getListDates();

		totalTv.setText(addItem
				.millisecondToString(tt.getTotal()));
	}

	/**
	 * On a change of position, redraws the list and rings the task sound, except on the first
	 * tick, on the first item, or once the position equals the number of dates (past the end).
	 */
	public void timerTic() {
		now = new NowInfo(currentDates);
		int left = (int) now.getLeft();
		currentPosition = now.getposition();
		String totalLeftText = addItem
				.millisecondToString((int) now.getTotalLeft());
		totalLeftTv.setText(totalLeftText);
		timeUtily t = new timeUtily(left);
		th.setText(t.getHours() + "");
		tm.setText(t.getStrMinutes());
		ts.setText(t.getStrSeconds());
		if (lastPosition != currentPosition) {
			refreshList();
			if (taskRing && lastPosition != 99 && currentPosition != 0
					&& currentPosition != currentDates.size()) {
				taskPlayer.start();
			}
			lastPosition = currentPosition;
		}
		// stopTT rebuilds the schedule and ticks once to redraw; with repeat set, startTT then
		// builds another schedule and starts a new timer.
		if (now.getTotalLeft() == 0) {
			stopTT();
			if (repeat) {
				startTT();
			}
			if (finishRing) {
				finishPlayer.start();
			}
		}
	}

	/**
	 * An empty category leaves the state as it is and starts no timer.
	 */
	public void startTT() {
		initialTimerlist();
		if (currentDates.size() != 0) {
			enterState(RUNNING);
			startimer();
		}
	}

	/**
	 * A timer must exist here, since mTimer is dereferenced without a null check; the click
	 * handler and skipTask call this only while RUNNING.
	 */
	public void pauseTT() {
		mTimer.cancel();
		mTimer = null;
		setTimePassed();
		enterState(PAUSED);
	}

	/**
	 * The rebuilt schedule uses the current timePassed, so callers set timePassed before calling
	 * this.
	 */
	public void resumeTT() {
		resumeTimerlist();
		startimer();
		enterState(RUNNING);
		// New players are created on every resume, so the earlier ones are released first; onPause
		// releases whichever ones are current.
		taskPlayer.release();
		finishPlayer.release();
		taskPlayer = MediaPlayer.create(this, R.raw.task_end);
		finishPlayer = MediaPlayer.create(this, R.raw.activity_end);
	}

	/**
	 * Works whether or not a timer exists, and redraws only when a schedule exists.
	 */
	public void stopTT() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = null;
		if (currentDates.size() != 0) {
			enterState(STOPPED);
			initialTimerlist();
			setTimePassed();
			timerTic();
		}
	}

	/**
	 * Each branch leaves a state that the later checks don't match, so each call runs at most one
	 * branch. When running, for example, pausing fixes timePassed at the moment of the click,
	 * adding now.getLeft() from the last tick moves past the rest of the current item, and
	 * resuming rebuilds the schedule from the next item.
	 */
	private void skipTask() {
		if (mCurrentState == RUNNING) {
			pauseTT();
			timePassed = timePassed + (int) now.getLeft();
			resumeTT();
		}
		// Resuming and then pausing refreshes timePassed and now to the current moment before the
		// current item's remaining time is added; the run ends paused on the next item.
		if (mCurrentState == PAUSED) {
			resumeTT();
			pauseTT();
			timerTic();
			timePassed = timePassed + (int) now.getLeft()
					+ 10;
			resumeTT();
			pauseTT();
			timerTic();
		}
		// An empty category starts no timer, so there is nothing to skip.
		if (mCurrentState == STOPPED && items.size() != 0) {
			startTT();
			pauseTT();
			timerTic();
			timePassed = timePassed + (int) now.getLeft()
					+ 10;
			resumeTT();
			pauseTT();
			timerTic();
		}
		
	}

	/**
	 * Before the timer stops, a running state records the elapsed time and end timestamp, saves
	 * them and sets an alarm; saveData then runs in every state, so paused and stopped states
	 * persist too.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = null;
		if (mCurrentState == RUNNING) {
			setTimePassed();
			saveData();
			// setAlarm reads now from the last tick to find the current item's end.
			setAlarm(true);
		}
		saveData();
		taskPlayer.release();
		finishPlayer.release();
	}

	/**
	 * Players are created first because resumeTT and timerTic, reached from the switch below, use
	 * them.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// players are released in onPause, so they are created here
		taskPlayer = MediaPlayer.create(this, R.raw.task_end);
		finishPlayer = MediaPlayer.create(this, R.raw.activity_end);
		restoreData();
		switch (mCurrentState) {
		case RUNNING:
			restoreRunningTimer();
			cancelAlarm();
			break;
		case PAUSED:
			resumeTimerlist();
			timerTic();
			enterState(PAUSED);
			break;
		default:
			enterState(STOPPED);
			initialTimerlist();
			break;

		}
	}

	/**
	 * If the saved end is still in the future, timePassed is the total minus the time remaining.
	 * For example, a total of 600000 ms with the end 150000 ms away gives 450000, so the run
	 * resumes 7.5 minutes in. Otherwise the run finished while the screen was away, and it is
	 * shown as stopped.
	 */
	private void restoreRunningTimer() {
		Calendar cal = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		cal.setTimeInMillis(lastTimeStamp);
		if (cal.after(now)) {
			tt.initialT(items);
			long timeLeft = cal.getTimeInMillis() - now.getTimeInMillis();
			timePassed = tt.getTotal() - timeLeft;
			resumeTT();
		} else {
			enterState(STOPPED);
			initialTimerlist();
			timerTic();
		}
	}

	/**
	 * currentDates must not be empty, or get(size - 1) throws. For example, a total of 300000 ms
	 * with the last date 120000 ms ahead gives a timePassed of 180000, and lastTimeStamp becomes
	 * that date.
	 */
	private void setTimePassed() {
		Calendar cal = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		cal.setTime(currentDates.get(currentDates.size() - 1));
		long timeLeft = cal.getTimeInMillis() - now.getTimeInMillis();
		lastTimeStamp = cal.getTimeInMillis();
		timePassed = tt.getTotal() - timeLeft;
	}

	/**
	 * Keys are prefixed with KEY so that each category keeps its own state; DrawerAdapter reads
	 * KEY + "last_time".
	 */
	private void saveData() {
		SharedPreferences.Editor edit = setting.edit();
		edit.putInt(KEY + "current_state", mCurrentState);
		edit.putLong(KEY + "time_passed", timePassed);
		edit.putLong(KEY + "last_time", lastTimeStamp);
		edit.commit();
	}

	private void restoreData() {
		mCurrentState = setting.getInt(KEY + "current_state", -1);
		timePassed = setting.getLong(KEY + "time_passed", 0);
		lastTimeStamp = setting.getLong(KEY + "last_time", 0);
	}

	/**
	 * The request code comes from parsing KEY with the same pattern that cancelAlarm uses, so both
	 * build matching PendingIntents for NotifyRecieve.
	 */
	@SuppressLint("SimpleDateFormat")
	private void setAlarm(boolean yes) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(now.getDate());
		DataUtily.extractValues val = new DataUtily.extractValues(
				items.get(now.getposition()).getText());
		String pattern = "yyyy-MM-dd HH:mm:ss Z";
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		Calendar c = Calendar.getInstance();
		int ID = 0;
		try {
			// If KEY does not parse, ID stays 0; the int cast keeps only the low 32 bits of the
			// milliseconds.
			c.setTime(formatter.parse(KEY));
			ID = (int) c.getTimeInMillis();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		Intent intent = new Intent(this, NotifyRecieve.class);
		intent.putExtra("category_name", CATEGORY);
		intent.putExtra("category_key", KEY);
		intent.putExtra("item_name", val.getName());
		intent.putExtra("item_position", currentPosition);
		intent.putExtra("item_key", items.get(now.getposition()).getKey());
		intent.putExtra("id", ID);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
				ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Cancelling first replaces any alarm already set for this category.
		am.cancel(pendingIntent);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
	}

	@SuppressLint("SimpleDateFormat")
	private void cancelAlarm() {
		String pattern = "yyyy-MM-dd HH:mm:ss Z";
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		Calendar c = Calendar.getInstance();
		int ID = 0;
		try {
			c.setTime(formatter.parse(KEY));
			ID = (int) c.getTimeInMillis();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		// PendingIntent matching ignores extras, so this bare intent with the same request code
		// and target finds the one that setAlarm set.
		Intent intent = new Intent(this, NotifyRecieve.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
				ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(pendingIntent);
	}

	/**
	 * The zero delay makes the first tick run at once; ticks arrive on the Timer thread and are
	 * moved to the UI thread because they touch views.
	 */
	private void startimer() {
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						timerTic();
					}
				});

			}
		}, 0, 1000);
	}

	/**
	 * STOPPED hides the timer digits, while PAUSED keeps them visible and shows the play icon.
	 */
	private void enterState(int state) {
		mCurrentState = state;
		ImageView imgBtn = (ImageView) findViewById(R.id.category_play_pause_image);
		switch (state) {
		case RUNNING:
			imgBtn.setImageResource(R.drawable.pause_icon);
			timerlayout.setVisibility(View.VISIBLE);
			break;
		case STOPPED:
			imgBtn.setImageResource(R.drawable.play_icon);
			timerlayout.setVisibility(View.GONE);
			break;
		case PAUSED:
			imgBtn.setImageResource(R.drawable.play_icon);
			timerlayout.setVisibility(View.VISIBLE);
			break;
		}
	}
}
