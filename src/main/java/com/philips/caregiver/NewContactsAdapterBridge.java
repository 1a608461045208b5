/*
 * Builds cursor adapters over the device's contacts. Each overriding method names a content URI, a
 * row layout and the columns to show. build then queries those columns sorted by display name and
 * binds them in order onto the given views.
 */
package com.philips.caregiver;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;

/**
 * Builds the contact list adapters over the device's contacts (ContactsContract).
 */
class NewContactsAdapterBridge extends ContactsAdapterBridge {
	@Override
	ListAdapter buildNameAdapter(Activity activity) {
		return build(activity, ContactsContract.Contacts.CONTENT_URI, android.R.layout.simple_list_item_1,
				new String[] { ContactsContract.Contacts.DISPLAY_NAME }, new int[] { android.R.id.text1 });
	}

	@Override
	ListAdapter buildPhonesAdapter(Activity activity) {
		return build(activity, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, android.R.layout.simple_list_item_2,
				new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
				new int[] { android.R.id.text1, android.R.id.text2 });
	}

	/**
	 * Rows show the e-mail address with the contact's name under it.
	 */
	@Override
	ListAdapter buildEmailAdapter(Activity activity) {
		return build(activity, ContactsContract.CommonDataKinds.Email.CONTENT_URI, android.R.layout.simple_list_item_2,
				new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.Contacts.DISPLAY_NAME },
				new int[] { android.R.id.text1, android.R.id.text2 });
	}

	/**
	 * columns and views pair by index, so columns[i] fills the view views[i]; both arrays must
	 * have the same length.
	 */
	private ListAdapter build(Activity activity, Uri uri, int layout, String[] columns, int[] views) {
		String[] projection = new String[columns.length + 1];
		// A cursor adapter needs an _id column, so _ID goes first and the shown columns follow;
		// for example {ADDRESS, DISPLAY_NAME} becomes {_ID, ADDRESS, DISPLAY_NAME}.
		projection[0] = ContactsContract.Contacts._ID;
		System.arraycopy(columns, 0, projection, 1, columns.length);
		Cursor cursor = activity.getContentResolver().query(uri, projection, null, null,
				ContactsContract.Contacts.DISPLAY_NAME);
		// Flag 0 registers no content observer and no auto-requery, so the list does not refresh
		// when contacts change. The adapter takes over the cursor, which is not closed here.
		return new SimpleCursorAdapter(activity, layout, cursor, columns, views, 0);
	}
}
