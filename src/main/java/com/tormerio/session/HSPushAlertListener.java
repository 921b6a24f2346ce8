/*
 * Callback that receives the action index of the tapped dialog button.
 */
package com.tormerio.session;

public interface HSPushAlertListener {
	public void onAlertClickListener(int which);
}
