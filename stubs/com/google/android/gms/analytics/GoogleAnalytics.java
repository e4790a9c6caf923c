/*
 * Stand-in for Google Analytics (Play Services), which no registry serves and no analytics service
 * backs on this host. It hands out trackers that record nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) sInstance = new GoogleAnalytics();
		return sInstance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}

	public void dispatchLocalHits() {
		// No hits are held, so there is nothing to send.
	}
}
