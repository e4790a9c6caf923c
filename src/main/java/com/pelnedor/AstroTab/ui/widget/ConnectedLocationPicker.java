package com.pelnedor.AstroTab.ui.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.cLocationManager;
import com.pelnedor.AstroTab.util.TimeUtils;

import org.geonames.InsufficientStyleException;
import org.geonames.Timezone;
import org.geonames.Toponym;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Online picker: places are searched by name through GeoNames (cLocationManager), and the chosen
 * place sets the locality, admin area, country, coordinates and the calendar's time zone. Every
 * network call runs in an AsyncTask.
 */
public class ConnectedLocationPicker extends LocationPickerHelper {

	private EditText mSearchEdit;
	private Spinner mResultSpinner;
	private List<Toponym> mToponyms = new ArrayList<Toponym>();
	private cLocationManager mLocationManager;

	private Calendar mCalendar;
	private double mLatitude = 0.0;
	private double mLongitude = 0.0;
	private String mLocality = "";
	private String mAdminArea = "";
	private String mCountry = "";

	/**
	 * Searches the typed place in the background. No result shows get_location_error; otherwise
	 * the results fill the spinner and the first one is taken.
	 */
	class SearchPlaceTask extends AsyncTask<String, Void, List<Toponym>> {

		@Override
		protected List<Toponym> doInBackground(String... place) {
			return mLocationManager.getLocations(place[0]);
		}

		@Override
		protected void onPostExecute(List<Toponym> toponyms) {
			if (toponyms == null || toponyms.isEmpty()) {
				Toast.makeText(mContext, mContext.getString(R.string.get_location_error), Toast.LENGTH_LONG).show();
				return;
			}
			mToponyms = new ArrayList<Toponym>(toponyms);
			String[] names = new String[mToponyms.size()];
			for (int i = 0; i < names.length; i++) {
				Toponym toponym = mToponyms.get(i);
				String admin = adminName(toponym);
				names[i] = toponym.getName()
						+ (admin.equals("") ? "" : ", " + admin)
						+ (toponym.getCountryName() == null ? "" : ", " + toponym.getCountryName());
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					mContext, android.R.layout.simple_spinner_item, names);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mResultSpinner.setAdapter(adapter);
			setToponym(mToponyms.get(0), true);
		}
	}

	/**
	 * Looks up the place at the current coordinates, and keeps those coordinates.
	 */
	class ReverseLookupTask extends AsyncTask<Double, Void, Toponym> {

		@Override
		protected Toponym doInBackground(Double... coordinates) {
			return mLocationManager.getLocation(coordinates[0], coordinates[1]);
		}

		@Override
		protected void onPostExecute(Toponym toponym) {
			if (toponym != null)
				setToponym(toponym, false);
		}
	}

	public ConnectedLocationPicker(FrameLayout view) {
		super(view);
		mLocationManager = new cLocationManager(mContext.getApplicationContext());

		LayoutInflater inflater = (LayoutInflater) mView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.dialog_geonames_localization, mView, true);

		mSearchEdit = (EditText) mView.findViewById(R.id.LocationSearchEdit);
		mView.findViewById(R.id.LocationSearchButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String place = mSearchEdit.getText().toString().trim();
				if (!place.equals(""))
					new SearchPlaceTask().execute(place);
			}
		});

		mResultSpinner = (Spinner) mView.findViewById(R.id.LocationResultSpinner);
		mResultSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				setToponym(mToponyms.get(position), true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Names the place at the current coordinates. The lookup starts once the caller's current
	 * work on the UI thread is done, so coordinates set right after this call are the ones used.
	 */
	@Override
	public void searchLocation() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				new ReverseLookupTask().execute(mLatitude, mLongitude);
			}
		});
	}

	@Override
	public void setLocation(double lat, double lon) {
		mLatitude = lat;
		mLongitude = lon;
	}

	@Override
	public void setCalendar(Calendar _calendar) {
		mCalendar = _calendar;
	}

	@Override
	public double getLatitude() {
		return mLatitude;
	}

	@Override
	public double getLongitude() {
		return mLongitude;
	}

	@Override
	public Calendar getCalendar() {
		return mCalendar;
	}

	@Override
	public String getCountry() {
		return mCountry;
	}

	@Override
	public String getAdminArea() {
		return mAdminArea;
	}

	@Override
	public String getLocality() {
		return mLocality;
	}

	/**
	 * Takes the place's names and time zone, and its coordinates when moveTo is set. The calendar
	 * keeps its wall-clock time in the new zone. Missing names become "".
	 */
	private void setToponym(Toponym toponym, boolean moveTo) {
		if (moveTo) {
			mLatitude = toponym.getLatitude();
			mLongitude = toponym.getLongitude();
		}
		mLocality = toponym.getName() == null ? "" : toponym.getName();
		mCountry = toponym.getCountryName() == null ? "" : toponym.getCountryName();
		mAdminArea = adminName(toponym);
		try {
			Timezone timezone = toponym.getTimezone();
			if (mCalendar != null && timezone != null && timezone.getTimezoneId() != null
					&& !timezone.getTimezoneId().equals(""))
				mCalendar = TimeUtils.changeTimeZone(mCalendar, TimeZone.getTimeZone(timezone.getTimezoneId()));
		} catch (InsufficientStyleException e) {
			e.printStackTrace();
		}
		mOnLocationChangedListener.onLocationChanged(this, mCalendar, mLatitude, mLongitude);
	}

	/**
	 * The place's first admin area, or "" when it has none or the search style gave none.
	 */
	private static String adminName(Toponym toponym) {
		try {
			String admin = toponym.getAdminName1();
			return admin == null ? "" : admin;
		} catch (InsufficientStyleException e) {
			e.printStackTrace();
			return "";
		}
	}
}
