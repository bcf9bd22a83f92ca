/*
 * Reads user settings from the default SharedPreferences, using keys taken from string resources.
 * The defaults are: notifications on, alarm off, vibration off, ringtone empty, and a duration of
 * "60".
 */
package com.meldavik.routinetimer.utily;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.meldavik.routinetimer.R;

public class PrefData {

	SharedPreferences pref;
	Resources res;
	public PrefData(Context c){
		pref = PreferenceManager.getDefaultSharedPreferences(c);
		res=c.getResources();
	}
	
	public boolean NotificationEnable(){
		return pref.getBoolean(res.getString(R.string.s_notifocation), true);
	}
	public boolean AlarmEnable(){
		return pref.getBoolean(res.getString(R.string.s_alarm), false);
	}
	public boolean Vibration(){
		return pref.getBoolean(res.getString(R.string.s_vibration), false);
	}	
	public String Ringtone(){
		return pref.getString(res.getString(R.string.s_ringtone), "");
	}
	public int Alarmduration(){
		// The duration is stored as a string, so a non-numeric value makes parseInt throw
		// NumberFormatException.
		String v=pref.getString(res.getString(R.string.s_alarm_duration), "60");
		return Integer.parseInt(v);
	}

	
}
