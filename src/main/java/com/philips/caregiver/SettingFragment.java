/*
 * Shows the settings list and a banner about the current community, and handles the help and
 * logout menu items. The list has three rows (community, calendar, email) on Ice Cream Sandwich
 * and later, and two rows (community, email) on older versions. onCreate reads credentials and
 * cached JSON from the default shared preferences, then builds the text arrays and the adapter.
 * onActivityCreated looks up the banner views and then calls updateSettings, which needs those
 * views. Logout clears the stored identity and runs LogoutTask, which calls the logout endpoint
 * off the UI thread and then opens Login.
 */
package com.philips.caregiver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Locale;

public class SettingFragment extends SherlockListFragment {
	/**
	 * token and secret are loaded once in onCreate, so LogoutTask still sends those values after
	 * logout has cleared the stored copies.
	 */
	String token, name, secret, username, comm_json, user_json, task_json;
	int user_id, comm_id;
	private ArrayList<AllTask> tasklist; 
	SharedPreferences preferences;
	SettingAdapter adapter;
	/**
	 * Parallel arrays: index i of a title array pairs with index i of the matching detail array,
	 * and that index is also the list position handled in onListItemClick. The ics_ pair adds the
	 * calendar row at index 1, which moves email to index 2.
	 */
	String[] settings_title = new String[2];
	String[] ics_settings_title = new String[3];
	String[] settings_detail = new String[2];
	String[] ics_settings_detail = new String[3];
	RelativeLayout update_container, noMyTask_container;
	TextView tv_update;
	Button seeAll;
	/**
	 * Set once in onCreate. It picks the array pair used by the adapter constructor, getView and
	 * onListItemClick, so all three must agree.
	 */
	boolean ICS;
	ListView lv;
	int count;
	AlertDialog alert;
    AlertDialog.Builder builder;

	
	ArrayList<Community.Members> member_list;
	Community community;
	
	int member_count;
	
	/**
	 * The analytics session opened here is closed in onStop, so it spans the time the fragment is
	 * started.
	 */
	public void onStart() {
	    super.onStart();
	    FlurryAgent.onStartSession(getActivity(), "YOUR_FLURRY_API_KEY");
	 }

