/*
 * Builds the end time of each item in a routine: each date is the start plus the running sum of
 * the item durations. The lists and the total are static, so every call replaces what all
 * instances see through the getters.
 */
package com.meldavik.routinetimer.utily;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Ttimer {
	public static List<Integer> times = new ArrayList<Integer>();
	public static List<Date> dates = new ArrayList<Date>();
	public  static int totaltimes = 0;

	public  void initialT(List<SavedItem> items) {
		Calendar cal = Calendar.getInstance();
		totaltimes = 0;
		dates = new ArrayList<Date>();
		for (SavedItem item : items) {
			int time;
			DataUtily.extractValues ex = new DataUtily.extractValues(item.getText());
			time = ex.gettime();
			cal.add(Calendar.MILLISECOND, time);
			Date d = new Date();
			d.setTime(cal.getTimeInMillis());
			dates.add(d);
			totaltimes += time;
		}
	}

	/**
	 * For example, with items of 60000 and 30000 ms and passedTime 70000, the start is now − 70 s,
	 * giving dates of now − 10 s and now + 20 s.
	 */
	public  void resumeT(List<SavedItem> items, long passedTime) {
		Calendar cal = Calendar.getInstance();
		// passedTime is cast to int before being subtracted.
		cal.add(Calendar.MILLISECOND, (int) -(passedTime));
		dates = new ArrayList<Date>();
		totaltimes = 0;
		for (SavedItem item : items) {
			int time;
			DataUtily.extractValues ex = new DataUtily.extractValues(item.getText());
			time = ex.gettime();
			cal.add(Calendar.MILLISECOND, time);
			Date d = new Date();
			d.setTime(cal.getTimeInMillis());
			dates.add(d);
			totaltimes += time;
		}
	}

	public List<Date> getListDates() {
		return dates;
	}

	public int getTotal() {
		return totaltimes;
	}
}
