/*
 * Tracks activity lifecycle events to decide when an app usage session starts and ends, reporting
 * both through HSObservable. addState, called with a state name, counts created activities. It
 * ends a session on the last destroy, on leaving to the home screen, or after one hour with the
 * app in the background. Every call runs under one lock and first cancels any pending countdown,
 * so the delayed end fires only if no other state arrives within the hour. One shared instance is
 * reached through sharedInstance.
 */
package com.tormerio.session;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tormerio.alerts.HSAlert;
import com.tormerio.util.HSContext;
import com.tormerio.util.HSLog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StateTracker {
	/**
	 * Background delay before a session ends: 3,600,000 ms is one hour.
	 */
	private static final long FINISH_TIME = 3600000;

	private Object lock = new Object();
	/**
	 * Time the app was seen leaving the foreground. The timer reports this value, not the time it
	 * fires, and it is reset to 0 when the timer is cancelled.
	 */
	long endTime = (long) 0;

	private Timer timer;
	
	/**
	 * Created minus destroyed activities; the session ends when this drops to zero or below.
	 */
	private int stateTotal = 0;
	
	StateTracker(){
		
	}

	private void endSessionTimer() {
		if (timer != null) {
			timer.cancel();
		}

		timer = null;
		endTime = (long) 0;
	}

	/**
	 * Compares the package of the top task's activity with this app's package, and returns false
	 * when no context is set.
	 */
	private boolean isAppForeground() {

		boolean isAppOnForeground = false;
		if (HSContext.context == null) {
			return isAppOnForeground;
		}

		ActivityManager activityManager = (ActivityManager) HSContext.context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
		String activeTask = null;
		if (tasksInfo != null) {
			activeTask = tasksInfo.get(0).topActivity.getPackageName();
		}

		if (activeTask != null) {
			HSLog.d("ihssession", "check the fore service now......");
			isAppOnForeground = activeTask.equals(HSContext.context
					.getPackageName());
		}

		return isAppOnForeground;

	}

	/**
	 * True when the top activity belongs to a launcher. On an emulator only com.android.launcher
	 * counts; otherwise any package from HSContext.getAllLauncherPkgNames counts, and
	 * HOME_PRESSED_ACTION is broadcast before returning.
	 */
	private boolean isGobackHome() {
		ActivityManager vManager = (ActivityManager) HSContext.context
				.getSystemService(Context.ACTIVITY_SERVICE);

		if (vManager != null) {
			ComponentName componentInfo = vManager.getRunningTasks(1).get(0).topActivity;
			String activityName = componentInfo.getPackageName();
			HSLog.d("ihsSession", "task(1) top activity name is " + activityName);
			// com.android.launcher: Emulator;
			
			if (HSContext.isEmulator()) {
				if (activityName.equalsIgnoreCase("com.android.launcher")) {
					return true;
				}
			} else {
				List<String> launchersList = HSContext.getAllLauncherPkgNames();
				
				int size = launchersList.size();
				for (int i=0; i<size; i++) {
					if (activityName.equalsIgnoreCase(launchersList.get(i))) {
						Intent intentHomePressed = new Intent(HSSessionConstant.HOME_PRESSED_ACTION);
						HSContext.context.sendBroadcast(intentHomePressed);
						return true;
					}
				}
			}
		}

		return false;

	}

	public static StateTracker sharedInstance() {
		return StateTrackerHolder.instance;
	}

	/**
	 * Starts the one-hour countdown only if none is running, dismissing the shared alert first.
	 * When the countdown fires, it ends the session with the endTime recorded at stop.
	 */
	private void startSessionTimer() {
		if (timer == null) {
			HSAlert.sharedAlert().dismiss();
			timer = new Timer();

			try {
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						HSObservable.getInstance().notifyEndSession(endTime);
					}
				}, FINISH_TIME);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}
	
	public void addState(final String className, final String state) {
		if (state != null) {
			synchronized (lock) {
				HSLog.d("ihssession", "entrance activity name is " + className + ", current state is " + state);

				// Any new state cancels a pending countdown, so coming back within the hour
				// prevents the delayed end.
				endSessionTimer();

				if (state.equalsIgnoreCase("create")) {
					stateTotal ++;
					HSLog.d("ihssession", "create now, index is " + stateTotal);
					
					HSObservable.getInstance().notifyStartSession(0L);
				} else if (state.equalsIgnoreCase("destroy")) {
					stateTotal --;
					HSLog.d("ihssession", "destroy now, index is " + stateTotal);
					
					if (stateTotal <= 0) {
						HSObservable.getInstance().notifyEndSession(System.currentTimeMillis());
					}
				} else if (state.equalsIgnoreCase("stop")) {
					// A stop only counts when another app is now on top. If that app is a
					// launcher, the session ends at once; otherwise the end waits for the timer.
					if (!isAppForeground()) {
						HSLog.d("ihssession", "is not foreground now.........");
						endTime = System.currentTimeMillis();

						if (isGobackHome()) {
							HSLog.d("iHSCommonLibrary", "home screen is showing");
							HSObservable.getInstance().notifyEndSession(endTime);
						} else {
							startSessionTimer();
						}
						
					}
				} else if ((state.equalsIgnoreCase("restart")) || (state.equalsIgnoreCase("resume"))) {
					// Restart and resume start the session with 0L, as create does, but leave
					// stateTotal unchanged.
					HSObservable.getInstance().notifyStartSession(0L);
				}
			}
		}
	}

	private static class StateTrackerHolder {
		private StateTrackerHolder() {
		}

		/**
		 * The holder class defers creation until sharedInstance is first called, and class
		 * initialisation makes that creation happen only once.
		 */
		static final StateTracker instance = new StateTracker();
	}
}
