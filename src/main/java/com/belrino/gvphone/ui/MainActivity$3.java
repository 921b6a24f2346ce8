package com.belrino.gvphone.ui;

import android.content.DialogInterface;

class MainActivity$3
  implements DialogInterface.OnClickListener
{
  final MainActivity activity;
  
  MainActivity$3(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    this.activity.clearActivitiesAndRestart(this.activity);
    this.activity.finish();
  }
}
