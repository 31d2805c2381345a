package com.ixtazo.twipe_sdk.internal.view.listener;

import androidx.viewpager.widget.ViewPager;

/**
 * A pager listener for the selected page alone.
 */
public interface OnPageSelectedListener extends ViewPager.OnPageChangeListener {

    @Override
    default void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    default void onPageScrollStateChanged(int state) {
    }
}
