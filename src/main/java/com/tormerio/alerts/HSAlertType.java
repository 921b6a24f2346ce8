package com.tormerio.alerts;

/*
// Alert
key Alert
A dictionary which stores a alert's data.
A alert's data has three keys:
Title
The String of Title.
This can be a String or an Dict for different UI Language.
Body
The String of Body.
This can be a String or an Dict for different UI Language.
Actions
An array of Action which describing the actions of this alert.
 */

enum HSAlertType {
	/**
	 * Distinct from HSAlert.HSAlertType, which is the type of HSAlert.alertType.
	 */
	FirstLaunch,
	Update,
	Message,
	Promote,
	Rate,
	HateAndEmail
}
