package com.belrino.gvphone.ui;

import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.R;

import java.util.HashMap;
import java.util.Map;

class MainActivity$7
  implements AdListener
{
  final MainActivity activity;
  
  MainActivity$7(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onDismissScreen(Ad ad)
  {
    HSLog.d("ads", "onDismissScreen");
  }
  
  @Override
  public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode)
  {
    HSLog.d("ads", "onFailedToReceiveAd");
  }
  
  @Override
  public void onLeaveApplication(Ad ad)
  {
    HSLog.d("ads", "onLeaveApplication");
  }
  
  @Override
  public void onPresentScreen(Ad ad)
  {
    HSLog.d("ads", "onPresentScreen");
    Map<String, String> extendParam = new HashMap();
    extendParam.put("From", "Main");
    HSAnalytics.sharedAnalytics().logEvent("AD_Clicked", extendParam);
  }
  
  @Override
  public void onReceiveAd(Ad ad)
  {
    this.activity.adView.setVisibility(4);
    RelativeLayout parentLayout = (RelativeLayout)this.activity.findViewById(R.id.rootview1);
    parentLayout.removeView(this.activity.adView);
    RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(-2, -2);
    adParams.addRule(12);
    adParams.addRule(14);
    parentLayout.addView(this.activity.adView, adParams);
    this.activity.adView.setVisibility(0);
    if (this.activity.isActivityVisible)
    {
      Map<String, String> extendParam = new HashMap();
      extendParam.put("From", "Main");
      HSAnalytics.sharedAnalytics().logEvent("AD_Viewed", extendParam);
    }
  }
}
