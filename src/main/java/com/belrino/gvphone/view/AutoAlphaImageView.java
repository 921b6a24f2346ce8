/*
 * Image view that shows its background only while pressed: ACTION_DOWN sets the background alpha
 * to 255, while ACTION_UP sets it to 0 and calls the stored click listener itself.
 */
package com.belrino.gvphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class AutoAlphaImageView extends ImageView {
    private View.OnClickListener clickListener;

    public AutoAlphaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A background is required, since both branches call getBackground() directly. Down and up are
     * consumed here and return true; every other action goes to ImageView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getBackground().setAlpha(255);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                getBackground().setAlpha(0);
                invalidate();
                if (clickListener != null && isClickable()) {
                    clickListener.onClick(this);
                }
                break;
            default:
                return super.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Kept only in this field, so the listener runs from the ACTION_UP branch and only while
        // isClickable() is true.
        this.clickListener = l;
    }
}
