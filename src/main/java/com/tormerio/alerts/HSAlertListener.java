/*
 * Receives HSAlert load results and decides whether rate alerts may show.
 */
package com.tormerio.alerts;

public interface HSAlertListener {
	void alertsDidFinishLoading(HSAlert alert);
	void alertsDidFail(HSAlert alert, Exception error);
	boolean shouldShowRateAlert();
}
