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
    this.activity.selectContactType(paramInt);
    if (this.activity.searchText.hasFocus())
    {
      this.activity.searchText.setText("");
      this.activity.searchText.clearFocus();
      this.activity.searchText.setCursorVisible(false);
      this.activity.inputMethodManager.hideSoftInputFromWindow(this.activity.searchText.getWindowToken(), 0);
    }
  }
}
