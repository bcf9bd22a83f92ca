/*
 * An activity that turns the screen on and shows itself over the lock screen, as a ringing alarm
 * must. AlarmScreen extends it.
 */
package com.meldavik.routinetimer;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

public class WakeupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
