/*
 * Supplies a fixed list of ready-made page views to a ViewPager. Each page is added to the
 * container when it is instantiated and removed when it is destroyed. The view itself is returned
 * as the page key, which lets isViewFromObject use a plain identity check. No paging state is
 * saved or restored.
 */
package com.belrino.gvphone.ui;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

class GuidePagerAdapter extends PagerAdapter {
    
    final GuideActivity activity;
    
    /**
     * Every element must be a View, because instantiateItem and destroyItem cast the entry at the
     * given position; the page count follows the list's size.
     */
    private ArrayList pages;
    
    public GuidePagerAdapter(GuideActivity activity, ArrayList pages) {
        this.activity = activity;
        this.pages = pages;
    }
    
    public int getCount() {
        return pages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ViewPager vp = (ViewPager) container;
        vp.addView((View) pages.get(position));
        return pages.get(position);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public void startUpdate(View container) {

    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ViewPager vp = (ViewPager) container;
        vp.removeView((View) pages.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void finishUpdate(View container) {

    }
}
