package com.belrino.gvphone.ui;

import android.view.MotionEvent;
import android.view.View;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.R;

class ReplySmsActivityClosure8 implements View.OnTouchListener {
final ReplySmsActivity activity;

ReplySmsActivityClosure8(ReplySmsActivity activity_) {
	activity = activity_;
}

@Override
public boolean onTouch(View v, MotionEvent event) {
	if(ReplySmsActivity.adView != null){
		ReplySmsActivity.adView.stopLoading();	
		ReplySmsActivity.adArea.removeView(ReplySmsActivity.adView);
		ReplySmsActivity.adView.destroy();
		ReplySmsActivity.adView.setVisibility(View.GONE);
	}
	ReplySmsActivity.adArea.setVisibility(View.GONE);
	if(event.getAction()==MotionEvent.ACTION_UP){
		HSAnalytics.sharedAnalytics().logEvent("Chat_InputField_Clicked");
		HSLog.d("ihsflurry", "Chat_InputField_Clicked = ");
		
	}
	ReplySmsActivity.lineImage.setBackgroundResource(R.drawable.monkey_android_newmessage_to_click);
	ReplySmsActivity.contentInput.requestFocus();
	return false;
}

}
