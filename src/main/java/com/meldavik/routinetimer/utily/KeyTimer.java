/*
 * Works out how much of the current step of a running routine remains. It reads the routine's end
 * timestamp from the default preferences at Key + "last_time". If that time is still ahead, the
 * schedule is rebuilt. Otherwise the result is "0".
 */
package com.meldavik.routinetimer.utily;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.meldavik.routinetimer.addItem;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class KeyTimer {

	public String getTimeLeft(Context context,String Key) {
		 SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		 long lastTimeStamp = 0;
		 String left="0";
		 lastTimeStamp = setting.getLong(Key + "last_time", 0);

			List<SavedItem> items=DataUtily.listOfItems(context, Key);
			Ttimer tt =  new Ttimer();

			Calendar cal = Calendar.getInstance();	
			Calendar now = Calendar.getInstance();	
			cal.setTimeInMillis(lastTimeStamp);
			// The routine's total minus the time left gives the time elapsed. The schedule is
			// rebuilt shifted back by that amount, and NowInfo picks the step that is still
			// running.
			if(cal.after(now)){
				tt.initialT(items);	
				long timeLeft=cal.getTimeInMillis()-now.getTimeInMillis();
				long timePassed = tt.getTotal() - timeLeft ;
				tt.resumeT(items, timePassed);
				List<Date> currentDates=tt.getListDates();
				NowInfo nowInfo= new NowInfo(currentDates);
				int time=(int) nowInfo.getLeft();
				 left=addItem.millisecondToString(time);
			}
			 return left;
		 }
}
