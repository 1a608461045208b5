/*
 * Shows one task received through the intent, lets the user act on it, and sends each change to a
 * REST endpoint. onCreate parses the task's date and times into int fields, fills the text views
 * through updateTaskUI, and adds a set of buttons chosen by who has claimed the task. Each button,
 * and the finish menu item, first stores the toast text in action and, for updates, the field name
 * in param, then starts UpdateTask, which reads those fields when it finishes. A successful claim
 * of a dated task then hands the task to the system calendar or to AddToCalendar, and the screen
 * closes after any successful request.
 */
package com.philips.caregiver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class TaskDetail extends SherlockActivity {

	/**
	 * Server id of the task, read from the parcelled task; both endpoint strings are built from
	 * it.
	 */
	int task_id;
	/**
	 * Current user's id from the default shared preferences, 0 when none is stored; it is compared
	 * with the claimer's id to pick the buttons and is sent as the claimer value when
	 * volunteering.
	 */
	int user_id;
	/**
	 * Token and secret come from preferences and may be null if never stored; they are passed
	 * through UpdateTask to every RestHelper call.
	 */
	String token;
	String secret;
	/**
	 * Parts of the task's start date, with -1 meaning no date; month is zero-based as Calendar
	 * returns it, so it can be passed straight back to Calendar.set.
	 */
	int day = -1, month = -1, year = -1;
	/**
	 * Start and end clock times, -1 when absent; they are filled only when a start date also
	 * exists.
	 */
	int startHour = -1, startMin = -1, endHour = -1, endMin = -1;
	private String UPDATE_URL, DELETE_URL;
	/**
	 * Set by the handler that starts a request: action is the toast text shown when UpdateTask
	 * finishes, and param is the form field name an update posts. The delete handler leaves param
	 * unchanged, since deletes do not use it.
	 */
	String action, param;
	private final int white = R.color.white;
	/**
	 * Request code for the edit screen, matched in onActivityResult.
	 */
	private static final int EDIT_TASK = 0;
	ScrollView scrollview;
	RelativeLayout main_container, text_container, view_container;
	AllTask task;
	AlertDialog alert;
	AlertDialog.Builder builder;
	SharedPreferences preferences;
	/**
	 * volunteer marks that the running request is a claim by this user, so its success may lead to
	 * a calendar entry; cal_pref chooses the system calendar insert over AddToCalendar.
	 */
	boolean volunteer = false, cal_pref;

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each start and stop cycle opens and closes one
		// analytics session.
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
		setContentView(R.layout.activity_task_detail);

		// The task must arrive as a parcelable extra named "task"; onActivityResult rewrites that
		// extra before recreate, so this line then reads the edited task.
		task = getIntent().getParcelableExtra("task");
		task_id = task.getID();

		UPDATE_URL = "https://tasks.example/task/" + task_id;
		DELETE_URL = "https://tasks.example/task/" + task_id + "/delete";

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		user_id = preferences.getInt("user_id", 0);
		token = preferences.getString("token", null);
		secret = preferences.getString("secret", null);
		cal_pref = preferences.getBoolean("cal_preference",
				false);

		// Server dates are yyyy-MM-dd and times are HH:mm; Locale.US keeps parsing independent of
		// the device language.
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
		SimpleDateFormat time_format = new SimpleDateFormat("HH:mm", Locale.US);
		Date date = null, stime = null, etime = null;

		// A literal "null" string or an empty string means the value is absent. All three parses
		// share one try, so a malformed start date also leaves both times unparsed, and a bad
		// start time leaves the end time unparsed.
		try {
			if (!task.getStartDate().equals("null")
					&& task.getStartDate().length() != 0)
				date = date_format.parse(task.getStartDate());
			if (!task.getStartTime().equals("null")
					&& task.getStartTime().length() != 0)
				stime = time_format.parse(task.getStartTime());
			if (!task.getEndTime().equals("null")
					&& task.getEndTime().length() != 0)
				etime = time_format.parse(task.getEndTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Without a date, all seven fields stay -1 and the calendar step in UpdateTask never runs,
		// even if times exist.
		if (date != null) {
			Calendar c1 = Calendar.getInstance();
			// Day, month and year are read before c1 is reset to the start time below, because a
			// time-only parse carries the epoch date. For a date in May, month becomes 4.
			c1.setTime(date);
			day = c1.get(Calendar.DAY_OF_MONTH);
			month = c1.get(Calendar.MONTH);
			year = c1.get(Calendar.YEAR);

			if (stime != null) {
				c1.setTime(stime);
				// For a start time of "14:05", this gives startHour 14 and startMin 5.
				startHour = c1.get(Calendar.HOUR_OF_DAY);
				startMin = c1.get(Calendar.MINUTE);
			}

			Calendar c2 = Calendar.getInstance();
			if (etime != null) {
				c2.setTime(etime);
				endHour = c2.get(Calendar.HOUR_OF_DAY);
				endMin = c2.get(Calendar.MINUTE);
			}

		}
		Log.d("DATE", "Date: " + day + "/" + month + "/" + year + " sTime - "
				+ startHour + ":" + startMin + "eTime - " + endHour + ":"
				+ endMin);

		// The buttons are later added to main_container below text_container, so these lookups
		// follow the layout's nesting.
		view_container = (RelativeLayout) findViewById(R.id.view_container);
		scrollview = (ScrollView) view_container
				.findViewById(R.id.scroll_container);
		main_container = (RelativeLayout) scrollview
				.findViewById(R.id.main_container);
		text_container = (RelativeLayout) main_container
				.findViewById(R.id.text_container);

		// One shared dialog, shown by every network action when isNetworkAvailable reports no
		// connection; its OK button only dismisses it.
		builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.no_internet))
				.setMessage(getResources().getString(R.string.no_internet_msg))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		alert = builder.create();

		final Button btn_unclaim = new Button(this);
		// Fixed ids 1 to 5 let the RelativeLayout BELOW rules further down refer to each created
		// button, so they must stay distinct from each other and from text_container's id.
		btn_unclaim.setId(1);
		btn_unclaim.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isNetworkAvailable()) {
					// Unclaiming sends claimed_by 0 and clears volunteer, so a success finishes
					// without any calendar step.
					volunteer = false;
					action = getResources()
							.getString(R.string.task_unclaimed);
					param = "claimed_by";
					new UpdateTask().execute(UPDATE_URL,
							Integer.toString(0), token, secret);
				} else
					alert.show();
			}
		});

		final Button btn_volunteer = new Button(this);
		btn_volunteer.setId(2);
		btn_volunteer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isNetworkAvailable()) {
					// Claiming posts the current user's id as claimed_by; volunteer stays true
					// unless the request fails, and a success on a task with a date leads to a
					// calendar entry.
					volunteer = true;
					action = getResources().getString(R.string.task_claimed);
					param = "claimed_by";
					new UpdateTask().execute(UPDATE_URL,
							Integer.toString(user_id), token, secret);
				} else
					alert.show();
			}
		});

		final Button btn_askVolunteer = new Button(this);
		btn_askVolunteer.setId(3);
		btn_askVolunteer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Needs no connection check; the raw start date and time strings, which may be the
				// literal "null", are handed on as extras.
				Intent ask_volunteer = new Intent(TaskDetail.this,
						AskVolunteer.class);
				ask_volunteer.putExtra("task_id", task_id);
				ask_volunteer.putExtra("task_name", task.getTitle());
				ask_volunteer.putExtra("task_date", task.getStartDate());
				ask_volunteer.putExtra("task_time", task.getStartTime());
				startActivity(ask_volunteer);
			}
		});

		final Button btn_edit = new Button(this);
		btn_edit.setId(4);
		btn_edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent editTask = new Intent(TaskDetail.this, AddTask.class);
				editTask.putExtra("edit", true);
				editTask.putExtra("task", task);
				// Started for a result so that onActivityResult can reload the edited task under
				// EDIT_TASK.
				startActivityForResult(editTask, EDIT_TASK);
			}
		});

		final Button btn_delete = new Button(this);
		btn_delete.setId(5);
		btn_delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isNetworkAvailable()) {
					action = getResources().getString(R.string.task_deleted);
					// Three arguments select the delete branch in UpdateTask.doInBackground.
					new UpdateTask().execute(DELETE_URL, token, secret);
				} else
					alert.show();
			}
		});

		// Sizes are given in dp and converted to pixels for this screen's density, then truncated
		// to int; at density 2.0, the 42 dp height becomes 84 px.
		int btn_hgt = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						42.0F, getResources()
								.getDisplayMetrics());

		int margin_20 = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						20.0F, getResources()
								.getDisplayMetrics());
		int margin_25 = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						25.0F, getResources()
								.getDisplayMetrics());
		int margin_35 = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						35.0F, getResources()
								.getDisplayMetrics());
		int margin_40 = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						40.0F, getResources()
								.getDisplayMetrics());

		int margin_80 = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						80.0F, getResources()
								.getDisplayMetrics());

		int margin_110 = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						110.0F, getResources()
								.getDisplayMetrics());

		int margin_5 = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5.0F, getResources()
						.getDisplayMetrics());

		// Each button gets its own params object, because each carries its own BELOW anchor and
		// margins.
		RelativeLayout.LayoutParams volunteerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, btn_hgt);

		RelativeLayout.LayoutParams askVolunteerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, btn_hgt);

		RelativeLayout.LayoutParams unclaimParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, btn_hgt);

		RelativeLayout.LayoutParams editParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, btn_hgt);

		RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, btn_hgt);

		updateTaskUI();

		// Completed tasks get no buttons. Otherwise exactly one of the three branches below
		// applies: claimed by this user, claimed by someone else, or unclaimed.
		if (!task.getIsCompleted()) {
			if (task.getMemberClaimed() != null
					&& task.getMemberClaimed().getID() == user_id) {

				// Claimer is this user: unclaim, edit and delete are stacked in that order, each
				// anchored below the previous one by its id.
				unclaimParams.addRule(RelativeLayout.BELOW,
						text_container.getId());
				unclaimParams.setMargins(margin_25, margin_20, margin_25,
						0);
				unclaimParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

				editParams.addRule(RelativeLayout.BELOW, btn_unclaim.getId());
				editParams.setMargins(margin_25, margin_5, margin_25,
						0);
				editParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

				deleteParams.addRule(RelativeLayout.BELOW, btn_edit.getId());
				deleteParams.setMargins(margin_25, margin_20, margin_25,
						margin_80);
				deleteParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

				btn_unclaim.setText(getResources()
						.getString(R.string.unclaim));
				btn_edit.setText(getResources().getString(R.string.edit));
				btn_delete.setText(getResources().getString(R.string.delete));

				btn_unclaim.setBackgroundResource(R.drawable.green_button);
				btn_unclaim.setTextColor(Color.parseColor("#FFFFFF"));
				btn_edit.setBackgroundResource(R.drawable.blue_button);
				btn_edit.setTextColor(Color.parseColor("#FFFFFF"));
				btn_delete.setBackgroundResource(R.drawable.blue_button);
				btn_delete.setTextColor(Color.parseColor("#FFFFFF"));

				main_container.addView(btn_unclaim, unclaimParams);
				main_container.addView(btn_edit, editParams);
				main_container.addView(btn_delete, deleteParams);
			}

			if (task.getMemberClaimed() != null
					&& task.getMemberClaimed().getID() != user_id) {

				// Someone else holds the task: only edit and delete are shown, with delete 40 dp
				// below edit and 110 dp above the bottom.
				editParams.addRule(RelativeLayout.BELOW, text_container.getId());
				editParams.setMargins(margin_25, margin_20, margin_25,
						0);
				editParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

				deleteParams.addRule(RelativeLayout.BELOW, btn_edit.getId());
				deleteParams.setMargins(margin_25, margin_40, margin_25,
						margin_110);
				deleteParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

				btn_edit.setText(getResources().getString(R.string.edit));
				btn_delete.setText(getResources().getString(R.string.delete));

				btn_edit.setBackgroundResource(R.drawable.blue_button);
				btn_edit.setTextColor(Color.parseColor("#FFFFFF"));
				btn_delete.setBackgroundResource(R.drawable.blue_button);
				btn_delete.setTextColor(Color.parseColor("#FFFFFF"));

				main_container.addView(btn_edit, editParams);
				main_container.addView(btn_delete, deleteParams);
			}

			if (task.getMemberClaimed() == null) {

				// Unclaimed task: volunteer, ask volunteer, edit and delete form one column below
				// the text, in that order.
				volunteerParams.addRule(RelativeLayout.BELOW,
						text_container.getId());
				volunteerParams.setMargins(margin_25, margin_20, margin_25,
						0);
				volunteerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

				askVolunteerParams.addRule(RelativeLayout.BELOW,
						btn_volunteer.getId());
				askVolunteerParams.setMargins(margin_25, margin_5, margin_25,
						0);
				askVolunteerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

				editParams.addRule(RelativeLayout.BELOW,
						btn_askVolunteer.getId());
				editParams.setMargins(margin_25, margin_5, margin_25,
						0);
				editParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

				deleteParams.addRule(RelativeLayout.BELOW, btn_edit.getId());
				deleteParams.setMargins(margin_25, margin_20, margin_25,
						margin_35);
				deleteParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

				btn_volunteer.setText(getResources().getString(
						R.string.volunteer));
				btn_askVolunteer.setText(getResources().getString(
						R.string.ask_volunteer));
				btn_edit.setText(getResources().getString(R.string.edit));
				btn_delete.setText(getResources().getString(R.string.delete));

				btn_volunteer.setBackgroundResource(R.drawable.green_button);
				btn_volunteer.setTextColor(Color.parseColor("#FFFFFF"));
				btn_askVolunteer.setBackgroundResource(R.drawable.orange_button);
				btn_askVolunteer.setTextColor(Color.parseColor("#FFFFFF"));
				btn_edit.setBackgroundResource(R.drawable.blue_button);
				btn_edit.setTextColor(Color.parseColor("#FFFFFF"));
				btn_delete.setBackgroundResource(R.drawable.blue_button);
				btn_delete.setTextColor(Color.parseColor("#FFFFFF"));

				main_container.addView(btn_volunteer, volunteerParams);
				main_container.addView(btn_askVolunteer, askVolunteerParams);
				main_container.addView(btn_edit, editParams);
				main_container.addView(btn_delete, deleteParams);
			}
		}
	}

	/**
	 * Opens the system calendar's insert screen filled with the task's details, only on API 14 and
	 * later; on older versions nothing happens and no result is set.
	 */
	public void setCalendar() {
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

			// Without an end time, the endTime extra is left out.
			if (endHour != -1 && endMin != -1) {
				end_cal.set(year, month, day, endHour, endMin);
				intent.putExtra("endTime", end_cal.getTimeInMillis());
			}

			// The task is returned as RESULT_OK data to the screen that started this one, since
			// onPostExecute finishes this activity right after.
			Intent i = getIntent();
			i.putExtra("task", task);
			setResult(RESULT_OK, i);
			startActivity(intent);
		}
	}

	/**
	 * Fills the title, date, time, description and location views from task; onCreate and
	 * onActivityResult both call it.
	 */
	public void updateTaskUI() {
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		TextView txtDate = (TextView) findViewById(R.id.txtDate);
		TextView txtsTime = (TextView) findViewById(R.id.txtsTime);
		TextView txteTime = (TextView) findViewById(R.id.txteTime);
		ScrollView scroller = (ScrollView) findViewById(R.id.desScroller);
		TextView txtDescription = (TextView) scroller
				.findViewById(R.id.txtDescription);
		TextView txtLocation = (TextView) findViewById(R.id.txtLocation);

		// Converts the stored formats for display, for example "14:05" to "2:05 PM", and a
		// yyyy-MM-dd date to month abbreviation, day and year, with two spaces before the year.
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
		SimpleDateFormat date_newformat = new SimpleDateFormat(
				"MMM d  yyyy", Locale.US);
		SimpleDateFormat time_format = new SimpleDateFormat("HH:mm", Locale.US);
		SimpleDateFormat time_newformat = new SimpleDateFormat("h:mm a",
				Locale.US);
		Date date, time;
		String temp_date = null, temp_stime = null, temp_etime = null;

		// A parse failure leaves that value and the ones after it null, so their views are given
		// null text.
		try {
			if (!task.getStartDate().equals("null")
					&& task.getStartDate().length() != 0) {
				date = date_format.parse(task.getStartDate());
				temp_date = date_newformat.format(date);
			}

			if (!task.getStartTime().equals("null")
					&& task.getStartTime().length() != 0) {
				time = time_format.parse(task.getStartTime());
				temp_stime = time_newformat.format(time);
			}

			if (!task.getEndTime().equals("null")
					&& task.getEndTime().length() != 0) {
				time = time_format.parse(task.getEndTime());
				temp_etime = time_newformat.format(time);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		txtTitle.setText(task.getTitle());
		txtDate.setText(temp_date);
		txtsTime.setText(temp_stime);
		// The end time view is written only when an end time exists; otherwise it keeps whatever
		// text the layout gives it.
		if (temp_etime != null)
			txteTime.setText(" -  " + temp_etime);

		// The literal string "null" marks a missing description or location and leaves the view
		// unchanged.
		if (!task.getDescription().equals("null"))
			txtDescription.setText(task.getDescription());

		if (!task.getLocation().equals("null"))
			txtLocation.setText(task.getLocation());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		boolean valid = true;
		// Completed tasks get no menu, since returning false keeps the menu from being shown, so
		// they cannot be finished again.
		if (!task.getIsCompleted()) {
			getSupportMenuInflater().inflate(R.menu.activity_task_detail, menu);
		} else
			valid = false;

		return valid;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean valid = true;
		// The finish item posts is_completed 1 through the same update path that claiming uses.
		if (item.getItemId() == R.id.finish_tdetail) {
			if (isNetworkAvailable()) {
				action = getResources().getString(R.string.task_completed);
				param = "is_completed";
				new UpdateTask().execute(UPDATE_URL,
						Integer.toString(1), token, secret);
			} else
				alert.show();
		} else
			valid = super.onOptionsItemSelected(item);

		return valid;
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == EDIT_TASK) {
			// The text is refreshed at once, and the screen is then made again from the edited
			// task, so that its date fields and buttons follow the edit too.
			task = data.getParcelableExtra("task");
			updateTaskUI();
			// recreate runs onCreate again, which reads the task from the intent, so the edited
			// task must be stored there first.
			getIntent().putExtra("task", task);
			recreate();
		}
	}

	/**
	 * Runs one network request off the main thread. The argument count picks the call: URL, token
	 * and secret for a delete, or URL, value, token and secret for an update posting param mapped
	 * to value. A null result from RestHelper counts as failure.
	 */
	private class UpdateTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			String result = null;
			// call deleteTask or postTask depending on the number of
			// parameters passed
			if (params.length == 3) {
				RestHelper rhelper = new RestHelper();
				result = rhelper.deleteTask(params[0],
						params[1],
						params[2]);
			} else if (params.length == 4) {

				RestHelper rhelper = new RestHelper();
				HashMap<String, String> data = new HashMap<String, String>();
				// param is read from the activity here on the background thread, so it must be set
				// before execute is called, as each update handler does.
				data.put(param, params[1]);
				result = rhelper.postTask(
						params[0], data,
						params[2],
						params[3]);

			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Success shows the action text and closes the screen. Failure shows the error text
			// and clears volunteer, so a later request does not trigger the calendar step.
			if (result != null) {

				Toast.makeText(TaskDetail.this, action, Toast.LENGTH_SHORT)
						.show();

				// task has a date and the user volunteered: offer to add it
				// to the calendar
				if (day != -1 && month != -1 && year != -1 && volunteer) {
					// When cal_pref is true, the task goes straight to the system calendar.
					// Otherwise AddToCalendar gets the task, plus the start and an optional end as
					// epoch milliseconds, built the same way as in setCalendar.
					if (cal_pref) {
						setCalendar();
					} else {

						Calendar cal1 = Calendar.getInstance();
						Calendar cal2 = Calendar.getInstance();

						Intent intent = new Intent(TaskDetail.this,
								AddToCalendar.class);
						intent.putExtra("task", task);
						intent.putExtra("volunteer", true);

						if (startHour != -1 && startMin != -1)
							cal1.set(year, month, day, startHour, startMin);
						else
							cal1.set(year, month, day);

						intent.putExtra("start_date", cal1.getTimeInMillis());

						if (endHour != -1 && endMin != -1) {
							cal2.set(year, month, day, endHour, endMin);
							intent.putExtra("end_date", cal2.getTimeInMillis());
						}

						startActivity(intent);
					}
				}
				// This screen closes after every successful request, including right after
				// launching a calendar screen.
				finish();
			} else {
				Toast.makeText(TaskDetail.this,
						"Oops. Task is unavailable." + action,
						Toast.LENGTH_SHORT).show();
				volunteer = false;
			}
		}
	}

	/**
	 * A runtime check to see if the device has a working Internet connection.
	 */
	private boolean isNetworkAvailable() {
		// Only the Wi-Fi and mobile network entries are checked; a connection of any other type
		// makes this return false.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if ((wifi != null && wifi.isConnected())
				|| (mobile != null && mobile.isConnected()))
			return true;
		else
			return false;
	}
}
