/*
 * Lets the user create or edit a named entry made of a name, gender, date, time and place, and
 * saves it through cFileManager. The working values are kept in fields: calendar, lat, lon, the
 * three place strings, mGender and timeoffset. The date, time and location dialogs write into
 * these fields through their listeners and then call refresh(), which redraws every display from
 * them and recomputes timeoffset. At start, the "name" intent extra decides whether an existing
 * entry is loaded or a new one starts from the current time. OK passes all fields to SetName and,
 * on success, returns the name to the caller.
 */
package com.pelnedor.AstroTab.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.AbstractNameEntry;
import com.pelnedor.AstroTab.Services.cFileManager;
import com.pelnedor.AstroTab.Services.cLocationManager;
import com.pelnedor.AstroTab.Services.cPrefsManager;
import com.pelnedor.AstroTab.ui.widget.LocationPickerHelper;
import com.pelnedor.AstroTab.util.AnalyticsUtils;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.TimeUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.geonames.InsufficientStyleException;
import org.geonames.Toponym;

public class EditNameActivity extends FragmentActivity {
	/**
	 * Chooses what a tap on the location display does: true runs the GetCurrentLocation lookup in
	 * the background, false opens the location picker dialog.
	 */
	private static final boolean FIND_CURRENT_LOCATION = false;
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DATE_DIALOG_ID = 0;
	private static final int TIME_DIALOG_ID = 1;
	private static final int LOCATION_DIALOG_ID = 2;

	private LocationManager locationManager;
	private cLocationManager LM;
	private Calendar calendar;
	private cFileManager FM;
	private Toponym toponym;

	/**
	 * Place names for the entry; an empty locality makes refresh() show coordinates instead.
	 */
	private String sAdminArea = "";
	private String sCountryName = "";
	private String sLocality = "";

	private double lat = 0;
	private double lon = 0;
	/**
	 * Recomputed by refresh() from the calendar and saved with the entry by storeData().
	 */
	private float timeoffset = 0;

