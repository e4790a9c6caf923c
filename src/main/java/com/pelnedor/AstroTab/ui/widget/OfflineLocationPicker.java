/*
 * Lets the user enter a location by hand: latitude and longitude are each typed into two
 * whole-number fields with a hemisphere button, and a time zone is chosen in two steps. A
 * background task lists distinct time zone display names. Picking a name starts a second task that
 * lists the zone ids sharing that name, and picking an id moves the calendar into that zone and
 * notifies the listener. Coordinates are cached in mLatitude and mLongitude: they are rebuilt from
 * the fields on focus changes or reads, negated by the hemisphere buttons, and written back to the
 * fields by setLocation. Only the FrameLayout constructor inflates the layout and wires the views.
 */
package com.pelnedor.AstroTab.ui.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.util.MathHelper;
import com.pelnedor.AstroTab.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class OfflineLocationPicker extends LocationPickerHelper {

	private Spinner mTimeZoneIdSpinner;
	/**
	 * Backs the id spinner's adapter and holds only the ids that share the last selected display
	 * name; it is refilled on the UI thread when an id task finishes.
	 */
	private List<String> TimeZoneIdList = new ArrayList<String>();
	private Spinner mTimeZoneNameSpinner;
	/**
	 * Distinct zone display names backing the name spinner, filled by the name task.
	 */
	private List<String> TimeZoneNames = new ArrayList<String>();
	private Button N_S;
	private Button E_W;
	private EditText latitude_edit;
	private EditText latitude_edit_2;
	private EditText longitude_edit;
	private EditText longitude_edit_2;

	/**
	 * Stays null until setCalendar is called; the id listener replaces it with whatever
	 * TimeUtils.changeTimeZone returns.
	 */
	private Calendar mCalendar;
	private double mLongitude = 0.0;
	private double mLatitude = 0.0;
	/**
	 * Zone id requested by setCalendar, kept until the next id-list rebuild selects it and clears
	 * it.
	 */
	private String mPendingTimeZoneId;

	/**
	 * Builds the names into its own list on the worker thread, then copies them into TimeZoneNames
	 * in onPostExecute, which runs on the UI thread, so the adapter's list is only changed there.
	 */
	class updateTimeZoneNameSpinner extends AsyncTask<Void, Integer, Void> {

		private final List<String> mNames = new ArrayList<String>();

		@Override
		protected void onPreExecute() 
		{
			// Both spinners stay disabled while the list is built, so the user cannot pick from
			// them until the new list is in place.
			mTimeZoneNameSpinner.setEnabled(false);
			mTimeZoneIdSpinner.setEnabled(false);
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			String[] availableTimeZoneNames = TimeZone.getAvailableIDs();
			for (String st : availableTimeZoneNames) 
			{
				TimeZone TZ = TimeZone.getTimeZone(st);
				// Keeps the first occurrence of each display name and drops names containing a
				// colon; contains is a linear scan, so the loop is quadratic in the number of ids.
				if (!mNames.contains(TZ.getDisplayName())  && !TZ.getDisplayName().contains(":"))
					mNames.add(TZ.getDisplayName());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			TimeZoneNames.clear();
			TimeZoneNames.addAll(mNames);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					mContext, android.R.layout.simple_spinner_item, TimeZoneNames);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mTimeZoneNameSpinner.setAdapter(adapter);
			// A calendar set before the list was built selects its zone's name now.
			if (mCalendar != null && mCalendar.getTimeZone() != null) {
				int index = TimeZoneNames.indexOf(mCalendar.getTimeZone().getDisplayName());
				if (index >= 0)
					mTimeZoneNameSpinner.setSelection(index);
			}
			mTimeZoneNameSpinner.setEnabled(true);
			mTimeZoneIdSpinner.setEnabled(true);
		}
	}

	/**
	 * Run with one display name, it gathers every available id whose display name equals it, so
	 * several ids sharing one name become separate entries under that name.
	 */
	class updateTimeZoneIdSpinner extends AsyncTask<String, Integer, Void> {

		private final List<String> mIds = new ArrayList<String>();

		@Override
		protected void onPreExecute() 
		{
			mTimeZoneIdSpinner.setEnabled(false);
		}

		@Override
		protected Void doInBackground(String... currentTimeZone) 
		{
			String[] availableTimeZoneNames = TimeZone.getAvailableIDs();
			for (String st : availableTimeZoneNames) 
			{
				TimeZone TZ = TimeZone.getTimeZone(st);
				// Only currentTimeZone[0] is read; extra arguments are ignored.
				if (TZ.getDisplayName().equals(currentTimeZone[0]))
					mIds.add(st);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			TimeZoneIdList.clear();
			TimeZoneIdList.addAll(mIds);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					mContext, android.R.layout.simple_spinner_item, TimeZoneIdList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mTimeZoneIdSpinner.setAdapter(adapter);
			// Each rebuild of the id list ends by selecting the id requested by setCalendar, or
			// else its first entry, which fires the id listener, so the calendar takes that zone
			// and the listener is notified.
			int index = TimeZoneIdList.indexOf(mPendingTimeZoneId);
			mPendingTimeZoneId = null;
			mTimeZoneIdSpinner.setSelection(index < 0 ? 0 : index);
			mTimeZoneIdSpinner.setEnabled(true);
		}
	}

	public OfflineLocationPicker(Context context) 
	{
		this(context, null);
	}

	public OfflineLocationPicker(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public OfflineLocationPicker(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Inflates the manual-entry layout into the given frame, wires each field and button, and
	 * starts the name task; the id list stays empty until a name is selected.
	 */
	public OfflineLocationPicker(FrameLayout view)
	{
		super(view);
		LayoutInflater inflater = (LayoutInflater) mView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.dialog_manual_localization, mView, true);

		latitude_edit = (EditText) mView.findViewById(R.id.latitude_edit);
		latitude_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on both gaining and losing focus, because hasFocus is not checked;
				// getLatitude rebuilds the cached latitude from both fields and the hemisphere
				// letter when both hold a number.
				getLatitude();
			}
		});

		latitude_edit_2 = (EditText) mView.findViewById(R.id.latitude_edit_2);
		latitude_edit_2.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				getLatitude();
			}
		});

		longitude_edit = (EditText) mView.findViewById(R.id.longitude_edit);
		longitude_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				getLongitude();
			}
		});

		longitude_edit_2 = (EditText) mView.findViewById(R.id.longitude_edit_2);
		longitude_edit_2.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				getLongitude();
			}
		});


		N_S = (Button) mView.findViewById(R.id.N_S);
		N_S.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any text other than "N" flips to "N", so the button always ends on one of the
				// two letters; the cached latitude is negated to match and the listener is told at
				// once.
				if(N_S.getText().equals("N"))
					N_S.setText("S");
				else
					N_S.setText("N");
				mLatitude = -mLatitude;
				onLocationChanged();
			}
		});

		E_W = (Button) mView.findViewById(R.id.E_W);
		E_W.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mirrors the N/S button for longitude, so W stays paired with a negative cached
				// value as long as the two started in step.
				if(E_W.getText().equals("E"))
					E_W.setText("W");
				else
					E_W.setText("E");
				mLongitude = -mLongitude;
				onLocationChanged();
			}
		});


		mTimeZoneIdSpinner = (Spinner) mView.findViewById(R.id.TimeZoneIdSpinner);
		mTimeZoneIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long id) {

				// position indexes TimeZoneIdList, which the id spinner's adapter wraps, so the
				// two stay in step.
				String TZid = TimeZoneIdList.get(position);
				TimeZone TZ = TimeZone.getTimeZone(TZid);
				mCalendar = TimeUtils.changeTimeZone(mCalendar, TZ);
				onLocationChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});



		mTimeZoneNameSpinner = (Spinner) mView.findViewById(R.id.TimeZoneNameSpinner);
		mTimeZoneNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				// Each name selection starts a new id task; the chosen id arrives later, through
				// the id listener, when that task selects an entry.
				new updateTimeZoneIdSpinner().execute(TimeZoneNames.get(position).toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		new updateTimeZoneNameSpinner().execute();

		// A disabled host frame disables the text fields and hemisphere buttons as well.
		if (!mView.isEnabled())
			setEnabled(false);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The spinners are left out here because the tasks enable and disable them on their own.
		super.setEnabled(enabled);

		latitude_edit.setEnabled(enabled);
		longitude_edit.setEnabled(enabled);
		N_S.setEnabled(enabled);
		E_W.setEnabled(enabled);
		latitude_edit_2.setEnabled(enabled);
		longitude_edit_2.setEnabled(enabled);
	}

	/**
	 * Carries only latitude and longitude across state saves; the calendar and the zone selection
	 * are not stored.
	 */
	private static class SavedState extends View.BaseSavedState 
	{

		private final double mLatitude;
		private final double mLongitude;

		private SavedState(Parcelable superState, double latitude, double longitude) 
		{
			super(superState);
			mLatitude = latitude;
			mLongitude = longitude;
		}

		private SavedState(Parcel in) 
		{
			super(in);
			// Reads in the same order writeToParcel writes, latitude then longitude; changing one
			// order without the other swaps the values.
			mLatitude = in.readDouble();
			mLongitude = in.readDouble();
		}

		public double getLatitude() {
			return mLatitude;
		}

		public double getLongitude() {
			return mLongitude;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			super.writeToParcel(dest, flags);
			dest.writeDouble(mLatitude);
			dest.writeDouble(mLongitude);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() 
		{

			@Override
			public SavedState createFromParcel(Parcel in) 
			{
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) 
			{
				return new SavedState[size];
			}

		};

	}
	@Override
	protected Parcelable onSaveInstanceState() {

		Parcelable superState = super.onSaveInstanceState();
		return new SavedState(superState, mLatitude, mLongitude);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {

		// The cast expects the state produced by onSaveInstanceState above; any other Parcelable
		// type throws ClassCastException.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		// Going through setLocation rewrites the text fields and hemisphere letters from the saved
		// values.
		setLocation(ss.getLatitude(), ss.getLongitude());
	}

	@Override
	public int getBaseline() {

		// Aligns the widget on the id spinner's text baseline.
		return mTimeZoneIdSpinner.getBaseline();
	}

	@Override
	public void setLocation(double lat, double lon) {
		// Updates the cache and the fields but does not call the location listener.
		mLatitude = lat;
		mLongitude = lon;
		updateDisplay();
	}

	@Override
	public void setCalendar(Calendar _calendar) {

		mCalendar = _calendar;

		// A calendar whose zone is null leaves both spinners untouched.
		if(mCalendar.getTimeZone() != null)
		{
			TimeZone tz = mCalendar.getTimeZone();

			// indexOf gives -1 when the zone's name or id is not in the current list; the id list
			// holds only ids for the last name selected, so the id is also kept for the next
			// rebuild of that list.
			mPendingTimeZoneId = tz.getID();
			// Selecting a name runs the name listener, which starts an id task that later selects
			// the pending id.
			mTimeZoneNameSpinner.setSelection(TimeZoneNames.indexOf(tz.getDisplayName()));
			mTimeZoneIdSpinner.setSelection(TimeZoneIdList.indexOf(tz.getID()));
		}
	}

	@Override
	public String getLocality() {
		// Manual entry yields no place names, so this getter and the two after it return a blank
		// string.
		return "";
	}

	@Override
	public String getAdminArea() {
		return "";
	}

	@Override
	public String getCountry() {
		return "";
	}

	@Override
	public double getLatitude() {
		try {
			// Integer.valueOf accepts only whole numbers, so a field such as "12.5" throws and
			// keeps the old value; with "12", "30" and the button on "S", getFloat receives (12,
			// 30, true).
			int h_lat = Integer.valueOf(latitude_edit.getText().toString());
			int m_lat = Integer.valueOf(latitude_edit_2.getText().toString());
			mLatitude = MathHelper.getFloat(h_lat, m_lat, N_S.getText().equals("S"));
		} catch (NumberFormatException e) {
			// An empty or partial field leaves the cached latitude as it was.
		}
		return mLatitude;
	}

	@Override
	public double getLongitude() {
		try {
			int h_lon = Integer.valueOf(longitude_edit.getText().toString());
			int m_lon = Integer.valueOf(longitude_edit_2.getText().toString());		
			// The sign flag is true only when the button reads "W".
			mLongitude = MathHelper.getFloat(h_lon, m_lon, E_W.getText().equals("W"));
		} catch (NumberFormatException e) {
			// An empty or partial field leaves the cached longitude as it was.
		}
		return mLongitude;
	}
	@Override
	public Calendar getCalendar() {
		return mCalendar;
	}

	private void updateDisplay() 
	{
		// getSexadecimal is called again for each part; element 0 fills the first field, element 1
		// the second, and only the sign of element 2 picks the hemisphere letter.
		int h_lat = MathHelper.getSexadecimal(mLatitude)[0];
		latitude_edit.setText(String.valueOf(h_lat));

		int m_lat = MathHelper.getSexadecimal(mLatitude)[1];
		latitude_edit_2.setText(String.valueOf(m_lat));


		if(MathHelper.getSexadecimal(mLatitude)[2] <0)
			N_S.setText("S");
		else
			N_S.setText("N");

		int h_lon = MathHelper.getSexadecimal(mLongitude)[0];
		longitude_edit.setText(String.valueOf(h_lon));

		int m_lon = MathHelper.getSexadecimal(mLongitude)[1];
		longitude_edit_2.setText(String.valueOf(m_lon));

		if(MathHelper.getSexadecimal(mLongitude)[2] <0)
			E_W.setText("W");
		else
			E_W.setText("E");
	}

	@Override
	public void setOnLocationChangedListener(LocationPickerHelper.OnLocationChangedListener onLocationChangedListener)
	{
		mOnLocationChangedListener = onLocationChangedListener;
	}

	private void onLocationChanged() 
	{
		// Passes the cached values, so a field still being edited counts only after a focus
		// change, getLatitude or getLongitude has refreshed the cache.
		mOnLocationChangedListener.onLocationChanged(this, mCalendar, mLatitude, mLongitude);
	}
}
