/*
 * A ViewPager whose swiping can be switched off: after setSwipeable(false) it neither intercepts
 * nor handles touch events, so paging by swipe stops and the events are left to its children.
 */
package com.belrino.moplusapp.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {
	private boolean swipeEnabled = true;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return this.swipeEnabled ? super.onInterceptTouchEvent(event) : false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.swipeEnabled ? super.onTouchEvent(event) : false;
	}

	public void setSwipeable(boolean swipeable) {
		this.swipeEnabled = swipeable;
	}
}
