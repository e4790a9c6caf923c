package com.pelnedor.AstroTab.ui.phone;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that performs a click on every touch event and ignores
 * IllegalArgumentException thrown by the base touch handling.
 */
public class DetailViewPager extends ViewPager {
    public DetailViewPager(Context context) {
        super(context);
    }

    public DetailViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A click is performed for every touch event, including moves and releases, before the
        // base pager handles it.
        performClick();
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException exception) {
            // ignore and treat the event as handled
            return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A disabled pager never intercepts, so its children receive every touch.
        if(!isEnabled()) {
            return false;   // ignore touch event when disabled
        }
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException exception) {
            // ignore and treat the event as intercepted
            return true;
        }

    }
}
