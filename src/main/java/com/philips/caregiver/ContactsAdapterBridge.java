/*
 * Declares three adapter builders that each take an activity; INSTANCE is created once when the
 * class loads and is always a NewContactsAdapterBridge.
 */
package com.philips.caregiver;

import android.app.Activity;
import android.widget.ListAdapter;

abstract class ContactsAdapterBridge {
	abstract ListAdapter buildNameAdapter(Activity activity);
	abstract ListAdapter buildPhonesAdapter(Activity activity);
	abstract ListAdapter buildEmailAdapter(Activity activity);
	static public final ContactsAdapterBridge INSTANCE = buildBridge();
	
	private static ContactsAdapterBridge buildBridge() {
		return new NewContactsAdapterBridge();
	}
}
