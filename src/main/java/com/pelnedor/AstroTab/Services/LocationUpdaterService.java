/*
 * Follows either the device position or a fixed position saved in preferences, turns it into a
 * Toponym in a background AsyncTask, and reports the toponym and its local time offset to one
 * static listener. onCreate must run before any start: it loads preferences, the location helper
 * and the system LocationManager, and starts a background HandlerThread whose Looper receives
 * location callbacks. Each onStartCommand picks the reference date and then either stops updates
 * and looks up the saved coordinates, or registers for updates and looks up the current position.
 * Each start and each new fix launches a fresh GetDistantLocation task, which reads and may write
 * the shared mLatitude and mLongitude.
 */
package com.pelnedor.AstroTab.Services;

import android.app.Service;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.util.TimeUtils;

import java.util.Calendar;
import java.util.Date;

import org.geonames.InsufficientStyleException;
import org.geonames.Toponym;

public class LocationUpdaterService extends Service implements LocationListener{
	
	private final static String TAG = "LocationUpdaterService";
	private final static float LOCATION_DISTANCE = 10000;	// meters
	private final static int LOCATION_INTERVAL = 43200000;	// 12 hours

	/**
	 * Coordinates for the next lookup; the pair (0, 0) means unknown, and the task then asks the
	 * helper for the current position instead.
	 */
	private double mLatitude;
	private double mLongitude;
	/**
	 * True after a start that used the saved coordinates; the next live-tracking start then resets
	 * the coordinates to (0, 0).
	 */
	private boolean isLocationStatic = false;

	private LocationManager mLocationManager = null;
	private cLocationManager mLocationHelper;
	private cPrefsManager preference;
	private Date mDate;
	private Looper mServiceLooper;

	interface OnLocationUpdatedListener {
		public void onLocationUpdated(Toponym toponym, Float offset);
	}
	/**
	 * Static, so one listener serves every instance of the service; setting a new one replaces the
	 * old one.
	 */
	static OnLocationUpdatedListener onLocationUpdatedListener;

	@Override
	public IBinder onBind(Intent intent) {
		// not used
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			// get Date from intent
			mDate = (Date)intent.getSerializableExtra(ZodiaComputeService.DATE_EXTRA);
		} else {
			// The intent is null when the system recreates a sticky service, so the date saved in
			// preferences is used.
			mDate = preference.retreiveDate();
		}
		
		if (mDate == null)
			mDate = new Date();
				
		// In fixed-location mode the coordinates come from preferences as floats, and the device
		// listener is removed.
		if (preference.GetBoolean("LocationMode")) {
			mLatitude = preference.GetFloat("latitude");
			mLongitude = preference.GetFloat("longitude");

			// remove any location listener (GPS or Network)
			removeLocationUpdates();

			// get corresponding toponym
			new GetDistantLocation().execute(mDate.getTime());

			isLocationStatic = true;

		} else {
			// Leaving fixed mode clears the saved coordinates so that the task finds the real
			// position instead of looking up the old fixed place.
			if (isLocationStatic) {
				mLatitude = 0;
				mLongitude = 0;
				requestLocationUpdates();

				// get the current toponym
				new GetDistantLocation().execute(mDate.getTime());

				isLocationStatic = false;
			} else {
				requestLocationUpdates();

				// get the current toponym
				new GetDistantLocation().execute(mDate.getTime());

				isLocationStatic = false;
			}
		}
		
