/*
 * A singleton wrapper around a Google Analytics Tracker. It picks the property ID by a
 * package-name substring, turns on automatic activity tracking, and on first run clears the
 * firstRun preference. Events and page views run in AsyncTasks so UI-thread callers do not wait,
 * and failures are logged rather than thrown. If getInstance gets a null context before any
 * instance exists, it returns a no-op subclass and caches nothing, so a later call with a real
 * context still creates the singleton.
 */
package com.pelnedor.AstroTab.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelnedor.AstroTab.Services.cPrefsManager;

public class AnalyticsUtils {
    
    private static final boolean ANALYTICS_ENABLED = true;
    private static final String TAG = "AnalyticsUtils";
    private static final String FIRST_RUN_KEY = "firstRun";

    private static final String DEV = "UA-00000000-1" ;
    private static final String FREE = "UA-00000000-2";
    private static final String FULL = "UA-00000000-3";
    private static AnalyticsUtils sInstance;
    /**
     * Built with a null context, so all its fields stay null. Its overrides keep trackEvent and
     * trackPageView from touching the missing tracker.
     */
    private static AnalyticsUtils sEmptyAnalyticsUtils = new AnalyticsUtils(null) {
        @Override
        public void trackEvent(String category, String action, String label, int value) {
            //NO-OP
        }

        @Override
        public void trackPageView(String path) {
            //NO-OP
        }
    };

    private GoogleAnalytics ga_instance;
	private Tracker mTracker;
	private Context mApplicationContext;
	
	private static final int VISITOR_SCOPE = 1;
	
	//PUBLIC ACCESSORS
    public static AnalyticsUtils getInstance(Context context) {
        if (sInstance == null) {
            if (context == null) {
                return sEmptyAnalyticsUtils;
            }
            sInstance = new AnalyticsUtils(context);
        }
        return sInstance;
    }

    //Constructor
	private AnalyticsUtils(Context context) {
		  if (context != null) {
			  mApplicationContext = context.getApplicationContext();
			  ga_instance = GoogleAnalytics.getInstance(context) ;		
	    
			  // The checks run in order, so a package name containing both "Dev" and "free" gets
			  // DEV. A name matching neither substring gets FULL.
			  if(mApplicationContext.getPackageName().contains("Dev"))
				  mTracker = ga_instance.newTracker(DEV);
			  else if(mApplicationContext.getPackageName().contains("free"))
				  mTracker = ga_instance.newTracker(FREE);				  
			  else
				  mTracker = ga_instance.newTracker(FULL);
			  
			  if (ANALYTICS_ENABLED){
				  
				  Log.d(TAG, "Initializing Analytics");
				  
				  cPrefsManager preference = cPrefsManager.getInstance(mApplicationContext);
				  
				  boolean firstRun = preference.GetBoolean(FIRST_RUN_KEY);
				  
				  mTracker.enableAutoActivityTracking(true);
				  
				  // The flag is written back as false inside this branch, so the first-run path
				  // runs only until that preference is stored.
				  if (firstRun) {
					   Log.d(TAG,"Analytics firstRun");
					   
					   String android_relver = Integer.toString(android.os.Build.VERSION.SDK_INT);
					   String device_model = android.os.Build.MODEL;
					   
					   preference.SetPreference(FIRST_RUN_KEY, false);
				   }
			  }
		  }
	}
	/**
	 * Pushes any hits still queued locally. For the no-op instance nothing happens, because it has
	 * no GoogleAnalytics object.
	 */
	public void closeInstance(){
		
		if (ga_instance != null)
			ga_instance.dispatchLocalHits();
    
	}

	public void trackEvent(final String category, final String action, final String label, final int value) {
			
			// The parameters are final so the anonymous task can capture them. Any exception from
			// send is caught and logged, so a failed hit never reaches the caller.
			new AsyncTask<Void, Void, Void>() {
	            @Override
	            protected Void doInBackground(Void... params) {
	                try {
	            				mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
	            				Log.d(TAG,"AstroTab Analytics trackEvent: "+category + " / " +action + " / " +label + " / " +value);
	            			} 
	                catch (Exception e) {
	                    Log.w(TAG,"AstroTab Analytics trackEvent error: "+category + " / " +action + " / " +label + " / " +value, e);
	                   }
	                return null;
	            }
	        }.execute( new Void[]{});
	}
	/**
	 * Sets the current page on the tracker
	 *
	 * @param path is typically the name of the view/screen.
	 */
	public void trackPageView(final String path) {
		
		// Only sets the page field on the tracker; no hit is sent here, so the page applies to
		// hits sent afterwards.
		new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
					mTracker.setPage(path);
					Log.d(TAG,"AstroTab Analytics trackPageView: "+path);
				}catch (Exception e) {
					Log.w(TAG,"AstroTab Analytics trackPageView error: "+path, e);
                }
                return null;
            }
        }.execute( new Void[]{});
	}

}
