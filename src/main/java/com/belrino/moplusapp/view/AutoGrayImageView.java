/*
 * Image view that tints its background while pressed and restores the original colours on release.
 * On press it applies a colour matrix chosen by the colour mode: a grey mix in B_and_W mode or
 * uniform dimming in Color mode. On release it applies the identity matrix and calls the listener
 * stored by setOnClickListener. The grayEnabled flag, set through setHighlighted, turns the
 * tinting on or off but not the click callback.
 */
package com.belrino.moplusapp.view;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.tormerio.commons.utils.Logger;

public class AutoGrayImageView extends com.belrino.gvphone.view.AutoGrayImageView {

    /**
     * Chooses which matrix is applied on press.
     */
    public static enum ColorMode {
        Color,
        B_and_W, // 修改为别的颜色近似实现黑白变色的效果
    } 
    private OnClickListener clickListener;
    
    private boolean grayEnabled = true;
    private ColorMode colorMode = ColorMode.B_and_W;//默认为黑白渐变
    /**
     * Weight each colour channel contributes to every output channel in B_and_W mode.
     */
    private float grayscale = 0.2f;//灰度比例
    /**
     * Factor that scales red, green and blue in Color mode.
     */
    private float dimmyScale = 0.6f;//颜色变暗比例
 /**
  * Only switches the press tint on or off; clicks still fire when it is false.
  */
 public void setHighlighted(boolean grayEnabled) {
        this.grayEnabled = grayEnabled;
    }
    public float getDimmyScale() {
        return dimmyScale;
    }
	public AutoGrayImageView(Context c, AttributeSet attr) {
        super(c, attr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.debug("ihstestclick","onTouchEvent entrance......, event is:" + event.getAction());
        Logger.debug("ihstestclick","onTouchEvent entrance......, x is:" + (int)event.getX()
                + ",y is:" + (int)event.getY());
        Logger.debug("ihstestclick","onTouchEvent entrance......, w is:" + getWidth()
                + ",h is:" + getHeight());
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (grayEnabled) {
                switch (colorMode) {
                case B_and_W:
                    //B&W
                    float[] inColorAnim = new float[]{
                            grayscale,          grayscale,       grayscale,       0, 0,
                            grayscale,          grayscale,       grayscale,   0, 0,
                            grayscale,          grayscale,       grayscale,   0, 0,
                            0, 0, 0, 1, 0
                    }; // Matrix
                    getBackground().setColorFilter(new ColorMatrixColorFilter(inColorAnim));
                    break;
                case Color:
                    //set the image dimmy 
                    float[] outColorAnim = new float[]{
                            dimmyScale,          0,       0,       0, 0,
                            0,          dimmyScale,       0,   0, 0,
                            0,          0,       dimmyScale,   0, 0,
                            0, 0, 0, 1, 0
                    }; // Matrix
                    getBackground().setColorFilter(new ColorMatrixColorFilter(outColorAnim));
                    break;
                default:
                    break;
                }
                invalidate();
            }

            break;
        case MotionEvent.ACTION_UP:
            
            if (grayEnabled) {
                // 保持原色不变
                float[] outColorAnim = new float[]{
                        1,          0,       0,       0, 0,
                        0,          1,       0,   0, 0,
                        0,          0,       1,   0, 0,
                        0, 0, 0, 1, 0
                }; // Matrix
                getBackground().setColorFilter(new ColorMatrixColorFilter(outColorAnim));
                invalidate();
            }

            if (null != clickListener && isClickable()){
                Logger.debug("ihstestclick","clicked......");
                // The listener is called directly because setOnClickListener below keeps it away
                // from the base class.
                clickListener.onClick(this);
            }
        default:
        }
        // Every event is also passed to the superclass after the handling above.
        return super.onTouchEvent(event);
    }
    
    public void setColorMode(ColorMode colorMode) {
        this.colorMode = colorMode;
    }
    public void setDimmyScale(float dimmyScale) {
        this.dimmyScale = dimmyScale;
    }
    /**
     * Values outside 0 to 0.5 are ignored and the previous scale stays; at 0.5 a white pixel
     * reaches 382 per channel, which the colour filter clamps to 255.
     */
    public void setGrayscale(float grayscale) {
        //最大不能大于50%
        if (grayscale > 0.5f || grayscale < 0.0f) return;
        this.grayscale = grayscale;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        clickListener = l;
    }
}
