/*
 * Image view that filters its background while pressed and fires its own click listener on
 * release. ACTION_DOWN applies a ColorMatrixColorFilter chosen by colorMode, and ACTION_UP
 * restores the identity matrix. The setters change the mode and the two scale factors used on the
 * next press. Every event is also passed on to ImageView's onTouchEvent.
 */
package com.belrino.gvphone.view;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/*
 * press to black and white pictures,show alpha
 * use setGrayEnabled if you need
 */
public class AutoGrayImageView extends ImageView {
    /**
     * Stored here instead of being passed to ImageView, so only the ACTION_UP branch calls it, and
     * only while isClickable() is true.
     */
    private OnClickListener clickListener;
    // turn gray yes or no
    private boolean grayEnabled = true;
    // turn gray mode
    private ColorMode colorMode = ColorMode.B_and_W;
    // get the gray rate
    private float grayscale = 0.2f;
    // get the alpha rate
    private float dimmyScale = 0.6f;

    public AutoGrayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGrayEnabled(boolean flag) {
        grayEnabled = flag;
    }

    public ColorMode getColorMode() {
        return colorMode;
    }

    public float getDimmyScale() {
        return dimmyScale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (grayEnabled) {
                    switch (colorMode) {
                        case Color:
                            // R, G and B are each multiplied by dimmyScale while alpha is kept;
                            // with the default 0.6, a channel of 200 becomes 120.
                            float[] alpha = new float[] {
                                dimmyScale, 0, 0, 0, 0, 0, dimmyScale, 0, 0, 0, 0, 0, dimmyScale, 0,
                                0, 0, 0, 0, 1, 0
                            };
                            getBackground().setColorFilter(new ColorMatrixColorFilter(alpha));
                            break;
                        case B_and_W:
                            // Every color channel becomes grayscale times the sum of R, G and B,
                            // so with the default 0.2 a pixel (100, 150, 50) turns into 60 on all
                            // three channels.
                            float[] grayscaleMode = new float[] {
                                grayscale, grayscale, grayscale, 0, 0, grayscale, grayscale,
                                grayscale, 0, 0, grayscale, grayscale, grayscale, 0, 0, 0, 0, 0, 1,
                                0
                            };
                            getBackground().setColorFilter(new ColorMatrixColorFilter(grayscaleMode));
                            break;
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (grayEnabled) {
                    // Identity 4x5 matrix, which leaves every pixel unchanged.
                    float[] reset = new float[] {
                        1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0
                    };
                    getBackground().setColorFilter(new ColorMatrixColorFilter(reset));
                    invalidate();
                }
                // The listener fires on any ACTION_UP, with no check that the touch ended inside
                // the view.
                if (clickListener != null && isClickable()) {
                    clickListener.onClick(this);
                }
                break;
            default:

        }
        return super.onTouchEvent(event);
    }

    public void setColorMode(ColorMode colorMode) {
        this.colorMode = colorMode;
    }

    /**
     * Not range-checked, unlike setGrayscale.
     */
    public void setDimmyScale(float dimmyScale) {
        this.dimmyScale = dimmyScale;
    }

    public void setGrayscale(float grayscale) {
        // Values above 0.5 or below 0 are ignored and the previous factor stays.
        if (grayscale > 0.5f || grayscale < 0)
            return;
        this.grayscale = grayscale;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        this.clickListener = l;
    }

}
