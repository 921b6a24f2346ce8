/*
 * Keeps the guide screen's buttons and its four indicator dots in step with the page the ViewPager
 * selects. On each selection the page's dot gets the black drawable and the other three get the
 * white one. The back button is hidden only on the first page. The last page, index 3, changes the
 * next button to Finish and shows the later button and the button layout.
 */
package com.belrino.gvphone.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.belrino.gvphone.R;

class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

    final GuideActivity activity;
    
    GuidePageChangeListener(GuideActivity activity) {
        this.activity = activity;
    }
    
    /**
     * Scroll progress is ignored; only the final page selection updates the controls.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int page) {
        // The four dot views are looked up on every call rather than cached, so they must exist in
        // the activity's current layout.
        View dotOne = activity.findViewById(R.id.iv_gtalk_dot_on);
        View dotTwo = activity.findViewById(R.id.iv_gtalk_dot_on1);
        View dotThree = activity.findViewById(R.id.iv_gtalk_dot_on2);
        View dotFour = activity.findViewById(R.id.iv_gtalk_dot_on3);
        // Page numbers outside 0 to 3 match no branch and leave every control unchanged.
        if (page == 0) {
            activity.backButton.setVisibility(View.INVISIBLE);
            activity.nextButton.setText(R.string.Next);
            activity.laterButton.setVisibility(View.INVISIBLE);
            activity.buttonLayout.setVisibility(View.INVISIBLE);
            dotOne.setBackgroundResource(R.drawable.monkey_android_help_dot_black);
            dotTwo.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
            dotThree.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
            dotFour.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
        } else if (page == 1) {
            activity.backButton.setVisibility(View.VISIBLE);
            activity.nextButton.setText(R.string.Next);
            activity.laterButton.setVisibility(View.INVISIBLE);
            activity.buttonLayout.setVisibility(View.INVISIBLE);
            dotOne.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
            dotTwo.setBackgroundResource(R.drawable.monkey_android_help_dot_black);
            dotThree.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
            dotFour.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
        } else if (page == 2) {
            activity.backButton.setVisibility(View.VISIBLE);
            activity.nextButton.setText(R.string.Next);
            activity.laterButton.setVisibility(View.INVISIBLE);
            activity.buttonLayout.setVisibility(View.INVISIBLE);
            dotOne.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
            dotTwo.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
            dotThree.setBackgroundResource(R.drawable.monkey_android_help_dot_black);
            dotFour.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
        } else if (page == 3) {
            activity.backButton.setVisibility(View.VISIBLE);
            activity.nextButton.setText(R.string.Finish);
            activity.laterButton.setVisibility(View.VISIBLE);
            activity.buttonLayout.setVisibility(View.VISIBLE);
            dotOne.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
            dotTwo.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
            dotThree.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
            dotFour.setBackgroundResource(R.drawable.monkey_android_help_dot_black);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
