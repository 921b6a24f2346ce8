package com.tormerio.alerts;

/*
// Actions
key Actions
An array of Action/dict objects describing the actions of this alert.
Each Action/dict has these keys:
 Text
 The text to display on this action's button.
 Type
 One of the following values to do a certain job:
 OK (value 0): to dismiss the AlertView
 Cancel (value 1): to dismiss the AlertView
 GoToURL (value 2): to open a URL
 Rate (value 3): to rate this app in the market.
 DoNotRate (value 4): not rate this app.
 Download (value 5): to open the promoted app in the market for download.
 HateAndEmailTo (value 6): to send a hate email
 URL
 Only for GoToURL action type, to set the URL of the special address.
 */

enum HSAlertActionType {
	/**
	 * The plist Type value is the ordinal (OK = 0 … HateAndEmailTo = 6), so reordering or
	 * inserting constants changes meaning.
	 */
	OK, Cancel, GoToURL, Rate, DoNotRate, Download, HateAndEmailTo
}
