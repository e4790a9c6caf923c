/*
 * Stand-in for a Google Analytics tracker (Play Services), which no registry serves and no
 * analytics service backs on this host. Hits and pages are dropped, not recorded or sent.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	Tracker() {
	}

	public void enableAutoActivityTracking(boolean enabled) {
	}

	public void setPage(String page) {
	}

	public void send(Map<String, String> hit) {
	}
}
