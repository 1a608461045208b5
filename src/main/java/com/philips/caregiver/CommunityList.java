/*
 * Lists the user's communities, showing a badge for invitation ("I") and leader-request ("T")
 * entries. Tapping an "I" or "T" entry opens InvitationDetail or LeaderDetail for a result; any
 * other entry selects that community. Online selection runs CommDataTask to fetch the community's
 * tasks and members, then setData counts them, opens Home and finishes this screen; offline
 * selection counts only the passed volunteer requests. onResume reloads the list with
 * UpdateCommTask, or from the cached profile when offline. BadgeAdapter reads comm_list from this
 * activity on each call, so replacing that field and the adapter refreshes the rows.
 */
package com.philips.caregiver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CommunityList extends SherlockListActivity {

	SharedPreferences preferences;
	/**
	 * comm_id is the id of the community selected online, matched by setData against the volunteer
	 * requests.
	 */
	int volunteer_count, member_count, comm_id;
	ArrayList<Community> comm_list;
	BadgeAdapter adapter;
	String[] community_names;
    AlertDialog.Builder builder;
    AlertDialog alert;
	ProgressBar spinner;
	/**
	 * Request code used for both detail screens; a RESULT_OK from either reloads the list.
	 */
	private static final int COMM_UPDATE = 1;
	/**
	 * Set by CommDataTask on its worker thread and read by setData afterwards.
	 */
	ArrayList<AllTask> unclaimed_list;
	ArrayList<Community.Members> mem_list;
	String token, secret, user_json;
	ArrayList<AllTask.VolunteerRequests> vrequests;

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
    public void onResume() {
        if (isNetworkAvailable()) {
            new UpdateCommTask().execute();
        } else {
            // Offline, the list is rebuilt from the cached profile; the adapter reads the replaced
            // comm_list field, so notifying it is enough.
            if (user_json != null) {
                Parser parser = new Parser();
                HashMap<String, Object> map = parser.parseLogin(user_json);
                comm_list = (ArrayList<Community>) map.get("community_list");
                adapter.notifyDataSetChanged();
            } else {
                // Offline with no cached profile, only the no-internet dialog is shown and the
                // list stays as passed in.
                alert.show();
            }
        }
        super.onResume();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return ((wifiNetwork != null && wifiNetwork.isConnected()) || (mobileNetwork != null && mobileNetwork.isConnected()));
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_community_list);
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		token = preferences.getString("token", null);
		secret = preferences.getString("secret", null);
		// The starting Intent must supply "comm_list", as its size is read a few lines below.
		comm_list = this.getIntent().getParcelableArrayListExtra("comm_list");
		user_json = preferences.getString("user_json", null);
		// May be null; each use checks it first.
		vrequests = this.getIntent().getParcelableArrayListExtra("vrequests");
		spinner = (ProgressBar) this.findViewById(R.id.spinnerCommLoad);
		community_names = new String[comm_list.size()];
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

		adapter = new BadgeAdapter(this);
		setListAdapter(adapter);
	}

	/**
	 * Installs a fresh adapter after comm_list has been replaced.
	 */
	public void setCommunity() {
		adapter = new BadgeAdapter(this);
		setListAdapter(adapter);
	}

	/**
	 * Adds matches to the current counter values, e.g. request ids 3, 3 and 8 with comm_id 3 add 2
	 * to volunteer_count.
	 */
	public void setData() {
		if (vrequests != null) {
			for (AllTask.VolunteerRequests request : vrequests) {
				if (request.getCommunityId() == comm_id) {
					volunteer_count++;
				}
			}
		}
		if (mem_list != null) {
			for (Community.Members mem : mem_list) {
				if (mem.getMemberType().equals("I") || mem.getMemberType().equals("T")) {
					member_count++;
				}
			}
		}
    	// Home receives the requests and the three sizes, and finish removes this list from the
    	// back stack.
    	Intent goHome = new Intent(CommunityList.this, Home.class);
    	goHome.putParcelableArrayListExtra("vrequests", vrequests);
    	goHome.putExtra("volunteer_size", volunteer_count);
    	goHome.putExtra("unclaimed_size", unclaimed_list.size());
    	goHome.putExtra("member_size", member_count);
    	startActivity(goHome);
    	finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.community_add, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		int id = item.getItemId();
		// AddCommunity is started without a result, so the list refreshes through onResume on
		// return.
		if (id == R.id.add_comm) {
			Intent addCommunity = new Intent(this, AddCommunity.class);
			startActivity(addCommunity);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * onResume also runs on return, so an OK result leads to two reloads.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case COMM_UPDATE:
                new UpdateCommTask().execute();
				break;
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The membership type selects the screen: "I" opens the invitation, "T" opens the leader
		// request, any other type selects the community.
		if (comm_list.get(position).getMemberType().equals("I")) {
			Intent i = new Intent(this, InvitationDetail.class);
			i.putExtra("community", comm_list.get(position));
			startActivityForResult(i, COMM_UPDATE);
		} else if (comm_list.get(position).getMemberType().equals("T")) {
			Intent i = new Intent(this, LeaderDetail.class);
			i.putExtra("community", comm_list.get(position));
			startActivityForResult(i, COMM_UPDATE);
		} else {
            if (isNetworkAvailable()) {
            	// Saved so setData can match volunteer requests once CommDataTask finishes.
            	comm_id = comm_list.get(position).getID();
        		SharedPreferences.Editor edit = preferences.edit();
            	edit.putInt("community_id", comm_list.get(position).getID());
            	edit.putString("my_membership", comm_list.get(position).getMemberType());
            	edit.commit();

	            // Parameters are base URL, token and secret; the task appends "/tasks" for the
	            // task list.
	            new CommDataTask().execute("https://service.example/community/" + comm_list.get(position).getID(),
	                        token, secret);
	        } else {
            	// Offline, the count comes from the volunteer requests passed in. Home gets it
            	// under "volunteer_size", as setData sends it, and receives no unclaimed or member
            	// sizes.
            	if (vrequests != null) {
            		for (AllTask.VolunteerRequests request : vrequests) {
            			if (request.getCommunityId() == comm_list.get(position).getID()) {
            				volunteer_count++;
            			}
            		}
            	}

            	preferences = PreferenceManager.getDefaultSharedPreferences(this);
        		SharedPreferences.Editor edit = preferences.edit();
            	edit.putInt("community_id", comm_list.get(position).getID());
            	edit.putString("my_membership", comm_list.get(position).getMemberType());
            	edit.commit();

            	Intent goHome = new Intent(CommunityList.this, Home.class);
            	goHome.putParcelableArrayListExtra("vrequests", vrequests);
            	goHome.putExtra("volunteer_size", volunteer_count);
            	startActivity(goHome);
            	finish();
            }
		}
	}

	/**
	 * Reloads the profile and caches it as user_json; comm_list is replaced on the UI thread.
	 */
	private class UpdateCommTask extends AsyncTask<String, Void, ArrayList<Community>> {
		protected ArrayList<Community> doInBackground(String... params) {
			RestHelper rhelper = new RestHelper();
			// Fetched with the stored token and secret in the device language.
			String user_json = rhelper.getLogin("https://service.example/member/me",
                    token, secret, Locale.getDefault().getLanguage());

			// A failed fetch (null) keeps the cached copy that the offline path of onResume reads.
			if (user_json != null) {
				// Written from the worker thread so the offline path of onResume can use the fresh
				// profile.
				CommunityList.this.user_json = user_json;
				SharedPreferences.Editor edit = preferences.edit();
				edit.putString("user_json", user_json);
				edit.commit();
			}

			Parser parse = new Parser();
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = parse.parseLogin(user_json);
			// This local list shadows the field and is returned so the field is replaced on the UI
			// thread.
			ArrayList<Community> comm_list = (ArrayList<Community>) map.get("community_list");
			return comm_list;
		}

		protected void onPostExecute(ArrayList<Community> comm_list) {
			// A null list keeps the current list, adapter and rows.
			if (comm_list != null){
				CommunityList.this.comm_list = comm_list;
				setCommunity();
			}
		}
	}

	/**
	 * Same fetch as in CommunityDetail, but the raw task response is cached as well.
	 */
	private class CommDataTask extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
		}

		protected String doInBackground(String... params) {
			RestHelper rhelper = new RestHelper();
			String utask_json = rhelper.getAllTasks(params[0] + "/tasks", params[1], params[2]);
			String community_json = rhelper.getCommunity(params[0], token, secret);

			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("utask_json", utask_json);
			edit.putString("community_json", community_json);
			edit.commit();

			Parser parse = new Parser();

			ArrayList<AllTask> alltask_list = parse.parseAllTask(utask_json);
			unclaimed_list = new ArrayList<AllTask>();
			for (int i = 0; i < alltask_list.size(); i++) {
				if (alltask_list.get(i).getMemberClaimed() == null) {
					AllTask alltask = alltask_list.get(i); 
					unclaimed_list.add(alltask);
				}
			}

			Community community = parse.parseCommunity(community_json);
			mem_list = community.getMembers();
			// Always "success", so onPostExecute always calls setData.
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
	 * Draws one row per entry of the activity's current comm_list, reusing recycled rows through
	 * ViewHolder.
	 */
	private class BadgeAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public BadgeAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		public int getCount() {
			return CommunityList.this.comm_list.size();
		}

		public Object getItem(int position) {
			// Returns the position itself rather than the Community; getItemId does the same.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Uses the platform two-line row layout, of which only text1 is filled.
				convertView = mInflater.inflate(android.R.layout.simple_list_item_2, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(android.R.id.text1);
				// The badge is attached to the title once, when the row is created, and reused on
				// recycling.
				holder.badge = new BadgeView(this.mContext, holder.text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText(comm_list.get(position).getName());
			if (comm_list.get(position).getMemberType().equals("I")) {
				holder.badge.setText(getResources().getString(R.string.comm_invite));
				// Each badge sets its color, as a recycled row may still carry the other one.
				holder.badge.setBadgeBackgroundColor(Color.parseColor("#A4C639"));
				holder.badge.show();
			} else if (comm_list.get(position).getMemberType().equals("T")) {
				holder.badge.setText(getResources().getString(R.string.leader_request));
				holder.badge.setBadgeBackgroundColor(Color.parseColor("#CC3333"));
				holder.badge.show();
			} else {
				// Other membership types hide any badge left over from a recycled row.
				holder.badge.hide();
			}
			return convertView;
		}

		class ViewHolder {
			TextView text;
			BadgeView badge;
		}

	}
}
