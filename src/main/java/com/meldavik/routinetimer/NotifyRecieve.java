/*
 * Receives the alarm raised when one item of a category times out. It reads the category and item
 * from the extras. If PrefData.AlarmEnable is true, it opens AlarmScreen; otherwise it posts a
 * notification that opens CategoryActivity. Either way, set2Alarm then schedules the next item's
 * alarm with the same id, forming a chain. The chain ends by storing state 1 once the position
 * passes the last item.
 */
package com.meldavik.routinetimer;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.meldavik.routinetimer.utily.DataUtily;
import com.meldavik.routinetimer.utily.PrefData;
import com.meldavik.routinetimer.utily.SavedItem;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class NotifyRecieve extends BroadcastReceiver {

	public static final String CATEGORY_NAME = "category_name";
	public static final String CATEGORY_KEY = "category_key";
	public static final String ITEM_NAME = "item_name";
	public static final String ITEM_KEY = "item_key";
	/**
	 * One value is both the notification id and the PendingIntent request code, so each chain
	 * replaces its own notification and its own pending alarm.
	 */
	public static final String ALARM_ID = "id";
	public static final String ITEM_POSITION = "item_position";

	/**
	 * Filled from the extras at the start of onReceive; startAlarm and set2Alarm read these
	 * fields, so they must run after that.
	 */
	String CATEGORY;
	String KEY;
	String ItemName;
	int NOTIFICATION_ID = 1;
	int ItemPosition;

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle extra = intent.getExtras();
		NOTIFICATION_ID = extra.getInt(ALARM_ID);
		CATEGORY = extra.getString(CATEGORY_NAME);
		KEY = extra.getString(CATEGORY_KEY);

		ItemPosition = extra.getInt(ITEM_POSITION);
		ItemName = extra.getString(ITEM_NAME);
		
		// check for user preferences in settings
		PrefData pf = new PrefData(context);
		if (pf.AlarmEnable()) {
			startAlarm(context);
			set2Alarm(context);// set the next alarm
		}

		else {
			
			// notify the user that this category is timed out
			Intent intentw = new Intent(context, CategoryActivity.class);
			intentw.putExtra(CATEGORY_NAME, CATEGORY);
			intentw.putExtra(CATEGORY_KEY, KEY);
			// Adding these distinct single-bit flags gives the same value as OR-ing them.
			intentw.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pending = PendingIntent.getActivity(context, NOTIFICATION_ID,intentw, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder buildeer = new NotificationCompat.Builder(
					context).setAutoCancel(true)
					.setTicker(ItemName + " time out").setContentText(CATEGORY)
					.setContentTitle(ItemName).setContentIntent(pending)
					.setSmallIcon(R.drawable.ic_home).setDefaults(NotificationCompat.DEFAULT_SOUND);
			NotificationManager notf = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notf.notify(NOTIFICATION_ID, buildeer.build());
			set2Alarm(context);// set the next alarm
		}
	}

	private void startAlarm(Context context) {
		Intent intentw = new Intent(context, AlarmScreen.class);
		intentw.putExtra(CATEGORY_NAME, CATEGORY);
		intentw.putExtra(CATEGORY_KEY, KEY);
		intentw.putExtra(ITEM_NAME, ItemName);
		intentw.putExtra(ITEM_POSITION, ItemPosition);
		intentw.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intentw);
	}

	private void set2Alarm(Context context) {
		// The next item is the one after the item that just timed out.
		int position = ItemPosition + 1;
		int ID = NOTIFICATION_ID;
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(context);
		int mCurrentState;
		mCurrentState = setting.getInt(KEY + "current_state", -1);
		// Continues only while the category is still running (state 0), so other state values end
		// the chain.
		if (mCurrentState == 0) {
			List<SavedItem> items = DataUtily.listOfItems(context, KEY);
			int ItemsSize = items.size();

			// True when position is past the end. With 3 items, an alarm for position 2 gives
			// position 3, and 4 > 3 marks the category finished. An alarm for position 1 gives
			// position 2, and 3 > 3 is false, so item 2 is scheduled.
			if (position + 1 > ItemsSize) {
				// finished this category
				setting.edit().putInt(KEY + "current_state", 1).commit();
			} else {
				SavedItem item = items.get(position);
				int time = 0;
				String itemname = "";
				try {
					// The item text is a JSON array of name and duration; the duration is added as
					// milliseconds. If parsing fails, time stays 0.
					JSONArray jsonArray = new JSONArray(item.getText());
					itemname = jsonArray.getString(0);
					time = jsonArray.getInt(1);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// With time 0, no alarm is set and the state stays 0.
				if (time != 0) {
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.MILLISECOND, time);
					Intent intent = new Intent(context, NotifyRecieve.class);
					intent.putExtra(CATEGORY_NAME, CATEGORY);
					intent.putExtra(CATEGORY_KEY, KEY);
					intent.putExtra(ITEM_NAME, itemname);
					intent.putExtra(ITEM_POSITION, position);
					intent.putExtra(ALARM_ID, ID);
					
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							context, ID, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					AlarmManager am = (AlarmManager) context
							.getSystemService(Context.ALARM_SERVICE);
					
					// Same request code and target means this is the same PendingIntent, so
					// cancelling first drops any alarm still pending for this chain before the new
					// one is set.
					am.cancel(pendingIntent);
					// RTC_WAKEUP fires at the wall-clock time and wakes the device if it is
					// asleep.
					am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
							pendingIntent);
					 
					

				}

			}

		}

	}

}
