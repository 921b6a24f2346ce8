/*
 * Gates two one-time alerts on HSVersionControl launch state. The first-launch alert is offered
 * only on the app's first run. The update alert is offered on the first run after an update, with
 * a percentage chance.
 */
package com.tormerio.alerts;

import com.tormerio.util.HSLog;
import com.tormerio.version.HSVersionControl;

import java.util.Map;
import java.util.Random;

public class HSUpdateAlert {
	public static final String FirstLaunchAlertKey = "FirstLaunchAlert";
	public static final String UpdateAlertKey = "UpdateAlert";
	public static final String ProbabilityKey = "Probability";

	private static HSUpdateAlert sharedUpdateAlert = null;

	Map firstLaunchAlert;
	Map updateAlert;
	int updateAlertProbability;

	private HSUpdateAlert() {

	}

	public static synchronized HSUpdateAlert sharedUpdateAlert() {
		if (sharedUpdateAlert == null)
			sharedUpdateAlert = new HSUpdateAlert();
		return sharedUpdateAlert;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw (new CloneNotSupportedException());
	}

	public boolean isFirstLaunchAlertAvailable() {
		// A null or empty alert map makes the alert unavailable without consulting version
		// control.
		return firstLaunchAlert != null && !firstLaunchAlert.isEmpty()
				? HSVersionControl.sharedVersionControl()
						.firstTimeLaunchApp() : false;
	}

	public boolean isUpdateAlertAvailable() {
		HSLog.d("iHSAlertLibrary", "update alert probablility is " + updateAlertProbability);
		boolean b1=false;
		if (updateAlert != null && !updateAlert.isEmpty()) {
			if (HSVersionControl.sharedVersionControl()
					.firstTimeLaunchAppSinceUpdate()) {
				int i1=new Random().nextInt(100);
				// updateAlertProbability is a percentage: nextInt(100) yields 0 to 99, so 100
				// always passes and 0 never does.
				if (i1 < updateAlertProbability) {
					b1 = true;
				}
			}
			else {
				HSLog.d("ihsupdatealert", "not firsttimelaunchappsinceupdate ");
			}
		}
		return b1;
	}
}
