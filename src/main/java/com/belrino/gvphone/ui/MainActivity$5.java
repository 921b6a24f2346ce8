package com.belrino.gvphone.ui;

import android.view.MotionEvent;
import android.view.View;

class MainActivity$5 implements View.OnTouchListener {
	final MainActivity activity;

	MainActivity$5(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		this.activity.statusPanel.setVisibility(4);
		return false;
	}
}
