/*
 * A lazily created singleton that fetches the advertising ID and the limit-ad-tracking flag on a
 * background thread, but only when Google Play services report SUCCESS. The results are kept in
 * volatile fields. Until that thread finishes, or if it fails, the ID stays null and handleViewAd
 * hides the ad view. Once the ID is set, the view loads a freshly built request and is shown.
 */
package com.pelnedor.AstroTab.util;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public class AdManager  {
	public static final String TAG=AdManager.class.getSimpleName();
	
    /**
     * These fields are volatile because the worker thread writes them while UI-thread callers read
     * them.
     */
    private volatile String id = null;
    private volatile boolean isLAT = false;

    private Context mContext = null;

    //handle singleton
    private static AdManager sInstance;
    private AdManager(Context context) {
        // Keeps only the application context, so the singleton does not hold on to an activity.
        mContext = context.getApplicationContext();
        
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS) {
        	// getAdvertisingIdInfo blocks while it contacts Play services, so it runs off the
        	// calling thread.
        	new Thread(new Runnable() {
                public void run() {
                	getIdThread();
                }
        	}).start();

        }
        else{
        	Log.w(TAG,"google play services not available");
        }
    }

    public static AdManager getInstance(Context context) {
        // The context is used only on first creation; later callers' contexts are ignored.
        if (sInstance == null) {
            sInstance = new AdManager(context);
        }
        return sInstance;
    }

    public void getIdThread() {
        AdvertisingIdClient.Info adInfo = null;
        // Every caught failure is swallowed, leaving adInfo null so the else branch below logs it.
        try {
        	Log.v(TAG,"try getting AdvertisingInfo");
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
            Log.v(TAG,"got it!!!");
            
        } catch (IOException exception) {
            // Unrecoverable error connecting to Google Play services.
        } catch (GooglePlayServicesNotAvailableException exception) {
            // Google Play services is not available entirely.
        } catch (GooglePlayServicesRepairableException exception) {
            // Encountered a recoverable error connecting to Google Play services. 
        } catch (IllegalStateException exception) {
            
        }

        if (adInfo != null) {
            id = adInfo.getId();
            isLAT = adInfo.isLimitAdTrackingEnabled();
            Log.v(TAG, "id : " + id + " | isLAT enabled : " + isLAT);
        } else {
            Log.w(TAG, "adInfo is null");
        }

    }

    public String getAdvertisingId() {
        return id;
    }

    public boolean isLimitAdTrackingEnabled() {
        return isLAT;
    }

    /**
     * Returns true in every case; the view's visibility shows whether an ad was requested.
     */
    public boolean handleViewAd(AdView view) {
    	AdRequest adRequest = new AdRequest.Builder().build();
    	
    	if (id != null ) {
    		if (!(view.getAdUnitId() != null)){
    			view.setAdUnitId(id);
    		}
            view.loadAd(adRequest);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
        return true;
    }

}
