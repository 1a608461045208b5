/*
 * Shows the device's e-mail contacts through the adapter built by ContactsAdapterBridge.INSTANCE.
 * On a tap, it reads the row's name and address from the cursor behind it and starts InviteEmail,
 * passing along the community this screen was opened with.
 */
package com.philips.caregiver;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.flurry.android.FlurryAgent;

/**
 * Lists the e-mail addresses of the device's contacts. Tapping one opens InviteEmail prefilled
 * with that contact's name and address.
 */
public class ContactList extends SherlockListActivity {
	/**
	 * Read from the "community" extra in onCreate and passed on unchanged to InviteEmail.
	 */
	Community community;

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
		community = getIntent().getParcelableExtra("community");
		setListAdapter(ContactsAdapterBridge.INSTANCE.buildEmailAdapter(this));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The cast relies on the adapter being a cursor adapter, whose getItem returns the cursor
		// moved to the tapped row, so the column reads below take that contact's values.
		Cursor contact = (Cursor) getListAdapter().getItem(position);
		Intent invite = new Intent(this, InviteEmail.class);
		invite.putExtra("community", community);
		invite.putExtra("invitee_name",
				contact.getString(contact.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
		invite.putExtra("invitee_email",
				contact.getString(contact.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)));
		startActivity(invite);
	}
}
