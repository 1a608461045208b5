/*
 * Shows a community's members in a list, fetching the community from the server when a Wi-Fi or
 * mobile connection is up and otherwise parsing the JSON cached in default shared preferences.
 * onCreate must run first: it reads the community from the launching intent and loads the
 * credentials, cached JSON and user id that onResume and the fetch task rely on. Both paths end in
 * setMembers, which tags the current user's row and installs BadgeAdapter over the shared
 * member_list field. Row taps hand the chosen member to MemberDetail, and leaders also get a menu
 * item that opens InviteMembers.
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
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;

public class MemberList extends SherlockListActivity {
	
	/**
	 * comm_json starts as the cached copy from preferences and is replaced by each successful
	 * fetch, so a later offline resume parses the newest data.
	 */
	String  comm_json, my_membership, token, secret;
    /**
     * Shared by the adapter and the click handler; setMembers swaps in a new list, and both read
     * it by position at the moment they run.
     */
    ArrayList<Community.Members> member_list;
    BadgeAdapter adapter;
    Community community;
	int comm_id, user_id;
	public String [] member_names ;
	SharedPreferences preferences;
	AlertDialog.Builder builder;
    AlertDialog alert;
	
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
	public void onResume() {
		// Online, the list appears only after the background fetch returns; offline, the cached
		// JSON is parsed synchronously on the UI thread.
		if (isNetworkAvailable()) {
        	new MemberListTask().execute(comm_id);
        } else if (comm_json != null) {
        	Parser parser = new Parser();
        	Community community = parser.parseCommunity(comm_json);
        	member_list = community.getMembers();
        	setMembers(member_list);
        } else {
        	// Reached only when there is neither a connection nor cached JSON, so no list is ever
        	// installed.
        	alert.show();
        }
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_list);
		// The launching intent must carry a parcelable "community"; its id is what the fetch task
		// requests.
		community = getIntent().getParcelableExtra("community");
		comm_id = community.getID();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
        token = preferences.getString("token", null);
        secret = preferences.getString("secret", null);
        comm_json = preferences.getString("community_json", null);
        // Defaults to 0 when no user id is stored, and is compared against each member's id to
        // find the user's own row.
        user_id = preferences.getInt("user_id", 0);
        builder = new AlertDialog.Builder(this);            
        builder.setTitle(getResources().getString(R.string.no_internet))
        	.setMessage(getResources().getString(R.string.no_internet_msg))
        	.setCancelable(false)
        	.setPositiveButton("OK",
        		new DialogInterface.OnClickListener() {
        			// The button only dismisses the dialog; with setCancelable(false) it is the
        			// only way to close it.
        			public void onClick(DialogInterface dialog, int id) {
        				
        			}
        });
        alert = builder.create();
	}
	
	private void setMembers(ArrayList<Community.Members> list) {
		member_list = list;
		// One slot per member; the current user's slot stays null because that branch renames
		// instead of copying.
		member_names = new String[list.size()];
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
	        	if (list.get(i).getID() == user_id) {
	        		// For example, "Ann" with a you_tag of "me" becomes "Ann  (me)"; the name is
	        		// changed in the list object itself, so the adapter shows the tagged name.
	        		list.get(i).setName(list.get(i).getName() + "  (" + getResources().getString(R.string.you_tag) +")");
	        	} else {
	        		member_names[i] = list.get(i).getName();
	        	}
			}
		}
		// A new adapter is created on each call; it reads member_list at draw time rather than
		// copying it.
		adapter = new BadgeAdapter(this);
        setListAdapter(adapter);
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) 
        						 getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only Wi-Fi and mobile are checked, so any other connection type counts as offline.
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);      
		return (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
	}
	
	@Override
	public void onListItemClick(final ListView l, View v, int position, long id) {
		// Under either membership type, the user's own row has its last seven characters cut from
		// the name before the member is sent on; the shortened name is written back into
		// member_list, so that row's label changes too when redrawn.
		if (!community.getMemberType().equals("L") && member_list.get(position).getID() == user_id) {
			Intent member_detail = new Intent(MemberList.this, MemberDetail.class);
			String mem_name = member_list.get(position).getName();
			mem_name = mem_name.substring(0, mem_name.length()-7);
			member_list.get(position).setName(mem_name);
			member_detail.putExtra ("member", member_list.get(position));
			startActivity(member_detail);
		} else if (community.getMemberType().equals("L") && member_list.get(position).getID() == user_id) {
			Intent member_detail = new Intent(MemberList.this, MemberDetail.class);
			String mem_name = member_list.get(position).getName();
			mem_name = mem_name.substring(0, mem_name.length()-7);
			member_list.get(position).setName(mem_name);
			member_detail.putExtra ("member", member_list.get(position));
			startActivity(member_detail);
		} else {
			// Other members are passed through with their names unchanged.
			Intent member_detail = new Intent(MemberList.this, MemberDetail.class);
			String mem_name = member_list.get(position).getName();
			member_list.get(position).setName(mem_name);
			member_detail.putExtra ("member", member_list.get(position));
			startActivity(member_detail);
		} 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	 
	    // Check if current membership type is "L"/"Leader"
	    boolean have_leader = false;
	    if(community.getMemberType().equals("L")){
	        getSupportMenuInflater().inflate(R.menu.memberlist_menu, menu);
	        have_leader = true;
	    }
	    // Returning false keeps the options menu from being shown to anyone who is not a leader.
	    return have_leader;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
    	if (item.getItemId() == R.id.add_member) {
    		Intent addMember = new Intent(this, InviteMembers.class);
    		addMember.putExtra("community", community);
    		startActivity(addMember);
    		handled = true;
    	} else {
    		// Items other than add_member are left to the superclass.
    		handled = super.onOptionsItemSelected(item);
    	}
		return handled;
	}
	
	 private class BadgeAdapter extends BaseAdapter {
             
	        class ViewHolder {
	            TextView text;      
	            BadgeView badge;
	        }   
	        private LayoutInflater mInflater;
	        private Context mContext;

	        public BadgeAdapter(Context context) {
	            mInflater = LayoutInflater.from(context);
	            mContext = context;
	        }

	        public int getCount() {
	            return member_list.size();
	        }

	        /**
	         * Returns the position rather than the member; callers index member_list directly.
	         */
	        public Object getItem(int position) {
	            return position;
	        }

	        public long getItemId(int position) {
	            return position;
	        }

	        public View getView(int position, View convertView, ViewGroup parent) {                 
	            final ViewHolder holder;
	            // Rows are inflated only when no recycled view is offered, and the holder stored
	            // in the tag avoids repeated view lookups.
	            if (convertView == null) {
	                convertView = mInflater.inflate(
	                        android.R.layout.simple_list_item_2, null);
	                holder = new ViewHolder();
	                holder.text = (TextView) convertView.findViewById(android.R.id.text1);
	                // One badge is attached to each inflated row's text view and reused with the
	                // row.
	                holder.badge = new BadgeView(mContext, holder.text);                    
	                convertView.setTag(holder);
	            } else {                     
	                holder = (ViewHolder) convertView.getTag();
	            }

	            holder.text.setText(member_list.get(position).getName());
	            // "I" rows get the invite badge on green; "T" rows get the leader-request badge on
	            // red, so a recycled invitation row does not keep its green.
	            if (member_list.get(position).getMemberType().equals("I")) {
	            	holder.badge.setText(getResources().getString(R.string.comm_invite));
	            	holder.badge.setBadgeBackgroundColor(Color.parseColor("#A4C639"));
	            	holder.badge.show();
	            } else if (member_list.get(position).getMemberType().equals("T")) {
	            	holder.badge.setText(getResources().getString(R.string.leader_request));
	            	holder.badge.setBadgeBackgroundColor(Color.parseColor("#CC3333"));
	            	holder.badge.show();
	            } else {
	            	// Hiding the badge for other member types keeps a recycled row from showing a
	            	// badge left over from its earlier member.
	            	holder.badge.hide();
	            }
	            return convertView;
	        }
	 }
	    
	 
		private class MemberListTask extends AsyncTask <Integer, Void, ArrayList<Community.Members>> {
			
			@Override
			protected ArrayList<Community.Members> doInBackground(Integer...  ids) {
				// get Community DETAIL information from server
				RestHelper rhelper = new RestHelper();
	        	// Runs off the UI thread, using the token and secret loaded in onCreate.
	        	String result = rhelper.getCommunity("https://backend.example/community/"+ ids[0], token, secret);
	        	// A failed fetch (null) keeps the cached copy and the rows shown.
	        	if (result == null) return null;
	        	// Put in SharedPrefs
				SharedPreferences.Editor edit = preferences.edit();
	    		edit.putString("community_json", result);
	    		// commit writes synchronously, which is acceptable here because this runs in the
	    		// background.
	    		edit.commit();
	    		comm_json = result;
	    		
	        	Parser parser = new Parser();
	        	Community community = parser.parseCommunity(result);
	        	ArrayList<Community.Members> member_list = community.getMembers();

	        	return member_list;
			}
			
			@Override
			protected void onPostExecute(ArrayList<Community.Members> members) {
				// onPostExecute runs on the UI thread, so setMembers can install the adapter here.
				if (members != null) {
		        	setMembers(members);
		        }
			}
	     }
	}
