/*
 * ViewPager that never intercepts touch events in landscape, leaving gestures to its children; in
 * other orientations it behaves as the standard pager.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

public class GameDayViewPager extends ViewPager {
    public GameDayViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? false : super.onInterceptTouchEvent(ev);
    }


}
