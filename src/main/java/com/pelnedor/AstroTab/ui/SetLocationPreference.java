package com.pelnedor.AstroTab.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.cPrefsManager;
import com.pelnedor.AstroTab.ui.widget.LocationPickerHelper;
import com.pelnedor.AstroTab.util.AnalyticsUtils;
import com.pelnedor.AstroTab.util.DisplayHelper;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Stores its data under the separate keys locality, country, latitude, longitude and timeZone
 * through cPrefsManager; its own key only records that they changed.
 */
public class SetLocationPreference extends DialogPreference{
    private Context mContext;
    private LocationPickerHelper mLocationPicker;
	private cPrefsManager preference;
	
	private TextView mUTCDisplay ; 
	private CheckBox mDST ;

	public SetLocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
		mContext = context;
		preference = cPrefsManager.getInstance(mContext); 
		
		// The page view is tracked whenever the preference is constructed, not when the dialog
		// opens.
		AnalyticsUtils.getInstance(context).trackPageView("/CustomLocation");
        setDialogLayoutResource( R.layout.location_picker_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        
        setDialogIcon(android.R.drawable.ic_menu_compass);
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // When the user selects "OK", persist the new value
        if (positiveResult) {
            // Values are saved first; the title then reads them back from the picker.
            SetLocationPreferences();
            updateTitle(mLocationPicker.getLatitude(), mLocationPicker.getLongitude());
            // A change under this key is what makes PreferencesActivity restart the location service.
            persistString(mLocationPicker.getLatitude() + "," + mLocationPicker.getLongitude() + ","
                    + preference.GetString("timeZone"));
        }
    }
    
    private void SetLocationPreferences() {
    	preference.SetPreference("locality", mLocationPicker.getLocality());
    	preference.SetPreference("country", mLocationPicker.getCountry());
    	// Coordinates are narrowed to float, matching the GetFloat reads in
    	// GetLocationPreferences.
    	preference.SetPreference("latitude", (float)mLocationPicker.getLatitude());
    	preference.SetPreference("longitude", (float)mLocationPicker.getLongitude());
    	// The zone is saved by ID and rebuilt with TimeZone.getTimeZone, which yields GMT for an
    	// unknown ID.
    	preference.SetPreference("timeZone", mLocationPicker.getCalendar().getTimeZone().getID());
    }
	
	
	private void GetLocationPreferences() {
		
		float latitude = preference.GetFloat("latitude");
		float longitude = preference.GetFloat("longitude");
		
		mLocationPicker.setLocation(latitude, longitude);
        updateDialogTitle(latitude, longitude);
        updateUTCtime(mLocationPicker.getCalendar());
	}

    @Override
    protected void onBindDialogView(View view) {
    	super.onBindDialogView(view);
    	//view is the view that generates the layout location_picker_dialog
        mLocationPicker = LocationPickerHelper.createInstance ((FrameLayout) view.findViewById(R.id.locationPicker));
        // Bind the UTC time display
        mUTCDisplay = (TextView) view.findViewById(R.id.offset);
    	// Bind the DST checkbox
        mDST = (CheckBox) view.findViewById(R.id.DST);
                // Bind a listener to the DST checkbox
    	mDST.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			// No action needed
    			}
    		});
        //Load the values into the location picker helper
    	String tZid  = preference.GetString("timeZone");
    	// The calendar must be set before GetLocationPreferences, because updateUTCtime reads its
    	// zone. mUTCDisplay and mDST are bound above because it writes to them.
    	mLocationPicker.setCalendar(Calendar.getInstance(TimeZone.getTimeZone(tZid)));
    	mLocationPicker.searchLocation();
    	mLocationPicker.setOnLocationChangedListener(new LocationPickerHelper.OnLocationChangedListener() {
   			public void onLocationChanged (LocationPickerHelper view, 
   					Calendar calendar, 
   					double latitude, 
   					double longitude) {
		        updateDialogTitle(latitude, longitude);
		        updateUTCtime(calendar);
   			}
   		});
    	// Get the preferences
    	GetLocationPreferences();
    }
    	   	
    private void updateTitle(double latitude, double longitude){
		//setting the title of the preference widget according to the info of the location picker
		if (mLocationPicker.getLocality().equals("")){
			setTitle(DisplayHelper.DisplayShortLongitude(longitude) + ", " + DisplayHelper.DisplayShortLatitude(latitude));
		}
		else{
			setTitle(mLocationPicker.getLocality() + ", " + mLocationPicker.getCountry());
		}
	}
	
    private void updateDialogTitle(double latitude, double longitude){
		//setting the title of the dialog according to the user input
		if (mLocationPicker.getLocality().equals("")){
			setDialogTitle(DisplayHelper.DisplayShortLongitude(longitude) + ", " + DisplayHelper.DisplayShortLatitude(latitude));
		}
		else{
			setDialogTitle(mLocationPicker.getLocality() + ", " + mLocationPicker.getCountry());
		}
	}
	
	// Pad a number below 10 with a leading zero
    private static String pad(int c) {
        // Example: 5 becomes "05", 12 stays "12".
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }	
	//update the timezone offset and DST status
    private void updateUTCtime(Calendar calendar) {
   		//set the time of the offset panel according to the current time of the user's timezone
    	int dstOffset; 
   		TimeZone timeZone = calendar.getTimeZone();
   		// DST savings count only when the calendar's own time falls inside daylight time.
   		if (timeZone.inDaylightTime(calendar.getTime())){
   			dstOffset = timeZone.getDSTSavings(); 
   		} else {
   			dstOffset = 0;
   		}
    	// The UTC offset is the raw offset plus the DST offset
   		int zoneOffset = timeZone.getRawOffset(); 
	 	// Milliseconds to hours: 19800000 / 3600000 = 5.5.
	 	float rawTimeOffset = (float) zoneOffset / (60*60*1000);
	 	float DSToffset  = (float) dstOffset / (60*60*1000);
	 	float timeoffset = rawTimeOffset + DSToffset;
		// The checkbox only mirrors whether DST is in effect for the calendar's time.
		if (DSToffset > 0)
	 		mDST.setChecked(true);
		else
	 		mDST.setChecked(false);
	 	// Split the magnitude of the offset so fractional negative offsets keep their hour
	 	float absOffset = Math.abs(timeoffset);
	 	// Working on the magnitude keeps -3.5 as 3 h 30 min, shown as "-3:30"; flooring -3.5
	 	// directly would give -4.
	 	double minutes = (absOffset - Math.floor(absOffset)) * 60f;
	 	int offset_h = (int)Math.floor(absOffset);
    	int offset_m = (int)Math.floor(minutes);
    	// If the location is west then the display gets the negative sign
	 	if (timeoffset < 0 ) {
	 		mUTCDisplay.setText("-" + offset_h + ":" + pad(offset_m));
	 	}
	 	else { // add the plus sign 
	 		mUTCDisplay.setText("+" + offset_h + ":" + pad(offset_m));
	 	}
	} 
}
