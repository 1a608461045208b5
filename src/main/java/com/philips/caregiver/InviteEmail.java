/*
 * Invites someone by email to a community. onCreate reads the Community plus an optional invitee
 * name and email from the intent, completes the membership URL, pre-fills the email field and
 * labels, and wires the Invite button. A click rejects an empty field and checks connectivity.
 * Otherwise it runs InviteTask, which posts an "invite" action with the address through RestHelper
 * and, on a non-null reply, toasts a confirmation and closes. A single AlertDialog.Builder is
 * shared, and it is retitled for each case before each dialog is created.
 */
package com.philips.caregiver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class InviteEmail extends SherlockActivity {

	TextView comm_name, name_title, invitee_name;
	AlertDialog.Builder builder;
	AlertDialog alert;
	ProgressBar spinner;
	EditText email;
	String inv_email, inv_name;
	Community community;
	
	SharedPreferences preferences;
	String token, secret;
	
	//Base URL; the community ID and "/membership" are appended in onCreate
	private String URL = "https://api.carepartner.example/community/";
	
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
		setContentView(R.layout.activity_invite_email);
		community = getIntent().getParcelableExtra("community");
		// Both extras are optional: InviteMembers starts this screen with only the community, so
		// both come back null on that path.
		inv_name = getIntent().getExtras().getString("invitee_name");	
		inv_email = getIntent().getExtras().getString("invitee_email");	
		// Completes the address once per activity instance; for example, ID 42 gives
		// ".../community/42/membership".
		URL = URL+community.getID()+"/membership";
		Button btnInvite = (Button) findViewById(R.id.btnInvite);
		
		preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		token = preferences.getString("token", null);
		secret = preferences.getString("secret", null);
		
		// Configured with the no-network text, but no dialog is created here; the click handler
		// resets the title and message and calls create each time.
		builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.no_internet))
    		.setMessage(getResources().getString(R.string.no_internet_msg))
    		.setCancelable(false)
    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    			}
    		});
		
		email = (EditText) findViewById(R.id.txtInviteEmail);
		if(inv_email != null)
		{
			email.setText(inv_email);
		}
		comm_name = (TextView) findViewById(R.id.lblCommValue);
		name_title = (TextView) findViewById(R.id.lblNameTitle);
		invitee_name = (TextView) findViewById(R.id.lblNameValue);
		
		comm_name.setText(community.getName());
		// The name label only gets its title when a name was supplied; the value view is set
		// either way.
		if(inv_name != null)
		{
			name_title.setText(getResources().getString(R.string.fullname)+" : ");
		}
		invitee_name.setText(inv_name);
		
		btnInvite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// length() counts the field's characters, so only a completely empty field is
				// rejected and any other text is sent as the address.
				if (email.length() == 0) {
					builder.setTitle(getResources().getString(R.string.required));
					builder.setMessage(getResources().getString(R.string.error_password_required));
					alert = builder.create();
					alert.show();
				} else {
					String member_email = email.getText().toString();
					if (isNetworkAvailable()) {
						// Argument order is URL, action, email, token, secret, matching the
						// indexes read in doInBackground.
						new InviteTask().execute(URL,"invite",member_email,token,secret);
					}
					else
					{
						builder.setTitle(getResources().getString(R.string.no_internet));
						builder.setMessage(getResources().getString(R.string.no_internet_msg));
						alert = builder.create();
						alert.show();
					}
				}

			}
		});
		
	}

	/**
	 * Saves the community ID under "community_id" in default shared preferences, opens Home, and
	 * finishes so Back does not return here. commit writes synchronously, so the value is stored
	 * before Home starts.
	 */
	private void setInvite(Community comm) {
		
		preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		SharedPreferences.Editor edit = preferences.edit();

		edit.putInt("community_id", comm.getID());

		edit.commit();

		Intent goHome = new Intent(this, Home.class);

		startActivity(goHome);
		
		finish();
	}
	
	//Check if device has network connection or not
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return (wifi != null && wifi.isConnected())
				|| (mobile != null && mobile.isConnected());
	}
	
	//Async Task to invite the member by email to the community.
	private class InviteTask extends AsyncTask<String, Void, String> {
			
		@Override
		protected String doInBackground(String... params) {

			String result = null;
			
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("action", params[1]);
			data.put("email", params[2]);

			RestHelper rhelper = new RestHelper();
			result = rhelper.postMembership(params[0], data, params[3],params[4]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null reply shows nothing and keeps the screen open for another try.
			if (result != null) {
				Toast.makeText(InviteEmail.this, getResources().getString(R.string.invited),
						Toast.LENGTH_SHORT).show();
				finish();
			}
			
		}

	}
	

}
