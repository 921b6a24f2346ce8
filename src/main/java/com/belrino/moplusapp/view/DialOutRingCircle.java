/*
 * View that spins a fixed bitmap while a call is being dialled. A handler redraws the view every
 * 200 ms once startRing is called, and each draw turns the bitmap 30 degrees further about its
 * centre.
 */
package com.belrino.moplusapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.belrino.gvphone.R;

/**
 * show progress
 */

public class DialOutRingCircle extends com.belrino.gvphone.view.DialOutRingCircle {
	private int centerY;
	private int centerX;
	private Bitmap bitmap;
	private Paint paint;

	private int rotationAngle = 0;

	private Handler handler = new Handler();

	public DialOutRingCircle(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.monkey_android_calling_cycle);
		// The centre is taken from the bitmap, so the rotation pivot is the image's middle, offset
		// by padding when drawing.
		centerY = bitmap.getHeight() / 2;
		centerX = bitmap.getWidth() / 2;
	}

	public void startRing() {
		// Removing the pending callback first means repeated calls never queue two redraw loops.
		handler.removeCallbacks(rotateRunnable);
		handler.postDelayed(rotateRunnable, 200);
	}

	public void stopRing() {
		handler.removeCallbacks(rotateRunnable);
	}

	public void release() {
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		canvas.save();

		canvas.rotate(rotationAngle, getPaddingLeft() + centerX, getPaddingTop()
				+ centerY);
		canvas.drawBitmap(bitmap, getPaddingLeft(),
				getPaddingTop(), paint);

		canvas.restore();

		// The angle advances on each draw, so 12 draws make a full turn: about 2.4 seconds at one
		// draw every 200 ms.
		rotationAngle = (rotationAngle + 30) % 360;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size is always the bitmap's own size, whatever the parent allows.
        setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
	}

	private Runnable rotateRunnable = new Runnable() {

		@Override
		public void run() {
			invalidate();
			// The runnable posts itself again, so the loop continues until stopRing removes it.
			handler.postDelayed(this, 200);
		}
	};
}
