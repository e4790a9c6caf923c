/*
 * Stand-in for Google Play Services' AdRequest, which no registry serves and no ad service backs on
 * this host. It carries nothing; an AdView given it loads no ad.
 */
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
