/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no package
 * registry serves. Written from the app's own calls only: a FrameLayout that takes over the
 * activity's window content and lays one menu over its left or right side. Showing and hiding are
 * immediate, with no sliding animation; the touch mode and fade degree are kept but swipes do not
 * move the menu. A tap on the content beside an open menu closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	public static final int SLIDING_WINDOW = 0;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnClosedListener {
		void onClosed();
	}

	private View mContent;
	private View mMenu;
	private int mMode = LEFT;
	/* Width of content left uncovered by the menu, used while no menu width is set. */
	private int mBehindOffset = 0;
	private int mBehindWidth = -1;
	private Drawable mShadow;
	private int mShadowWidth;
	private float mFadeDegree;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private boolean mSlidingEnabled = true;
	private OnClosedListener mOnClosedListener;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setMode(int mode) {
		mMode = mode;
		requestLayout();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getContext().getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getContext().getResources().getDimensionPixelSize(resId);
		mBehindWidth = -1;
		requestLayout();
	}

	public void setBehindWidthRes(int resId) {
		mBehindWidth = getContext().getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public boolean isSlidingEnabled() {
		return mSlidingEnabled;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mOnClosedListener = listener;
	}

	/**
	 * Moves the view at the root of the activity's window into this layout, and puts this layout
	 * in its place, so the content keeps showing under the menu.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View content = decor.getChildAt(0);
		decor.removeView(content);
		mContent = content;
		addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Keeps the menu, like the content, clear of the system bars (see also onMeasure).
		setFitsSystemWindows(true);
		decor.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		if (mMenu != null) removeView(mMenu);
		mMenu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
		// The menu lies over the content, so it must be opaque and keep its touches.
		if (mMenu.getBackground() == null) {
			TypedArray a = getContext().obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
			mMenu.setBackgroundColor(a.getColor(0, Color.WHITE));
			a.recycle();
		}
		mMenu.setClickable(true);
		mMenu.setVisibility(GONE);
		addView(mMenu);
	}

	public boolean isMenuShowing() {
		return mMenu != null && mMenu.getVisibility() == VISIBLE;
	}

	public void showMenu(boolean animate) {
		setMenuShowing(true);
	}

	public void toggle(boolean animate) {
		setMenuShowing(!isMenuShowing());
	}

	private void setMenuShowing(boolean show) {
		if (mMenu == null || show == isMenuShowing()) return;
		mMenu.setVisibility(show ? VISIBLE : GONE);
		invalidate();
		if (!show && mOnClosedListener != null) mOnClosedListener.onClosed();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMenu != null) {
			int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
			LayoutParams lp = (LayoutParams) mMenu.getLayoutParams();
			// The window may keep the system bars clear by margins on its root view; the menu
			// takes the same margins.
			View root = mContent;
			while (root instanceof SlidingMenu) root = ((SlidingMenu) root).mContent;
			if (root != null) {
				MarginLayoutParams m = (MarginLayoutParams) root.getLayoutParams();
				lp.setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
				width -= m.leftMargin + m.rightMargin;
			}
			lp.width = mBehindWidth >= 0 ? Math.min(mBehindWidth, width) : Math.max(0, width - mBehindOffset);
			lp.gravity = (mMode == RIGHT ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mShadow != null && mShadowWidth > 0 && isMenuShowing()) {
			int edge = mMode == RIGHT ? mMenu.getLeft() - mShadowWidth : mMenu.getRight();
			mShadow.setBounds(edge, mMenu.getTop(), edge + mShadowWidth, mMenu.getBottom());
			mShadow.draw(canvas);
		}
	}

	private boolean isBesideMenu(MotionEvent ev) {
		return isMenuShowing() && (ev.getX() < mMenu.getLeft() || ev.getX() >= mMenu.getRight());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && isBesideMenu(ev)) return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && isBesideMenu(ev)) {
			setMenuShowing(false);
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
