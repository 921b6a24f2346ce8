package com.belrino.moplusapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/** A picture shown whole in the preview; zoomable ones fit the screen. */
public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setZoomable(boolean zoomable) {
        setScaleType(zoomable ? ScaleType.FIT_CENTER : ScaleType.CENTER);
    }

    public void bindBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }
}
