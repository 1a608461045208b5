/*
 * Shows one community's name and description, with actions that depend on the user's membership
 * type in it. Select stores the community in shared preferences, reads volunteer requests from the
 * cached profile, and starts CommDataTask to fetch the community's tasks and members; its
 * onPostExecute calls setData, which counts them and opens Home. Delete asks for confirmation,
 * then UpdateCTask deletes the community, reloads the profile and returns to CommunitySelection.
 * Edit goes through AddCommunity and refreshes the labels on RESULT_OK. Network actions first
 * check connectivity and otherwise show the no-internet dialog.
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
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CommunityDetail extends SherlockActivity {

	TextView cNameValue, cMissionValue;
	Button select_comm, delete_comm, edit_comm, comm_members;
	Community community;
	RelativeLayout text_container;
	/**
	 * Filled by CommDataTask on its worker thread and read by setData afterwards, so it is set
	 * only once Select has completed a fetch.
	 */
	ArrayList<AllTask> unclaimed_list;
	SharedPreferences preferences;
	ProgressBar spinner;
	/**
	 * Request code that onActivityResult matches to take back the edited community.
	 */
	private final int EDIT_COMM = 1;
	AlertDialog.Builder builder;
    AlertDialog alert;
	/**
	 * Delete endpoint, built once in onCreate from the id of the community passed in.
	 */
	private String URL;
	String my_membership, user_json, token, secret;
	ArrayList<Community> comm_list;
	int volunteer_count, member_count;
	/**
	 * Set by the Select handler from the cached profile; setData counts the entries that belong to
	 * this community.
	 */
	ArrayList<AllTask.VolunteerRequests> vrequests;
	/**
	 * Members of the community as parsed by the latest CommDataTask run.
	 */
	ArrayList<Community.Members> mem_list;
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_detail);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		user_json = preferences.getString("user_json", null);
		token = preferences.getString("token", null);
		secret = preferences.getString("secret", null);

		// The rest of onCreate dereferences this, so the starting Intent must carry a "community"
		// parcelable.
		community = getIntent().getParcelableExtra("community");
		this.select_comm = (Button) this.findViewById(R.id.btnSelectComm);
		this.delete_comm = (Button) this.findViewById(R.id.btnDeleteComm);
		comm_members = (Button) this.findViewById(R.id.btnMembers);
		spinner = (ProgressBar) this.findViewById(R.id.spinnerCommRefresh);
		text_container = (RelativeLayout) this.findViewById(R.id.text_container);
		edit_comm = (Button) this.findViewById(R.id.btnEditComm);
		URL = "https://service.example/community/" + community.getID() + "/delete";
		EditText editTextName = (EditText)findViewById(R.id.txtFullname);
		EditText editTextEmail = (EditText)findViewById(R.id.txtEmail);
		EditText editTextPassword = (EditText)findViewById(R.id.txtSignupPassword);
        // Shared no-internet dialog; its OK button only dismisses it.
        builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.no_internet))
                .setMessage(getResources().getString(R.string.no_internet_msg))
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                            }
                        });
        alert = builder.create();

		// Only membership type "L" keeps the edit and delete buttons visible.
		if (community.getMemberType().equals("L")) {
			this.edit_comm.setVisibility(View.VISIBLE);
			this.delete_comm.setVisibility(View.VISIBLE);
		} else {
			this.edit_comm.setVisibility(View.INVISIBLE);
			this.delete_comm.setVisibility(View.INVISIBLE);
			// applyDimension turns dp into pixels by screen density and the cast truncates, e.g.
			// 42 dp at density 1.5 gives 63.0, so 63 px.
			int btn_hgt = (int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, 42,
									getResources().getDisplayMetrics());
			int margin_25 = (int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, 25,
									getResources().getDisplayMetrics());
			int margin_15 = (int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, 15,
									getResources().getDisplayMetrics());
			int margin_100 = (int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, 100,
									getResources().getDisplayMetrics());
			// With edit and delete hidden, the members button is given full width, a 42 dp height
			// and 25/15/25/100 dp margins, and is placed below the Select button.
			RelativeLayout.LayoutParams members_params = new RelativeLayout.LayoutParams(
												RelativeLayout.LayoutParams.MATCH_PARENT,
												btn_hgt);
			members_params.setMargins(margin_25, margin_15, margin_25, margin_100);
			members_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			members_params.addRule(RelativeLayout.BELOW, select_comm.getId());
			comm_members.setLayoutParams(members_params);
		}

		this.edit_comm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent editComm = new Intent(CommunityDetail.this, AddCommunity.class);
				editComm.putExtra("edit", true);
				editComm.putExtra("community", community);
				startActivityForResult(editComm, EDIT_COMM);
			}
		});

		this.select_comm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

                if (isNetworkAvailable()) {

                	// The selected id and membership are committed before the fetch starts, so
                	// they are saved even if the task fails.
                	SharedPreferences.Editor edit = preferences.edit();
                	edit.putInt("community_id", community.getID());
                	edit.putString("my_membership", community.getMemberType());
                	edit.commit();
    				Parser parse = new Parser();
    				// The "volunteer_list" entry of the parsed profile is cast unchecked; setData
    				// tolerates null here.
    				HashMap<String, Object> map = parse.parseLogin(user_json);
    				vrequests = (ArrayList<AllTask.VolunteerRequests>) map.get("volunteer_list");
                	CommunityDetail.this.setSupportProgressBarIndeterminateVisibility(true);
    	            // Parameters are base URL, token and secret; the task appends "/tasks" for the
    	            // task list.
    	            new CommDataTask().execute("https://service.example/community/" + community.getID(), 
                            token, secret);
                } else {
                    alert.show();
                }
			}
		});

		this.delete_comm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                if (isNetworkAvailable()) {
                    // This builder and the alert below are locals that shadow the fields; in the
                    // else branch, alert refers to the no-internet field dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(CommunityDetail.this);
                    builder.setTitle(getResources().getString(R.string.community_delete))
                            .setMessage(getResources().getString(R.string.community_delete_msg))
                            .setCancelable(true)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            // Only the OK button of the confirmation starts the
                                            // delete; Cancel does nothing.
                                            new UpdateCTask().execute(URL, token, secret);                                            
                                        }
                                    })
                            .setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    alert.show();
                }
			}
		});

		this.comm_members.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent member_list = new Intent(CommunityDetail.this, MemberList.class);
				member_list.putExtra("community", community);
				startActivity(member_list);
			}
		});

		updateCommUI();
	}

    /**
     * True when Wi-Fi or mobile data is connected; a null NetworkInfo counts as not connected, and
     * other network types are not checked.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return ((wifiNetwork != null && wifiNetwork.isConnected()) || (mobileNetwork != null && mobileNetwork.isConnected()));
    }

	/**
	 * The counters start again from zero on every call, so each Select counts afresh.
	 */
	public void setData() {
		volunteer_count = 0;
		member_count = 0;
		// Counts requests whose community id matches this one, e.g. request ids 5, 7 and 5 with
		// community 5 give 2.
		if (vrequests != null) {
			for (AllTask.VolunteerRequests request : vrequests) {
				if (request.getCommunityId() == community.getID()) {
					volunteer_count++;
				}
			}
		}
		if (mem_list != null) {
			for (Community.Members mem : mem_list) {
				// Members of type "I" or "T" are counted; other types are skipped.
				if (mem.getMemberType().equals("I") || mem.getMemberType().equals("T")) {
					member_count++;
				}
			}
		}

    	Intent goHome = new Intent(CommunityDetail.this, Home.class);
    	goHome.putExtra("volunteer_size", volunteer_count);
    	// unclaimed_list comes from CommDataTask, which runs before this is reached through
    	// onPostExecute.
    	goHome.putExtra("unclaimed_size", unclaimed_list.size());
    	goHome.putExtra("member_size", member_count);
		// CLEAR_TOP returns to an existing Home in the task and removes the activities above it
		// instead of stacking another one.
		goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(goHome);
	}

	/**
	 * Looks the labels up again on each call so it works both at startup and after an edit
	 * replaces community.
	 */
	public void updateCommUI() {
		cNameValue = (TextView) findViewById(R.id.lblCNameValue);
		cMissionValue = (TextView) findViewById(R.id.lblCMissionValue);

		cNameValue.setText(community.getName());
		cMissionValue.setText(community.getDescription());
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK leave the current community unchanged; an OK edit result
		// must carry the new "community".
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case EDIT_COMM:
				community = data.getParcelableExtra("community");
				updateCommUI();
				break;
			}
		}
	}

	/**
	 * Parameters are the community base URL, token and secret.
	 */
	private class CommDataTask extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
		}

		protected String doInBackground(String... params) {
			RestHelper rhelper = new RestHelper();
			String utask_json = rhelper.getAllTasks(params[0] + "/tasks", params[1], params[2]);
			// Uses the token and secret fields, which are the same values passed as params 1 and
			// 2.
			String community_json = rhelper.getCommunity(params[0], token, secret);

			// The raw community response is cached in preferences from the worker thread.
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("community_json", community_json);
			edit.commit();

			Parser parse = new Parser();

			// A task counts as unclaimed when getMemberClaimed is null, e.g. four tasks with one
			// unclaimed give a list of size 1.
			ArrayList<AllTask> alltask_list = parse.parseAllTask(utask_json);
			unclaimed_list = new ArrayList<AllTask>();
			for (int i = 0; i < alltask_list.size(); i++) {
				if (alltask_list.get(i).getMemberClaimed() == null) {
					AllTask alltask = alltask_list.get(i); 
					unclaimed_list.add(alltask);
				}
			}

			// This local shadows the community field; only its member list is kept, and the
			// displayed community is unchanged.
			Community community = parse.parseCommunity(community_json);
			mem_list = community.getMembers();
			// get on this same task cannot finish while doInBackground is still running, so it
			// waits about one second until the TimeoutException, which is ignored, then continues.
			try {
				get(1000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
			}
			// The result is always "success", so onPostExecute always reaches setData.
			return "success";
		}

		protected void onPostExecute(String status) {
			spinner.setVisibility(View.GONE);
			if (status != null){
				setData();
			}
		}
	}

	/**
	 * Parameters are the delete URL, token and secret; the delete response becomes the task
	 * result.
	 */
	private class UpdateCTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			RestHelper rhelper = new RestHelper();
			String deleteCResponse = rhelper.deleteCommunity (params[0], params[1], params[2]);

			// Reloads the profile in the device language so the cached user_json no longer lists
			// the deleted community.
			String user_json = rhelper.getLogin("https://service.example/member/me",
                    params[1], params[2], Locale.getDefault().getLanguage());
	        SharedPreferences.Editor edit = preferences.edit();
			edit.putString("user_json", user_json);
	        // community_id is reset to 0, as the selected community has just been deleted.
	        edit.putInt("community_id", 0);
			edit.commit();

			Parser parse = new Parser();
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = parse.parseLogin(user_json);
			// Remaining communities, read back on the UI thread by onPostExecute.
			comm_list = (ArrayList<Community>) map.get("community_list");
			return deleteCResponse;
		}

        protected void onPostExecute(String responseCode) {
            // Nothing happens if the delete response or the reloaded community list is null.
            if ((responseCode != null) && (comm_list != null)) {
                /* Return to community selection, passing the remaining
                 * communities along if the user still has any. */
                if (!comm_list.isEmpty()) {
                    Intent intent = new Intent(CommunityDetail.this, CommunitySelection.class);
                    intent.putParcelableArrayListExtra("comm_list", comm_list);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Home.exit, when set, is finished before community selection opens.
                    if (Home.exit != null) {
                    	Home.exit.finish();
                    }
                    startActivity(intent);
                } else {
                    // With no communities left, CommunitySelection is started without a
                    // "comm_list" extra.
                    Intent intent = new Intent(CommunityDetail.this, CommunitySelection.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                	if (Home.exit != null) {
                    	Home.exit.finish();
                    }
                    startActivity(intent);
                }

            }
        }		
	}
}
