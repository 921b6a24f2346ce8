/*
 * Schedules each retry after a delay that starts as a random value below five minutes, doubles on
 * every call and is capped at forty minutes until reset.
 */
package com.tormerio.APlus;

import java.util.Timer;
import java.util.TimerTask;

public class APlusTimer extends Timer {
	
	final private long maxInterval = 1000 * 60 * 40; //milliseconds
	final private long interval = 1000 * 60 * 5; 
	private long scheduleInterval = 0;
	public void reset(){
		scheduleInterval = 0;
	}
	public void start(TimerTask timerTask){
		if (0 == scheduleInterval) { //reset
			scheduleInterval = (long) (Math.random() * interval);
		}
		if (scheduleInterval > maxInterval) {
			scheduleInterval = maxInterval;
		}
		this.schedule(timerTask, scheduleInterval);
		scheduleInterval = scheduleInterval * 2;
	}
}
