package com.tormerio.session;

/*
 *  Alerts type
 */
enum HSPush_AlertType {
	// show a message in Android notification bar. Message can be clicked.
	HSPUSH_NOTIFICATION, 

	// display a popup in an App, with Title, Message, action buttons, Sound and
	// Vibrate taken from the payload.
	HSPUSH_ALERT, 

	// open the action activity directly, without a notification.
	HSPUSH_REDIRECT, 

}
