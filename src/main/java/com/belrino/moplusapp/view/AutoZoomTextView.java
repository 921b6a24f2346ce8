package com.belrino.moplusapp.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text view that shrinks its text one pixel at a time until it fits the view's width, between a
 * start size and a floor of 24dp. Fitting runs whenever the text changes and whenever the width
 * changes.
 */
public class AutoZoomTextView extends TextView {
    private float textSize;

    private Paint paint = new Paint();
    private float minTextSize;

    public AutoZoomTextView(Context c, AttributeSet attr) {
        super(c, attr);
        paint.set(getPaint());

        float density = c.getResources().getDisplayMetrics().density;
        // A size above 24dp and up to 32dp is kept; any other size becomes 32dp. At density 2,
        // 40px becomes 64px, and the floor is 48px.
        textSize = getTextSize();
        // 大于24dp,小于32dp的自动缩放
        if(textSize > 24 * density && textSize <= 32 * density){
            minTextSize = 24 * density;
        }else{
            textSize = 32 * density;
            minTextSize = 24 * density;
        }

    }

    private void fitTextToWidth(String str, int maxWidth) {
        // Returns early while the view has no width, such as before its first layout.
        if (maxWidth <= 0) {
            return;
        }
        // Padding is subtracted so only the text area has to hold the string.
        int targetWidth = maxWidth - getPaddingLeft() - getPaddingRight();
        float size = textSize;
        paint.setTextSize(size);
        Rect bounds = new Rect();
        paint.getTextBounds(str, 0, str.length(), bounds);
        int w = bounds.width();
        while (size > minTextSize && w > targetWidth) {
            size -= 1;
            // Reaching the floor stops the loop without measuring again, so text at the floor may
            // still be wider than the target.
            if(size <= minTextSize){
                size = minTextSize;
                break;
            }
            paint.setTextSize(size);
            paint.getTextBounds(str, 0, str.length(), bounds);
            w = bounds.width();
        }
        // Sizes are in pixels, so the unit is given explicitly to avoid a second scaling.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Height-only changes skip the refit, since only width affects it.
        if (w != oldw) {
            fitTextToWidth(getText().toString(), getWidth());
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        fitTextToWidth(text.toString(), getWidth());
    }

}
