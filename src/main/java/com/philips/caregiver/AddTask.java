/*
 * Form that creates or edits a task in the current community, optionally claims it for the user or
 * suggests members, and may pass it to a calendar. onCreate loads the task to edit, IDs,
 * credentials and calendar preference, and seeds the pickers with today and now. The static picker
 * fragments write picks back into this activity as int parts and yyyy-MM-dd or HH:mm strings. The
 * menu's add item calls addTask, which runs AddNewTask; it posts the task and any member
 * suggestions, then may open a calendar, returns an edited task, and closes.
 */
package com.philips.caregiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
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
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class AddTask extends SherlockFragmentActivity {
	        
	    /**
	     * Values the picker dialogs open with: today and now at first, replaced by the edited
	     * task's values in fillEditTask and, for times, by each pick.
	     */
	    int year_data, month_data, day_data, shour_data, smin_data, ehour_data, emin_data;
	    /**
	     * What the user picked on this screen, -1 meaning not picked. Only the picker fragments
	     * set them, so the calendar step in onPostExecute needs a date picked here, even when
	     * editing.
	     */
	    int day =-1, month=-1, year=-1, startHour =-1, startMin=-1, endHour=-1, endMin=-1;
		/**
		 * date, startTime and endTime are the request strings in yyyy-MM-dd and HH:mm form and
		 * stay null until picked or filled from the edited task; member_ids comes back from
		 * AskVolunteer.
		 */
		String task_name, task_description, task_location, date, startTime, endTime, member_ids;
		int community_id, user_id;
		/**
		 * true while the user claims the task; it adds claimed_by to the request and suppresses
		 * member suggestions.
		 */
		boolean volunteer = false;
		String token, secret, action;
		AlertDialog.Builder builder;
		AlertDialog alert;
		boolean edit, cal_pref;
		int task_id;
		AllTask task;
		TimePickerDialog startTimePicker, endTimePicker;
		DatePickerDialog datepicker;
		SharedPreferences preferences;
		Button btnVolunteer, btnAskVolunteer;
		
		private static String ADD_URL = "https://api.caregiver.example/task/new";
		private static String EDIT_URL;
		private static final int EDIT_TASK = 1;
		
		@Override
		protected void onStart() {
			super.onStart();
			FlurryAgent.onStartSession(this.getBaseContext(), "YOUR_FLURRY_API_KEY");

		}

		@Override
		protected void onStop() {
			super.onStop();
			FlurryAgent.onEndSession(this.getBaseContext());
		}

		
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_add_task);
	        preferences = PreferenceManager.getDefaultSharedPreferences(this);
	        // Extras mean a task was passed in; a missing "edit" key reads as false, and the edit
	        // URL is built from the task's ID.
	        if(this.getIntent().getExtras()!=null)
			{
				edit = this.getIntent().getExtras().getBoolean("edit");
				task = this.getIntent().getParcelableExtra("task");
				task_id = task.getID();
				EDIT_URL = "https://api.caregiver.example/task/" + task_id;
			}
	        
	        // Both IDs default to 0 when absent; community_id is the value AddCommunity's
	        // setCommunity saves.
	        community_id = preferences.getInt("community_id", 0);
			user_id = preferences.getInt("user_id", 0);
			
			token = preferences.getString("token", null);
			secret = preferences.getString("secret", null);
			// Chooses in onPostExecute between the system calendar insert in setCalendar (true)
			// and the AddToCalendar screen (false).
			cal_pref = preferences.getBoolean("cal_preference", false);
			
	        Calendar c = Calendar.getInstance(); 
	        year_data = c.get(Calendar.YEAR); 
	        month_data = c.get(Calendar.MONTH);
	        day_data = c.get(Calendar.DATE);
	  
	        shour_data = c.get(Calendar.HOUR_OF_DAY);
	        smin_data = c.get(Calendar.MINUTE);
	        
	        ehour_data = c.get(Calendar.HOUR_OF_DAY);
	        emin_data = c.get(Calendar.MINUTE);
	        
	        builder = new AlertDialog.Builder(this);
			builder.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
									}
			});
			
		 	btnVolunteer = (Button)findViewById(R.id.btnVolunteer);
		 	btnAskVolunteer = (Button)findViewById(R.id.btnAskVolunteer);
		 	
			// Toggles the claim; while claimed the ask-volunteer button is hidden, since a claimed
			// task sends no member suggestions.
			btnVolunteer.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if(!volunteer)
					{	
						volunteer = true;
						btnVolunteer.setText(getResources().getString(R.string.unclaim));
						btnAskVolunteer.setVisibility(View.INVISIBLE);
					}
					else
					{
						volunteer = false;
						btnVolunteer.setText(getResources().getString(R.string.volunteer));
						btnAskVolunteer.setVisibility(View.VISIBLE);
					}
				}
			});
		 	btnAskVolunteer.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// Opens AskVolunteer for a result; onActivityResult keeps the returned
					// member_ids for the next request.
					Intent editTask = new Intent(AddTask.this, AskVolunteer.class);
					editTask.putExtra("edit", true);
					startActivityForResult(editTask, EDIT_TASK);
				}
			});
			
			// In edit mode the form starts from the task's stored values and its claim state.
			if(edit)
			{
				getSupportActionBar().setTitle(getResources().getString(R.string.save));
				fillEditTask();
			}
	    }
	    
	    @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	super.onActivityResult(requestCode, resultCode, data);
			switch(requestCode) {
				case EDIT_TASK:
					if (resultCode == Activity.RESULT_OK) {
						// Only an OK result replaces member_ids; a cancel keeps any earlier
						// choice.
						member_ids = data.getStringExtra("member_ids");
					}
					break;
			}
	    }
	    
	    
	    /**
	     * Each show method opens a new picker fragment under its own tag; the fragment reads its
	     * initial values from this activity's fields.
	     */
	    public void showStartTimePickerDialog(View v) {
	    	DialogFragment newFragment = new StartTimePickerFragment();
	    	newFragment.show(getSupportFragmentManager(), "startTimePicker");
	    }
	    
	    public void showEndTimePickerDialog(View v) {
	    	DialogFragment newFragment = new EndTimePickerFragment();
	    	newFragment.show(getSupportFragmentManager(), "endTimePicker");
	    }
	    
	    public void showDatePickerDialog(View v) {
	    	DialogFragment newFragment = new DatePickerFragment();
	    	newFragment.show(getSupportFragmentManager(), "datePicker");
	    }
	    
	    
	    /******************************************************************************************************************/
		//Setting up menu bar button control.
		
		public boolean onCreateOptionsMenu(Menu menu) 
		{
			getSupportMenuInflater().inflate(R.menu.activity_add_task, menu);
			return true;
		}

		public boolean onOptionsItemSelected(MenuItem item) 
		{
			boolean result = true;
			 // Handle item selection 
			switch (item.getItemId()) 
			{
				// The add item is the only submit path for the form; other items fall through to
				// the default handling.
				case R.id.add_task:
					addTask();
					 break;
				default:
					result = super.onOptionsItemSelected(item);
					break;
			}
			 return result;
		}	
		
		/**
		for filling editTask window **/
		public void fillEditTask() {
			EditText title = (EditText) findViewById(R.id.txtTaskName);
			EditText description = (EditText) findViewById(R.id.txtTaskDetail);
			EditText location = (EditText) findViewById(R.id.txtLocation);
			
			title.setText(task.getTitle());
			description.setText(task.getDescription());
			location.setText(task.getLocation());
			
			SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat time_format = new SimpleDateFormat("HH:mm");
			
			Date edate = null, estime = null, eetime = null;
			
			try {
				// A value that is the text "null" or empty is skipped and that field keeps today's
				// date or the current time. A malformed value throws and skips the later parses,
				// so those fields keep their defaults too.
				if(!task.getStartDate().equals("null") && task.getStartDate().length()!=0)
					edate = date_format.parse(task.getStartDate());
				if(!task.getStartTime().equals("null") && task.getStartTime().length()!=0)
					estime = time_format.parse(task.getStartTime());
				if(!task.getEndTime().equals("null") && task.getEndTime().length()!=0)
					eetime = time_format.parse(task.getEndTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			if(edate!=null)
			{
				// Calendar months count from 0, so a stored month of 03 becomes month_data 2,
				// which is what DatePickerDialog expects.
				Calendar d = Calendar.getInstance();
				d.setTime(edate);
				year_data = d.get(Calendar.YEAR);
			    month_data  = d.get(Calendar.MONTH);
			    day_data  = d.get(Calendar.DATE);
			    
			    date = date_format.format(edate);
			}
			
			if(estime!=null)
			{
				Calendar t = Calendar.getInstance();
				t.setTime(estime);
				shour_data = t.get(Calendar.HOUR_OF_DAY);
			    smin_data  = t.get(Calendar.MINUTE);
			    
			    startTime = time_format.format(estime);
			}
			
			if(eetime!=null)
			{
				Calendar t = Calendar.getInstance();
				t.setTime(eetime);
				ehour_data = t.get(Calendar.HOUR_OF_DAY);
			    emin_data  = t.get(Calendar.MINUTE);
			    
			    endTime = time_format.format(eetime);
			}
				
			// The claim toggle starts on only when the task's claimed_by equals the stored user
			// ID.
			if(task.getClaimedBy() == user_id)	{
				volunteer = true;
				btnVolunteer.setText(getResources().getString(R.string.unclaim));
				btnAskVolunteer.setVisibility(View.INVISIBLE);
			}
			else {		
				volunteer = false;
				btnVolunteer.setText(getResources().getString(R.string.volunteer));
				btnAskVolunteer.setVisibility(View.VISIBLE);
			}
		}
		
		public void addTask() {
			EditText title = (EditText) findViewById(R.id.txtTaskName);
			EditText description = (EditText) findViewById(R.id.txtTaskDetail);
			EditText location = (EditText) findViewById(R.id.txtLocation);
			
			// An empty title stops with a dialog; the other text fields may be empty and date or
			// times may still be null.
			if(title.length()==0)
			{
				builder.setTitle(getResources().getString(R.string.required));
				builder.setMessage(getResources().getString(R.string.task_required));
				alert = builder.create();
				alert.show();
			}
			else
			{
				task_name = title.getText().toString();
				task_description = description.getText().toString();
				task_location = location.getText().toString();
		
				if(isNetworkAvailable())
				{
					if(edit)
					{
						action = getResources().getString(R.string.task_updated);
						// Ten positional arguments (URL, community ID, title, description,
						// location, date, start, end, token, secret) that doInBackground reads as
						// params[0] to params[9].
						new AddNewTask().execute(EDIT_URL, Integer.toString(community_id), task_name, task_description, task_location, date, startTime, endTime, token, secret);
					}
					else 
					{
						action = getResources().getString(R.string.task_added);
						new AddNewTask().execute(ADD_URL, Integer.toString(community_id), task_name, task_description, task_location, date, startTime, endTime, token, secret);
					}
				}
				else{
					
					builder.setTitle(getResources().getString(R.string.no_internet));
					builder.setMessage(getResources().getString(R.string.no_internet_msg));
					alert = builder.create();
					alert.show();
				}
			}
		}
		
		
	    private class AddNewTask extends AsyncTask<String, Void, AllTask>{
	    	@Override
			protected AllTask doInBackground(String... params) {
				RestHelper rhelper = new RestHelper();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("community_id", params[1]);
				map.put("title", params[2]);
				map.put("description", params[3]);
				map.put("location", params[4]);
				map.put("start_date", params[5]);
				map.put("start_time", params[6]);
				map.put("end_time", params[7]);
				// claimed_by is sent only when claiming; otherwise the key is left out of the map.
				if(volunteer)
					map.put("claimed_by", Integer.toString(user_id));
				
				String result = rhelper.postTask(params[0], map, params[8], params[9]);
				
				Parser parse = new Parser();
				AllTask task = parse.parseTask(result);
				
				// Suggestions need the new task's ID, so they are posted only after the task
				// parses, and only when it is unclaimed and members were chosen; the reply of this
				// post is not read.
				if (volunteer == false  && member_ids != null && task != null) {
					String VOL_URL = "https://api.caregiver.example/task/" + task.getID() + "/suggest_members";
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("member_ids", member_ids);
					rhelper.postMembership(VOL_URL, data, params[8], params[9]);
				}
				
				return task;
			}
	    	
	    	@Override
			 protected void onPostExecute(AllTask mytask) {
				// A null task (failed post or parse) leaves the form open with no message.
				if(mytask!=null){
				Toast.makeText(AddTask.this, ""+action, Toast.LENGTH_SHORT).show();
				
				//adding to Google calendar only if it is claimed by user
		        if(day!=-1 && month!=-1 && year!=-1 && volunteer)
		        {
		        	// setCalendar reads task, so the server's copy is stored in it first.
		        	if(cal_pref)
		        	{
		        		task = mytask;
		        		setCalendar();
		        	}
		        	else
		        	{
						Calendar cal1 = Calendar.getInstance();
						Calendar cal2 = Calendar.getInstance();
						
						Intent intent = new Intent(AddTask.this, AddToCalendar.class);
						intent.putExtra("task", mytask);
						intent.putExtra("edit", edit);
						
						// Without a start time, set(year, month, day) leaves the hour and minute
						// from getInstance, so the event begins at the current clock time on the
						// picked date.
						if(startHour!=-1 && startMin!=-1)
		        			cal1.set(year, month, day, startHour, startMin);
						else
		        			cal1.set(year,  month, day);
		        		intent.putExtra("start_date", cal1.getTimeInMillis());
		        		
			        	// With no end time, no end_date extra is sent.
			        	if(endHour!=-1 && endMin!=-1)
			        	{
			        		cal2.set(year, month, day, endHour, endMin);
			        		intent.putExtra("end_date", cal2.getTimeInMillis());
			        	}
				        startActivity(intent);
		        	}
		        }
				
				if(edit)
				{
					// When editing, the launching intent returns the server's copy of the task to
					// the caller.
					Intent i = getIntent();
					i.putExtra("task", mytask);
					setResult(RESULT_OK, i);
				}
				finish();
				
				}
	    	}
			 
	    }
		/******************************************************************************************************************/

		//Fragments for getting date and time data. They are static, so the framework can make them
		//again after a rotation, and they work on the screen they are attached to.
		public static class StartTimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

			    @Override
			    public Dialog onCreateDialog(Bundle savedInstanceState) {
			        // Create a new instance of TimePickerDialog and return it
			    	AddTask screen = (AddTask) getActivity();
			    	screen.startTimePicker = new TimePickerDialog(getActivity(), this, screen.shour_data, screen.smin_data,
			                DateFormat.is24HourFormat(getActivity()));
			        return screen.startTimePicker;
			        
			    }

			    /**
			     * Stores the pick as startHour and startMin for the calendar step and as the seed
			     * for the next opening, then formats it for the request; 14:05 gives startTime
			     * "14:05" and a 12-hour toast.
			     */
			    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			    	AddTask screen = (AddTask) getActivity();
			    	screen.startHour = hourOfDay;
			    	screen.startMin = minute;
			    	screen.shour_data = hourOfDay;
					screen.smin_data = minute;
					
			    	// Only hour and minute matter; the date part of c is today and the HH:mm
			    	// format drops it.
			    	Calendar c = Calendar.getInstance();
					c.set(Calendar.HOUR_OF_DAY, hourOfDay);
					c.set(Calendar.MINUTE, minute);

					Date d = c.getTime();
					
					SimpleDateFormat time_format = new SimpleDateFormat("HH:mm");
					screen.startTime = time_format.format(d);
					
					Toast.makeText(getActivity(), getResources().getString(R.string.start_time)+" : "+new SimpleDateFormat("h:mm a").format(d), Toast.LENGTH_SHORT).show();
					
			    }
		}
		
		public static class EndTimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

			    @Override
			    public Dialog onCreateDialog(Bundle savedInstanceState) {
			        // Create a new instance of TimePickerDialog and return it
			        AddTask screen = (AddTask) getActivity();
			        screen.endTimePicker = new TimePickerDialog(getActivity(), this, screen.ehour_data, screen.emin_data,
			                DateFormat.is24HourFormat(getActivity()));
			        return screen.endTimePicker;
			        
			    }

			    /**
			     * Same flow as the start picker, writing the end fields and endTime.
			     */
			    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			    	AddTask screen = (AddTask) getActivity();
			    	screen.endHour = hourOfDay;
			    	screen.endMin = minute;
			    	screen.ehour_data = hourOfDay;
					screen.emin_data = minute;
					
					Calendar c = Calendar.getInstance();
					c.set(Calendar.HOUR_OF_DAY, hourOfDay);
					c.set(Calendar.MINUTE, minute);

					Date d = c.getTime();
					
					SimpleDateFormat time_format = new SimpleDateFormat("HH:mm");
					screen.endTime = time_format.format(d);
					
					Toast.makeText(getActivity(), getResources().getString(R.string.end_time)+ " : " + new SimpleDateFormat("h:mm a").format(d), Toast.LENGTH_SHORT).show();
			    }
		}
		
		
		/**
		call google calendar and setTask as task **/
		public void setCalendar() {
 
	       // The insert intent with CalendarContract extras needs API 14; on older versions the
	       // method does nothing.
	       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	            Intent intent = new Intent(Intent.ACTION_INSERT);
	            intent.setType("vnd.android.cursor.item/event");
	            
	            // When editing, the event text comes from the server's task stored in task; when
	            // creating, from the form fields.
	            if(edit)
	        	{
					intent.putExtra("title", task.getTitle());
					intent.putExtra("eventLocation", task.getLocation());
					intent.putExtra("description", task.getDescription());
	        	}
	            else {
		            intent.putExtra("title", task_name);
	  				intent.putExtra("eventLocation", task_location);
	  				intent.putExtra("description", task_description);
	            }
	        	
	        	Calendar cal1 = Calendar.getInstance();
	        	Calendar cal2 = Calendar.getInstance();
	        	
	        	// Without a start time the begin keeps the current clock time on the picked date;
	        	// the begin extra below is added in both cases.
	        	if(startHour!=-1 && startMin!=-1)
	        		cal1.set(year, month, day, startHour, startMin);
	        	else
	        		cal1.set(year,  month, day);
	        		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal1.getTimeInMillis());
	        	
	        	if(endHour!=-1 && endMin!=-1)
	        	{
	        		cal2.set(year, month, day, endHour, endMin);
	        		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, cal2.getTimeInMillis());
	        	}
	        	
	        	// The result is set before finish so the caller receives the task; the insert
	        	// intent is then started from this activity.
	        	Intent i = getIntent();
	        	i.putExtra("task", task);
	        	setResult(RESULT_OK, i);
	        	finish();
	        	
	            startActivity(intent);
	       }
	    } 
		
		//To choose a date using fragments for date picking.
		public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		    @Override
		    public Dialog onCreateDialog(Bundle savedInstanceState) {
		        // Create a new instance of DatePickerDialog and return it
		        AddTask screen = (AddTask) getActivity();
		        // Opens at year_data, month_data and day_data; onDateSet does not update these, so
		        // reopening shows the date the screen started with.
		        DatePickerDialog datepicker = new DatePickerDialog(getActivity(), this, screen.year_data, screen.month_data, screen.day_data);
		        return datepicker;
		    }

		    /**
		     * mm counts from 0 as in Calendar and is stored as is; formatting turns mm 0 into
		     * month 01 in date.
		     */
		    public void onDateSet(DatePicker view, int yy, int mm, int dd) {
		    	AddTask screen = (AddTask) getActivity();
		    	screen.year = yy;
				screen.month = mm;
				screen.day = dd;
				
				// Starts from now and replaces only the date part; the yyyy-MM-dd format drops the
				// time of day.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, yy);
				c.set(Calendar.MONTH, mm);
				c.set(Calendar.DATE, dd);
				
				Date d = c.getTime();
				
				SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");
				screen.date = date_format.format(d);
				
				Toast.makeText(getActivity(),getResources().getString(R.string.date) + " : "+new SimpleDateFormat("EEE d").format(d), Toast.LENGTH_SHORT).show();
				
		    }
		}

		/**
		Check network connection**/
		private boolean isNetworkAvailable() {
			// True when either Wi-Fi or mobile data reports connected; other network types are not
			// checked.
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
	        // either network type may be absent on the device
	        return  (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
		}
		
	}
