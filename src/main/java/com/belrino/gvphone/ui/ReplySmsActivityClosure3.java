package com.belrino.gvphone.ui;

import android.view.View;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest.ErrorCode;
import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.util.HSLog;

import java.util.HashMap;
import java.util.Map;

class ReplySmsActivityClosure3 implements AdListener {
final ReplySmsActivity activity;

ReplySmsActivityClosure3(ReplySmsActivity activity_) {
	activity = activity_;
}

@Override
public void onDismissScreen(Ad arg0) {
	HSLog.d("ads", "onDismissScreen");

}

@Override
public void onFailedToReceiveAd(Ad ad, ErrorCode errorCode) {
	activity.active = false;
	HSLog.d("ads", "onFailedToReceiveAd");
	activity.clickable = true;
}

@Override
public void onLeaveApplication(Ad arg0) {
	HSLog.d("ads", "onLeaveApplication");

}

@Override
public void onPresentScreen(Ad arg0) {
	HSLog.d("ads", "onPresentScreen");
	Map<String, String> articleParams = new HashMap<String, String>();
	articleParams.put("From", "Chat");
	HSAnalytics.sharedAnalytics().logEvent("AD_Clicked", articleParams);
	HSLog.d("ihsflurry", "AD_Clicked = " + articleParams);

}

@Override
public void onReceiveAd(Ad ad) {
	activity.active = true;
	ReplySmsActivity.adView.setVisibility(View.INVISIBLE);
	ReplySmsActivity.adArea.removeView(ReplySmsActivity.adView);
	ReplySmsActivity.adArea.setBackgroundResource(0);
	activity.clickable = false;
	RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	adLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	ReplySmsActivity.adArea.addView(ReplySmsActivity.adView, adLayoutParams);
	ReplySmsActivity.adView.setVisibility(View.VISIBLE);
	if(activity.resumed){
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("From", "Chat");
		HSAnalytics.sharedAnalytics().logEvent("AD_Viewed", articleParams);
		HSLog.d("ihsflurry", "AD_Viewed = " + articleParams);
		
	}

}
}
