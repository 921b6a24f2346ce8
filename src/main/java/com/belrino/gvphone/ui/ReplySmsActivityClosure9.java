package com.belrino.gvphone.ui;

import android.text.Editable;
import android.text.TextWatcher;

class ReplySmsActivityClosure9 implements TextWatcher {
final ReplySmsActivity activity;

ReplySmsActivityClosure9(ReplySmsActivity activity_) {
	activity = activity_;
}

@Override
public void afterTextChanged(Editable s) {
	String conString = ReplySmsActivity.contentInput.getText().toString();
	if (conString.length() != 0) {
		activity.sendView.setEnabled(true);
		activity.sendView.setClickable(true);
		activity.sendView.setFocusable(true);
	} else {
		activity.sendView.setEnabled(false);
		activity.sendView.setClickable(false);
		activity.sendView.setFocusable(false);
	}
}

@Override
public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {

}

@Override
public void onTextChanged(CharSequence s, int start, int before, int count) {
	if (count == 0 && before != 1) {
		activity.sendView.setEnabled(false);
		activity.sendView.setClickable(false);
		activity.sendView.setFocusable(false);
	} else {
		activity.sendView.setEnabled(true);
		activity.sendView.setClickable(true);
		activity.sendView.setFocusable(true);
	}

}
}
