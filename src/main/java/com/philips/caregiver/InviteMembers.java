/*
 * Menu screen for inviting people to a community. It shows the community's name and offers two
 * routes: picking from the contact list or typing an email. Each route starts its own screen and
 * passes on the same Community under the "community" extra. Flurry sessions are tied to onStart
 * and onStop.
 */
package com.philips.caregiver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;

public class InviteMembers extends SherlockActivity {

	Button btnContacts, btnEmail;
	TextView commName;
	Community community;
	SharedPreferences preferences;
	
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
		setContentView(R.layout.activity_invite_members);
        
		// Read once from the intent and forwarded unchanged to whichever screen the user picks.
		community = getIntent().getParcelableExtra("community");
		btnContacts = (Button) findViewById(R.id.btnContactList);
		btnEmail = (Button) findViewById(R.id.btnEnterEmail);
		
		btnContacts.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent contact_list = new Intent(InviteMembers.this, ContactList.class);
				contact_list.putExtra("community", community);
				startActivity(contact_list);
			}
		});
		
		btnEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent invite_email = new Intent(InviteMembers.this, InviteEmail.class);
				// Only the community is sent, so InviteEmail opens with an empty email field and
				// no invitee name.
				invite_email.putExtra("community", community);
				startActivity(invite_email);
				
			}
		});
		
		commName = (TextView) findViewById(R.id.lblCommValue);
	    commName.setText(community.getName());
		
	}

}
