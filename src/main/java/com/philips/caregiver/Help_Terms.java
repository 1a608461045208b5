/*
 * Displays the fixed terms layout and keeps an analytics session open while the screen is visible.
 * It takes no intent extras and returns no result.
 */
package com.philips.caregiver;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;

/**
 * Shows the terms of use, opened from the link in Signup's terms text.
 */
public class Help_Terms extends SherlockActivity {
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_terms);
	}
}
