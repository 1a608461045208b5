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
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Lists the user's communities. Rows with member type "I" (invitation) or "T" (leader request) get
 * a badge, and a tap opens the detail screen that matches the row's member type.
 */
public class CommunitySelection extends SherlockListActivity {
	BadgeAdapter adapter;
	ArrayList<Community> list;
	SharedPreferences preferences;
	String user_json, token, secret;
	boolean update;
	AlertDialog.Builder builder;
	AlertDialog alert;
	String[]community_names;
	private static final int COMM_UPDATE = 0;
	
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
	public void onResume(){
		// This runs on every resume, so returning from any screen reloads the list. With a network
		// it fetches from the server. Offline it falls back to the user JSON last cached. With
		// neither, it shows the no-connection dialog.
		if (isNetworkAvailable()){
			UpdateCommTask update_task = new UpdateCommTask();
			update_task.execute();
		
		} else if (user_json!=null){
			Parser parser = new Parser();
			// The parsed map holds the communities under "community_list", and the entry is read
			// as a list of Community.
			list = (ArrayList<Community>) parser.parseLogin(user_json).get("community_list");
			setCommunity();			
		} else {
			alert.show();
		}
		
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_list);

		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		token = preferences.getString("token", null);
		secret = preferences.getString("secret", null);
		user_json = preferences.getString("user_json", null);
		
		// The dialog is built once and kept in alert so onResume can show it as often as needed.
		// It is not cancelable, and its OK button only dismisses it.
		builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.no_internet))
        .setMessage(getResources().getString(R.string.no_internet_msg))
        .setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                                 }
        });
		
		alert = builder.create();
		      
	}
	
	/**
	 * The adapter has no copy of its own. Every call reads the activity's list field, so count and
	 * rows follow whatever list currently refers to.
	 */
	private class BadgeAdapter extends BaseAdapter {

		 private LayoutInflater mInflater;
		 private Context mContext;

		public BadgeAdapter(Context context) {
		        // Cache the LayoutInflater to avoid asking for a new one each time.
		        mInflater = LayoutInflater.from(context);
		        mContext = context;
		}

		/**
		 * The number of items in the list is determined by the number of
		 * community in our array.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		@Override
		public int getCount() {
			return list.size();
		}

		/**
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			// This returns the position, not the Community; callers look rows up with
			// list.get(position).
			return position;
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    ViewHolder holder;

		    // When convertView is not null, we can reuse it directly, there is
			// no need
		    // to re-inflate it. We only inflate a new View when the view
		    // supplied by ListView is null.
		    if (convertView == null) {
		                convertView = mInflater.inflate(
		                    android.R.layout.simple_list_item_2, null);

		        // Creates a ViewHolder holding the title view and its badge.
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(
				    android.R.id.text1);
			// One BadgeView is made per inflated row and attached to the title view. Recycled rows
			// keep their badge, so every branch below must either show it or hide it.
			holder.badge = new BadgeView(mContext, holder.text);
			convertView.setTag(holder);


		    } else {
				    holder = (ViewHolder) convertView.getTag();
		    }

		    holder.text.setText(list.get(position).getName());
		    
		    // "I" shows the invitation badge on a green background and "T" shows the
		    // leader-request badge on red. Any other type hides the badge so a reused row does not
		    // keep an earlier one.
		    if (list.get(position).getMemberType().equals("I")){
				holder.badge.setText(getResources().getString(R.string.comm_invite));
				holder.badge.setBadgeBackgroundColor(Color.parseColor("#A4C639")) ;
				holder.badge.show();
				
			} else if (list.get(position).getMemberType().equals("T")){
				holder.badge.setText(getResources().getString(R.string.leader_request));
				holder.badge.setBadgeBackgroundColor(Color.parseColor("#CC3333"));
				holder.badge.show();
					
			} else {
				holder.badge.hide();
			}


		    return convertView;

		    
		}

		class ViewHolder {
		    TextView text;
		    BadgeView badge;
		}

	 }
	
	/**
	 * Fetches /member/me with the stored token and secret and the device language. It caches the
	 * raw response under "user_json" for offline resumes and other screens, then parses the
	 * community list from it.
	 */
	private class UpdateCommTask extends AsyncTask<String, Void, ArrayList<Community>>{
  		@Override
  		protected ArrayList<Community> doInBackground(String... params) {
  			RestHelper rhelper = new RestHelper();
  			String comm_json = rhelper.getLogin(Config.CONNECTION_URL+"/member/me", token, secret, Locale.getDefault().getLanguage());
            
  			
  			// A failed fetch (null) keeps the cached copy. Otherwise the response is stored
  			// before parsing, so the cached copy is replaced even when it holds no community list.
  			SharedPreferences.Editor edit = preferences.edit();
			if (comm_json != null) {
				edit.putString("user_json", comm_json);
				user_json = comm_json;
			}
			edit.commit();
			
  			Parser parse = new Parser();
  			HashMap<String, Object> map = parse.parseLogin(comm_json);
  			ArrayList<Community> list = (ArrayList<Community>) map.get("community_list");
  			
  			return list;
  		}
  		
  		@Override
  		protected void onPostExecute(ArrayList<Community> list){
  			// A null list means the response had no community list, and the current list and
  			// adapter are left in place.
  			if (list != null) {
  				CommunitySelection.this.list = list;
  				setCommunity();
  			}
  		}
  	}
 
	/**
	 * A new adapter is set on each call, so the ListView redraws from the current list.
	 */
	public void setCommunity(){
		
		adapter = new BadgeAdapter(this);
	    setListAdapter(adapter);
  	    
	}	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.community_add, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean response = true;
	    
	    switch (item.getItemId()) {
	       case R.id.add_comm:
	    	   Intent addCommunity = new Intent(this, AddCommunity.class);
	    	   startActivity(addCommunity);
	    	   break;
	      default:
	          response = super.onOptionsItemSelected(item);
	    }
	    return response;
	}
	
	/**
	 * Invitations open without a request code. Leader requests and regular memberships open with
	 * COMM_UPDATE, so their RESULT_OK triggers a refresh in onActivityResult.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		if (list.get(position).getMemberType().equals("I")){
			Intent i = new Intent(this, InvitationDetail.class);
		    i.putExtra("community", list.get(position));
		    startActivity(i);
			
		} else if (list.get(position).getMemberType().equals("T")){
			Intent i = new Intent(this, LeaderDetail.class);
		    i.putExtra("community", list.get(position));
		    startActivityForResult(i, COMM_UPDATE);
			
		} else {
			// Only regular memberships store the community id and member type in preferences
			// before the detail screen opens.
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = preferences.edit();
			edit.putInt("community_id", list.get(position).getID());
			edit.putString("my_membership", list.get(position).getMemberType());
			edit.commit();
			
			Intent comm_detail = new Intent(this, CommunityDetail.class);
			comm_detail.putExtra("community", list.get(position));
	    	startActivityForResult(comm_detail, COMM_UPDATE);
		}
			
	}

	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK && requestCode == COMM_UPDATE) {
        	
            UpdateCommTask task = new UpdateCommTask();
            task.execute();
    
		} 
	
    }
	
	/**
	 * Only Wi-Fi and mobile connections count; any other network type gives false.
	 */
	private boolean isNetworkAvailable(){
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        
        // Devices without a radio of a given type report null for it
        if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())){
        return true;
        } else {
        return false;
        }
    }
	
}
