package com.belrino.moplusapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Image view that shows its background fully opaque while pressed and clears it on release, firing
 * its own stored click listener on release.
 */
public class AutoAlphaImageView extends com.belrino.gvphone.view.AutoAlphaImageView {

    private OnClickListener clickListener;

    public AutoAlphaImageView(Context c, AttributeSet attr) {
        super(c, attr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The view needs a background drawable, since both press states change its alpha.
            getBackground().setAlpha(0xFF);
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            getBackground().setAlpha(0x00);
            invalidate();
            if (null != clickListener && isClickable()){
                // The listener is called directly here because setOnClickListener below keeps it
                // away from the base class.
                clickListener.onClick(this);
            }

            break;
        default:
            // Actions other than down and up go to the superclass; down and up are consumed.
            return super.onTouchEvent(event);
        }

        return true;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        clickListener = l;
    }
}
