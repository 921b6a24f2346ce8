package com.belrino.gvphone.callstaff;

import android.app.Activity;

/**
 * Supplies the title, icon, message and two button handlers for an alert screen.
 */
public interface AlertAction {

	int getTitleRes();
	
	int getIconRes();

	String getMessage();

	int getType();

	int getPrimaryTextRes();

	int getSecondaryTextRes();

	void onSecondaryClick(Activity activity);

	void onPrimaryClick(Activity activity);

}
