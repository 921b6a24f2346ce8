/*
 * View that draws one ring bitmap, decoded in the constructor, rotated by rotateDegree about its
 * own centre. Its measured size is always the bitmap's size. A caller animates it by calling
 * setRotateDegree and then invalidating, since the setter does not redraw.
 */
package com.belrino.gvphone.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belrino.gvphone.R;

public class DialOutRingCircle extends View {
    private Paint paint = new Paint();
    private Bitmap ringBitmap;
    private int rotateDegree = 0;
    private int halfHeight;
    private int halfWidth;

    /**
     * Counts onDraw calls; nothing in this class reads it.
     */
    int frameCount = 0;

    public DialOutRingCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        ringBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.monkey_android_calling_cycle);

        // Half sizes give the rotation pivot, and onDraw adds the padding so the pivot is the
        // centre of the drawn bitmap.
        halfHeight = ringBitmap.getHeight() / 2;
        halfWidth = ringBitmap.getWidth() / 2;
    }

    /**
     * After recycling, the view must not be drawn or measured again, as both use the bitmap.
     */
    public void recycleBitmap() {
        if (ringBitmap != null)
            ringBitmap.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ++frameCount;

        canvas.save();
        canvas.rotate(rotateDegree, getPaddingLeft() + halfWidth, getPaddingTop() + halfHeight);
        canvas.drawBitmap(ringBitmap, getPaddingLeft(), getPaddingTop(), paint);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs and the padding.
        setMeasuredDimension(ringBitmap.getWidth(), ringBitmap.getHeight());
    }

    public void setRotateDegree(int r) {
        rotateDegree = r;
    }
}
