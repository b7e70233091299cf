// Stand-in for the analytics library (Google Analytics for Android v2), which no registry serves: it
// sends nothing anywhere and only logs what the app hands it.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	private static final String TAG = "Tracker";

	public void setSampleRate(double sampleRate) {
		Log.i(TAG, "setSampleRate " + sampleRate);
	}

	/**
	 * Only logs its argument, which the main-screen tests read back.
	 */
	public void setCampaign(String campaign) {
		Log.i(TAG, "setCampaign " + campaign);
	}

	public void setReferrer(String referrer) {
		Log.i(TAG, "setReferrer " + referrer);
	}
}
