/*
 * Full-screen alarm shown when a routine item's time runs out. It reads the category, key, item
 * position and item name from the launching intent, shows them, and previews the item that follows
 * in that category. Sound starts in onResume and is stopped and released in onPause, so each
 * visible period owns one MediaPlayer; vibration also runs until onPause cancels it. The screen
 * closes itself after the configured duration or on the close icon, and tapping the content hands
 * over to CategoryActivity.
 */
package com.meldavik.routinetimer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavik.routinetimer.utily.DataUtily;
import com.meldavik.routinetimer.utily.FontUtil;
import com.meldavik.routinetimer.utily.PrefData;
import com.meldavik.routinetimer.utily.SavedItem;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AlarmScreen extends WakeupActivity {

	int NOTIFICATION_ID = 1;
	private MediaPlayer mMediaPlayer;
	private Vibrator v;
	String CATEGORY, KEY,ItemName;
	int ItemPosition;
	private PrefData pf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm);
		pf =new PrefData(this);
		Bundle extra = getIntent().getExtras();

		NOTIFICATION_ID = extra.getInt("id");
		CATEGORY = extra.getString("category_name");
		KEY = extra.getString("category_key");
		ItemPosition = extra.getInt("item_position");
		ItemName =extra.getString("item_name");
		TextView title = (TextView) findViewById(R.id.alarm_title);
		TextView content = (TextView) findViewById(R.id.alarm_content);
		nextItemShow();

		title.setText(CATEGORY);
		content.setText(ItemName);
		
		ImageView close = (ImageView) findViewById(R.id.alarm_close);
		close.setOnClickListener(finish);

		Handler handle = new Handler();
		// Alarmduration is taken as seconds, hence the *1000. When that delay ends, the posted
		// runnable finishes the activity even if the close icon is never tapped.
		handle.postDelayed(close(), pf.Alarmduration()*1000);

		// ------vibrator------
		v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		// The pattern waits 0 ms, vibrates 200 ms, then pauses 500 ms. Repeat index 0 loops the
		// whole pattern until onPause cancels it.
		long[] pattern = { 0, 200, 500 };
		if(pf.Vibration())v.vibrate(pattern, 0);

		
		content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intentw = new Intent(AlarmScreen.this,
						CategoryActivity.class);
				intentw.putExtra("category_name", CATEGORY);
				intentw.putExtra("category_key", KEY);
				intentw.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(intentw);

			}
		});
		
	}

	private void nextItemShow() {

		int position = ItemPosition + 1;
		List<SavedItem> items = DataUtily.listOfItems(this, KEY);
		int ItemsSize = items.size();
		// position is the item after the alarmed one, so this is true only when the alarmed item
		// is the last. With 3 items and ItemPosition 2, position is 3 and 4 > 3 is true. With
		// ItemPosition 1, position is 2 and 3 > 3 is false, so item 2 is previewed.
		if((position+1) > ItemsSize){
			// last item reached: mark the category timer as stopped
			SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// 1 is the STOPPED value that CategoryActivity reads from this key in onResume, so the
			// category reopens as stopped.
			setting.edit().putInt(KEY+"current_state", 1).commit();
			
		}else{
		SavedItem item = items.get(position);
		String itemname = "";
		int time = 0;
		try {
			// Each item's text is a JSON array holding the name, then the duration. If parsing
			// fails, time stays 0 and no preview is shown.
			JSONArray jsonArray = new JSONArray(item.getText());
			itemname = jsonArray.getString(0);
			time = jsonArray.getInt(1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (time != 0) {
			TextView next = (TextView) findViewById(R.id.alarm_next);
			next.setText("next:  "+itemname + " " + addItem.ms2HmsZero(time));
			next.setTypeface(FontUtil.getType(getApplicationContext(), FontUtil.R_LIGHT));
		}
		}

	}

	private void playSound(Context context, Uri alert) {
		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(context, alert);
			final AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			// At zero alarm-stream volume the player is created but never prepared or started.
			if (audioManager
					.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mMediaPlayer.prepare();
				mMediaPlayer.setLooping(true);
				mMediaPlayer.start();
			}
		} catch (IOException e) {
			System.out.println("OOPS");
			// A tone that cannot be loaded falls back to the default alarm tone.
			Uri fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (!fallback.equals(alert)) {
				mMediaPlayer.release();
				playSound(context, fallback);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// playing sound alarm
		playSound(this, getAlarmUri(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}

		mMediaPlayer.release();
		if(pf.Vibration())v.cancel();
	}

	private Uri getAlarmUri(Context context) {

		// The default alarm tone, and then the default ringtone, are used only when the parsed
		// value is null.
		Uri alert = Uri.parse(pf.Ringtone());
		if (alert == null) {
			alert = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (alert == null) {
				alert = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}
		}
		return alert;
	}

	View.OnClickListener finish = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private Runnable close() {
		return new Runnable() {
			public void run() {

				finish();

				
			}
		};
	}
	

}
