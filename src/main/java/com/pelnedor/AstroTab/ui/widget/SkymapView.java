/*
 * Adds pan, pinch zoom, tap selection and saved view state to SkymapViewEngine's drawing.
 * onTouchEvent always feeds the gesture detector and feeds the scale detector only in zoom mode,
 * which a long click toggles. Pinches change mScaleFactor (kept within 1–5) and the focus point,
 * and moves while zooming add finger deltas to mPosX and mPosY. onDraw applies the translation,
 * then the scale about the focus, before handing over to the engine. getCanvasX and getCanvasY
 * invert that transform, so taps and viewRect are in unscaled drawing coordinates.
 */
package com.pelnedor.AstroTab.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.pelnedor.AstroTab.util.AppFeatureHelper;

import java.io.Serializable;

/**
 * Supplemental view covering basic Gesture detection for {@link SkymapViewEngine}
 */
@TargetApi(8)
public class SkymapView extends SkymapViewEngine {

	private static final String TAG = SkymapView.class.getSimpleName();

	/**
	 * Marks an unknown last planet position or no active pointer.
	 */
	private static final int INVALID_VALUE = -1;

	/**
	 * Pivot of the latest pinch, in view pixels.
	 */
	private float mFocusX;
	private float mFocusY;

	private boolean isZoomMode = false;
	private boolean isMoving = false;

	/**
	 * Pan offset in view pixels, applied only while zoom mode is on or the scale is above 1.
	 */
	private float mPosX;
	private float mPosY;

	private int mActivePointerId;
	private float mLastTouchX;
	private float mLastTouchY;

	/**
	 * Centre of the current planet's bound at the previous draw, used to follow a fixed planet.
	 */
	private int LastposX = INVALID_VALUE;
	private int LastposY = INVALID_VALUE;

	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	/**
	 * Last result of getObject for a tap; onSaveInstanceState casts it to Serializable, so that
	 * result must be Serializable or null.
	 */
	private Object currentSelection;

	public SkymapView(Context context, AttributeSet attrs) {

		super(context, attrs);

		// Below API 8 both detectors stay null; every use checks for null, so zoom does nothing
		// and performLongClick returns false.
		if (Build.VERSION.SDK_INT >= 8) {
			mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
			// The final true makes the gesture detector ignore multi-touch, so pinches are not
			// read as taps.
			mGestureDetector = new GestureDetector(context, new GestureListener(), null, true);
		}
		setTag(TAG);
	}

	/**
	 * Allow hardware base acceleration to {@link SkymapView}
	 */
	public void accelerate(){
		setLayerToHW(this);
	}

	public void decelerate(){
		setLayerToSW(this);
	}

