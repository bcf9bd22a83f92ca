/*
 * Runs a category's items as a chain of countdowns. Items are read from storage and handed to
 * Ttimer, which builds a list of dates. A once-per-second Timer then calls timerTic, which asks
 * NowInfo for the current position and time left and refreshes the clock and the item list. The
 * state, timePassed and the routine's end timestamp are saved under keys prefixed with the
 * category key in onPause and restored in onResume, so the countdown carries on after the screen
 * is left. While the screen is hidden and running, an AlarmManager broadcast to NotifyRecieve is
 * scheduled, and it is cancelled again on return.
 */
package com.meldavik.routinetimer;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class CategoryActivity extends ActionBarActivity {

	/**
	 * These states are stored as ints under KEY+"current_state", and AlarmScreen writes 1 there
	 * directly, so the values must stay in step with it.
	 */
	private static final int RUNNING = 0;
	private static final int STOPPED = 1;
	private static final int PAUSED = 2;

	RelativeLayout timerlayout;


	
	/**
	 * -1 means no state has been saved yet. The play button treats it like STOPPED and starts the
	 * timer.
	 */
	int mCurrentState = -1;

	
	Timer mTimer;
	String CATEGORY, KEY;
	/**
	 * Dates come from Ttimer, and setTimePassed treats the last one as the end of the whole
	 * routine.
	 */
	List<Date> currentDates = new ArrayList<Date>();
	List<SavedItem> items;
	NowInfo now;
	long lastTimeStamp; // end time of the running timer
	String TAG = this.getClass().getSimpleName();
	// preferance
	long timePassed = 0;
	SharedPreferences setting;
	boolean repeat;
	// timer
	TextView th, tm, ts, totalTv, totalLeftTv;
	Button btn;
	Ttimer tt;
	/**
	 * Index of the item now counting down. refreshList puts the items before it in the upper
	 * layout and the rest in the lower one.
	 */
	int currentPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		setting = PreferenceManager.getDefaultSharedPreferences(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.gradient_main_light));

		Intent i = getIntent();
		CATEGORY = i.getExtras().getString("category_name");
		KEY = i.getExtras().getString("category_key");
		refreshList();
		repeat = setting.getBoolean(KEY + "repeat", false);

		ActionBar br = getSupportActionBar();
		br.setTitle(CATEGORY);

		// ---------timer----------
		btn = (Button) findViewById(R.id.category_play_pause);
		timerlayout = (RelativeLayout) findViewById(R.id.category_timer);

		totalTv = (TextView) findViewById(R.id.category_total);
		totalLeftTv = (TextView) findViewById(R.id.category_totalleft);

		th = (TextView) findViewById(R.id.hours);
		tm = (TextView) findViewById(R.id.minutes);
		ts = (TextView) findViewById(R.id.seconds);

		// ----------------set Fonts-----------------------
		th.setTypeface(FontUtil.getType(this, FontUtil.BOLD));
		tm.setTypeface(FontUtil.getType(this, FontUtil.LIGHT));
		ts.setTypeface(FontUtil.getType(this, FontUtil.THIN));
		totalLeftTv.setTypeface(FontUtil.getType(this, FontUtil.LIGHT));
		totalTv.setTypeface(FontUtil.getType(this, FontUtil.BOLD));
		// set clicklistener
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

		tt = new Ttimer();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.category, menu);
		// Index 3 of R.menu.category is used as the repeat toggle; it is checked from the saved
		// per-category flag.
		menu.getItem(3).setChecked(repeat);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_reset:
			stopTT();
			break;

		case R.id.action_add:
			Intent i = new Intent(this, addItem.class);
			SavedItem item1 = SavedItem.newItem(CATEGORY);
			i.putExtra("category_key", KEY);
			i.putExtra("item_name", item1.getText());
			i.putExtra("item_key", item1.getKey());
			i.putExtra("edit_mode", false);
			startActivityForResult(i, 1001);
			break;
		case R.id.action_skip:
			skipTask();
			break;
		case R.id.action_edit:
			editDialog();
			break;

		case R.id.action_repeat:
			// The check state is flipped by hand, then saved under KEY+"repeat". timerTic reads
			// repeat to restart the routine when it ends.
			if (item.isChecked())
				item.setChecked(false);
			else
				item.setChecked(true);
			repeat = item.isChecked();
			setting.edit().putBoolean(KEY + "repeat", repeat).commit();

			break;
		case R.id.action_full_screen:

			Intent full = new Intent(this, CategoryFullScreen.class);
			full.putExtra("category_name", CATEGORY);
			full.putExtra("category_key", KEY);
			startActivity(full);
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void editDialog() {
		AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(this);
		// custom the alert dialog
		LayoutInflater inf = LayoutInflater.from(this);
		final View dialogLayoutView = inf.inflate(
				R.layout.add_category_dialog, null);
		mAlertBuilder.setView(dialogLayoutView);
		final EditText userInput = (EditText) dialogLayoutView
				.findViewById(R.id.add_cat_edittext);
		userInput.setText(CATEGORY);
		mAlertBuilder.setCancelable(true);
		mAlertBuilder.setTitle(R.string.edit_or_delete_category);

		mAlertBuilder.setPositiveButton(R.string.save,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences pref = getSharedPreferences(
								"categories", MODE_PRIVATE); // getting
																// access to the
																// preferences
																// categories

						CATEGORY = userInput.getText().toString();

						// The display name is stored under the category key in the "categories"
						// preferences. Renaming therefore keeps the key, so the items and timer
						// state read by KEY still apply.
						pref.edit().putString(KEY, CATEGORY).commit();
						refreshList();
						getSupportActionBar().setTitle(CATEGORY);
						dialog.dismiss();

					}
				}).setNegativeButton(R.string.delete,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						confirmDeleteDialog();
					}
				});

		AlertDialog alertd = mAlertBuilder.create();
		alertd.show();
	}

	private void confirmDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String summary = getResources().getString(R.string.are_you_sure_to_delete)
				+ " " + CATEGORY;
		builder.setMessage(summary)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// continue with delete
						deleteCategory();

					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// if canceled do nothing

					}
				});

		AlertDialog alertd = builder.create();
		alertd.show();
	}

	private void deleteCategory() {
		DataUtily.removeCategory(this, KEY);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001) {
			// refresh list after an item was added or edited
			if (resultCode == RESULT_OK) {
				refreshList();
			}
		}

	}

	private void refreshList() {
		items = DataUtily.listOfItems(this, KEY);
		TextView tv = (TextView) findViewById(R.id.add_text);

		if (items.size() == 0)
			tv.setVisibility(View.VISIBLE);
		else
			tv.setVisibility(View.GONE);
		LinearLayout upParent = (LinearLayout) findViewById(R.id.category_items_up);
		LinearLayout downParent = (LinearLayout) findViewById(R.id.category_items_down);

		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Rows are rebuilt from scratch on every call, so each row's index always matches the
		// freshly loaded items list.
		upParent.removeAllViews();
		downParent.removeAllViews();

		int i = 0;
		for (SavedItem item : items) {
			// parses the item into the static name/time values read below
			new DataUtily.extractValues(item.getText());
			int time = DataUtily.extractValues.gettime();
			String name = DataUtily.extractValues.getName();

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

			holderlayout.setOnClickListener(new MyListener(i));

			// For example, with currentPosition = 2, items 0 and 1 go to the upper layout and items 2
			// onward go below.
			if (i < currentPosition) {
				upParent.addView(view);
			} else {
				downParent.addView(view);
			}
			i++;
		}

	}

	private void initialTimerlist() {
		tt.initialT(items);

		currentDates = tt.getListDates();
		totalTv.setText(addItem.millisecondToString(tt.getTotal()));

	}

	private void resumeTimerlist() {
		tt.resumeT(items, timePassed);

		currentDates = tt.getListDates();
		totalTv.setText(addItem.millisecondToString(tt.getTotal()));

	}

	public void timerTic() {
		now = new NowInfo(currentDates);

		// rolling items

		int k = 99;
		currentPosition = now.getposition();
		String s = addItem.millisecondToString((int) now.getTotalLeft());
		totalLeftTv.setText(s);

		timeUtily t = new timeUtily((int) now.getLeft());

		th.setText(t.getHours() + "");
		tm.setText(t.getStrMinutes());
		ts.setText(t.getStrSeconds());

		// k is a local reset to 99 on every call, so this branch runs on each tick unless
		// currentPosition is 99, and the list is rebuilt once per second.
		if (k != currentPosition) {

			refreshList();
			k = currentPosition;

		}

		// When the routine ends the timer is reset, and with repeat on a fresh run starts from the
		// first item at once.
		if (now.getTotalLeft() == 0) {
			stopTT();
			if (repeat)
				startTT();
		}

	}

	public void startTT() {
		initialTimerlist();
		// An empty category yields no dates, so nothing starts and the state is left as it was.
		if (currentDates.size() != 0) {
			enterState(RUNNING);
			startimer();
		}
	}

	public void pauseTT() {
		mTimer.cancel();
		mTimer = null;
		// Elapsed time is recorded before the state changes, so resumeTT can rebuild the dates
		// shifted to the current time.
		setTimePassed();
		enterState(PAUSED);
	}

	public void resumeTT() {

		resumeTimerlist();
		startimer();
		enterState(RUNNING);
	}

	public void stopTT() {
		if (mTimer != null)
			mTimer.cancel();
		mTimer = null;
		// The dates are rebuilt to start now and ticked once, so the display shows full durations,
		// and setTimePassed gives a timePassed near 0.
		if (currentDates.size() != 0) {
			enterState(STOPPED);
			initialTimerlist();
			setTimePassed();
			timerTic();
		}
	}

	private void skipTask() {
		// Skipping adds the current item's remaining time to timePassed and rebuilds the dates
		// from it. While running, the timer simply continues on the next item.
		if (mCurrentState == RUNNING) {
			pauseTT();
			timePassed += (int) now.getLeft();
			resumeTT();
		}
		// Paused or stopped, a resume/pause/tick cycle first refreshes now and timePassed. The
		// remaining time plus 10 is then added, and a second cycle leaves the timer paused on the
		// next item with the display updated.
		if (mCurrentState == PAUSED) {
			resumeTT();
			pauseTT();
			timerTic();
			timePassed += (int) now.getLeft() + 10;
			resumeTT();
			pauseTT();
			timerTic();
		}
		// The checks run in sequence, but the RUNNING branch ends RUNNING and the PAUSED branch
		// ends PAUSED, so a later check never fires after an earlier branch.
		// An empty category starts no timer, so there is nothing to skip.
		if (mCurrentState == STOPPED && items.size() != 0) {
			startTT();
			pauseTT();
			timerTic();
			timePassed += (int) now.getLeft() + 10;
			resumeTT();
			pauseTT();
			timerTic();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The Timer stops with the screen, so a running routine saves its end time and hands over
		// to an AlarmManager alarm.
		if (mCurrentState == RUNNING) {
			mTimer.cancel();
			mTimer = null;
			setTimePassed();
			saveData();
			setAlarm(true);
		}
		// State is saved in every case, so onResume also restores PAUSED and STOPPED.
		saveData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		restoreData();
		switch (mCurrentState) {
		case RUNNING:
			// The alarm set in onPause is dropped because the on-screen timer takes over again.
			restoreRunningTimer();
			cancelAlarm();
			break;
		case PAUSED:
			resumeTimerlist();
			timerTic();
			enterState(PAUSED);
			break;
		// Both -1 and STOPPED land here, including the STOPPED value AlarmScreen writes after the
		// last item.
		default:
			enterState(STOPPED);
			initialTimerlist();
		}
	}

	private void restoreRunningTimer() {

		Calendar cal = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		cal.setTimeInMillis(lastTimeStamp);
		// If the saved end is still ahead, elapsed time is worked out against a fresh Ttimer total
		// and the countdown resumes. Otherwise the routine ended while away and is shown stopped.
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

	private void setTimePassed() {
		Calendar cal = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		// The last date is used as the routine's end. With a total of 600000 ms and the end 150000
		// ms away, timeLeft is 150000 and timePassed is 450000. The end is also kept as
		// lastTimeStamp for saveData.
		cal.setTime(currentDates.get(currentDates.size() - 1));
		long timeLeft = cal.getTimeInMillis() - now.getTimeInMillis();
		lastTimeStamp = cal.getTimeInMillis();
		timePassed = tt.getTotal() - timeLeft;
	}

	private void saveData() {
		SharedPreferences.Editor edit = setting.edit();

		edit.putInt(KEY + "current_state", mCurrentState);
		edit.putLong(KEY + "time_passed", timePassed);
		edit.putLong(KEY + "last_time", lastTimeStamp);
		edit.commit();
	}

	private void restoreData() {
		// The defaults give state -1, no elapsed time and an end of 0, which onResume handles as
		// stopped.
		mCurrentState = setting.getInt(KEY + "current_state", -1);
		timePassed = setting.getLong(KEY + "time_passed", 0);
		lastTimeStamp = setting.getLong(KEY + "last_time", 0);

	}

	@SuppressLint("SimpleDateFormat")
	private void setAlarm(boolean yes) {
		Calendar cal = Calendar.getInstance();
		// The alarm fires at the date NowInfo gave on the last tick, so timerTic must have set now
		// before this runs.
		cal.setTime(now.getDate());

		// parses the current item into the static name value read below
		new DataUtily.extractValues(
				items.get(now.getposition()).getText());

		String pattern = "yyyy-MM-dd HH:mm:ss Z";
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		Calendar c = Calendar.getInstance();
		int ID = 0;
		try {
			// The key is parsed as a date in this pattern, and its millis cast to int become the
			// request code. If parsing fails the code stays 0. cancelAlarm derives it the same
			// way, so both refer to the same PendingIntent.
			c.setTime(formatter.parse(KEY));
			ID = (int) c.getTimeInMillis();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Intent intent = new Intent(this, NotifyRecieve.class);
		intent.putExtra("category_name", CATEGORY);
		intent.putExtra("category_key", KEY);
		intent.putExtra("item_name", DataUtily.extractValues.getName());
		// AlarmScreen adds one to this position to preview the following item and to detect the
		// last one.
		intent.putExtra("item_position", currentPosition);
		intent.putExtra("item_key", items.get(now.getposition()).getKey());

		intent.putExtra("id", ID);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, ID,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Cancelling first drops any earlier alarm with the same request code before the new time
		// is set.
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
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Extras are left out because PendingIntent matching ignores them, so the same class and
		// request code still find the alarm made in setAlarm.
		Intent intent = new Intent(this, NotifyRecieve.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, ID,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		am.cancel(pendingIntent);
	}

	private void startimer() {
		mTimer = new Timer();
		// create a task that can be scheduled
		TimerTask theTask = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer's background thread, and timerTic touches views, so
				// it is posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						timerTic();

					}
				});
			}
		};

		// With no initial delay the display updates at once, then every 1000 ms.
		mTimer.scheduleAtFixedRate(theTask, 0, 1000);
	}

	private void enterState(int state) {
		mCurrentState = state;

		ImageView imgBtn = (ImageView) findViewById(R.id.category_play_pause_image);

		// The icon shows the action the button will take: pause while running, play otherwise. The
		// timer block is hidden only when stopped.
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

	/**
	 * Bound to one row index. It opens that item in the editor in edit mode, and the result
	 * returns through request 1001 to onActivityResult.
	 */
	private class MyListener implements View.OnClickListener {
		int pos;

		public MyListener(int position) {
			pos = position;
		}

		@Override
		public void onClick(View v) {

			SavedItem item = items.get(pos);

			Intent i = new Intent(CategoryActivity.this, addItem.class);
			i.putExtra("category_key", KEY);
			i.putExtra("item_name", item.getText());
			i.putExtra("item_key", item.getKey());
			i.putExtra("edit_mode", true);
			startActivityForResult(i, 1001);
			stopTT();
		}

	}
}
