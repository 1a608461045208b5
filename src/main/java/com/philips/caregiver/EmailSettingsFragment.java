/*
 * Fragment form of the email notification settings, used from API 11 on: it loads the same
 * checkbox preferences, and each change goes into map as a server key with "1" or "0". While map
 * is empty, onResume copies the cached user JSON into the stored values and the checkboxes. On
 * each pause with a connected wifi or mobile network, UpdateSettingTask posts a copy of map to
 * /member/settings, then refreshes the cached JSON both in preferences and in the user_json field.
 * onCreate must run before onResume, since it sets up map, the credentials and the preferences.
 */
package com.philips.caregiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class EmailSettingsFragment extends PreferenceFragment {

    SharedPreferences preferences;
    String user_json, token, secret;
    /**
     * Filled only by the change listeners and never cleared here, so each pause posts every change
     * made since onCreate.
     */
    HashMap<String, String> map;
    SettingData setting;
    boolean change = false;
    
    @Override    
	 public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(getActivity(), "YOUR_FLURRY_API_KEY");
	 }
		 
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity());		 	
	}
    
    /**
     * The checkbox values are overwritten from the cached JSON on every resume until the user
     * changes one: from then on the boxes keep their values, which that JSON may not hold yet. A
     * setting value of 1 means checked and any other value means unchecked.
     */
    @Override
    public void onResume(){
    	// map is built in onCreate, which the lifecycle runs before onResume, so it is never null
    	// here.
    	if (map.isEmpty()) {
        	Parser parse = new Parser();
            HashMap<String, Object> user = parse.parseLogin(user_json);
            // user_json is the value read in onCreate or, after a settings task has run, the
            // response that task stored.
            setting = (SettingData) user.get("settings"); 
            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("email_volrequest", (setting.getVolunteerRequest() ==1));
            edit.putBoolean("email_unclaimed", (setting.getUnclaimed() == 1));
            edit.putBoolean("email_claim_deleted", (setting.getClaimDeleted() == 1));
            edit.putBoolean("email_volunteer_me", (setting.getVolunteerMe() == 1));
            edit.putBoolean("email_volunteer_other", (setting.getVolunteerOther() == 1));
            edit.putBoolean("email_new_unclaimed", (setting.getNewUnclaimed() == 1));
        
            edit.commit();
            // The checkboxes read their values in onCreate, before these were stored, so they are
            // set again from them.
            for (String key : new String[] { "email_volrequest", "email_unclaimed", "email_claim_deleted",
            		"email_volunteer_me", "email_volunteer_other", "email_new_unclaimed" })
            	((CheckBoxPreference) findPreference(key)).setChecked(preferences.getBoolean(key, false));
    	}
    	super.onResume();
    }
    
	/**
	 * Called on every pause; offline, nothing is sent and map keeps the changes for a later pause.
	 */
	public void onPause(){
		if (isNetworkAvailable()){
			UpdateSettingTask task = new UpdateSettingTask();
			task.execute();
		}
		
		super.onPause();
	}
	
   @Override
	public void onCreate(Bundle savedInstanceState) {
	 
		// No layout is set here; onCreateView supplies it.
		super.onCreate(savedInstanceState);
	
	   	// getActivity gives the context, which is attached by the time onCreate runs.
	   	preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	token = preferences.getString("token", null);
    	secret = preferences.getString("secret", null);
    	user_json = preferences.getString("user_json", null);
    	
    	
        // The preferences themselves are defined in res/xml/email_preference.xml;
        // only the change listeners are attached here.
    	map = new HashMap<String, String>();
    	
            // Loads the checkboxes with their stored values; the listeners below are attached to
            // the preferences this creates.
            addPreferencesFromResource(R.xml.email_preference);
            
           
            // findPreference returns null for a key missing from the resource, which would fail on
            // the listener call below.
            CheckBoxPreference check_volreq = (CheckBoxPreference)getPreferenceManager().findPreference("email_volrequest");
            check_volreq.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            	public boolean onPreferenceChange(Preference preference, Object newValue){
            		// The Boolean is the box's new state; "1" or "0" is stored under the key that
            		// UpdateSettingTask posts.
            		if ((Boolean)newValue){
            			
            			map.put("notification:volunteer_request", "1");
            		} else {
            			map.put("notification:volunteer_request", "0");
            		}
            		// Returning true lets the change be saved to the shared preferences.
            		return true;
            	}
            });
            
            CheckBoxPreference check_unclaimed = (CheckBoxPreference)getPreferenceManager().findPreference("email_unclaimed");
            check_unclaimed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            	public boolean onPreferenceChange(Preference preference, Object newValue){
            		if ((Boolean)newValue){
            			
            			map.put("notification:unclaimed", "1");
            		} else {
            			map.put("notification:unclaimed", "0");
            		}
            		return true;
            	}
            });
            
            // The remaining listeners repeat this with their own keys; repeated toggles keep only
            // the last value, so checking and then unchecking a box posts "0".
            CheckBoxPreference check_claimed_del = (CheckBoxPreference)getPreferenceManager().findPreference("email_claim_deleted");
            check_claimed_del.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            	public boolean onPreferenceChange(Preference preference, Object newValue){
            		if ((Boolean)newValue){
            			
            			map.put("notification:claim_deleted", "1");
            		} else {
            			map.put("notification:claim_deleted", "0");
            		}
            		return true;
            	}
            });
            
            CheckBoxPreference check_volme = (CheckBoxPreference)getPreferenceManager().findPreference("email_volunteer_me");
            check_volme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            	public boolean onPreferenceChange(Preference preference, Object newValue){
            		if ((Boolean)newValue){
            			
            			map.put("notification:volunteer_me", "1");
            		} else {
            			map.put("notification:volunteer_me", "0");
            		}
            		return true;
            	}
            });
            
            CheckBoxPreference check_vol_other = (CheckBoxPreference)getPreferenceManager().findPreference("email_volunteer_other");
            check_vol_other.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            	public boolean onPreferenceChange(Preference preference, Object newValue){
            		if ((Boolean)newValue){
            			
            			map.put("notification:volunteer_other", "1");
            		} else {
            			map.put("notification:volunteer_other", "0");
            		}
            		return true;
            	}
            });
            
            // Last of the six listeners, so the map can hold at most six entries.
            CheckBoxPreference check_new_unclaimed = (CheckBoxPreference)getPreferenceManager().findPreference("email_new_unclaimed");
            check_new_unclaimed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            	public boolean onPreferenceChange(Preference preference, Object newValue){
            		if ((Boolean)newValue){
            			
            			map.put("notification:new_unclaimed", "1");
            		} else {
            			map.put("notification:new_unclaimed", "0");
            		}
            		return true;
            	}
            });
            	
	} 
   
   public View onCreateView(LayoutInflater inflater, ViewGroup container, 
		  					Bundle savedInstanceState) {
	    			
		   	// A PreferenceFragment's custom layout needs a ListView with id android.R.id.list to
		   	// show the preferences; false leaves attaching the view to the container.
		   	View view = inflater.inflate(R.layout.email_setting_activity, container, false);

	    return view;
   }
	
	private boolean isNetworkAvailable(){
    	// getActivity must be non-null, which holds during onPause while the fragment is still
    	// attached.
    	ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        
        // Devices without a radio of a given type report null for it
        if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())){
        return true;
        } else {
        return false;
        }
    }
   
   /**
    * Posts the changes, then fetches /member/me through getLogout and stores the response under
    * "user_json" and in the user_json field that onResume reads.
    */
   private class UpdateSettingTask extends AsyncTask<String, Void, String> {
	  	// Copied on the UI thread, where the checkboxes change map, when the task is made.
	  	final HashMap<String, String> changes = new HashMap<String, String>(map);
	  	
		  @Override
		  protected String doInBackground(String... params) {
			  RestHelper rhelper = new RestHelper();
	  			
	  			// changes is the map copy taken when the task was made, so edits after that wait
	  			// for the next pause.
	  			String result = rhelper.postMembership(Config.CONNECTION_URL+"/member/settings", changes, token, secret);
	  			
	  			// Assigned on the background thread; a null response clears the stored "user_json"
	  			// because putString with null removes the key.
	  			user_json = rhelper.getLogout(Config.CONNECTION_URL+"/member/me", token, secret);
	  			SharedPreferences.Editor edit = preferences.edit();
	  			edit.putString("user_json", user_json);
	  			edit.commit();
	  			return result;
	  		}
		  
		  @Override
		  protected void onPostExecute(String result){
			   
		   }
		  
	  }
}
