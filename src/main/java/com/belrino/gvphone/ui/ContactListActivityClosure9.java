package com.belrino.gvphone.ui;

import android.view.View;
import android.widget.AdapterView;

class ContactListActivityClosure9
  implements AdapterView.OnItemClickListener
{
  final ContactListActivity activity;

  ContactListActivityClosure9(ContactListActivity paramContactListActivity)
  {
    this.activity = paramContactListActivity;
  }

  @Override
  public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    this.activity.handleItemClick(paramInt);
    if (this.activity.searchBox.hasFocus())
    {
      this.activity.searchBox.setText("");
      this.activity.searchBox.clearFocus();
      this.activity.searchBox.setCursorVisible(false);
      this.activity.inputMethodManager.hideSoftInputFromWindow(this.activity.searchBox.getWindowToken(), 0);
    }
  }
}
