/*
 * Runs the sign-in screen. A click checks that Wi‑Fi or mobile data is connected, shows the
 * spinner and runs LoginTask in the background with the entered credentials and the device
 * language. The task stores the raw response and parses it. setHome then writes the user's
 * identity and tokens to the default shared preferences and routes the user. A temporary password
 * leads to Signup in edit/reset mode. Otherwise the user goes to CommunityList if they have
 * communities, or to CreateCommunity if not. Each route finishes this activity.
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
import android.widget.EditText;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Login extends SherlockActivity {
	SharedPreferences preferences;
	/**
	 * Public static handle on this activity, assigned in onCreate so code outside the class can
	 * reach the current login screen.
	 */
	public static Activity exit;
	
	AlertDialog term_alert;
	AlertDialog.Builder term_builder;
	
	ProgressBar spinner;

	
	/**
	 * Only Wi‑Fi and mobile are checked, so any other transport counts as offline. getNetworkInfo
	 * returns null on a device without that radio, which is why both results are null-checked
	 * before isConnected.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager)
	    		getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);	    
		
		if((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected()))
			return true;
		else
			return false;
	}

	
	/**
	 * Unpacks the map built by Parser.parseLogin. The casts throw if a value has another type.
	 * Unboxing "id" throws if that key is absent.
	 */
	private void setHome(HashMap<String,Object> result){
		String email = (String) result.get("email");  
		String name = (String) result.get("name");
		int id = (Integer) result.get("id");
		String oAuth_token = (String) result.get("token");  
		String oAuth_secret = (String) result.get("secret");
		ArrayList<Community> comm_list = (ArrayList<Community>) result.get("community_list");
		ArrayList<AllTask.VolunteerRequests> vrequests = (ArrayList<AllTask.VolunteerRequests>) result.get("volunteer_list");
		
		// Defaults to 0 when the key is absent, so only an explicit value of 1 takes the reset
		// path below.
		int temp_password = 0;
		
		if(result.get("temp_password") != null)
			temp_password = (Integer) result.get("temp_password");

		SharedPreferences.Editor edit = preferences.edit();
        edit.putString("username", email);
        edit.putString("name", name);
        edit.putInt("user_id", id);
        edit.putString("token", oAuth_token);
        edit.putString("secret", oAuth_secret);
        // commit writes synchronously, so the next activity can read the username, id and tokens
        // as soon as it starts.
        edit.commit();
        
        // A temporary password forces the user to set a new one first
        if(temp_password == 1){
        	// Only name and email are set; Signup gets the rest through the list extras.
        	Community.Members member = new Community.Members();
        	
        	member.setName(name);
        	member.setEmail(email);
        	
        	Intent intent = new Intent(this, Signup.class);
        	intent.putExtra("edit", true);
        	intent.putExtra("reset", true);
        	intent.putExtra("member", member);
        	intent.putParcelableArrayListExtra("comm_list", comm_list);
        	intent.putParcelableArrayListExtra("vrequests", vrequests);
        	this.startActivity(intent);
        	this.finish();
        }
        else{
			// Example: a response listing two communities opens CommunityList with both lists; an
			// empty list opens CreateCommunity with no extras.
			if(!comm_list.isEmpty()){
				Intent comm_list_intent = new Intent(this, CommunityList.class);
				comm_list_intent.putParcelableArrayListExtra("comm_list", comm_list);
				comm_list_intent.putParcelableArrayListExtra("vrequests", vrequests);
				startActivity(comm_list_intent);
				finish();
	        }
	        else{
				Intent community = new Intent(this, CreateCommunity.class);
				this.startActivity(community);
				finish();
	        }  
        }
	}
	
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
		setContentView(R.layout.activity_login);
		
		Button login = (Button) findViewById(R.id.btnLogin);
		Button create_account = (Button) findViewById(R.id.btnCreateAccount);
		Button forgot_password = (Button) findViewById(R.id.btnForgot);
		// The login task's onPostExecute hides it on both the success and error branches.
		spinner=(ProgressBar)findViewById(R.id.progressbar);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		exit = this;
		
		// The text fields are read at click time, so whatever is typed just before pressing login
		// is what gets sent.
		login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText user = (EditText) findViewById(R.id.txtUsername);
				EditText pass = (EditText) findViewById(R.id.txtPassword);
				String username = user.getText().toString();
				String password = pass.getText().toString();
				
				// The no-internet dialog is built on every click but shown only in the offline
				// branch.
				AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);

				builder.setTitle(getResources().getString(R.string.no_internet))
				.setMessage(getResources().getString(R.string.no_internet_msg)).setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								
							}
						});

				AlertDialog alert = builder.create();
				
				if(isNetworkAvailable()){
					spinner.setVisibility(View.VISIBLE);
					LoginTask logintask  = new LoginTask();
					// Argument order must match doInBackground: params[0] URL, [1] username, [2]
					// password, [3] language code such as "en".
					logintask.execute(URL, username, password, Locale.getDefault().getLanguage()); 
				}
				else{
					// Hiding the spinner here clears it in case it was left visible.
					spinner.setVisibility(View.GONE);
					alert.show();
				}	
			}
		});


		create_account.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Login.this, Signup.class);
				startActivity(intent);		
			}
		});


		forgot_password.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Login.this, ForgotPassword.class);
		    	startActivity(intent);	
			}
		});		
	}
	
	/**
	 * Login endpoint, passed to LoginTask as its first argument.
	 */
	private static final String URL = "https://service.example/member/login";
	
	/**
	 * Posts the credentials off the UI thread and returns the parsed login map, or null when no
	 * response came back.
	 */
	private class LoginTask extends AsyncTask<String, Void, HashMap<String,Object>> {

		@Override
		protected HashMap<String,Object> doInBackground(String... params) {
			RestHelper rhelper = new RestHelper();
			HashMap<String,Object> map = null;
			String result = rhelper.postLogin(params[0], params[1], params[2], params[3]);
			SharedPreferences.Editor edit = preferences.edit();
			// The raw response is stored before the null check, so a failed request also
			// overwrites any earlier user_json with null.
			edit.putString("user_json", result);
			edit.commit();
			if(result != null){
				Parser parse = new Parser();
				map = parse.parseLogin(result);
			}
			return map;
		}

		@Override
		protected void onPostExecute(HashMap<String,Object> result) {		
			// A null map covers a null response and a null result from parseLogin; both show the
			// error dialog and leave the user on this screen.
			if(result != null)
			{	
				spinner.setVisibility(View.GONE);
				setHome(result);
			}
			else
			{
				spinner.setVisibility(View.GONE);
				AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);

				builder.setTitle(getResources().getString(R.string.error))
				.setMessage(getResources().getString(R.string.empty_login)).setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								
							}
						});

				AlertDialog alert = builder.create();
				alert.show();	
			}
		}
	}
	
}
