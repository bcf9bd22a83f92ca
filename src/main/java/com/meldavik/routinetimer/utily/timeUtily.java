/*
 * Splits a millisecond duration into days, hours within the day, minutes and seconds. getString
 * leaves the days out: 90061000 ms is 1 day and gives "01:01:01".
 */
package com.meldavik.routinetimer.utily;

public class timeUtily {
	private int days ;
    private int hours;
    private int minutes;
    private int seconds;
    public timeUtily(long milliseconds){
    	 days = (int) (milliseconds / (1000 * 60 * 60 * 24));
         hours = (int) ((milliseconds / (1000 * 60 * 60)) % 24);
         minutes = (int) ((milliseconds / (1000 * 60)) % 60);
         seconds = (int) (milliseconds / 1000 % 60);
         
    }
	public int getDays() {
		return days;
	}
	public int getHours() {
		return hours;
	}
	public int getMinutes() {
		return minutes;
	}
	public int getSeconds() {
		return seconds;
	}	
	public String getStrHours(){
		return	formatHS(hours);
	}
	public String getStrMinutes(){
		return	formatHS(minutes);
	}
	public String getStrSeconds(){
		return	formatHS(seconds);
	}
	public String getString(){
		return	formatHS(hours)+":"+formatHS(minutes)+":"+formatHS(seconds);
	}
	/**
	 * Pads values below 10 with a leading zero, as addItem.formatHS does.
	 */
	public static String formatHS(int h){
		String t=h+"";
		if(h<10)t = "0"+h;
		return t;
	}
	
	
}
