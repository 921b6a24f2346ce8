package com.belrino.gvphone.ui;

import android.content.Context;
import android.content.Intent;

import com.belrino.gvphone.service.SuffixMatchReceiver;

class ContactListActivityClosure8 extends SuffixMatchReceiver
{
  final ContactListActivity activity;

  ContactListActivityClosure8(ContactListActivity paramContactListActivity)
  {
    this.activity = paramContactListActivity;
  }

  @Override
  protected String getRequiredSuffix()
  {
    return ContactListActivity.class.getSimpleName();
  }

  @Override
  protected void onMatchedReceive(Context paramContext, Intent paramIntent)
  {
    if ((paramIntent.getAction().equals("status_change")) || (paramIntent.getAction().equals("com.belrino.gvphone.updatecontact")))
      this.activity.handler.sendEmptyMessage(0);
  }
}
