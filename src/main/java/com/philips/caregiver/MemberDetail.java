/*
 * Shows one community member's name and email and offers actions on them. The buttons shown depend
 * on three things: whether the member is the signed-in user, whether the signed-in user's stored
 * membership is "L", and whether the member's type is "I". Each network action first stores its
 * success message in action. It then runs UpdateMTask with the membership URL, an action word and
 * its arguments. The task picks the request from the argument count and the action word. On
 * success it shows the message; after a leave it reloads the user's communities and reopens
 * CommunitySelection. Editing oneself goes through Signup for a result that refreshes the shown
 * details.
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
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MemberDetail extends SherlockActivity {

	Button leave_comm;
	Button edit_user;
	Button assign_leader;
	Button remove_member;
	Button cancel_invite;

	SharedPreferences preferences;

	/**
	 * Read from the "member" intent extra, which must be present because onCreate calls getID on
	 * it. It is replaced by the edited copy in onActivityResult.
	 */
	Community.Members member;
	TextView mNameValue;
	TextView mEmailValue;

	int user_id;
	int comm_id;
	String my_membership;
	/**
	 * Success message shared between the click handlers and onPostExecute. A second action started
	 * before the first finishes overwrites it, so both toasts show the later text.
	 */
	String action;

	/**
	 * Rebuilt in each onCreate from the stored community_id; with no stored id it becomes
	 * ".../community/0/membership".
	 */
	private static String URL;

	String token;
	String secret;

	/**
	 * Set only by the leave branch of UpdateMTask. It stays null for the other actions, so only a
	 * leave triggers navigation in onPostExecute.
	 */
	ArrayList<Community> comm_list;

	/**
	 * Shared no-internet dialog, shown by every action button when isNetworkAvailable is false.
	 */
	AlertDialog alert;
	AlertDialog.Builder builder;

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
		setContentView(R.layout.activity_member_detail);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		member = getIntent().getParcelableExtra("member");

		user_id = preferences.getInt("user_id", 0);
		comm_id = preferences.getInt("community_id", 0);
		token = preferences.getString("token", null);
		secret = preferences.getString("secret", null);
		my_membership = preferences.getString("my_membership", null);

		URL = "https://service.example/community/" + comm_id + "/membership";

		leave_comm = (Button) findViewById(R.id.btnLeaveComm);
		edit_user = (Button) findViewById(R.id.btnEditMember);
		assign_leader = (Button) findViewById(R.id.btnAssignLeader);
		remove_member = (Button) findViewById(R.id.btnRemoveMember);
		cancel_invite = (Button) findViewById(R.id.btnUninvite);

		builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(R.string.no_internet))
		.setMessage(getResources().getString(R.string.no_internet_msg))
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(
					DialogInterface dialog,
					int id) {
			}
		});

		alert = builder.create();



		// Example: signed-in user_id 12 viewing member 12 sees Edit and Leave; viewing member 7
		// hides both. INVISIBLE keeps their layout space.
		if(member.getID() == user_id){
			edit_user.setVisibility(View.VISIBLE);
			leave_comm.setVisibility(View.VISIBLE);
		}
		else{
			edit_user.setVisibility(View.INVISIBLE);	
			leave_comm.setVisibility(View.INVISIBLE);
		}

		// A leader viewing another member who is not of type "I" may promote or remove them.
		// Otherwise these buttons keep the visibility set in the layout.
		if(my_membership.equals("L") && member.getID() != user_id && !member.getMemberType().equals("I")){
			assign_leader.setVisibility(View.VISIBLE);
			remove_member.setVisibility(View.VISIBLE);
		}

		// Only a leader can withdraw an invitation, and only for a member of type "I".
		if(my_membership.equals("L") && member.getMemberType().equals("I")){
			cancel_invite.setVisibility(View.VISIBLE);
		}

		leave_comm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(isNetworkAvailable()){
					
					// A leader may not leave the community
					if(my_membership.equals("L")){
						AlertDialog.Builder builder = new AlertDialog.Builder(MemberDetail.this);

						builder.setTitle(getResources().getString(R.string.leave_community))
						.setMessage(getResources().getString(R.string.leave_community_msg))
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int id) {
							}	
						});

						AlertDialog alert = builder.create();	

						alert.show();
					}
					else{
						action = getResources().getString(R.string.community_left);
						// Four arguments select the leave branch in doInBackground. No member id
						// is sent because the signed-in user leaves.
						new UpdateMTask().execute(URL, "leave", token, secret);
					}		
				}
				else{
					alert.show();
				}
			}
		});

		assign_leader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(isNetworkAvailable()){
					action = getResources().getString(R.string.leadership_invite_sent);
					// Five arguments: URL, action word, member id as text, token, secret.
					new UpdateMTask().execute(URL, "promote", Integer.toString(member.getID()), token, secret);
				}
				else{
					alert.show();
				}
				
			}
		});


		remove_member.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(isNetworkAvailable()){
					action = getResources().getString(R.string.member_removed);
					new UpdateMTask().execute(URL, "remove", Integer.toString(member.getID()), token, secret);
				}
				else{
					alert.show();
				}
			}
		});

		cancel_invite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(isNetworkAvailable()){
					action = getResources().getString(R.string.invitation_canceled);
					// The invitee is identified by email rather than id, and the task sends it
					// under the "email" key.
					new UpdateMTask().execute(URL, "uninvite", member.getEmail(), token, secret);	
				}
				else{
					alert.show();
				}
			}
		});

		edit_user.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent edit_user = new Intent(MemberDetail.this, Signup.class);
				edit_user.putExtra("edit", true);
				edit_user.putExtra("member", member);
				// The request code is matched in onActivityResult to refresh the shown details
				// after editing.
				startActivityForResult(edit_user, EDIT_USER);
			}
		});

		updateUserUI();	
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);	    

		if((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected()))
			return true;
		else
			return false;
	}
	
	public void updateUserUI(){
		mNameValue = (TextView)findViewById(R.id.lblMNameValue);
		mEmailValue = (TextView)findViewById(R.id.lblMEmailValue);

		mNameValue.setText(member.getName());
		mEmailValue.setText(member.getEmail());
	}

	/**
	 * Request code for the Signup edit flow; any other code is ignored on return.
	 */
	final private int EDIT_USER = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored. With RESULT_OK, data must carry a "member" extra, because
		// updateUserUI reads its name and email.
		if (resultCode == RESULT_OK){
			if(requestCode == EDIT_USER) {
				member = data.getParcelableExtra("member");

				updateUserUI();

			}				
		}
	}

	private class UpdateMTask extends AsyncTask<String, Void, String> {


		@Override
		protected String doInBackground(String... params) {
			String result = null;

			// Four parameters: leaving the community, then reloading the user's communities
			if(params.length == 4){
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("action", params[1]);

				RestHelper rhelper = new RestHelper();
				result = rhelper.postMembership(params[0], data, params[2], params[3]);

				// The profile is reloaded even if the leave request failed, so user_json always
				// reflects the server state afterwards.
				String user_json = rhelper.getLogin("https://service.example/member/me", params[2], params[3], Locale.getDefault().getLanguage());

				SharedPreferences.Editor edit = preferences.edit();
				edit.putString("user_json", user_json);
				// The stored community is dropped only once the leave went through.
				if (result != null) edit.putInt("community_id", 0);
				edit.commit();

				Parser parse = new Parser();	
				// The parsed profile supplies the refreshed community list that onPostExecute uses
				// to choose where to go.
				HashMap<String,Object> map = parse.parseLogin(user_json);

				comm_list = (ArrayList<Community>) map.get("community_list");
			}
			else if(params.length == 5){
				if(params[1].equals("uninvite")){
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("action", params[1]);
					data.put("email", params[2]);

					RestHelper rhelper = new RestHelper();
					result = rhelper.postMembership(params[0], data, params[3], params[4]);	
				}
				else{
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("action", params[1]);
					data.put("member_id", params[2]);

					RestHelper rhelper = new RestHelper();
					result = rhelper.postMembership(params[0], data, params[3], params[4]);	
				}
			}
			// Any other argument count returns null, and onPostExecute then does nothing.
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result means the request failed or no branch matched; no message is shown in
			// that case.
			if(result != null){

				Toast.makeText(MemberDetail.this, ""+action, Toast.LENGTH_SHORT).show();
				
				if(action.equals("Invitation canceled")){
					finish();
				}
				

				// Non-null only after a leave. Home.exit is finished and CLEAR_TOP is set so the
				// user cannot return to the community they left.
				if(comm_list != null){
					if(!comm_list.isEmpty()){
						Intent home = new Intent(MemberDetail.this, CommunitySelection.class);
						home.putParcelableArrayListExtra("comm_list", comm_list);
						home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						if(Home.exit != null){
							Home.exit.finish();
						}
						startActivity(home);
					}
					else{
						// With no communities left, CommunitySelection opens without a list extra.
						Intent community = new Intent(MemberDetail.this, CommunitySelection.class);
						community.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						if(Home.exit != null){
							Home.exit.finish();
						}
						startActivity(community);
					}
				}

			}
		}
	}
}
