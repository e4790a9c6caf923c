package com.pelnedor.AstroTab.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ViewAnimator;

/**
 * Card-flip transitions between the children of a ViewAnimator.
 */
public class AnimationFactory {

	private static final long HALF_FLIP_DURATION = 200;

	public enum FlipDirection {
		LEFT_RIGHT
	}

	/**
	 * Shows the animator's next child: the current child folds to its vertical axis, then the next
	 * one unfolds from it. Both halves run for the same time, the second one after the first.
	 */
	public static void flipTransition(ViewAnimator viewAnimator, FlipDirection dir) {
		viewAnimator.setOutAnimation(halfFlip(true, 0));
		viewAnimator.setInAnimation(halfFlip(false, HALF_FLIP_DURATION));
		viewAnimator.showNext();
	}

	/**
	 * Folding scales the width from 1 to 0 around the centre, unfolding from 0 to 1. The view fades
	 * along with it, and a folded view stays hidden once its half is done.
	 */
	private static Animation halfFlip(boolean fold, long startOffset) {
		float from = fold ? 1f : 0f;
		float to = fold ? 0f : 1f;
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new ScaleAnimation(from, to, 1f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		set.addAnimation(new AlphaAnimation(from, to));
		set.setDuration(HALF_FLIP_DURATION);
		set.setStartOffset(startOffset);
		set.setFillBefore(true);
		return set;
	}
}
