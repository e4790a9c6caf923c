/*
 * Screen for picking a date and time, with two tabs that edit one shared static Date. When its
 * view is created, each tab fragment copies that Date into its own Calendar. As the user changes
 * the picker, the fragment sets only its own fields and writes the whole moment back. OK sends the
 * shared Date to ZodiaComputeService with the window flag, Reset sends the current time instead,
 * and Cancel just closes. onCreate must set the static Date before the tabs build their views,
 * because the fragments read it there.
 */
package com.pelnedor.AstroTab.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.util.UIUtils;

import java.util.Calendar;
import java.util.Date;

public class TimeDatePicker extends FragmentActivity {
	private FragmentTabHost mTabHost;
	/**
	 * Static so the nested fragments can reach it: FragmentTabHost creates them by class with null
	 * arguments.
	 */
	private static Date date;
	
	public static class DatePicker extends Fragment implements android.widget.DatePicker.OnDateChangedListener {
		private Calendar cal;
		private android.widget.DatePicker mDatePicker;

		public static Fragment newInstance() {
			return new DatePicker();
		}

        @SuppressLint("NewApi")
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
            // Without a container no view is built, and null is returned.
            LinearLayout root = container == null ? null : new LinearLayout(getActivity());
            if (root != null){
            	// Seeded from the shared Date each time the view is created, so switching tabs
            	// picks up a change made in the other tab.
            	cal = Calendar.getInstance();
                cal.setTime(date);
                
            	mDatePicker = new android.widget.DatePicker(getActivity());
            	// Month is 0-based in both Calendar and DatePicker, so it passes through without
            	// an offset.
            	mDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this);
            	if (UIUtils.isHoneycomb()) mDatePicker.setCalendarViewShown(false);
            	mDatePicker.setPadding(0, 30, 0, 30);
            	root.setGravity(Gravity.CENTER);
            	root.addView(mDatePicker);
            }
            return root;
        }

		@Override
		public void onDateChanged(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Only the date fields change and the hour and minute from the seed are kept. For
            // example, a seed of 3 March 14:30 with 5 April picked gives 5 April 14:30.
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            date = cal.getTime();
		} 
    }
	
	public static class TimePicker extends Fragment implements android.widget.TimePicker.OnTimeChangedListener {
		private Calendar cal;
		private android.widget.TimePicker mTimePicker;

		public static Fragment newInstance() {
			return new TimePicker();
		}

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
            LinearLayout root = container == null ? null : new LinearLayout(getActivity());
            if (root != null){
            	cal = Calendar.getInstance();
                cal.setTime(date);
                
            	mTimePicker = new android.widget.TimePicker(getActivity());
            	// In 24-hour mode HOUR_OF_DAY (0 to 23) maps straight onto the picker.
            	mTimePicker.setIs24HourView(true);
            	mTimePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            	mTimePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
            	mTimePicker.setOnTimeChangedListener(this);
            	mTimePicker.setPadding(0, 30, 0, 30);
            	root.setGravity(Gravity.CENTER);
            	root.addView(mTimePicker);
            }
            return root;
        }

		@Override
		public void onTimeChanged(android.widget.TimePicker view, int hourOfDay, int minute) {
            // Seconds and milliseconds keep the values they had in the seed.
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);
            date = cal.getTime();
		} 
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.time_date_picker);
        
        /* On pre-Honeycomb devices, override the dialog size */
        if (!UIUtils.isHoneycomb()) getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		/* Prepare the intent that will start the ZodiaCompute Service for computations */
		final Intent intentZodiaComputeService = new Intent(this, ZodiaComputeService.class);

        /* tells ZodiaCompute service when the picker is being used */
		intentZodiaComputeService.putExtra(ZodiaComputeService.WINDOW_EXTRA, true);

		/* Set up TabHost */
		if (savedInstanceState == null || date == null) date = ZodiaComputeService.getDate();
		mTabHost = (FragmentTabHost)findViewById(R.id.tabhost);

        // setup must run before addTab.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        
        // Tabs get no arguments and read the static Date instead.
        mTabHost.addTab(mTabHost.newTabSpec("date").setIndicator(getString(R.string.transit_date)),
        		DatePicker.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("time").setIndicator(getString(R.string.transit_time)),
        		TimePicker.class, null);

		/* Set up button controls and listeners */
		Button okbutton = (Button) findViewById(R.id.okButton);
		okbutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each press writes DATE_EXTRA again on the same intent, then the activity closes.
				startService(intentZodiaComputeService.putExtra(ZodiaComputeService.DATE_EXTRA, date));
				finish();
			}
		});
		
		Button cancelbutton = (Button) findViewById(R.id.cancelButton);
		cancelbutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		Button resetbutton = (Button) findViewById(R.id.resetButton);
		resetbutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Reset sends the current system time for computation at once, without showing it
				// in the pickers.
				date = new Date();
				startService(intentZodiaComputeService.putExtra(ZodiaComputeService.DATE_EXTRA, date));
				finish();
			}
			
		});	
	}
}
