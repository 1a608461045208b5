/*
 * Shows a task the current member was asked to volunteer for and lets them accept or decline it.
 * onCreate reads the task from the intent, splits its start date and times into day, month, year,
 * hour and minute fields (-1 when absent), and wires both buttons to UpdateVTask, which posts to
 * the server. After a successful accept with a known date, the task is offered for the calendar
 * through the system insert screen or AddToCalendar. Otherwise, and after AddToCalendar returns
 * OK, the activity hands the list position back to its caller and closes.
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
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class VolunteerDetail extends SherlockActivity {
	AllTask task;
    int task_id;
    int user_id;
    String token;
    int position;
    String requested_by;
    SharedPreferences preferences;
    String secret;
    AlertDialog.Builder builder;
    AlertDialog alert;
    /**
     * -1 marks a value not found in the task. Day, month and year are set together only when the
     * start date parses, and month is zero-based as Calendar.MONTH returns it.
     */
    int day = -1;
    int month = -1; 
    int year = -1;
    int startHour = -1; 
	int startMin = -1; 
	int endHour = -1; 
	int endMin = -1; 
    private final static int CALENDAR = 2;
    private String ACCEPT_URL;
    private String DECLINE_URL;
    boolean cal_pref;
    int index;
    /**
     * Set only by Accept, so a successful decline skips the calendar step and closes at once.
     */
    boolean volunteer = false;
    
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
		setContentView(R.layout.activity_volunteer_detail);

		task = getIntent().getParcelableExtra("requested_task");
		// position is only handed back in the result, so the caller can find the row it opened.
		position = getIntent().getExtras().getInt("position");
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		task_id = task.getID();
		user_id = preferences.getInt("user_id", 0);
		token = preferences.getString("token", null);
		secret = preferences.getString("secret", null);
		ACCEPT_URL = "https://api.caregiver.example/task/" + task_id;
		DECLINE_URL = "https://api.caregiver.example/task/" + task_id + "/unsuggest";
		cal_pref = preferences.getBoolean("cal_preference", false);
		
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
		SimpleDateFormat time_format = new SimpleDateFormat("HH:mm",Locale.US);
		Date date = null;
		Date stime = null;
		Date etime = null;
		
		// A ParseException skips the remaining parses, so a bad start date also leaves both times
		// null.
		try {
			
			if( !task.getStartDate().equals("null") && task.getStartDate().length()!=0 )
				date = date_format.parse(task.getStartDate());
			if(!task.getStartTime().equals("null") && task.getStartTime().length()!=0 )
				stime = time_format.parse(task.getStartTime());
			if( !task.getEndTime().equals("null") && task.getEndTime().length()!=0 )
				etime = time_format.parse(task.getEndTime());
		} 
		catch (ParseException e) {
			e.printStackTrace();
		}

		// Times are read only when a date exists. A start time of "09:15" gives startHour 9 and
		// startMin 15, while a task with a time but no date keeps every field at -1.
		if( date != null)
		{
			Calendar c1 = Calendar.getInstance();
			c1.setTime(date);
			day = c1.get(Calendar.DAY_OF_MONTH);
			month = c1.get(Calendar.MONTH); 
			year = c1.get(Calendar.YEAR);
			if (stime != null)
			{
				c1.setTime(stime);
				startHour = c1.get(Calendar.HOUR_OF_DAY);
				startMin = c1.get(Calendar.MINUTE);
			}
			
			Calendar c2 = Calendar.getInstance();
			
			if(etime != null)
			{
				c2.setTime(etime);
				endHour = c2.get(Calendar.HOUR_OF_DAY);
				endMin = c2.get(Calendar.MINUTE);
			}
		}
		
		Log.d("DATE","Date: " + day + "/" + month + "/" + year + " sTime - " + startHour + ":" + startMin + "eTime - " + endHour + ":" + endMin);

		// One dialog is built up front and shown by either button whenever no network is
		// connected.
		builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(
				R.string.no_internet))
				.setMessage(
						getResources().getString(
								R.string.no_internet_msg))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						return;
					}
				});
		
		alert = builder.create();
   
		Button btn_accept = (Button)findViewById(R.id.btnAccept);
		btn_accept.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v)
	        {
	        	if (isNetworkAvailable()){
	        		volunteer = true;
	        		// UpdateVTask reads its arguments by position: URL, claimer id, token, secret.
	        		new UpdateVTask().execute(ACCEPT_URL, 
	        				Integer.toString(user_id),token,secret);
	        	}
	        	else 
	        		alert.show();
	        }
	    });
		
		Button btn_decline = (Button)findViewById(R.id.btnDecline);
		btn_decline.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v)
	        {
	        	// A null claimer makes UpdateVTask post with no body data.
	        	if (isNetworkAvailable())
	        		new UpdateVTask().execute(DECLINE_URL, null, token,secret);
	        	else 
	        		alert.show();
	        }
	    });
		
		TextView txtTitle = (TextView) findViewById(R.id.vTitle);
		TextView txtDate = (TextView) findViewById(R.id.vDate);
		TextView txtTime = (TextView) findViewById(R.id.vTime);
		TextView txtDescription = (TextView) findViewById(R.id.vDescription);
		TextView txtLocation = (TextView) findViewById(R.id.vLocation);
		TextView txtSuggestedBy = (TextView) findViewById(R.id.txtSuggestedBy);
		
		// If several requests name this member, the last one's requester is shown.
		for (AllTask.VolunteerRequests vrequest: task.getVolunteerRequests()) {
			if (vrequest.getMemberId() == user_id) {
				requested_by = vrequest.getRequested().getName();
			}
		}
		if  (requested_by != null){
			txtSuggestedBy.setText(requested_by + " " + getResources().getString(R.string.who_asked_you_volunteer));
		}
		txtTitle.setText(task.getTitle());
			
		// Fields holding the literal text "null" leave their views as the layout set them.
		if( !task.getStartDate().equals("null")) 
			txtDate.setText(task.getStartDate());
		if(!task.getStartTime().equals("null")) 
			txtTime.setText(task.getStartTime());
		if(!task.getDescription().equals("null")) 
			txtDescription.setText(task.getDescription());
		if (!task.getLocation().equals("null")) 
			txtLocation.setText(task.getLocation());
		
	}
	
	/**
	 * Does nothing before Ice Cream Sandwich. Otherwise it sets an OK result carrying the task,
	 * without finishing, and opens the system event editor. With no start time the event starts on
	 * the date at the current clock time, and an end time is added only when both end fields are
	 * known.
	 */
	public void setCalendar(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		
			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("title", task.getTitle());
			intent.putExtra("eventLocation", task.getLocation());
			intent.putExtra("description", task.getDescription());
			Calendar start_cal = Calendar.getInstance();
			Calendar end_cal = Calendar.getInstance();

			if (startHour != -1 && startMin != -1)
				start_cal.set(year, month, day, startHour, startMin);
			else 
				start_cal.set(year, month, day);
			
			intent.putExtra("beginTime", start_cal.getTimeInMillis());

			if (endHour != -1 && endMin != -1){
				end_cal.set(year, month, day, endHour, endMin);
				intent.putExtra("endTime", end_cal.getTimeInMillis());
			}	
		    Intent i = getIntent();
	    	i.putExtra("task", task);
	    	setResult(RESULT_OK, i);
			startActivity(intent);
		}
	}
	
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	
		// Check if wifi or mobile network is available or not
		return (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
	}
	
	private class UpdateVTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			
			RestHelper rhelper = new RestHelper();
			HashMap<String, String> data = new HashMap<String, String>();
			// A null params[1] means decline, so data becomes null rather than an empty map.
			if (params[1] != null) {
				data.put("claimed_by", params[1]);
			}
			else {
				data = null;
			}

			String result = rhelper.postTask(params[0], data, params[2], params[3]);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result leaves the screen open and clears volunteer, so the accept can be tried again.
			if (result != null) {
				// The calendar step runs only after an accept with a known date; every other
				// success ends the screen with the task's position as its result.
				if (day != -1 && month != -1 
						&& year != -1 && volunteer) {
					if (cal_pref){
					setCalendar(); 
					} else {	
						Calendar cal1 = Calendar.getInstance();
						Calendar cal2 = Calendar.getInstance();
						Intent intent = new Intent(VolunteerDetail.this, AddToCalendar.class);
						intent.putExtra("task", task);
						intent.putExtra("volunteer", true);
						if (startHour != -1 && startMin != -1)
							cal1.set(year, month, day, startHour, startMin);
						else 
							cal1.set(year, month, day);
						intent.putExtra("start_date", cal1.getTimeInMillis());

						if (endHour != -1 && endMin != -1){
							cal2.set(year, month, day, endHour, endMin);
							intent.putExtra("end_date", cal2.getTimeInMillis());
						}
						// onActivityResult closes this screen only on RESULT_OK; a cancel leaves
						// it open.
						startActivityForResult(intent,CALENDAR);
					}
				}
				else {
					Intent i = getIntent();
					i.putExtra("position", position);
					setResult(RESULT_OK, i);
					finish();
				}
			} else
				volunteer = false;
		}
	}
	    @Override  
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	    	super.onActivityResult(requestCode,resultCode,data);
	    	// Only the CALENDAR request is handled; it returns the same position result as the
	    	// direct close in onPostExecute.
	    	if (resultCode == RESULT_OK && requestCode == CALENDAR)
	        {  
	           Intent i = getIntent();
	           i.putExtra("position", position);
	    	   setResult(RESULT_OK, i);
	           finish();
	        }  
	    } 
}