	 public void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(getActivity());
	 }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.setting_fragment, container, false);

		return view;
	}
	
	/**
	 * Does nothing when no community JSON is cached. It uses update_container and tv_update, so it
	 * can only run after onActivityCreated has looked them up.
	 */
	public void updateSettings() {
		if (comm_json != null) {
			Parser parse = new Parser();
			community = parse.parseCommunity(comm_json);
			member_list = community.getMembers();
			if (member_list != null) {
				for (Community.Members member : member_list) {
					if (member.getMemberType().equals("I") || member.getMemberType().equals("T")) {
						member_count++;
					}
				}
			}
			
			// Swaps the parsed community for the entry with the same ID in the cached user JSON's
			// community list. The banner name and the MemberList extra then come from that entry;
			// if no ID matches, the parsed community stays.
			ArrayList<Community> comm_list = (ArrayList<Community>) parse.parseLogin(user_json).get("community_list");
			for (Community comm : comm_list) {
				if (comm.getID() == community.getID()) {
					community = comm;
				}
			}
			
			if (member_count > 0) {
				update_container.setVisibility(View.VISIBLE);
				if (Locale.getDefault().equals(Locale.FRANCE)) {
					tv_update.setText(getResources().getString(R.string.comm_change) + " " + community.getName());
				} else {
					tv_update.setText(getResources().getString(R.string.comm_change) + " " + community.getName());
				}
				Button seeAll = (Button) update_container.findViewById(R.id.btnSettingSeeAll);
				// The listener reads the community field when it is clicked, so MemberList
				// receives whatever community holds at that moment.
				seeAll.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						Intent member_list = new Intent(getActivity(), MemberList.class);
						member_list.putExtra("community", community);
						startActivity(member_list);
					}
				});
			} else {
				update_container.setVisibility(View.GONE);
			}	
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Read before any view exists. comm_id is 0 when no community was ever stored, and the
		// JSON strings are null.
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		token = preferences.getString("token", null);
		secret = preferences.getString("secret", null);
		comm_id = preferences.getInt("community_id", 0);
		comm_json = preferences.getString("community_json", null);
		user_json = preferences.getString("user_json", null);
		
		settings_title[0] = getActivity().getResources().getString(R.string.comm_header);
		settings_title[1] = getActivity().getResources().getString(R.string.email);
		ics_settings_title[0] = getActivity().getResources().getString(R.string.comm_header);
		ics_settings_title[1] = getActivity().getResources().getString(R.string.calendar);
		ics_settings_title[2] = getActivity().getResources().getString(R.string.email);
		settings_detail[0] = getActivity().getResources().getString(R.string.comm_settings_detail);
		settings_detail[1] = getActivity().getResources().getString(R.string.receive_email_notifications);
		ics_settings_detail[0] = getActivity().getResources().getString(R.string.comm_settings_detail);
		ics_settings_detail[1] = getActivity().getResources().getString(R.string.auto_add_tasks_calendar);
		ics_settings_detail[2] = getActivity().getResources().getString(R.string.receive_email_notifications);

		builder = new AlertDialog.Builder(getSherlockActivity().getApplicationContext());
	    builder.setTitle(getResources().getString(R.string.no_internet)).setMessage(getResources().getString(R.string.no_internet_msg)).setCancelable(
	    		false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			
	    		}
	    	});
	    
	    alert = builder.create();
	    
		// API 14 and above get the three-row list that includes the calendar entry.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ICS = true;
		else ICS = false;
		
		if (ICS) {
			// The array passed in sets getCount, so the list has 3 or 2 rows; getView fills the
			// row text itself.
			adapter = new SettingAdapter(getActivity(), android.R.layout.simple_list_item_1, R.id.setting_title, ics_settings_title);
		} else {
			adapter = new SettingAdapter(getActivity(), android.R.layout.simple_list_item_1, R.id.setting_title, settings_title);
		}
		setListAdapter(adapter);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		setMenuVisibility(true);
		
		// getView is usable here because onCreateView has already returned. updateSettings must
		// run after these lookups.
		update_container = (RelativeLayout) getView().findViewById(R.id.supdate_container);
		tv_update = (TextView) update_container.findViewById(R.id.lblsettingupdate);
		
		updateSettings();
		
	}

	/**
	 * Positions follow the array order. On ICS: 0 community, 1 calendar, 2 email. Otherwise: 0
	 * community, 1 email.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (ICS) {
			if (position == 0) {
				Intent intent = new Intent(getActivity(), CommunitySelection.class);
				startActivity(intent);
			}
			if (position == 1) {
				Intent intent = new Intent(getActivity(), CalendarSettings.class);
				startActivity(intent);
			}
			if (position == 2) {
				Intent intent = new Intent(getActivity(), EmailSettings.class);
				startActivity(intent);
			}
		} else {
			if (position == 0) {
				Intent intent = new Intent(getActivity(), CommunitySelection.class);
				startActivity(intent);
			}
			if (position == 1) {
				Intent intent = new Intent(getActivity(), EmailSettings.class);
				startActivity(intent);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for help and logout; any other item goes to the superclass.
		boolean done = true;
		
		if (item.getItemId() == R.id.help_settings) {
			Intent help = new Intent(getSherlockActivity().getApplicationContext(), Help_FAQ.class);
			startActivity(help);
		}
		else if (item.getItemId() == R.id.logout_settings) {
			
			// Identity, credentials and cached JSON are overwritten with null or 0 and committed
			// synchronously before the logout request starts.
			preferences = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("username", null);
			edit.putString("name", null);
			edit.putInt("user_id", 0);
			edit.putInt("community_id", 0);
			edit.putString("user_json", null);
			edit.putString("mytask_json", null);
			edit.putString("community_json", null);
			edit.putString("token", null);
			edit.putString("secret", null);
			
			edit.commit();
			
			new LogoutTask().execute();
		}
		else {
			done = super.onOptionsItemSelected(item);
		}
		
		return done;
	}
	
	/**
	 * Rows are inflated from settings_row rather than the resource given to the constructor.
	 * getView indexes the fragment's arrays by position, so the array given to the adapter must
	 * match the pair that ICS selects in length and order.
	 */
	public class SettingAdapter extends ArrayAdapter<String> {
		
		private final LayoutInflater mInflater;
		
		public SettingAdapter(Context context, int resource, int textViewResourceId, String[] title) {
			super(context, resource, textViewResourceId, title);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A recycled row still holds its old text. Both texts are overwritten below, so
			// reusing a row shows the right entry.
			if (row == null) {
				row = mInflater.inflate(R.layout.settings_row, parent, false);
			}
			
			ImageView iv = (ImageView) row.findViewById(R.id.ImgListArrow);
			TextView title = (TextView) row.findViewById(R.id.setting_title);
			TextView detail = (TextView) row.findViewById(R.id.setting_detail);
			
			
			if (ICS) {
				title.setText(ics_settings_title[position]);
				detail.setText(ics_settings_detail[position]);
			} else {
				title.setText(settings_title[position]);
				detail.setText(settings_detail[position]);
			}
			
			iv.setBackgroundResource(R.drawable.right30);
			return row;
		}
	}
	
	private class LogoutTask extends AsyncTask<String, Void, String> {
		// Taken on the UI thread when the task is made, as the fragment may leave its activity
		// while the logout request runs.
		final SherlockFragmentActivity activity = getSherlockActivity();
		
		@Override
		protected String doInBackground(String... urls) {
			RestHelper rhelper = new RestHelper();
		
			// The logout call returns before Login is opened and the host activity finished,
			// which onPostExecute does on the UI thread.
			rhelper.getLogout("https://api.careapp.example/member/logout", token, secret);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Login opens however the logout call turned out, since doInBackground always returns
			// null and this result is not read.
			Intent logout = new Intent(activity.getApplicationContext(), Login.class);
			activity.startActivity(logout);
			activity.finish();
		}
		
	}

}
