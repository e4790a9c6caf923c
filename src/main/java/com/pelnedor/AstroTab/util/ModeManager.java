/*
 * Holds the app's current chart mode in one shared instance, saving it through cPrefsManager and
 * reporting changes to a single listener. getInstance(Context) is the only place the static
 * preferences field is set, so it must be called before any saving works; getInstance() returns
 * the same object without setting it. Reads load lazily: while the mode is still NOTSET, each
 * query asks the preferences for the stored mode. setMode stores the value, saves it and then
 * notifies the listener, in that order.
 */
package com.pelnedor.AstroTab.util;

import android.content.Context;

import com.pelnedor.AstroTab.Services.cPrefsManager;

public class ModeManager {

	private static final ModeManager INSTANCE = new ModeManager();
	/**
	 * Static and shared by every caller. Each getInstance(Context) call replaces it, and while it
	 * is null modes are neither saved nor restored.
	 */
	private static cPrefsManager preferences;

	public final static int SKYMAP = 0;
	public final static int NATAL = 1;
	public final static int TRANSIT = 2;
	public final static int SYNASTRY = 3;
	public final static int COMPOSITE = 4;
	public final static int NOTSET = -1;
	
	private final boolean SYNASTRY_VALID = true;
	private final boolean COMPOSITE_VALID = true;
	
	OnModeChangedListener onModeChangedListener = null;

	/**
	 * Starts as NOTSET (-1) so that the first query knows to load the stored mode.
	 */
	private int mMode = -1;

	private ModeManager() {
		// block instantiation
	}

	public static ModeManager getInstance() {

		return INSTANCE;
	}

	public static ModeManager getInstance(Context context) {
		preferences = cPrefsManager.getInstance(context);

		return INSTANCE;
	}

	public void setMode(int mode) {
		// The old value may be NOTSET if nothing was read or set before, because setMode does not
		// load the stored mode before overwriting it.
		int oldMode = mMode;
		mMode = mode;
		if (preferences != null)
			preferences.saveMode(mMode);
		OnModeChanged(oldMode,mMode);

	}

	/**
	 * get the current Mode
	 * 
	 * @return the current mode
	 */
	public int getMode() {
		// Without preferences, mMode stays -1 and is returned as it is.
		if (mMode == NOTSET) {
			if (preferences != null) {
				mMode = preferences.retreiveMode();
			}

		}
		
		return mMode;
	}

	/**
	 * get the String name of the current mode
	 * 
	 * @return String name of current mode
	 */
	public String getModeName() {
		if (mMode == NOTSET) {
			if (preferences != null)
				mMode = preferences.retreiveMode();
		}

		// COMPOSITE, NOTSET and any other value fall through to the empty string.
		switch (mMode) {
		case SKYMAP:
			return "Skymap";
		case NATAL:
			return "Natal";
		case TRANSIT:
			return "Transit";
		case SYNASTRY:
			return "Synastry";
		}

		return "";
	}

	/**
	 * get the String name of the specified mode
	 * 
	 * @return String name of specified mode
	 */
	public static String getModeName(int mode) {

		switch (mode) {
		case SKYMAP:
			return "Skymap";
		case NATAL:
			return "Natal";
		case TRANSIT:
			return "Transit";
		case SYNASTRY:
			return "Synastry";
		}

		return "";
	}

	/**
	 * Both flags are true, so every mode, known or not, reports as valid.
	 */
	public boolean isModeValid(int mode) {
		switch(mode) {
			case SYNASTRY:
				return SYNASTRY_VALID;
			case COMPOSITE:
				return COMPOSITE_VALID;
		}
		return true;
	}
	
	// --------------------------------
	// Is current mode a dual chart
	// (transit / synastry)?
	// --------------------------------
	public boolean isDualChart() {
		if (mMode == NOTSET) {
			if (preferences != null)
				mMode = preferences.retreiveMode();
		}
		switch (mMode) {
		case TRANSIT:
		case SYNASTRY:
			return true;
		default:
			return false;
		}
	}
	// --------------------------------
	// Is specified mode a dual chart
	// (transit / synastry)?
	// --------------------------------
	public static boolean isDualChart(int mode) {
		switch (mode) {
		case TRANSIT:
		case SYNASTRY:
			return true;
		default:
			return false;
		}
	}

	// --------------------------------
	// Is specified mode interpreted
	// (every mode but skymap)?
	// --------------------------------
	public static boolean isInterpreted(int mMode) {
		switch (mMode) {
		case SKYMAP:
			return false;
		default:
			return true;
		}
	}
	// --------------------------------
	// Is current mode timed
	// (skymap / transit)?
	// --------------------------------
	public boolean isTimed() {
		if (mMode == NOTSET) {
			if (preferences != null)
				mMode = preferences.retreiveMode();
		}
		switch (mMode) {
		case SKYMAP:
		case TRANSIT:
			return true;
		default:
			return false;
		}
	}
	
	// --------------------------------
	// Is current mode interpreted
	// (every mode but skymap)?
	// --------------------------------
	public boolean isInterpreted() {
		// With no preferences and nothing set, mMode stays -1 and takes the default branch, so
		// this returns true while isTimed and isDualChart return false.
		if (mMode == NOTSET) {
			if (preferences != null)
				mMode = preferences.retreiveMode();
		}
		switch (mMode) {
		case SKYMAP:
			return false;
		default:
			return true;
		}
	}

	private void OnModeChanged(int oldMode, int newMode) {
		if (onModeChangedListener != null)
			onModeChangedListener.onModeChanged(oldMode, newMode);
	}

	public interface OnModeChangedListener {
		void onModeChanged(int oldMode, int newMode);
	};

	/**
	 * Only one listener is kept. A new call replaces the old one, and null stops notifications.
	 */
	public void setOnModeChangedListener(OnModeChangedListener listener) {
		this.onModeChangedListener = listener;
	}

}