	private EditText mName;
	private RadioGroup Gender;
	private TextView mDateDisplay;
	private TextView mTimeDisplay;
	private TextView mLocationDisplay;
	private Button mOkButton;
	private Button mCancelButton;
	private AlertDialog ConnectivityDialog;
	/**
	 * True means man and false means woman, matching radio_man and radio_woman.
	 */
	private boolean mGender;

	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Only the date fields change; time of day and time zone stay as they were.
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			refresh();
		}
	};
	// the callback received when the user "sets" the time in the dialog
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay,
				int minute) {
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			refresh();
		}
	};

	private LocationPickerDialog.OnLocationSetListener mLocationSetListener = new LocationPickerDialog.OnLocationSetListener () {
		@Override
		public void onLocationSet(LocationPickerHelper view,
				Calendar _calendar, double latitude, double longitude,
				String  locality, String adminArea,
				String country) {
			// The picker hands back its own calendar, which replaces the activity's, so any date,
			// time or zone it carries takes over.
			lat = latitude;
			lon = longitude;
			sLocality = locality;
			sAdminArea = adminArea;
			sCountryName = country;
			calendar = _calendar;
			
			refresh();
		}
	};

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.name_edit_view);
		findAllViewsById();

		AnalyticsUtils.getInstance(this).trackPageView("/EditName");

		FM = cFileManager.getInstance(getApplicationContext());
		LM = new cLocationManager(getApplicationContext());
		locationManager = (LocationManager) getSystemService(this.LOCATION_SERVICE);


		ConnectivityDialog =  new AlertDialog.Builder(EditNameActivity.this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(getResources().getString(R.string.warning))
		.setMessage(getResources().getString(R.string.no_connectivity))
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();

		// The caller must supply the "name" extra; an empty string means a new entry, anything
		// else is looked up in the file manager.
		String Name = getIntent().getStringExtra("name");
		if (!Name.equals("")) {
			UpdateFromFile(Name);
		}
		else {
			calendar = Calendar.getInstance();
			calendar = TimeUtils.changeTimeZone(calendar, calendar.getTimeZone());
			refresh();
		}
		// keep the gender flag in sync with the radio group
		Gender.setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.radio_man) {
							mGender = true;
						} else if (checkedId == R.id.radio_woman) {
							mGender = false;
						}
					}
				}
				);
		// add a click listener to the date display
		mDateDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});

		// add a click listener to the time display
		mTimeDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(TIME_DIALOG_ID);
			}
		});


		// add a click listener to the location display
		mLocationDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the flag false this always opens the picker dialog.
				if (FIND_CURRENT_LOCATION) {
					new GetCurrentLocation().execute();
				} else {
					showDialog(LOCATION_DIALOG_ID);
				}
			}
		});
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel returns RESULT_CANCELED and nothing is written.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// add a click listener to the button
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				storeData();
			}
		});
	}

	// save the entry and close the activity
	private void storeData() {
		// An empty name blocks the save and shows the noName toast instead.
		String sName = mName.getText().toString();
		if(!sName.equals("")) {		
			// Latitude and longitude are narrowed from double to float for storage; SetName
			// reports whether the write succeeded.
			boolean status = FM.SetName(
					sName, mGender, calendar , timeoffset, (float)lat,(float) lon, 
					sLocality, sAdminArea, sCountryName);

			if(status) {		
				// The saved name goes back to the caller under "name" so it can select the entry.
				setResult(RESULT_OK, new Intent().putExtra("name", sName));  
				finish();
			}
			else {
				Toast.makeText(getApplicationContext(), 
						"unable to write file", 
						Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			Toast.makeText(getApplicationContext(), 
					getResources().getString(R.string.noName), 
					Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void findAllViewsById() {
		mName  = (EditText) findViewById(R.id.NameEntry);
		Gender = (RadioGroup) findViewById(R.id.gender);
		mDateDisplay = (TextView) findViewById(R.id.date);
		mTimeDisplay = (TextView) findViewById(R.id.time);
		mLocationDisplay = (TextView) findViewById(R.id.location);
		mOkButton =(Button) findViewById(R.id.okButton);
		mCancelButton = (Button) findViewById(R.id.cancelButton);		
	}

	private void UpdateFromFile(String Name) {
		//check from filemanager if name exists
		// if yes then copy data from file.
		if(FM.GetNameEntry(Name) != null) {
			mName.setText(Name);

			AbstractNameEntry ne = FM.GetNameEntry(Name);
			if (ne != null) {
				mGender = ne.isMan();
				sLocality = ne.getLocality();
				sAdminArea = ne.getAdmin();
				sCountryName = ne.getCountry();


				calendar = Calendar.getInstance(TimeZone.getTimeZone(""));
				// The stored offset is in hours and the raw offset is in milliseconds, e.g. 5.5
				// becomes 5.5 × 3,600,000 = 19,800,000.
				calendar.getTimeZone().setRawOffset((int)(ne.getOffset() * (1000*60*60)));
				// Calendar.set takes a zero-based month, so getMonth() must use the same
				// numbering; seconds keep whatever getInstance gave them.
				calendar.set(ne.getYear(), ne.getMonth(), ne.getDay(), ne.getHour(), ne.getMinute());

				lat = ne.getLatitude();
				lon = ne.getLongitude();
			}
			refresh();
		}
	}

	/**
	 * Redraws gender, time, date and place from the fields and recomputes timeoffset; it needs
	 * calendar to be set, so every path sets calendar before calling it.
	 */
	private void refresh() {
		if (mGender) {
			Gender.check(R.id.radio_man);
		} else {
			Gender.check(R.id.radio_woman);
		}


		//if required refresh custom timezone offset
		if(calendar.getTimeZone().getID().equals("custom")) {
			calendar = TimeUtils.updateCustomTimeZone(calendar);
		}

		//refresh zone offset to calculate DST offset
		calendar.get(Calendar.DAY_OF_MONTH);
		timeoffset = TimeUtils.GetLocalTimeOffset(calendar, false);

		// time
		java.text.DateFormat oTimeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
		// Binding the formatter to the entry's calendar makes it show time in the entry's zone
		// rather than the device's.
		oTimeFormat.setCalendar(calendar);
		mTimeDisplay.setText(
				new StringBuilder()
				.append(oTimeFormat.format(calendar.getTime())));

		// Date format
		java.text.DateFormat oDateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
		oDateFormat.setCalendar(calendar);
		mDateDisplay.setText(
				new StringBuilder()
				.append(oDateFormat.format(calendar.getTime()))
				);

		// Without a place name the display shows longitude first, then latitude.
		if(sLocality.equals("")) {
			mLocationDisplay.setText(
					DisplayHelper.DisplayShortLongitude(lon) + ", "+
					DisplayHelper.DisplayShortLatitude(lat)
					);

		} else {
			mLocationDisplay.setText(
					sLocality + ", " + sAdminArea+ ", " + sCountryName
					);
		}

	}



	/**
	 * Runs before each showing of a managed dialog, so the location dialog gets the current
	 * calendar even when it was built earlier.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case LOCATION_DIALOG_ID:
			((LocationPickerDialog) dialog).updateDST(calendar);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Managed dialogs are created once and cached, so the date and time pickers start from the
		// calendar as it was at their first showing.
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this,
					mDateSetListener,
					calendar.get(Calendar.YEAR), 
					calendar.get(Calendar.MONTH), 
					calendar.get(Calendar.DAY_OF_MONTH)
					);
			break;
		case TIME_DIALOG_ID:
			dialog = new TimePickerDialog(this,
					mTimeSetListener,
					calendar.get(Calendar.HOUR_OF_DAY), 
					calendar.get(Calendar.MINUTE),
					true);
			break;
		case LOCATION_DIALOG_ID:
			removeDialog(LOCATION_DIALOG_ID);
			// The location dialog starts from the current calendar and coordinates and reports
			// back through mLocationSetListener.
			dialog = new LocationPickerDialog(this, mLocationSetListener, calendar, lat, lon);
			break;
		}
		return dialog;
	}



	// Async Task class for progress dialog
	class GetCurrentLocation extends AsyncTask<Void, Void, Void> {
		/**
		 * Fetches a position and place names off the UI thread, writes them into the activity's
		 * fields, then redraws on the UI thread.
		 */
		private cPrefsManager preference;
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(EditNameActivity.this,
					EditNameActivity.this.getResources().getString(R.string.dialog_title),
					EditNameActivity.this.getResources().getString(R.string.dialog_text),
					true);
		}
		@Override
		protected Void doInBackground(Void... params) {
			preference = cPrefsManager.getInstance(EditNameActivity.this.getApplicationContext());
			
			// With the "LocationMode" preference on, stored coordinates are used; otherwise
			// cLocationManager queries the system location service and exposes the result in
			// latitude and longitude.
			if(preference.GetBoolean("LocationMode")){
				lat = preference.GetFloat("latitude");
				lon = preference.GetFloat("longitude");
				toponym = LM.getLocation(lat, lon);
			} else {
				toponym = LM.getLocation(locationManager);
				lat = LM.latitude;
				lon = LM.longitude;
			}

			if (toponym != null) {
				sCountryName = toponym.getCountryName();
				sLocality = toponym.getName();
				// getAdminName1 can throw InsufficientStyleException when the toponym lacks that
				// detail; sAdminArea then keeps its previous value.
				try {
					sAdminArea = toponym.getAdminName1();
				} catch (InsufficientStyleException e1) {
					e1.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is dismissed only if it was shown, then refresh() shows the new place.
			if (progressDialog!=null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			refresh();
		}
	}

}
