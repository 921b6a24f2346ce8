/*
 * Decodes resource bitmaps for view backgrounds and remembers the views, so that all of them can
 * be freed together. setTrackedBackground decodes a resource and records the view. release then
 * clears each recorded background, recycles its bitmap and drops the lists and the context.
 */
package com.belrino.gvphone.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class ViewBitmapCache {
   
    private ArrayList<View> views = new ArrayList<>();
    private ArrayList<ImageView> imageViews = new ArrayList<>();
    private ArrayList<Bitmap> bitmaps = new ArrayList<>();
    
    private Context context;
    
    /**
     * The context is used only to reach resources, and release sets it to null.
     */
    public ViewBitmapCache(Context ctx) {
        context = ctx;
    }
    
    /*放掉memory，为了防止内存泄露，这个函数，切记要配对使用，理论上，调用setTrackedBackground设置，都要最终调用它，否则将可能有内存泄露存在*/
    public void release() {
        //清空背景所引用的bitmap
        for (View vi: views) {
            if (null != vi) {
                // The background of a tracked view must still be a BitmapDrawable at this point;
                // any other drawable type makes this cast throw.
                BitmapDrawable bd = (BitmapDrawable)(vi.getBackground());
                if (null == bd) {
                    continue;
                }
                // The background is detached before its bitmap is recycled, so the view is not
                // left holding a recycled bitmap.
                vi.setBackgroundResource(0);
                bd.setCallback(null);
                Bitmap bm = bd.getBitmap();
                if (null != bm && !bm.isRecycled()) {
                    bm.recycle();
                }
            }
        }
        views.clear();
        // Once the lists are null, a later setTrackedBackground or a second release throws
        // NullPointerException, so the object cannot be reused after release.
        views = null;
        
        
        for (ImageView ii: imageViews) {
            if (null != ii) {
                ii.setImageBitmap(null);
            }
        }
        imageViews.clear();
        imageViews = null;
        
        
        //手动管理的bitmap列表
        for (Bitmap bitmap : bitmaps) {
            if (null != bitmap && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmaps.clear();
        bitmaps = null;
        
        context = null;
    }
    
    public void setTrackedBackground(View widget, int resid) {
        // Each call decodes a new bitmap, even for the same resid. Tracking the same resource on
        // two views therefore yields two bitmaps, and each is recycled through its own view.
        Bitmap bitmap = BitmapFactory.decodeResource (context.getResources(), resid);
        Drawable bg = new BitmapDrawable(context.getResources(), bitmap);
        widget.setBackgroundDrawable(bg);
        // If a view is added twice, the first pass in release removes its background. The second
        // entry then finds no background and is skipped.
        views.add(widget);
    }

}