		// auto restart in case of the service is stopped
		if (!isLocationStatic && preference.GetBoolean("ServiceAutoRestart"))			
			return START_STICKY;
		// Only live tracking with the ServiceAutoRestart preference returns START_STICKY; every
		// other start lets the service stay stopped once it is killed.
		return START_NOT_STICKY;
	}


	@Override
	public void onCreate() {
		
		preference = cPrefsManager.getInstance(getApplicationContext());
		mLocationHelper = new cLocationManager(getApplicationContext());
		mLocationManager = (LocationManager)getSystemService(Service.LOCATION_SERVICE);
		
	    // Start up a separate background-priority thread so that location
        // callbacks are not delivered on the main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread has to be started before getLooper returns its Looper.
        thread.start();
     
        // Get the HandlerThread's Looper, used for location updates
        mServiceLooper = thread.getLooper();
	}
	
	/**
	 * Uses the best enabled provider for an empty Criteria, with updates no more often than every
	 * 12 hours or 10 km. Any failure, including a missing provider, is logged and leaves no
	 * listener registered.
	 */
	private void requestLocationUpdates() {
		try {
			Criteria mCriteria = new Criteria();
			String mProvider = mLocationManager.getBestProvider(mCriteria, true);
			mLocationManager.requestLocationUpdates(mProvider, LOCATION_INTERVAL, LOCATION_DISTANCE, this, mServiceLooper);
		} catch (SecurityException ex) {
			Log.i(TAG, "fail to request location update, ignore", ex);
		} catch (IllegalArgumentException ex) {
			Log.d(TAG, "provider does not exist " + ex.getMessage());
		}catch (RuntimeException e) {
			Log.e(TAG, "no looper thread ");
		}
	}

	private void removeLocationUpdates() {
		if (mLocationManager != null) {
			try {
				mLocationManager.removeUpdates(this);
			} catch (Exception ex) {
				Log.i(TAG, "fail to remove location listeners, ignore", ex);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// stop listener
		removeLocationUpdates();
		// Ends the HandlerThread started in onCreate, so no more callbacks arrive after
		// destruction.
		mServiceLooper.quit();
	}

	/* LocationListener */
	
	/**
	 * New location
	 */
	@Override
	public void onLocationChanged(Location currentLocation) {

		// Runs on the HandlerThread Looper; the new coordinates feed the lookup for the date set
		// by the last start.
		mLatitude = currentLocation.getLatitude();
		mLongitude = currentLocation.getLongitude();

		new GetDistantLocation().execute(mDate.getTime());
	}
	

	/**
	 * New location provider status
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		String statusStr = "unknown";

		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			statusStr = "out of service";
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			statusStr = "temporarily unavailable";
			break;
		case LocationProvider.AVAILABLE:
			statusStr = "available";
			break;
		}
		Log.i(TAG, "location provider " + provider + " is now " + statusStr);
	}

	/**
	 * New location provider available
	 */
	@Override
	public void onProviderEnabled(String provider) {		
		// Registering again lets getBestProvider choose from the providers that are enabled now.
		removeLocationUpdates();
		requestLocationUpdates();
	}

	/**
	 * No new location provider available
	 */
	@Override
	public void onProviderDisabled(String provider) {
		removeLocationUpdates();
		requestLocationUpdates();
	}

	/**
	 * Get remote data
	 *
	 */
	private class GetDistantLocation extends AsyncTask<Long, Void, Float> {

		/**
		 * Field initializers run when the task is constructed, so each task works on a snapshot of
		 * the service coordinates taken at that moment.
		 */
		private double mTaskLatitude = mLatitude;
		private double mTaskLongitude = mLongitude;
		private Toponym mTaskToponym;

		@Override
		protected void onPreExecute() {
		}

		/**
		 * The Long argument is the reference date in epoch milliseconds; only its first element is
		 * used. The result is the local time offset, which stays 0 when it cannot be found.
		 */
		@Override 
		protected Float doInBackground(Long... mDate) {
			
			// use the last location if available from service
			if (!(mTaskLatitude == 0 && mTaskLongitude == 0)) {

				mTaskToponym = mLocationHelper.getLocation (mTaskLatitude, mTaskLongitude);
				
			} else {
				
				// get current location
				mTaskToponym = mLocationHelper.getLocation (mLocationManager);				
				// The helper leaves the position it found in its fields; they are copied back into
				// the service so that later tasks reuse them. This write happens on the background
				// thread.
				mTaskLatitude = mLocationHelper.latitude;
				mTaskLongitude = mLocationHelper.longitude;
				mLatitude = mTaskLatitude;
				mLongitude = mTaskLongitude;
			}
			
			float fOffset = 0f;
			if (mTaskToponym == null) {
				
				// The epoch milliseconds go through a Julian date into a calendar in the timeZone
				// preference, and the offset is then taken from that calendar instead of from a
				// place.
				Calendar cal = TimeUtils.getGregorianCalendar(TimeUtils.getJulianDate(mDate[0]), 
															  preference.GetString("timeZone"));
				
				// location unknown, build fake toponym to be able to feed the latitude / longitude value
				mTaskToponym = new Toponym();
				mTaskToponym.setLatitude(mTaskLatitude);
				mTaskToponym.setLongitude(mTaskLongitude);
				fOffset = TimeUtils.GetLocalTimeOffset(cal, false);
				Log.w(TAG, "no toponym found, build one from lat/lon : " + mTaskToponym.toString());
				
				// publishProgress makes onProgressUpdate show the error toast on the main thread
				// while this method continues.
				publishProgress();

			} else {				
				
				Log.i(TAG, "toponym found : " + mTaskToponym.toString());
				
				// get local time corresponding to this location
				try {
					// If the toponym lacks the required data, InsufficientStyleException is
					// printed and the offset stays 0.
					fOffset = TimeUtils.GetLocalTimeOffset(mTaskToponym, new Date(mDate[0]));	
				} catch (InsufficientStyleException e) {
					e.printStackTrace();
				}
			}
			return fOffset;
		}

		@Override
		protected void onProgressUpdate(Void... values) {

			Toast toast1 = Toast.makeText(getBaseContext(), 
										  getBaseContext().getString(R.string.get_location_error), 
										  Toast.LENGTH_LONG);
			toast1.show();
		}

		@Override
		protected void onPostExecute(Float fOffset) {

			// Runs on the main thread; mTaskToponym is never null at this point.
			OnLocationUpdated(mTaskToponym, fOffset);
		}
	}
	
	/**
	 * Does nothing when no listener is set.
	 */
	private void OnLocationUpdated(Toponym mToponym, Float fOffset) {
		if (onLocationUpdatedListener != null)
			onLocationUpdatedListener.onLocationUpdated(mToponym, fOffset);	
	}
	
	public static void setLocationUpdatedListener(OnLocationUpdatedListener listener) {
		onLocationUpdatedListener = listener;
	}	
}
