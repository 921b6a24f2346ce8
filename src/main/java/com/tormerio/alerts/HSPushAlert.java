/*
 * Receives push messages through HSMsgReceiver and only logs errors. It forwards any message whose
 * extras carry a GCMType entry to the push activity, passing the whole bundle.
 */
package com.tormerio.alerts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tormerio.msg.push.HSMsgReceiver;
import com.tormerio.util.HSLog;

public class HSPushAlert extends HSMsgReceiver {
	private final String TAG = "ihsPushAlert";
	
	public HSPushAlert(String SENDER_IDS) {
		super(SENDER_IDS);
	}

	@Override
	public void onError(Context context, String string) {
		HSLog.d(TAG, "onError string is "+string);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		HSLog.d("ihsgcm", "receive push data is "+bundle);
		if (bundle!=null && bundle.getString("GCMType")!=null) {
			Intent i=new Intent(); 
			i.setClassName(context, "com.tormerio.apps.framework.sub.HSPushActivitySub");
			i.putExtra("iHSPushTag", bundle);
			// The new-task flag lets startActivity work even when the given context is not an
			// Activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

}
