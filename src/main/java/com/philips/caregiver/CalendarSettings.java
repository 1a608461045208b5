/*
 * Shows the calendar preference screen, using the preference XML directly before Honeycomb and a
 * CalSettingsFragment from Honeycomb on, with a FlurryAgent analytics session opened in onStart
 * and closed in onStop.
 */
package com.philips.caregiver;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.flurry.android.FlurryAgent;

public class CalendarSettings extends PreferenceActivity {
	
    @Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

    @SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cal_setting_activity);
        // The pre-Honeycomb path loads the preferences into this activity itself; newer releases
        // put the fragment into the root content container instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            addPreferencesFromResource(R.xml.calendar_preference);
        } else {
            // Display the fragment as the main content.
        	getFragmentManager().beginTransaction().replace(android.R.id.content, new CalSettingsFragment()).commit();
        }
    }
}
