package com.belrino.gvphone.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belrino.gvphone.contacts.MessageUtils;

class ReplySmsActivityClosure5 extends Handler {
@Override
public void handleMessage(Message msg) {
	switch (msg.what) {
	case 0:
		// 更新UI
		if (ReplySmsActivity.chatAddress.contains("@")) {
			ReplySmsActivity.contentInput.setHint("GTalk Message");
		} else {
			ReplySmsActivity.contentInput.setHint("Text Message(" + ReplySmsActivity.chatAddressType + ")");
		}
		break;
	case 1:
		ReplySmsActivity.contentInput.clearFocus();
		break;
	case 2:
		Log.i("belrino", "belrino: " + msg.obj);
		MessageUtils.refreshSendState();
		
		break;
	default:
		break;
	}
}
}
