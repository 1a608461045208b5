/*
 * Lets the user pick which email notifications they receive and sends the choices to the server.
 * Below API 11 this activity loads the checkbox preferences itself, and each listener records a
 * change in map as a server key with "1" or "0"; from API 11 it hands the screen to
 * EmailSettingsFragment instead. While map is empty, onResume copies the cached user JSON into the
 * checkbox preferences. Each pause with a connected wifi or mobile network starts
 * UpdateSettingTask, which posts a copy of map and refreshes the cached JSON.
 */
package com.philips.caregiver;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class EmailSettings extends PreferenceActivity{
	SharedPreferences preferences;
    String user_json, token, secret;
    /**
     * Maps a server key to "1" or "0", one entry per checkbox changed since onCreate; for example,
     * unchecking the unclaimed box puts "notification:unclaimed" -> "0". Nothing here clears it,
     * so every later post resends all changes so far.
     */
    HashMap<String, String> map;
    /**
     * Parsed from the cached JSON on each reloading resume; only its six notification values are
     * read.
     */
    SettingData setting;
    boolean change = false;
    
    /**
     * Starts the analytics session that onStop ends, so each visible period is one session.
     */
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
    
    /**
     * Below API 11 the checkbox values are overwritten from the cached JSON on every resume, before
     * super.onResume, until the user changes one: from then on the boxes keep their values, which
     * that JSON may not hold yet. From API 11 on, EmailSettingsFragment does this and holds the
     * changes. A setting value of 1 means checked and any other value means unchecked.
     */
    @Override
    public void onResume(){
    	// The SDK test comes first, so from API 11 on, where the fragment owns the screen, this
    	// block never runs.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && map.isEmpty()) {
        	Parser parse = new Parser();
            HashMap<String, Object> user = parse.parseLogin(user_json);
            // parseLogin returns a map whose "settings" entry is cast to SettingData; user_json is
            // the value read in onCreate and is not reread here.
            setting = (SettingData) user.get("settings"); 
            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("email_volrequest", (setting.getVolunteerRequest() ==1));
            edit.putBoolean("email_unclaimed", (setting.getUnclaimed() == 1));
            edit.putBoolean("email_claim_deleted", (setting.getClaimDeleted() == 1));
            edit.putBoolean("email_volunteer_me", (setting.getVolunteerMe() == 1));
            edit.putBoolean("email_volunteer_other", (setting.getVolunteerOther() == 1));
            edit.putBoolean("email_new_unclaimed", (setting.getNewUnclaimed() == 1));
        
            // commit writes synchronously, so the values are stored before super.onResume runs.
            edit.commit();
    	}
    	super.onResume();
    }
    
	/**
	 * Runs on every pause, with or without changes; offline, the changes stay in map and go out on
	 * the next pause that finds a network.
	 */
	public void onPause(){
		if (isNetworkAvailable()){
			UpdateSettingTask task = new UpdateSettingTask();
			task.execute();
		}
		
		super.onPause();
	}
	
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   @Override
	public void onCreate(Bundle savedInstanceState) {
	 
		 super.onCreate(savedInstanceState);
		setContentView(R.layout.email_setting_activity);
	
	   	// Token and secret are passed to each RestHelper call in UpdateSettingTask; all three
	   	// values are read once here.
	   	preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	token = preferences.getString("token", null);
    	secret = preferences.getString("secret", null);
    	user_json = preferences.getString("user_json", null);
    	
    	
        // The preferences themselves are defined in res/xml/email_preference.xml;
        // only the change listeners are attached here.
    	map = new HashMap<String, String>();
    	
    	// Only this branch attaches listeners; in the fragment branch this activity's map stays
    	// empty.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            addPreferencesFromResource(R.xml.email_preference);
            
           
            // The key must match a CheckBoxPreference in email_preference.xml, or the cast or the
            // listener call below fails.
            CheckBoxPreference check_volreq = (CheckBoxPreference)getPreferenceManager().findPreference("email_volrequest");
            check_volreq.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            	public boolean onPreferenceChange(Preference preference, Object newValue){
            		// A checkbox passes its new state as a Boolean, so the cast holds; checking
            		// stores "1" and unchecking stores "0".
            		if ((Boolean)newValue){
            			
            			map.put("notification:volunteer_request", "1");
            		} else {
            			map.put("notification:volunteer_request", "0");
            		}
            		// Returning true lets the preference save the new value; false would keep the
            		// old state.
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
            
            // The remaining listeners follow the same pattern, each with its own server key; a
            // later change to a box overwrites its earlier entry, so toggling twice leaves only
            // the final value.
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
            
            
    	} else {
    		// replace puts the fragment into the content view; the fragment keeps its own map and
    		// posts its own changes.
    		getFragmentManager().beginTransaction().replace(android.R.id.content, 
            						new EmailSettingsFragment()).commit();
    		    		
    	}
        
       
	} 
	
	/**
	 * Only wifi and mobile count; a device connected only through another network type is treated
	 * as offline and posts nothing.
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
   
   /**
    * Posts the changed settings, then fetches /member/me and stores that response as the cached
    * user JSON.
    */
   private class UpdateSettingTask extends AsyncTask<String, Void, String> {
	  	// Copied on the UI thread, where the checkboxes change map, when the task is made.
	  	final HashMap<String, String> changes = new HashMap<String, String>(map);
	  	
		  @Override
		  protected String doInBackground(String... params) {
			  RestHelper rhelper = new RestHelper();
	  			
	  			String result = rhelper.postMembership(Config.CONNECTION_URL+"/member/settings", changes, token, secret);
	  			
	  			String user_json = rhelper.getLogout(Config.CONNECTION_URL+"/member/me", token, secret);
	  			SharedPreferences.Editor edit = preferences.edit();
	  			// The local user_json hides the field, so only the stored preference changes; if
	  			// the fetch yields null, putString removes the key.
	  			edit.putString("user_json", user_json);
	  			edit.commit();
	  			return result;
	  		}
		  
		  @Override
		  protected void onPostExecute(String result){
			   
		   }
		  
	  }
}
