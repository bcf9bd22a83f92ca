/*
 * Finds the first date in a list that is still after now, expected in ascending order, and keeps
 * its index and the milliseconds remaining. If no date lies ahead, the fields stay 0, null, 0 and
 * 0.
 */
package com.meldavik.routinetimer.utily;

import java.util.Date;
import java.util.List;

public class NowInfo {
	private int n=0;
	private Date dt;
	private long left;
	private long totalLeft;
	public NowInfo(List<Date> dates) {
		Date d = new Date();		
		for(int i =0;i<dates.size();i++){
			long l=dates.get(i).getTime()-d.getTime();
			if(l>0){
				dt=dates.get(i);
				n=i;
				left=l;
				// Time remaining until the last date, which is the end of the whole sequence.
				totalLeft=(dates.get(dates.size()-1).getTime())-d.getTime();
				break;
			}
		}
	}
	
	public Date getDate(){
		return dt;
	}
	public int getposition(){
		return n;
	}
	public long getLeft() {
		return left;
	}
	public long getTotalLeft() {
		return totalLeft;
	}
	
}
