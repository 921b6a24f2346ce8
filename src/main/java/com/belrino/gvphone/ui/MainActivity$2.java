package com.belrino.gvphone.ui;

import android.os.Handler;
import android.os.Message;

import com.tormerio.util.HSLog;

class MainActivity$2
  extends Handler
{
  final MainActivity activity;
  
  MainActivity$2(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void handleMessage(Message msg)
  {
    this.activity.statusIcon.setVisibility(0);
    switch (msg.what)
    {
    case 21: 
      HSLog.d("webview", "add friend failed,,,, ");
      break;
    }
  }
}
