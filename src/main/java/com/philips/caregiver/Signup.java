/*
 * One screen serves both account signup and editing the current member, chosen by the edit extra.
 * The button handler checks connectivity and then builds the parameters for SignupTask. New
 * accounts must pass field and checkbox checks and are sent without credentials. Edits use the
 * stored token and secret. SignupTask sends the request off the UI thread, stores the raw user
 * JSON and parses it. onPostExecute then goes to the community screens, returns the edited member
 * to the caller, calls setHome for a new account, or shows an error dialog when the result is
 * null.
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
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Signup extends SherlockActivity {
	
	/**
	 * ADD_URL creates an account and is called without credentials. EDIT_URL updates the current
	 * member with the stored token and secret.
	 */
	private static final String ADD_URL="https://api.careapp.example/member/new";
	private static String EDIT_URL="https://api.careapp.example/member/me";
	SharedPreferences preferences;
	AlertDialog alert;
    AlertDialog.Builder builder;
	ProgressBar spinner;
	/**
	 * edit selects profile editing. reset is only read together with edit; it sends the user on to
	 * the community screens after a save instead of back to the caller.
	 */
	boolean edit, reset;
	/**
	 * member fills the form in edit mode. comm_list and vrequests are only forwarded to
	 * CommunityList after an edit with reset.
	 */
	Community.Members member;
	String action;
	ArrayList<Community> comm_list;
	ArrayList<AllTask.VolunteerRequests> vrequests;
	String token;
	String secret;	
		
	private boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager) 
	      getSystemService(Context.CONNECTIVITY_SERVICE);
	 
	    // Only Wi-Fi and mobile are checked, so any other connection type counts as offline.
	    NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

	    // Devices without a given radio return null for that network type
	    return (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
	}
	
	/**
	 * Saves the identity and credentials from the response. The user goes to CommunityList when
	 * the response lists any community, otherwise to CreateCommunity. This comm_list is the parsed
	 * local list, not the field from the intent.
	 */
	private void setHome(HashMap<String, Object> result) {
		// The casts rely on parseLogin having stored these keys with these types. id must be an
		// Integer, because it is unboxed into an int.
		String email = (String) result.get("email");
		String name = (String) result.get("name");
		int id = (Integer) result.get("id");
		String oAuth_token = (String) result.get("token");
		String oAuth_secret = (String) result.get("secret");
		ArrayList<Community> comm_list = (ArrayList<Community>) result.get("community_list");
		ArrayList<AllTask.VolunteerRequests> vrequests = (ArrayList<AllTask.VolunteerRequests>) result.get("volunteer_list");
		
		// Only identity and credentials are written here, because SignupTask has already stored
		// the raw user JSON.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("username", email);
		edit.putString("name", name);
		edit.putInt("user_id", id);
		edit.putString("token", oAuth_token);
		edit.putString("secret", oAuth_secret);
		edit.commit();
		
		if (!comm_list.isEmpty()) {
			Intent goHome = new Intent(Signup.this, CommunityList.class);
			goHome.putParcelableArrayListExtra("comm_list", comm_list);
			goHome.putParcelableArrayListExtra("vrequests", vrequests);
			startActivity(goHome);
			finish();
		} else {
			Intent community = new Intent(Signup.this, CreateCommunity.class);
			// CLEAR_TOP only matters if CreateCommunity is already on the back stack; in that case
			// the activities above it are removed.
			community.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(community);
			finish();
		}
	}

	/**
	 * Edit mode hides the banner, the confirm field, the terms and both checkboxes, because the
	 * edit branch of the click handler checks none of them. member must already be set from the
	 * intent.
	 */
	public void fillEditUser () {
		
		ImageView imgbanner = (ImageView) findViewById(R.id.pbanner_signup);
		imgbanner.setVisibility(View.GONE);
		
		EditText confirmpass = (EditText) findViewById(R.id.txtConfirmPassword);
		TextView confirm = (TextView) findViewById(R.id.lblConfirmPassword);
		confirmpass.setVisibility(View.GONE);
		confirm.setVisibility(View.GONE);
		
		TextView terms = (TextView) findViewById(R.id.lblTerms);
		terms.setVisibility(View.GONE);
		
		CheckBox checkEula = (CheckBox) findViewById(R.id.checkEula);
		CheckBox checkPrivacy = (CheckBox) findViewById(R.id.checkPrivacy);
		checkEula.setVisibility(View.GONE);
		checkPrivacy.setVisibility(View.GONE);
		
		
		Button edit = (Button) findViewById(R.id.btnSignup);
		edit.setText(getResources().getString(R.string.save));
		
		EditText fullName = (EditText) findViewById(R.id.txtFullname);
		EditText email = (EditText) findViewById(R.id.txtEmail);
		EditText pass = (EditText) findViewById(R.id.txtSignupPassword);
		
		fullName.setText(member.getName());
		email.setText(member.getEmail());
		// The password field stays blank and shows a hint. If it is left empty, the edit request
		// omits the password.
		pass.setHint(getResources().getString(R.string.default_val));
	}
	
	/**
	 * The analytics session opened here is closed in onStop.
	 */
	protected void onStart() {
	    super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	 }

	 protected void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	 }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
		
		// Without extras, edit and reset stay false and the screen acts as signup.
		if (getIntent().getExtras() != null) {
			edit = getIntent().getExtras().getBoolean("edit");
			reset = getIntent().getExtras().getBoolean("reset");
			member = getIntent().getParcelableExtra("member");
			comm_list = getIntent().getParcelableArrayListExtra("comm_list");
			vrequests = getIntent().getParcelableArrayListExtra("vrequests");
		}
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Read on the UI thread for SignupTask's edit request. Both are null when no one is logged
		// in.
		token = preferences.getString("token", null);
		secret = preferences.getString("secret", null);
		
		TextView terms = (TextView) findViewById(R.id.lblTerms);
        
		SpannableString text = new SpannableString(getResources().getString(R.string.agree_terms));
		
		ClickableSpan clickableTerms = new ClickableSpan() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Signup.this, Help_Terms.class);
				startActivity(intent);
			}
		};
		ClickableSpan clickablePrivacy = new ClickableSpan() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Signup.this, Help_Privacy.class);
				startActivity(intent);
			}
			
		};
		
		// The link ranges are start and end character indices (end exclusive) into the agree_terms
		// text. They are chosen by exact locale match, so any other French locale uses the last
		// pair. Changing that string means updating these indices; for example, the default terms
		// link covers characters 41 through 66.
		if (Locale.getDefault().equals(Locale.CANADA_FRENCH)) {
			text.setSpan(clickableTerms, 38, 76, 0);
			text.setSpan(clickablePrivacy, 82, 107, 0);
		} else if (Locale.getDefault().equals(Locale.FRANCE)) {
			text.setSpan(clickableTerms, 38, 77, 0);
			text.setSpan(clickablePrivacy, 82, 107, 0);
		} else {
			text.setSpan(clickableTerms, 41, 67, 0);
			text.setSpan(clickablePrivacy, 72, 86, 0);
		}
		
		// LinkMovementMethod is what lets the clickable spans receive taps.
		terms.setMovementMethod(LinkMovementMethod.getInstance());
		terms.setText(text, TextView.BufferType.SPANNABLE);
		
		final CheckBox checkEula = (CheckBox) findViewById(R.id.checkEula);
		final CheckBox checkPrivacy = (CheckBox) findViewById(R.id.checkPrivacy);
		
		final Button signup = (Button) findViewById(R.id.btnSignup);
		
		spinner = (ProgressBar) findViewById(R.id.signupProgress); 
                
		signup.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				//Gather the user info from input fields 
				EditText fullname = (EditText) findViewById(R.id.txtFullname);
				EditText email = (EditText) findViewById(R.id.txtEmail);
				EditText password = (EditText) findViewById(R.id.txtSignupPassword);
				EditText confirm_password = (EditText) findViewById(R.id.txtConfirmPassword);
				
				// This no-internet dialog is rebuilt on every tap and shown at the end of the
				// handler when the device is offline.
				builder = new AlertDialog.Builder(Signup.this);
			    builder.setTitle(getResources().getString(R.string.no_internet)).setMessage(getResources().getString(R.string.no_internet_msg)).setCancelable(
			    		false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int id) {
			    			
			    		}
			    	});
			    
			    alert = builder.create();
				
				String name = fullname.getText().toString();
				String username = email.getText().toString();
				String pass = password.getText().toString();
				String confirm_pass = confirm_password.getText().toString();
						
				if (isNetworkAvailable()) {
					// Edit mode skips the field and checkbox checks and does not show the spinner.
					// A blank password passes three params, so the task sends no password key.
					if (edit) {
						action = getResources().getString(R.string.saved);
						if (pass.length() != 0) {
							new SignupTask().execute(EDIT_URL, name, username, pass);
						} else {
							new SignupTask().execute(EDIT_URL, name, username);
						}
					} else {
						// Signup needs a non-empty email, equal password fields and both boxes
						// checked. The name may be empty, and two blank password fields also pass
						// the equality check.
						if (username.length() != 0 && pass.equals(confirm_pass) && checkEula.isChecked() && checkPrivacy.isChecked()) {
							// Login.exit is a static reference; when it is set, that Login
							// activity is finished before the request starts.
							if (Login.exit != null) Login.exit.finish();
							spinner.setVisibility(View.VISIBLE);
							new SignupTask().execute(ADD_URL, name, username, pass); 
						} else {
							builder = new AlertDialog.Builder(Signup.this);
						    builder.setTitle(getResources().getString(R.string.error)).setMessage(getResources().getString(R.string.empty_create)).setCancelable(
						    		false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						    		public void onClick(DialogInterface dialog, int id) {
						    			
						    		}
						    	});
						    
						    alert = builder.create();
						    alert.show();
						}
				    }
				} else {
					spinner.setVisibility(View.GONE);
				    alert.show();
				}
			}
		});
		
		if (edit) {
			getSupportActionBar().setTitle(getResources().getString(R.string.edit_user));
			signup.setText(getResources().getString(R.string.save));
			fillEditUser();
		}
		
		 
	}
	
	/**
	 * params are the URL, name, email and an optional password, in the order the click handler
	 * passes them. Any null result from postSignup leads onPostExecute to the account-exists
	 * dialog.
	 */
	private class SignupTask extends AsyncTask<String, Void, HashMap<String, Object>> {
		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			
			HashMap<String, Object> map = null;
			RestHelper rhelper = new RestHelper();

			//New HashMap for POST data
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("name", params[1]);
			data.put("email", params[2]);
			if (params.length == 4) data.put("password", params[3]); 
			
			String result;
			
			// Edit requests send the stored token and secret and signups send neither. The device
			// language goes with both.
			if (edit) {
				result = rhelper.postSignup(params[0], data, token, secret, Locale.getDefault().getLanguage());
			} else {
			
				result = rhelper.postSignup(params[0], data, null, null, Locale.getDefault().getLanguage());
			}
			//If succesful, store the result and parse out the OAuth Token, Secret and User ID
			if (result != null) {
				//Store the user JSON
				SharedPreferences.Editor edit = preferences.edit();
				// edit here is the local editor, which shadows the boolean field. The full
				// response replaces user_json for both signup and edit.
				edit.putString("user_json", result);
				edit.commit();
				
				Parser parse = new Parser();
				map = parse.parseLogin(result);
			}
			
			return map;
		}
		
		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			if (result != null) {
				// Edit with reset routes on the intent's comm_list, not on the response. A
				// non-empty list goes to CommunityList with both lists; an empty one goes to
				// CreateCommunity.
				if (edit && reset) {
					if (!comm_list.isEmpty()) {
						
						Intent communityList = new Intent(Signup.this, CommunityList.class);
						communityList.putParcelableArrayListExtra("comm_list", comm_list);
						communityList.putParcelableArrayListExtra("vrequests", vrequests);
						startActivity(communityList);
						finish();
						
					}else {
						Intent community = new Intent(Signup.this, CreateCommunity.class);
						startActivity(community);
						finish();
					}
				}else if (edit) {
					
					// A plain edit returns RESULT_OK, reusing the starting intent as result data.
					// The returned member is new and holds only the name and email from the
					// response.
					Toast.makeText(Signup.this, action + "", Toast.LENGTH_SHORT).show();
					Community.Members me = new Community.Members();
					String name = (String) result.get("name");
					String email = (String) result.get("email");
					me.setName(name);
					me.setEmail(email);
					Intent i = getIntent();
					i.putExtra("member", me);
					setResult(RESULT_OK, i);
					finish();
				} else {
				
					// A new account is routed by setHome, which also stores the returned
					// credentials.
					spinner.setVisibility(View.GONE);
					setHome(result);
					
				}
			} else {			
				// The spinner is hidden here too, so a failed signup leaves the form usable for
				// another try.
				spinner.setVisibility(View.GONE);
				AlertDialog.Builder builder = new AlertDialog.Builder(Signup.this);
			    builder.setTitle(getResources().getString(R.string.account_exists)).setMessage(getResources().getString(R.string.account_exists_msg)).setCancelable(
			    		false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int id) {
			    			
			    		}
			    	});
			    
			    AlertDialog alert = builder.create();
			    alert.show();
			}
		}
	}

}
