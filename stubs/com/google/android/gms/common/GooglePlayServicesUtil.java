/*
 * Stand-in for Google Play Services' GooglePlayServicesUtil, which no registry serves. Play Services
 * is not on this host, and this says so.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SERVICE_MISSING;
	}
}
