/*
 * Builds the calendar settings screen from the calendar_preference XML resource. The framework
 * saves the checkbox value itself, so no code here reads or writes it.
 */
package com.philips.caregiver;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Calendar setting shown by CalendarSettings. Its checkbox is stored under "cal_preference" in
 * the default shared preferences, where AddTask, TaskDetail and VolunteerDetail read it.
 */
public class CalSettingsFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.calendar_preference);
	}
}
