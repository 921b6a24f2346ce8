/*
 * List view that logs each size change and calls ReplySmsActivity.showNewMessageState when its
 * height grows by more than 100 pixels from a nonzero height; going from 800 to 950 triggers it,
 * while a first layout from 0 does not.
 */
package com.belrino.gvphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.tormerio.util.HSLog;
import com.belrino.gvphone.ui.ReplySmsActivity;

public class MyList extends ListView {

    public MyList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        HSLog.d("ihskey", "list view size changed, w from " + oldw + " to " + w
                + ", h from " + oldh + " to " + h);
        if (oldh != 0 && h - oldh > 100) {
        	ReplySmsActivity.showNewMessageState();
        }
    }

}
