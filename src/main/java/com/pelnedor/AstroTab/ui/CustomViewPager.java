package com.pelnedor.AstroTab.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager of the main screen that does not page while it is disabled (setEnabled(false), as in
 * the sky map's zoom mode), and ignores IllegalArgumentException thrown by the base touch
 * handling.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled pager does not consume the touch, so it never scrolls.
        if (!isEnabled()) {
            return false;
        }
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException exception) {
            // ignore and treat the event as handled
            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A disabled pager never intercepts, so its children receive every touch.
        if (!isEnabled()) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException exception) {
            // ignore and treat the event as intercepted
            return true;
        }
    }
}
