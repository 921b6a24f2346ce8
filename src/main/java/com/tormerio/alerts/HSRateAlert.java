/*
 * Decides whether to offer a rate-the-app prompt by combining usage figures from HSVersionControl,
 * a never-again preference and a random draw. The four-argument isRateAlertAvailable stores its
 * thresholds in the fields and then runs the no-argument check, so later no-argument calls reuse
 * the last thresholds given.
 */
package com.tormerio.alerts;

import com.tormerio.util.HSPreference;
import com.tormerio.version.HSVersionControl;

import java.util.Date;
import java.util.Map;
import java.util.Random;

public class HSRateAlert {
	public static final String AlertKey = "RateAlert";
	public static final String UseCountKey = "UseCount";
	public static final String UseDaysKey = "DaysFromFirstUse";
	public static final String UseTimeKey = "AccumulatedUseTime";
	public static final String ProbabilityKey = "Probability";
	public static final String NoPopUpForeverKey = "HSRateAlertNoPopUpForever";

	Map alert;

	int useCount = 5;
	int daysFromFirstUse;
	double accumulatedUseTime; // in minutes
	int probability = 0;

	int daysSinceFirstLaunch;

	private static HSRateAlert sharedRateAlert = null;

	private HSRateAlert() {
	}

	public static synchronized HSRateAlert sharedRateAlert() {
		if (sharedRateAlert == null)
			sharedRateAlert = new HSRateAlert();
		return sharedRateAlert;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw (new CloneNotSupportedException());
	}

	public boolean isRateAlertAvailable() {
		HSVersionControl vc = HSVersionControl.sharedVersionControl();
		Date now = new Date();
		// Despite its name, this holds seconds since the first launch; it is compared below
		// against the day threshold converted to seconds, e.g. 3 days is 259200.
		int daysSinceFirstUse = (int) ((now.getTime() - vc.firstLaunchDate()
				.getTime()) / 1000);
		boolean b1 = HSPreference.readBoolean(NoPopUpForeverKey);
		int i1 = new Random().nextInt(100);
		// A probability of 30 passes when nextInt(100) gives 0 to 29, about 30 percent of calls,
		// and 0 never passes; every other condition must hold as well.
		return !b1
				&& daysSinceFirstUse >= daysSinceFirstLaunch * 24 * 3600
				&& vc.totalUsageTimeSeconds() >= accumulatedUseTime * 60
				&& vc.totalUsageCount() >= useCount && i1 < probability;
	}

	// Configure Functions
	public boolean isRateAlertAvailable(int probability,
			int daysSinceFirstLaunch, double accumulatedUseTime, int useCount) {
		this.useCount = useCount;
		this.probability = probability;
		this.daysSinceFirstLaunch = daysSinceFirstLaunch;
		this.accumulatedUseTime = accumulatedUseTime;
		return isRateAlertAvailable();
	}
}