	/**
	 * Check if zoom mode is set or not
	 * @return true if zoom mode is on
	 */
	public boolean getZoomMode() {
		return isZoomMode;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (currentPlanet != null) {
			if (currentPlanet.isFixed()) 
				if (LastposX != INVALID_VALUE && LastposY != INVALID_VALUE) {
					// When the planet is fixed, the pan is shifted by how far its bound moved,
					// keeping it still on screen; e.g. at scale 2, a centre moving from 100 to 110
					// lowers mPosX by 20.
					mPosX += (LastposX - currentPlanet.getBound().centerX()) * mScaleFactor;
					mPosY += (LastposY - currentPlanet.getBound().centerY()) * mScaleFactor;
				}
			// The last position is refreshed on every frame that has a bound, fixed or not, so
			// fixing a planet later starts from a recent position.
			if (currentPlanet.getBound() != null) {
				LastposX = currentPlanet.getBound().centerX();
				LastposY = currentPlanet.getBound().centerY();
			}
		}
		canvas.save();
		// Translate then scale about the focus maps a drawing point p to screen x = (p − f)·s + f
		// + pos.
		if (isZoomMode || mScaleFactor > 1f ) 
			canvas.translate(mPosX, mPosY);
		canvas.scale(mScaleFactor, mScaleFactor, mFocusX, mFocusY);

		if(AppFeatureHelper.DEBUG_LOG){
			Log.v(TAG, String.format("render : x = %.1f | y = %.1f | scale = %.1f (%.1f/%.1f)", mPosX, mPosY, mScaleFactor,
					mFocusX, mFocusY));
		}

        // Maps the view's top-left and bottom-right corners back into drawing coordinates, giving
        // the area currently visible.
        viewRect.set((int) getCanvasX(0.0f), (int) getCanvasY(0.0f), (int) getCanvasX(getWidth()),
                        (int) getCanvasY(getHeight()));

		super.onDraw(canvas);

		canvas.restore();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Any other state is passed to the parent unchanged.
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			mScaleFactor = bundle.getFloat("scale");
			mPosX = bundle.getFloat("posX");
			mPosY = bundle.getFloat("posY");
			mFocusX = bundle.getFloat("focX");
			mFocusY = bundle.getFloat("focY");

			currentSelection = bundle.getSerializable("currentSelection");
			// The restored selection is applied again through the engine before the parent state
			// is restored.
			handleObjectTouch(currentSelection);
			state = bundle.getParcelable("instanceState");
		}
		super.onRestoreInstanceState(state);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		// Keys here must match those read in onRestoreInstanceState.
		bundle.putParcelable("instanceState", superState);
		bundle.putFloat("scale", mScaleFactor);
		bundle.putFloat("posX", mPosX);
		bundle.putFloat("posY", mPosY);
		bundle.putFloat("focX", mFocusX);
		bundle.putFloat("focY", mFocusY);
		bundle.putSerializable("currentSelection", (Serializable) currentSelection);
		return bundle;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mGestureDetector != null) 
			mGestureDetector.onTouchEvent(ev);
		if (mScaleDetector != null) {
			// Outside zoom mode pinches are ignored, so the scale changes only while zoom mode is
			// on.
			if (isZoomMode) {
				mScaleDetector.onTouchEvent(ev);
			}
		}

		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			final float x = ev.getX();
			final float y = ev.getY();
			mLastTouchX = x;
			mLastTouchY = y;
			mActivePointerId = ev.getPointerId(0);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Find the index of the active pointer and fetch its position
			final int pointerIndex = ev.findPointerIndex(mActivePointerId);
			final float x = ev.getX(pointerIndex);
			final float y = ev.getY(pointerIndex);
			if (mScaleDetector != null) {
				// Panning happens only in zoom mode and not during a pinch, so scaling does not
				// also drag the map.
				if (!mScaleDetector.isInProgress()) {
					if (isZoomMode) {
						// Calculate the distance moved
						final float dx = x - mLastTouchX;
						final float dy = y - mLastTouchY;
						mPosX += dx;
						mPosY += dy;
						invalidate();
					}
				}
			}
			// A move of more than 2 pixels on either axis counts as dragging, which stops a later
			// long click from toggling zoom.
			if (Math.abs(x - mLastTouchX) > 2 || Math.abs(y - mLastTouchY) > 2) {
				isMoving = true;
			}
			// Remember this touch position for the next move event
			mLastTouchX = x;
			mLastTouchY = y;
			break;
		}

		case MotionEvent.ACTION_UP:
			isMoving = false;
			mActivePointerId = INVALID_VALUE;
			break;

		case MotionEvent.ACTION_POINTER_UP: {
			// Gets the index of the lifted pointer from the action bits.
			final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent
					.ACTION_POINTER_ID_SHIFT;
			final int pointerId = ev.getPointerId(pointerIndex);
			isMoving = false;
			// If the tracked finger is lifted, tracking moves to the other one (index 0 or 1) and
			// its position is taken, so the next move delta does not jump.
			if (pointerId == mActivePointerId) {
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				mLastTouchX = ev.getX(newPointerIndex);
				mLastTouchY = ev.getY(newPointerIndex);
				mActivePointerId = ev.getPointerId(newPointerIndex);
			}

			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			isMoving = false;
			mActivePointerId = INVALID_VALUE;
			break;
		}
		}

		// The parent still gets every event, which lets its long-click handling call
		// performLongClick.
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean performLongClick() {
		// Zoom is toggled only when no pinch is running, the finger has not dragged and
		// AppFeatureHelper allows zoom; otherwise false is returned.
		boolean bDone = false;

		if (mScaleDetector != null) {
			if (!mScaleDetector.isInProgress()) {
				if(!isMoving){
					if(AppFeatureHelper.isZomModeAllowed(getContext()))
						isZoomMode = !isZoomMode;
					bDone = super.performLongClick();
				}
			}
		}

		return bDone;
	}

	/**
	 * The focus is left as is; with a scale of 1 it has no effect on the drawing.
	 */
	private void resetView() {
		mPosY = mPosX = 0.0f;
		mScaleFactor = 1.0f;
		invalidate();
	}

	private float getCanvasX(float coordx) {
		// Inverse of the draw transform: p = (x − f − pos)/s + f. E.g. s = 2, f = 100, pos = 40, x
		// = 300 gives 100 − 20 + 100 = 180, and 180 maps back to 300.
		float newx = (coordx - mFocusX) / mScaleFactor ;
		if (isZoomMode || mScaleFactor > 1f)
			newx = newx - (mPosX / mScaleFactor);
		newx = newx + mFocusX;
		return newx;
	}

	private float getCanvasY(float coordy) {
		float newy = (coordy - mFocusY) / mScaleFactor;
		if (isZoomMode || mScaleFactor > 1f)
			newy = newy - (mPosY / mScaleFactor);
		newy = newy + mFocusY;
		return newy;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Double tap resets pan and scale only in zoom mode.
			if (isZoomMode) {
				resetView();
			}
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			boolean bReturn = false;
			// Tap coordinates are converted to drawing coordinates before the hit test, so
			// selection works at any zoom or pan.
			currentSelection = SkymapView.this.getObject(getCanvasX(e.getX()), getCanvasY(e.getY()));
			SkymapView.this.handleObjectTouch(currentSelection);
			bReturn = true;			

			return bReturn;
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The detector gives the change since the last event, so it is multiplied in; e.g. 4.5
			// × 1.2 = 5.4, which the clamp below cuts to 5.0.
			mScaleFactor *= detector.getScaleFactor();

			// can't zoom less/more than that value
			mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 5.0f));

			// The focus follows the latest pinch centre, so the pivot of the scale moves with the
			// fingers.
			mFocusX = (detector.getFocusX());
			mFocusY = (detector.getFocusY());

			// Invalidate to request a redraw
			invalidate();
			return true;
		}
	}

}
