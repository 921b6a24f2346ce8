package com.tormerio.alerts;

public enum HSAlert$HSAlertType {
	HSRateAlert,
	HSUpdateAlert,
	HSFirstLauncherAlert,
	HSMessageAlert,
	HSPromoteAlert
}
