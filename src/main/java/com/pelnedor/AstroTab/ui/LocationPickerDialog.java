package com.pelnedor.AstroTab.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.ui.widget.LocationPickerHelper;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.TimeUtils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Dialog around a LocationPickerHelper. The title and UTC offset label follow the picked location,
 * and OK passes the result to the callback.
 */
public class LocationPickerDialog extends AlertDialog implements
        DialogInterface.OnClickListener,
        com.pelnedor.AstroTab.ui.widget.LocationPickerHelper.OnLocationChangedListener {

	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";

	public interface OnLocationSetListener {

		/**
		 * @param view
		 *            the view associated with this listener
		 * @param calendar
		 *            the calendar.
		 * @param latitude
		 *            The decimal latitude value.
		 */
		void onLocationSet(LocationPickerHelper view, Calendar calendar,
		        double latitude, double longitude, String locality,
		        String adminArea, String country);
	}

	private final LocationPickerHelper mLocationPicker;
	private final OnLocationSetListener mCallback;
	private TextView mDSTlabel;
	private CheckBox mDST;

	/**
	 * @param context
	 *            The context the dialog is to run in.
	 * @param callBack
	 *            How the parent is notified that the location is set.
	 * @param calendar
	 *            The initial calendar values of the dialog.
	 * @param latDouble
	 *            The initial value of latitude.
	 * @param longDouble
	 *            The initial value of longitude.
	 */
	public LocationPickerDialog(Context context,
	        OnLocationSetListener callBack, Calendar calendar, double latDouble,
	        double longDouble) {
		// Theme 0 lets AlertDialog fall back to its default theme.
		this(context, 0, callBack, calendar, latDouble, longDouble);
	}

	/**
	 * @param context
	 *            The context the dialog is to run in.
	 * @param theme
	 *            The theme to apply to this dialog.
	 * @param callBack
	 *            How the parent is notified that the location is set.
	 * @param calendar
	 *            The initial calendar values of the dialog.
	 * @param latitude
	 *            The initial value of latitude.
	 * @param longitude
	 *            The initial value of longitude.
	 */
	@SuppressWarnings("deprecation")
	public LocationPickerDialog(Context context, int theme,
	        OnLocationSetListener callBack, Calendar calendar, double latitude,
	        double longitude) {
		super(context, theme);
		mCallback = callBack;

		setIcon(android.R.drawable.ic_menu_compass);
		setButton(DialogInterface.BUTTON_POSITIVE,
		        context.getText(android.R.string.ok), this);
		// With no listener, Cancel only dismisses, without calling back.
		setButton(DialogInterface.BUTTON_NEGATIVE,
		        context.getText(android.R.string.cancel),
		        (OnClickListener) null);

		LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.location_picker_dialog, null);
		setView(view);

		mLocationPicker = LocationPickerHelper
		        .createInstance((FrameLayout) view
		                .findViewById(R.id.locationPicker));

		mDSTlabel = (TextView) view.findViewById(R.id.offset);

		mDST = (CheckBox) view.findViewById(R.id.DST);
		// Display only: it mirrors whether the calendar's time zone is in daylight time.
		mDST.setEnabled(false); // disable user adjustment
		mDST.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
			        boolean isChecked) {
			}
		});

		// The picker gets its initial values before this dialog listens to it. The title and
		// offset label are then filled in directly below.
		mLocationPicker.setCalendar(calendar);
		mLocationPicker.setLocation(latitude, longitude);
		mLocationPicker.searchLocation();

		mLocationPicker.setOnLocationChangedListener(this);

		updateTitle(latitude, longitude);

		updateDST(calendar);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no callback, OK just closes the dialog.
		if (mCallback != null) {
			mLocationPicker.clearFocus();
			mCallback.onLocationSet(mLocationPicker,
			        mLocationPicker.getCalendar(),
			        mLocationPicker.getLatitude(),
			        mLocationPicker.getLongitude(), mLocationPicker.getLocality(),
			        mLocationPicker.getAdminArea(), mLocationPicker.getCountry());
		}
	}

	@Override
	public void onLocationChanged(LocationPickerHelper view,
	        Calendar calendar, double dLatitude,
	        double dLongitude) {
		updateTitle(dLatitude, dLongitude);
		updateDST(calendar);
	}

	/**
	 * getLocality must not return null, since equals is called on it.
	 */
	private void updateTitle(double dLatitude, double dLongitude) {
		// show the locality if known, otherwise the coordinates
		if (mLocationPicker.getLocality().equals("")) {
			setTitle(DisplayHelper.DisplayShortLongitude(dLongitude) + ", "
			        + DisplayHelper.DisplayShortLatitude(dLatitude));
		} else {
			setTitle(mLocationPicker.getLocality() + ", "
			        + mLocationPicker.getCountry());
		}
	}

	/**
	 * Pads the current number with a preceding zero if necessary.
	 * 
	 * @param current
	 *            The current number, as an integer.
	 * 
	 * @return The number padded with a zero, if needed, as a String.
	 */
	private static String pad(int current) {

		String display;
		// Callers pass minutes in 0–59: 5 gives "05" and 30 gives "30".
		if (current >= 10)
			display = String.valueOf(current);
		else
			display = "0" + String.valueOf(current);

		return display;
	}

	/**
	 * updates the UI depending on the DST
	 * 
	 * @param calendar
	 *            the object representing the local date/time
	 */
	protected void updateDST(Calendar calendar) {

		TimeZone tmz = calendar.getTimeZone();
		if (mDST != null) {
			// set if DST is active
			mDST.setChecked(tmz.inDaylightTime(calendar.getTime()));
		}
		// determine local time offset
		float lct = TimeUtils.GetLocalTimeOffset(calendar, true);
		// The fraction is taken from the absolute offset after flooring, so minutes stay in 0–59.
		// For example, lct = 5.5 gives hours 5 and minutes 30, shown as "+5:30".
		float absLct = Math.abs(lct);
		float r = (absLct - (float) Math.floor(absLct)) * 60;
		int hours = (int) Math.floor(absLct);
		int minutes = (int) Math.floor(r);
		// Negative offsets get "-". Zero and positive offsets get "+", so 0.0 shows
		// "+0:00".
		if (lct < 0) {
			mDSTlabel.setText(new StringBuilder().append("-" + hours).append(":")
			        .append(pad(minutes)));
		} else {
			mDSTlabel.setText(new StringBuilder().append("+" + hours)
			        .append(":").append(pad(minutes)));
		}
	}

	/**
	 * Only latitude and longitude are saved. On restore, the picker's current calendar drives the
	 * offset label.
	 */
	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		state.putDouble(LATITUDE, mLocationPicker.getLatitude());
		state.putDouble(LONGITUDE, mLocationPicker.getLongitude());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Bundle.getDouble returns 0.0 for a missing key.
		double latitude = savedInstanceState.getDouble(LATITUDE);
		double longitude = savedInstanceState.getDouble(LONGITUDE);
		mLocationPicker.setLocation(latitude, longitude);
		mLocationPicker.searchLocation();
		updateTitle(latitude, longitude);
		updateDST(mLocationPicker.getCalendar());
	}

}
