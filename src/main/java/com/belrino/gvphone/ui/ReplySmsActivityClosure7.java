package com.belrino.gvphone.ui;

import android.util.Log;
import android.view.View;
import android.view.Window;

import com.belrino.gvphone.contacts.ContactsHelper;

class ReplySmsActivityClosure7 implements View.OnClickListener {
final ReplySmsActivity activity;

ReplySmsActivityClosure7(ReplySmsActivity activity_) {
	activity = activity_;
}

@Override
public void onClick(View v) {
	
	java.util.List<String> numberlist = ContactsHelper.getContactAddresses(activity.threadId,false);
	Log.i("mopuls", "numberlist: " + numberlist);
	if (null != numberlist) {
		ReplyTypeDialog dialog = new ReplyTypeDialog(activity, activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
	}

}

}
