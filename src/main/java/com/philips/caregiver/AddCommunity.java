/*
 * Lets the user create a community or edit one by sending its name and description to a REST
 * endpoint. onCreate reads an optional "edit" flag and the Parcelable community from the intent,
 * builds the edit URL from its ID, and loads the stored token and secret. The button handler
 * checks that the name is non-empty and that a network is up, then starts AddCommunityTask, which
 * posts in the background and parses the reply into a Community. On success, an edit hands the
 * updated community back through setResult, and a creation saves its ID as the current community
 * and goes to Home.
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
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;

public class AddCommunity extends SherlockActivity {
	
	String token;
	String secret;
	SharedPreferences preferences;
	AlertDialog.Builder builder;
	AlertDialog alert;
	/**
	 * Toast text chosen by the button handler before the task starts; onPostExecute shows it once
	 * the reply parses.
	 */
	String action;
	Community community;
	boolean edit;
	int comm_id;
	private static final String ADD_URL = "https://api.caregiver.example/community/new";
	/**
	 * Set in onCreate from the edited community's ID, so ID 42 gives the community path followed
	 * by /42; it stays null when the intent has no extras.
	 */
	private static String EDIT_URL;

	Button btnCreate;
	ProgressBar spinner;
	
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
	    setContentView(R.layout.activity_add_community);
	   	
	    // Extras mean a community was passed in; getBoolean returns false for a missing "edit"
	    // key, so such a launch still creates rather than edits.
	    if(this.getIntent().getExtras()!=null)
		{
			edit = this.getIntent().getExtras().getBoolean("edit");
			community = this.getIntent().getParcelableExtra("community");
			comm_id = community.getID();
			EDIT_URL = "https://api.caregiver.example/community/" + comm_id;
		}

		btnCreate = (Button) findViewById(R.id.btnCreate);
	    
	    
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		token = preferences.getString("token", null);
		secret = preferences.getString("secret", null);
		
		builder = new AlertDialog.Builder(this);
		// One builder is reused for every error dialog; setCancelable(false) means only the OK
		// button, which does nothing else, closes it.
		builder.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
								}
		});
		
		 btnCreate.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					EditText name = (EditText) findViewById(R.id.txtCommName);
					EditText description = (EditText) findViewById(R.id.txtCommDescription);
					
					// An empty name stops here with an error dialog; the description may be empty.
					if(name.length()==0)
					{
						builder.setTitle(getResources().getString(R.string.error));
						builder.setMessage(getResources().getString(R.string.create_error));
						alert = builder.create();
						alert.show();
					}
					else
					{
						String comm_name = name.getText().toString();
						String comm_description = description.getText().toString();
				
						if(isNetworkAvailable())
						{
							if(edit)
							{
								action = getResources().getString(R.string.community_updated);
								// Arguments are positional (URL, name, description, token, secret)
								// and doInBackground reads them as params[0] to params[4].
								new AddCommunityTask().execute(EDIT_URL, comm_name, comm_description, token, secret);
							}
							else
							{
								// Closes the screen held in CreateCommunity.exit, when one is set,
								// before the creation request starts.
								if(CreateCommunity.exit!=null)
								{
									CreateCommunity.exit.finish();
								}
								action = getResources().getString(R.string.community_added);
								new AddCommunityTask().execute(ADD_URL, comm_name, comm_description, token, secret);
							}
						}
						else{
							
							builder.setTitle(getResources().getString(R.string.no_internet));
							builder.setMessage(getResources().getString(R.string.no_internet_msg));
							alert = builder.create();
							alert.show();
						}
					}
				}
			 });
		
		// In edit mode the title and button label change, and the form starts from the community's
		// current values.
		if(edit)
		{
			getSupportActionBar().setTitle(getResources().getString(R.string.edit_comm));
			btnCreate.setText(getResources().getString(R.string.save));
			fillEditComm();
		}
	}
	
	public void fillEditComm() {
		EditText commName = (EditText) findViewById(R.id.txtCommName);
		EditText commDescription = (EditText) findViewById(R.id.txtCommDescription);

		commName.setText(community.getName());
		commDescription.setText(community.getDescription());
	}
	

	private class AddCommunityTask extends AsyncTask <String, Void, Community>{

		@Override
		protected Community doInBackground(String... params) {
			RestHelper rhelper = new RestHelper();
			// Runs off the UI thread; a null Community from the parser reaches onPostExecute,
			// which then does nothing and leaves the form open.
			String result = rhelper.postCommunity(params[0], params[1], params[2], params[3], params[4]);
	
			Parser parse = new Parser();
			Community comm = parse.parseCommunity(result);

			return comm;
		}
		
		@Override
		 protected void onPostExecute(Community comm) {
			
			if(comm!=null)
			{
				Toast.makeText(AddCommunity.this, ""+action, Toast.LENGTH_SHORT).show();
				if(edit)
				{
					// The launching intent is reused as the result, with the community replaced by
					// the server's copy, so the caller gets the saved values.
					Intent i = getIntent();
					// The reply does not hold the viewer's member type, so the edited one's is kept.
					comm.setMemberType(community.getMemberType());
					i.putExtra("community", comm);
					setResult(RESULT_OK, i);
					finish();
				}
				else
					setCommunity(comm);
			}
	 
	 	}
	 }
	
	private void setCommunity(Community comm){
		
		// Saves the new community's ID under community_id, the key AddTask reads to decide which
		// community new tasks go to; commit writes it before Home starts.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt("community_id", comm.getID());
		edit.commit();	
		
		
		Intent goHome = new Intent(AddCommunity.this, Home.class);
		// CLEAR_TOP closes any screens above an existing Home in the back stack instead of
		// stacking another Home on top.
		goHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goHome);
		finish();
		
	}
	
	/**
	 * True when either Wi-Fi or mobile data reports connected; other network types are not
	 * checked.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // either network type may be absent on the device
        return  (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
	}
	
}
