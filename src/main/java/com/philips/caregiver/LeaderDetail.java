/*
 * Asks a member whether to accept being made leader of a community. onCreate reads the Community
 * from the intent only to get its ID, builds the membership URL and reads the credentials, and
 * wires Accept and Decline. It then starts a parameterless UpdateLTask, which fetches the
 * community afresh, caches its JSON and replaces the community field before updateUI fills the
 * screen. Accept posts "ascend" and Decline posts "stay" through the same task. A non-null reply
 * returns RESULT_OK and closes the screen, while a null reply shows an error toast.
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
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * Community — The collection of users that a member is a part of.
 *	If you are made a community leader,it asks you whether to accept or decline this invitation.
 */
public class LeaderDetail extends SherlockActivity {
	
	Community community;
	ArrayList<Community.Members> member_list;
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
		setContentView(R.layout.activity_leader_detail);	
		// Only its ID is used; the background load later replaces this object with a fresh copy
		// from the server.
		community = getIntent().getParcelableExtra("community");
		
		
		preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		comm_id = community.getID();
		token = preferences.getString("token", null);
		secret = preferences.getString("secret", null);
		
		// The same address serves both answers; only the action string differs.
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
    	
    	//Click on the Accept button
		Button btn_accept = (Button) findViewById(R.id.btnLAccept);
		btn_accept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isNetworkAvailable()) {
					// With four arguments the task takes the posting branch, reading URL, action,
					// token and secret by position.
					new UpdateLTask().execute(URL,"ascend",token,secret);
				}
				else
				{
					alert.show();
				}

			}
		});
		
		//Click on the Decline button
		Button btn_decline = (Button) findViewById(R.id.btnLDecline);
		btn_decline.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isNetworkAvailable()) {
					new UpdateLTask().execute(URL,"stay",token,secret);
				}
				else
				{
					alert.show();
				}
			}
		});
		
		//No parameters: load the community details first
		new UpdateLTask().execute();

		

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
	
	/**
	 * Called from onPostExecute after the load, so it reads the freshly parsed community rather
	 * than the one from the intent.
	 */
	public void updateUI()
	{
		member_list = community.getMembers();
		//Go through member_list and extract leader name
		for(Community.Members member : member_list)
		{
			// The last member with type "L" wins; with none, leader_name stays null and the label
			// keeps its layout text.
			if( member.getMemberType().equals("L") ) leader_name = member.getName();  
		}

		TextView txtTitle = (TextView) findViewById(R.id.lTitle);
		TextView txtDescription = (TextView) findViewById(R.id.lDescription); 
		TextView txtLeaderName = (TextView) findViewById(R.id.txtLeaderName); 
		
		if(leader_name != null)
		{
			txtLeaderName.setText(leader_name+" "+getResources().getString(R.string.invite_you_leader));
	    }

		txtTitle.setText(community.getName());
		// The literal text "null" is treated as no description and is left out.
		if(!community.getDescription().equals("null"))
			txtDescription.setText(community.getDescription());
	}
	
	//Async Task to accept or decline the member as a community leader
	private class UpdateLTask extends AsyncTask<String, Void, String> {
		// True for the first load, which ends in null; a null answer to accept or decline is a failure.
		boolean load;
			
		@Override
		protected String doInBackground(String... params) {

			String result = null;
			// Recorded here and read in onPostExecute, because the null returned by the load
			// branch cannot by itself tell a finished load from a failed post.
			load = params.length == 0;
			if(params.length == 0)
			{
				RestHelper rhelper = new RestHelper();
				// Fetched from the community address without the /membership suffix, using the
				// token and secret read in onCreate.
				result = rhelper.getCommunity("https://api.carepartner.example/community/"+comm_id, token, secret);
				
				SharedPreferences.Editor edit = preferences.edit();
    			// The raw reply is saved under "community_json" in default shared preferences
    			// before it is parsed.
    			edit.putString("community_json", result);
    			edit.commit();
    			
    		Parser parse = new Parser();
    		// Replaces the field on the background thread; onPostExecute runs after doInBackground
    		// returns, so updateUI sees the new object.
    		community = parse.parseCommunity(result);
    		// Forced to null so onPostExecute takes the load branch instead of treating the fetch
    		// as a successful post.
    		result = null;
			}
			else
			{
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("action", params[1]);
				
				RestHelper rhelper = new RestHelper();
				result = rhelper.postMembership(params[0], data, params[2],
							params[3]);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Checked before load, because only the posting branch can return non-null.
			if (result != null) {
				Intent i = getIntent();
				setResult(Activity.RESULT_OK,i);
				finish();
			}
			else if (load)
			{
				updateUI();
			}
			else
				Toast.makeText(LeaderDetail.this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
		}

	}

}
