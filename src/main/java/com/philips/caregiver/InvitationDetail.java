/*
 * Shows an invitation to join a community and sends the user's answer. onCreate takes the
 * Community from the intent extra and reads the saved token and secret from default shared
 * preferences. It then builds the membership URL from the community ID and fills in the title,
 * description and inviter name. Accept and Decline both run UpdateCTask with the same URL and
 * differ only in the action string. On a non-null reply the task returns RESULT_OK with the
 * original intent to the caller and closes the screen.
 */
package com.philips.caregiver;

import android.app.Activity;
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
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * Community — The collection of users that a member is a part of.
 *	An invitation is sent to a User to inform them that they can participate in a particular
 *	community. They can accept or decline the invitation.
 */
public class InvitationDetail extends SherlockActivity {
	
	Community community;
	ArrayList<Community.Members> member_list;
	/**
	 * Set once in onCreate from comm_id; both buttons post to this same address.
	 */
	private String URL;
	AlertDialog.Builder builder;
	AlertDialog alert;
	SharedPreferences preferences;
	String token, secret;
	int comm_id;
	String leader_name;
	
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
		setContentView(R.layout.activity_invitation_detail);	
		community = getIntent().getParcelableExtra("community");
		member_list = community.getMembers();		
		preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		comm_id = community.getID();
		// Both default to null when nothing is saved under these keys, and are passed to
		// RestHelper as they are.
		token = preferences.getString("token", null);
		secret = preferences.getString("secret", null);
		
		URL = "https://api.carepartner.example/community/"+comm_id+"/membership";
		
		builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.no_internet))
    		.setMessage(getResources().getString(R.string.no_internet_msg))
    		.setCancelable(false)
    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    			}
    		});
    	alert = builder.create();
    	
    	// The leader is the member whose type is "L". If several match, the last one in the list
    	// wins; if none match, leader_name stays null and the inviter label keeps its layout text.
    	for(Community.Members member : member_list)
		{
			if( member.getMemberType().equals("L") ) leader_name = member.getName();  
		}

    	//Click of Accept button
		Button btn_accept = (Button) findViewById(R.id.btnIAccept);
		btn_accept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isNetworkAvailable()) {
					// Arguments are read by position in doInBackground: URL, action, token,
					// secret.
					new UpdateCTask().execute(URL,"accept",token,secret);
				}
				else
				{
					alert.show();
				}
			}
		});
		
		//click of decline button
		Button btn_decline = (Button) findViewById(R.id.btnIDecline);
		btn_decline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					if (isNetworkAvailable()) {
						new UpdateCTask().execute(URL,"decline",token,secret);
					}
					else
					{
						alert.show();
					}
				}
		});

		TextView txtTitle = (TextView) findViewById(R.id.cTitle);
		TextView txtDescription = (TextView) findViewById(R.id.cDescription); 
		TextView txtLeaderName = (TextView) findViewById(R.id.txtInvitedBy); 
		
		
		if(leader_name != null)
		{
			txtLeaderName.setText(leader_name);
	    }

		txtTitle.setText(community.getName());
		// Skips the literal text "null", which would otherwise be shown as the description.
		if(!community.getDescription().equals("null"))
			txtDescription.setText(community.getDescription());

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
	
	//Async Task to accept or decline the invited community.
	private class UpdateCTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {

			String result = null;
			
			HashMap<String, String> data = new HashMap<String, String>();
			// Only the action goes into the form data; the URL and credentials travel as separate
			// arguments.
			data.put("action", params[1]);
			
			RestHelper rhelper = new RestHelper();
			result = rhelper.postMembership(params[0], data, params[2],
						params[3]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null reply leaves the screen open with no message, so the user can press a button
			// again.
			if (result != null) {
				Intent i = getIntent();
				setResult(Activity.RESULT_OK,i);
				finish();
			}
			
		}

	}

}
