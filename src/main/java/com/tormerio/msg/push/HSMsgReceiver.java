package com.tormerio.msg.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/** Handles the push intents (GCM's, APlus's) the app's push receiver is started with, one at a time, off the main thread. */
public abstract class HSMsgReceiver extends IntentService {

	public HSMsgReceiver(String senders) {
		super(senders);
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	@Override
	protected void onHandleIntent(Intent intent) {
		String error = intent.getStringExtra("error");
		if (error != null)
			onError(this, error);
		else
			onMessage(this, intent);
	}
}
