/*
 * Lets the user pick community members to ask to volunteer for one task. onCreate reads the task
 * from the intent extras and loads members three ways: from the network through MemberListTask,
 * else from the cached community JSON, else it shows the no-internet alert. setMembers fills a
 * multiple-choice list under an "everyone" header checkbox and wires the request button. The
 * button builds a comma-separated id string, which is either posted to the task's suggest_members
 * URL by VolunteerTask or, when the edit extra is true, returned to the caller as the activity
 * result.
 */
package com.philips.caregiver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class AskVolunteer extends SherlockListActivity{
	Button btn_request;
	Button btn_everyone;
	CheckBox check_everyone;
	/**
	 * Chooses the request button's outcome: false posts the ids to the server, true hands them
	 * back to the calling activity with RESULT_OK.
	 */
	boolean edit;
	String task_name;
	String task_date;
	String task_time;
	int task_id;
	int comm_id;
	int user_id;
	String my_membership;
	Community community;
	ArrayList<Community.Members> member_list;
	public String[] member_names;
	ListView lv;
	ProgressBar spinner;

	SharedPreferences preferences;
	String token;
	String secret;
	String comm_json;
	AlertDialog.Builder builder;
	AlertDialog alert;
	
	@Override
	protected void onStart(){
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_volunteer);

		task_id = getIntent().getExtras().getInt("task_id");
		task_name = getIntent().getExtras().getString("task_name");
		task_date = getIntent().getExtras().getString("task_date");
		task_time = getIntent().getExtras().getString("task_time");
		edit = getIntent().getExtras().getBoolean("edit", false);
		// Field initializers run before onCreate, so URL already holds the task base path here;
		// task_id 42 gives ".../task/42/suggest_members".
		URL = URL + task_id + "/suggest_members";
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		token = preferences.getString("token", null);
		secret = preferences.getString("secret", null);
		
		
		comm_json = preferences.getString("community_json", null);
		comm_id = preferences.getInt("community_id", 0);
		user_id = preferences.getInt("user_id", 0);

		btn_request = (Button) findViewById(R.id.btnSendRequest);
		spinner = (ProgressBar) findViewById(R.id.ask_spinner);
		
		builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.no_internet))
		.setMessage(getResources().getString(R.string.no_internet_msg))
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		});

		// Built once and reused by the offline branch below and by the request button when the
		// network drops.
		alert = builder.create();
		lv = getListView();

		View header = getLayoutInflater().inflate(R.layout.requestlist_header, null);
		check_everyone = (CheckBox) header.findViewById(R.id.checkEveryone);

		check_everyone.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if (check_everyone.isChecked()){
					// if check_everyone is checked, we clear all listview checks
					// and disable listview
					SparseBooleanArray checked = lv.getCheckedItemPositions();
					// The array also keeps entries for positions that were unchecked, so only
					// entries whose value is true are cleared.
					for (int i = 0; i < checked.size(); i++){
						int index = checked.keyAt(i);
						if (checked.valueAt(i)){
							lv.setItemChecked(index, false);
						}

					}
					lv.setEnabled(false);
				}
				else{
					lv.setEnabled(true);
				}
			}
		});

		// The header takes list position 0, which shifts every member row down by one; the "- 1"
		// in the request handler depends on this.
		lv.addHeaderView(header);

		TextView taskTitle = (TextView) findViewById(R.id.taskTitle);
		TextView txtDate = (TextView) findViewById(R.id.taskDate);
		TextView txtTime = (TextView) findViewById(R.id.taskTime);
		taskTitle.setText(task_name);
		if (task_date != null && !task_date.equals("null")){
			txtDate.setText(task_date);
		}
		if (task_time != null && !task_time.equals("null")){
			txtTime.setText(task_time);
		}
		// A failed fetch is not retried from the cache; MemberListTask just hides the spinner if
		// it gets no members.
		if (isNetworkAvailable()){
			new MemberListTask().execute(comm_id);
		}
		else if (comm_json != null){
			Parser parser = new Parser();
			Community community = parser.parseCommunity(comm_json);
			member_list = community.getMembers();
			setMembers(member_list);
		}
		else{
			alert.show();
		}
	}

	// To display all members in Community to user.
	private void setMembers(ArrayList<Community.Members> list){
		member_list = list;
		int i;
		// Remove self from member_list
		for (i = 0; i < member_list.size(); i++){
			if (member_list.get(i).getID() == user_id){

				member_list.remove(i);
			}
		}
		
		// Sized after the removal, so member_names[i] and member_list.get(i) refer to the same
		// member, which the id lookups on click rely on.
		member_names = new String[member_list.size()];
		if (member_list != null){
			for (i = 0; i < member_list.size(); i++){
				member_names[i] = member_list.get(i).getName();
			}
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, member_names);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lv.setAdapter(adapter);

		// member_list is read when the button is clicked, not when the listener is set.
		btn_request.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if (!isNetworkAvailable()){
					alert.show();
				}
				else{
					if (check_everyone.isChecked()){
						// need to send all member_ids
						StringBuilder member_ids = new StringBuilder();
						// Puts commas only between ids, so ids 3, 7 and 9 give "3,7,9" with no
						// trailing comma.
						for (int i = 0; i < member_list.size(); i++){
							if (i != 0){
								member_ids.append(",");
							}
							member_ids.append(member_list.get(i).getID());
						}
						
						if (!edit){
							new VolunteerTask().execute(URL, member_ids.toString(), token, secret);
						}
						// Else, send member_ids back to the calling activity
						else{
							// The caller gets the same intent it started this activity with, now
							// carrying member_ids.
							Intent i = getIntent();
							i.putExtra("member_ids", member_ids.toString());
							setResult(RESULT_OK, i);
							finish();
						}
					}
					else if (lv.getCheckedItemPositions().size() != 0){
						SparseBooleanArray checked = lv.getCheckedItemPositions();
						// we must remove additional 1 coz of listview header view
						// (-1)
						StringBuilder member_ids = new StringBuilder();
						for (int i = 0; i < checked.size(); i++){
							// Row position 2 (the second member) maps to member_list index 1.
							int position = checked.keyAt(i) - 1;
							if (checked.valueAt(i)){
								// Each id gets a trailing comma, which the deleteCharAt below
								// removes: "3,9," becomes "3,9".
								member_ids.append(Integer.toString(member_list.get(position).getID()) + ",");
							}
						}
						// positions may have been unchecked again, leaving nothing selected
						if (member_ids.length() == 0){
							return;
						}
						member_ids.deleteCharAt(member_ids.length() - 1);
						
						if (!edit){
							new VolunteerTask().execute(URL, member_ids.toString(), token, secret);
						}
						// Else, send member_ids back to the calling activity
						else{
							Intent i = getIntent();
							i.putExtra("member_ids", member_ids.toString());
							setResult(RESULT_OK, i);
							finish();
						}
					}
				}
			}
		});

	}

	// To check if there's a network connection available
	private boolean isNetworkAvailable(){
		// Only Wi-Fi and mobile connections count; other network types report no connection.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		return (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
	}

	/**
	 * Fetches the community, caches its JSON under community_json (the key onCreate reads when
	 * offline), and returns its members. member_list is also assigned here on the background
	 * thread, before setMembers assigns it again on the UI thread.
	 */
	private class MemberListTask extends AsyncTask<Integer, Void, ArrayList<Community.Members>>{

		@Override
		protected void onPreExecute(){
			spinner.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected ArrayList<Community.Members> doInBackground(Integer... ids){
			RestHelper rhelper = new RestHelper();
			String result = rhelper.getCommunity("https://api.careteam.example/community/" + ids[0], token, secret);

			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("community_json", result);
			edit.commit();

			Parser parser = new Parser();
			Community community = parser.parseCommunity(result);
			member_list = community.getMembers();
			return member_list;
		}

		@Override
		protected void onPostExecute(ArrayList<Community.Members> members){
			spinner.setVisibility(View.GONE);
			// With a null member list the spinner is hidden and the list stays empty.
			if (members != null){
				setMembers(members);
			}
		}
	}
	
	private String URL = "https://api.careteam.example/task/";

	/**
	 * Expects params in the order URL, member ids, token, secret, and posts the ids as the single
	 * member_ids field.
	 */
	private class VolunteerTask extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params){
			String result = null;
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("member_ids", params[1]);
			
			RestHelper rhelper = new RestHelper();
			result = rhelper.postMembership(params[0], data, params[2], params[3]);
			return result;
		}

		@Override
		protected void onPostExecute(String result){
			// A null response leaves the screen open with no message, so the user can send again.
			if (result != null){
				Toast.makeText(AskVolunteer.this, getResources().getString(R.string.request_sent), Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
}
