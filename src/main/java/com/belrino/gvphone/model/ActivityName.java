/*
 * Names the app's screens as constants. Their order fixes each constant's ordinal, so reordering
 * changes those values.
 */
package com.belrino.gvphone.model;

public enum ActivityName {
	MainActivity, 
	BelriNoActivity, 
	StatusActivity, 
	GuideActivity,
	WelcomeActivity, 
	SettingActivity, 
	ContactListActivity, 
	CallLogsActivity, 
	KeypadDialerActivity,
	FavoritesActivity, 
	ContactInfoActivity, 
	CallingActivity, 
	MessagesActivity, 
	ReplySmsActivity, 
	SendMessageActivity, 
	WallPaperActivity, 
	AddGtalkFriendActivity, 
	CallRatingDialogActivity,
	CallingAlertActivity
}
