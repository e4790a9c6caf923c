package com.pelnedor.AstroTab.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small rounded label drawn over the top right corner of a target view. It is hidden until
 * show() is called.
 */
public class BadgeView extends TextView {

	private static final int DEFAULT_BADGE_COLOR = Color.RED;

	private ShapeDrawable mBackground;

	/**
	 * The target must already be in its parent. A FrameLayout parent receives the badge directly;
	 * any other parent gets a FrameLayout in the target's place, holding the target and the badge.
	 */
	public BadgeView(Context context, View target) {
		super(context);

		float radius = dip(8);
		float[] radii = {radius, radius, radius, radius, radius, radius, radius, radius};
		mBackground = new ShapeDrawable(new RoundRectShape(radii, null, null));
		mBackground.getPaint().setColor(DEFAULT_BADGE_COLOR);
		setBackgroundDrawable(mBackground);
		int padding = dip(4);
		setPadding(padding, 0, padding, 0);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setVisibility(View.GONE);

		FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.RIGHT);
		ViewGroup parent = (ViewGroup) target.getParent();
		if (parent instanceof FrameLayout) {
			parent.addView(this, badgeParams);
		} else {
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams targetParams = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout container = new FrameLayout(context);
			parent.addView(container, index, targetParams);
			container.addView(target);
			container.addView(this, badgeParams);
		}
	}

	public void setBadgeBackgroundColor(int color) {
		mBackground.getPaint().setColor(color);
		invalidate();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	private int dip(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}
}
