package com.belrino.gvphone.data;

public class CallingAlerts {
	/**
	 * Shared tag string. It is not final, so any assignment changes it for every reader.
	 */
	public static String tag = "CallingAlertObject";
}
