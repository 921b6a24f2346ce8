/*
 * Base broadcast receiver that passes an intent to onMatchedReceive only when the top activity's
 * class name, from CommonUtils, ends with the subclass's suffix; otherwise the broadcast is
 * ignored.
 */
package com.belrino.gvphone.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrino.gvphone.common.CommonUtils;

public abstract class SuffixMatchReceiver extends BroadcastReceiver {
	
	private boolean matchesFilter(Context context, String suffix) {
		String classNameString = CommonUtils.getTopActivityClassName(context);
		return classNameString.endsWith(suffix);
	}
	
	protected abstract void onMatchedReceive(Context context, Intent intent);

	/**
	 * Matched with endsWith, so any top activity class name with this ending qualifies.
	 */
	protected abstract String getRequiredSuffix();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (matchesFilter(context, getRequiredSuffix())) {
			onMatchedReceive(context, intent);
		}
	}

}
