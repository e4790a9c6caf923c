/*
 * Base class and factory for location pickers. createInstance checks for an active network, logs
 * an analytics page view for the chosen mode, and returns a ConnectedLocationPicker or an
 * OfflineLocationPicker. It stores the view's Context in the static mContext, which the
 * FrameLayout constructor then passes to super. In this base class the location accessors return 0
 * or null and the setters do nothing.
 */
package com.pelnedor.AstroTab.ui.widget;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pelnedor.AstroTab.util.AnalyticsUtils;

import java.util.Calendar;

public abstract class LocationPickerHelper extends FrameLayout {

	protected FrameLayout mView;

	protected OnLocationChangedListener mOnLocationChangedListener;
	/**
	 * Static and shared by all instances; each createInstance call overwrites it with the latest
	 * view's context.
	 */
	protected static Context mContext;

	public interface OnLocationChangedListener {
		void onLocationChanged(LocationPickerHelper locationPicker, Calendar calendar, double lat, double lon);
	}

	public static LocationPickerHelper createInstance(FrameLayout view) {
		LocationPickerHelper helper = null;

		mContext = view.getContext();
		// Any non-null active network info counts as connected; its connection state is not
		// checked.
		if (getActiveNetwork() != null) {
            AnalyticsUtils.getInstance(mContext).trackPageView("/GeonameLocation");
			helper = new ConnectedLocationPicker(view);

		} else {
            AnalyticsUtils.getInstance(mContext).trackPageView("/ManualLocation");
			helper = new OfflineLocationPicker(view);
		}

		return helper;
	}

	/**
	 * Uses the static mContext, so createInstance must have set it before this runs.
	 */
	public LocationPickerHelper(FrameLayout view) {

		super(mContext);

		mView = view;

		// Starts with a no-op listener so that callers can notify it without a null check. The
		// three-argument constructor leaves the listener null until it is set.
		setOnLocationChangedListener(NO_OP_CHANGE_LISTENER);
	}

	@Override
	public void clearFocus() {
	}

	@Override
	public int getBaseline() {
		return super.getBaseline();
	}

	public LocationPickerHelper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Returning null means the view saves no state of its own.
		return null;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Enabled state is ignored
	}

	/**
	 * Returns null when the system reports no active network, which selects the offline picker.
	 */
	private static NetworkInfo getActiveNetwork() {

		ConnectivityManager cm =
			(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			
		return activeNetwork;
	}

	public void searchLocation() {
	}

	public void setLocation(double lat, double lon) {
	}

	public void setCalendar(Calendar _calendar) {
	}

	public double getLatitude() {
		return 0;
	}

	public double getLongitude() {
		return 0;
	}

	public Calendar getCalendar() {
		return null;
	}

	public String getCountry() {
		return null;
	}

	public String getAdminArea() {
		return null;
	}

	public String getLocality() {
		return null;
	}

	public void setOnLocationChangedListener(OnLocationChangedListener onLocationChangedListener) {
		mOnLocationChangedListener = onLocationChangedListener;
	}

	private static final OnLocationChangedListener NO_OP_CHANGE_LISTENER = new OnLocationChangedListener() {
		public void onLocationChanged(LocationPickerHelper locationPicker,
			Calendar calendar, double lat, double lon) { }

	};
}
