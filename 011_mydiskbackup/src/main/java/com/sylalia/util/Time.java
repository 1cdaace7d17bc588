package com.sylalia.util;

/**
 * Remaining time kept in milliseconds and shown as hours, minutes and seconds, e.g. 3725000 ms
 * gives "1 h 2 min 5 s".
 */
public class Time {

	private long milliseconds;

	public Time(long milliseconds){
		update(milliseconds);
	}

	public void update(long milliseconds){
		this.milliseconds = Math.max(0, milliseconds);
	}

	public String getTime(){
		long seconds = milliseconds / 1000;
		long hours = seconds / 3600, minutes = seconds % 3600 / 60;
		seconds = seconds % 60;
		if(hours > 0) return hours + " h " + minutes + " min " + seconds + " s";
		if(minutes > 0) return minutes + " min " + seconds + " s";
		return seconds + " s";
	}
}
