/*
 * A vertical LinearLayout used as a list of child views inside a ScrollView. Rows added with
 * addView can carry a remove button, found by the id set through setClickRemoveId: touching it
 * removes that row through a DismissTouchListener and its DismissCallback. Header views go in at
 * index 0 and, if selectable, report clicks to the OnItemClickListener. The scroll helpers act on
 * a ScrollView that is either passed in or is the direct parent.
 */
package com.pelnedor.AstroTab.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ExtendedScrollView extends LinearLayout {

    /**
     * Id looked up inside each added row to find its remove button; set it before adding rows,
     * because rows added earlier get no remove listener.
     */
    private int mClickRemoveId;
    /**
     * Each instance holds its own listener. Setting it on one instance does not affect others.
     */
    public OnItemClickListener mOnItemClickListener = null;

    public ExtendedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClickRemoveId(int id) {
        mClickRemoveId = id;
    }

    /**
     * Puts v first, so later headers push earlier ones down; a selectable header always reports
     * position 0, whatever its final index.
     */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        if (isSelectable) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(ExtendedScrollView.this, v, 0);
                }
            });
        }
        super.addView(v, 0);
    }

    /**
     * Same as addView(View), then asks the given ScrollView to bring the new row into view; a null
     * ScrollView skips the scroll.
     */
    public void addView(ScrollView scrollView, View v) {
        final View deleteView = v.findViewById(mClickRemoveId);
        if (deleteView != null) {
            // The row itself is the token, so the callback removes the whole row, not only the
            // button that was touched.
            deleteView.setOnTouchListener(new DismissTouchListener(this, v, new DismissCallback() {
                @Override
                public void onDismiss(ExtendedScrollView view, Object token) {
                    view.removeView((View) token);
                }
            }));
        }
        super.addView(v);
        scrollToView(scrollView, v);
    }

    public void addView(View v) {
        final View deleteView = v.findViewById(mClickRemoveId);
        if (deleteView != null) {
            deleteView.setOnTouchListener(new DismissTouchListener(this, v, new DismissCallback() {
                @Override
                public void onDismiss(ExtendedScrollView view, Object token) {
                    view.removeView((View) token);
                }
            }));
        }

        super.addView(v);
    }

    public static interface DismissCallback {
        void onDismiss(ExtendedScrollView view, Object token);
    }

    /**
     * Removes the row as soon as a finger goes down on the button, not on release. It returns
     * false, so the touch is not consumed and the button's own handlers still receive it.
     */
    public class DismissTouchListener implements OnTouchListener {
        private Object mToken;
        private ExtendedScrollView mView;
        private DismissCallback mCallback;

        public DismissTouchListener(ExtendedScrollView view, Object token, DismissCallback callback) {
            mView = view;
            mToken = token;
            mCallback = callback;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            // Called on the enclosing ExtendedScrollView, not on the touched view, and for every
            // touch event.
            performClick();

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mCallback.onDismiss(mView, mToken);
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
            }

            return false;
        }
    }

    public int getCount() {
        return super.getChildCount();
    }

    private void onItemClick(ExtendedScrollView parent, View item, int position) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(parent, item, position);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Climbs getParent() until it reaches a ScrollView ancestor and returns it.
     */
    private ScrollView foundScrollableParent() {
        View me = this;
        ViewParent parent = null;
        while (!(parent instanceof ScrollView)) {
            parent = me.getParent();
            me = (View)parent;
        }
        return (ScrollView)parent;
    }

    public void scrollToView(ScrollView parent, View childView) {
        if (parent != null) {
            // requestChildFocus with this list as the direct child makes the ScrollView scroll so
            // that childView is visible.
            parent.requestChildFocus(this, childView);
        }
    }

    /**
     * Only works when the direct parent is a ScrollView; otherwise nothing happens.
     */
    public void scrollToBottom() {
        if (this.getParent() instanceof ScrollView) {
            ((ScrollView) this.getParent()).fullScroll(View.FOCUS_DOWN);
        }
    }

    public void scrollToTop() {
        if (this.getParent() instanceof ScrollView) {
            ((ScrollView) this.getParent()).fullScroll(View.FOCUS_UP);
        }
    }

    public static interface OnItemClickListener {
        void onItemClick(ExtendedScrollView parent, View item, int position);
    }
}
