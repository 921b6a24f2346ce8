package com.belrino.gvphone.ui;

import android.view.animation.Animation;

import com.belrino.gvphone.common.GVoiceSettings;

class MainActivity$6
  implements Animation.AnimationListener
{
  final MainActivity activity;
  
  MainActivity$6(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onAnimationEnd(Animation animation)
  {
    this.activity.welcomeLayout.setVisibility(8);
    this.activity.settingsStore.saveString(this.activity.account + "ad_show", "showed");
    if (GVoiceSettings.searchKeyword != null) {
      this.activity.performSearch(GVoiceSettings.searchKeyword);
    }
  }
  
  @Override
  public void onAnimationRepeat(Animation animation) {}
  
  @Override
  public void onAnimationStart(Animation animation) {}
}
