package com.belrino.gvphone.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.MyApplication;
import com.belrino.gvphone.common.DebugLog;
import com.belrino.gvphone.contacts.MessageUtils;
import com.belrino.gvphone.model.ChatEvent;

class ReplySmsActivityClosure6 implements View.OnClickListener {
final ReplySmsActivity activity;

ReplySmsActivityClosure6(ReplySmsActivity activity_) {
	activity = activity_;
}

@Override
public void onClick(View v) {
	HSAnalytics.sharedAnalytics().logEvent("Chat_SendButton_Clicked");
	HSLog.d("ihsflurry", "Chat_SendButton_Clicked = ");
	
	ReplySmsActivity.adArea.setVisibility(View.VISIBLE);
	if (ReplySmsActivity.adView != null) {
		ReplySmsActivity.adView.setVisibility(View.VISIBLE);
	}
	// 隐藏键盘并清除焦点
	activity.inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	activity.inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
			.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	ReplySmsActivity.contentInput.clearFocus();
	String text_input = ReplySmsActivity.contentInput.getText().toString();
	DebugLog.w("belrino", "chat selected number= " + ReplySmsActivity.chatAddress);
		MessageUtils.sendMessage(ReplySmsActivity.chatAddress, ReplySmsActivity.sInstanceContext,
				activity.threadId, null, text_input, activity.avatarSetting);
	MyApplication.getEventTracker(ReplySmsActivity.sInstanceContext).playSound(ChatEvent.MESSAGE_SENT_IN_CHAT.ordinal());
	ReplySmsActivity.contentInput.setText("");

}
}
