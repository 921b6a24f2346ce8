package com.belrino.gvphone.ui;

import android.os.Handler;
import android.os.Message;

class ReplySmsActivityClosure4 extends Handler {
final ReplySmsActivity activity;

ReplySmsActivityClosure4(ReplySmsActivity activity_) {
	activity = activity_;
}

@Override
public void handleMessage(Message msg) {
	switch (msg.what) {
	case 0:
		activity.loadMessages();// 更新UI
		break;
	default:
		break;
	}
}
}
