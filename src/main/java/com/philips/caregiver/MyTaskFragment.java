/*
 * Shows the signed-in user's claimed tasks for the stored community, with a banner above the list
 * counting that user's volunteer requests for the same community. onCreate loads the session from
 * the default shared preferences. onResume then either starts ReadMyTask or, when offline, filters
 * the cached task JSON. ReadMyTask fetches the tasks and the member profile, saves both back to
 * preferences, and keeps only the tasks claimed by user_id. Its result goes to setList on the
 * first load, which builds the adapter, or to updateList afterwards, which refills the existing
 * adapter. Logout clears the stored session and runs ReadMyTask with no URL.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyTaskFragment extends SherlockListFragment {
	MyTaskAdapter adapter;
	ListView lv;
	/**
	 * user_json is reread from preferences before each count. task_json holds the last fetched
	 * task list so onResume can still show tasks with no network.
	 */
	String user_json = null;
	String task_json = null;
	/**
	 * Counts volunteer requests whose community id equals comm_id, summed by setList or updateList
	 * after onResume has zeroed it.
	 */
	int vlist_size;
	/**
	 * user_id and comm_id come from preferences in onCreate and default to 0 when absent.
	 */
	int user_id;
	int comm_id;
	String token, secret, name, username;
	AlertDialog alert;
	AlertDialog.Builder builder;
	/**
	 * Holds the same list the adapter was filled from, so onListItemClick can map a row position
	 * straight to its task.
	 */
	private ArrayList<AllTask> tasklist;
	ArrayList<AllTask.VolunteerRequests> volunteer_list;
	ProgressBar spinner;
	RelativeLayout update_container, noMyTask_container;
	TextView tv_update;
	Button seeAll;
	/**
	 * Set in onResume before each fetch: true routes the result to updateList and skips showing
	 * the spinner.
	 */
	boolean update = false;
	boolean found = false;

	SharedPreferences preferences;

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

	@Override
	public void onResume() {

		// Reset before each load because setList and updateList add to this count and set found
		// for every volunteer request in the current community.
		vlist_size = 0;
		found = false;
		// adapter is only created in setList's branch for a non-empty task list, so until one task
		// has been shown every resume takes the setList path again.
		if (isNetworkAvailable()) {
			if (adapter != null) {
				update = true;
				new ReadMyTask()
						.execute("https://api.service.example/community/"
								+ comm_id + "/tasks");
			} else {
				update = false;
				new ReadMyTask()
						.execute("https://api.service.example/community/"
								+ comm_id + "/tasks");
			}

		} else {

			// Offline, the cached JSON is filtered by claimer id the same way doInBackground does
			// it; tasks with no claimer are skipped, and with user_id 7 only tasks claimed by
			// member 7 stay.
			if (task_json != null) {
				Parser parse = new Parser();				
				ArrayList<AllTask> alltask_list = parse
						.parseAllTask(task_json);
				ArrayList<AllTask> mytask_list = new ArrayList<AllTask>();
				for (int i = 0; i < alltask_list.size(); i++) {
					if (alltask_list.get(i).getMemberClaimed() != null) {
						if (alltask_list.get(i).getMemberClaimed().getID() == user_id) {
							AllTask alltask = alltask_list.get(i);
							mytask_list.add(alltask);
						}
					}
				}
				setList(mytask_list);
			} else {
				// With no network and no cached tasks there is nothing to show, so a
				// non-cancelable dialog appears whose OK button only dismisses it.
				builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setTitle(
						getResources().getString(R.string.no_internet))
						.setMessage(
								getResources().getString(R.string.no_internet_msg))
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

									}
								});
				alert = builder.create();
				alert.show();
			}

		}
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.mytask_fragment, container, false);
		return view;
	}

	/**
	 * Refresh path, used once an adapter exists: it recounts the requests from the user_json that
	 * doInBackground just saved and refills the current adapter instead of replacing it.
	 */
	public void updateList(ArrayList<AllTask> mytask_list) {

		// A refresh that ends after the fragment has left its activity changes nothing.
		if (getActivity() == null)
			return;
		if (preferences == null)
			preferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
		user_json = preferences.getString("user_json", null);
		if (user_json != null) {
			Parser parse = new Parser();
			volunteer_list = (ArrayList<AllTask.VolunteerRequests>) parse
					.parseLogin(user_json).get("volunteer_list");
			// For requests with community ids 3, 5 and 3 and comm_id 3, found becomes true and
			// vlist_size becomes 2.
			for (AllTask.VolunteerRequests vrequest : volunteer_list) {
				if (vrequest.getCommunityId() == comm_id) {
					found = true;
					vlist_size++;
				}
			}
			if (volunteer_list.size() > 0 && found) {

				update_container.setVisibility(View.VISIBLE);
				tv_update.setText(getResources().getString(
						R.string.number1_volunteer_requests)
						+ " "
						+ vlist_size
						+ " "
						+ getResources().getString(
								R.string.number2_volunteer_requests));
				Button seeAll = (Button) update_container
						.findViewById(R.id.btnSeeAll);
				// The See All button passes the whole volunteer_list, including requests for other
				// communities, to VolunteerTaskList.
				seeAll.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent volunteerTask = new Intent(getActivity(),
								VolunteerTaskList.class);
						volunteerTask.putParcelableArrayListExtra(
								"volunteer_tasks", volunteer_list);
						startActivity(volunteerTask);
					}
				});
			} else {
				update_container.setVisibility(View.GONE);
			}
		}

		tasklist = mytask_list;
		// Three layouts: requests but no tasks hides both the list and the empty view so only the
		// banner shows; no tasks and no requests shows the empty view; any task shows the list.
		if (vlist_size > 0 && tasklist.size() == 0) {
			lv.setVisibility(View.GONE);
			noMyTask_container.setVisibility(View.GONE);

		} else if (tasklist.size() == 0 && vlist_size <= 0) {
			lv.setVisibility(View.GONE);
			noMyTask_container.setVisibility(View.VISIBLE);
		} else {
			noMyTask_container.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);

			adapter.setData(tasklist);
			adapter.notifyDataSetChanged();

		}
	}

	/**
	 * First-load path: same counting and banner logic as updateList, but it creates a new adapter
	 * and attaches it to the list. It does nothing once the fragment has no activity.
	 */
	public void setList(ArrayList<AllTask> mytask_list) {
		if (getActivity() != null) {
			if (getActivity().getBaseContext() != null) {
				if (preferences == null)
					preferences = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
				user_json = preferences.getString("user_json", null);
				Parser parse = new Parser();
				volunteer_list = (ArrayList<AllTask.VolunteerRequests>) parse
						.parseLogin(user_json).get("volunteer_list");
				for (AllTask.VolunteerRequests vrequest : volunteer_list) {
					if (vrequest.getCommunityId() == comm_id) {
						found = true;
						vlist_size++;
					}
				}

				if (volunteer_list.size() > 0 && found) {

					update_container.setVisibility(View.VISIBLE);
					tv_update.setText(getResources().getString(
							R.string.number1_volunteer_requests)
							+ " "
							+ vlist_size
							+ " "
							+ getResources().getString(
									R.string.number2_volunteer_requests));
					Button seeAll = (Button) update_container
							.findViewById(R.id.btnSeeAll);
					seeAll.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent volunteerTask = new Intent(getActivity(),
									VolunteerTaskList.class);
							volunteerTask.putParcelableArrayListExtra(
									"volunteer_tasks", volunteer_list);
							startActivity(volunteerTask);
						}
					});
				} else {
					update_container.setVisibility(View.GONE);
				}

				Context context = getActivity().getBaseContext();
				tasklist = mytask_list;
				if (vlist_size > 0 && tasklist.size() == 0) {
					lv.setVisibility(View.GONE);
					noMyTask_container.setVisibility(View.GONE);

				} else if (tasklist.size() == 0 && vlist_size <= 0) {
					lv.setVisibility(View.GONE);
					noMyTask_container.setVisibility(View.VISIBLE);
				} else {
					noMyTask_container.setVisibility(View.GONE);
					lv.setVisibility(View.VISIBLE);
					// Once this adapter is set, later resumes send results to updateList instead.
					adapter = new MyTaskAdapter(context);
					adapter.setData(tasklist);
					setListAdapter(adapter);
				}
			}
		}
	}

	/**
	 * Only Wi-Fi and mobile connections are checked, so any other network type counts as
	 * unavailable here.
	 */
	private boolean isNetworkAvailable() {

		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Devices without the radio return null for that network type
		return (wifi != null && wifi.isConnected())
				|| (mobile != null && mobile.isConnected());
	}

	/**
	 * Runs off the UI thread. With no URL it logs the user out and yields null, so onPostExecute
	 * opens Login; with a URL it fetches the community's tasks and keeps only those claimed by
	 * this user.
	 */
	private class ReadMyTask extends
			AsyncTask<String, Void, ArrayList<AllTask>> {
		// Taken on the UI thread when the task is made, as the fragment may leave its activity
		// while the logout request runs.
		final SherlockFragmentActivity activity = getSherlockActivity();
		/**
		 * The spinner shows only on a first load; on a refresh the list stays visible without it.
		 */
		@Override
		protected void onPreExecute() {

			if (update == false) {
				spinner.setVisibility(View.VISIBLE);

			}

		}

		@Override
		protected ArrayList<AllTask> doInBackground(String... urls) {
			ArrayList<AllTask> mytask_list = new ArrayList<AllTask>();
			// Called without a URL, the task logs the user out
			if (urls.length == 0) {
				RestHelper rhelper = new RestHelper();
				rhelper.getLogout(
						"https://api.service.example/member/logout",
						token, secret);
				mytask_list = null;
			} else {

				// Tasks are fetched first, then the member profile. Both are committed to
				// preferences before parsing, so the setList or updateList call that follows reads
				// the fresh user_json.
				RestHelper rhelper = new RestHelper();
				String result = rhelper.getAllTasks(urls[0], token, secret);
				// preferences is set in onCreate, which runs before onResume starts this task.
				SharedPreferences.Editor edit = preferences.edit();
				edit.putString("mytask_json", result);
				String user_result = rhelper
						.getLogin("https://api.service.example/member/me",
								token, secret, Locale.getDefault().getLanguage());
				edit.putString("user_json", user_result);
				edit.commit();
				// Updating task_json here also refreshes the offline copy that onResume uses.
				task_json = result;
				Parser parse = new Parser();			
				ArrayList<AllTask> alltask_list = parse.parseAllTask(result);
				for (int i = 0; i < alltask_list.size(); i++) {
					if (alltask_list.get(i).getMemberClaimed() != null) {
						if (alltask_list.get(i).getMemberClaimed().getID() == user_id) {
							AllTask alltask = alltask_list.get(i);
							mytask_list.add(alltask);
						}
					}
				}
			}
			return mytask_list;

		}

		/**
		 * Runs on the UI thread, so views can be changed here; the spinner is hidden only when a
		 * list came back.
		 */
		@Override
		protected void onPostExecute(ArrayList<AllTask> list) {
			// A null list only comes from the logout path, which opens Login.
			if (list != null) {
				spinner.setVisibility(View.GONE);

				if (update)
					updateList(list);
				else
					setList(list);
			} else {
				// Uses the activity captured at construction, because after logout the fragment
				// itself may no longer be attached.
				Intent logout = new Intent(activity.getApplicationContext(),
						Login.class);
				activity.startActivity(logout);
				activity.finish();
			}

		}
	}

	/**
	 * Builds each task row and marks it completed, expired or normal by comparing its start date
	 * and time with the current time.
	 */
	public class MyTaskAdapter extends ArrayAdapter<AllTask> {
		private final LayoutInflater mInflater;
		/**
		 * Parse formats read the API's start date and 24-hour start time; the display formats turn
		 * them into a short month and day and a 12-hour time, so 14:30 shows as 2:30 PM.
		 */
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
		SimpleDateFormat date_newformat = new SimpleDateFormat("MMM d",
				Locale.US);
		SimpleDateFormat time_format = new SimpleDateFormat("HH:mm", Locale.US);
		SimpleDateFormat time_newformat = new SimpleDateFormat("h:mm a",
				Locale.US);
		/**
		 * Recomputed in getView for each row before it is read, so a value left from another row
		 * never decides a status.
		 */
		Date fulldate;

		public MyTaskAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Replaces the contents: clears first, then adds each task in order; a null list leaves
		 * the adapter empty.
		 */
		public void setData(List<AllTask> data) {
			clear();
			if (data != null) {
				for (AllTask alltask : data) {
					add(alltask);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			String temp_date = null;
			String temp_time = null;
			Date date = null;
			Date time = null;
			ViewHolder holder;
			// calendarA starts at the current time and is overwritten by the parsed date, and then
			// by the parsed hour and minute if present.
			Calendar calendarA = Calendar.getInstance();
			Calendar calendarB = Calendar.getInstance();
			Date currentdate = Calendar.getInstance().getTime();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.alltask_row, parent,
						false);
				holder = new ViewHolder();
				holder.imgstatus = (ImageView) convertView
						.findViewById(R.id.imgStatus);
				holder.title = (TextView) convertView
						.findViewById(R.id.task_title);
				holder.date = (TextView) convertView
						.findViewById(R.id.task_date);
				holder.time = (TextView) convertView
						.findViewById(R.id.task_time);
				holder.claimer = (TextView) convertView
						.findViewById(R.id.task_claimer);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			AllTask item = getItem(position);

			try {
				// The literal text "null" and an empty string both mean the task has no start
				// date.
				if (!item.getStartDate().equals("null")
						&& item.getStartDate().length() != 0) {
					date = date_format.parse(item.getStartDate());
					temp_date = date_newformat.format(date);
					calendarA.setTime(date);
				}
				if (!item.getStartTime().equals("null")
						&& item.getStartTime().length() != 0) {
					time = time_format.parse(item.getStartTime());
					temp_time = time_newformat.format(time);
					calendarB.setTime(time);

					// The time is merged into the date, so a date with start time 14:30 becomes
					// that day at 14:30, which is then compared with now.
					calendarA.set(Calendar.HOUR_OF_DAY,
							calendarB.get(Calendar.HOUR_OF_DAY));
					calendarA.set(Calendar.MINUTE,
							calendarB.get(Calendar.MINUTE));
				}

				// A time without a date gives no fulldate, so such a row never shows as expired.
				if (date != null) {
					fulldate = calendarA.getTime();

				} else {
					fulldate = null;
				}
			} catch (ParseException e) {
				// A parse failure clears fulldate, so the row falls back to the default look
				// instead of expired.
				fulldate = null;
				e.printStackTrace();
			}

			// Completed takes precedence over expired; a finished task with a past start still
			// shows the completed style.
			if (item.getIsCompleted()) {
				holder.imgstatus.setImageResource(R.drawable.completed);
				holder.imgstatus.setVisibility(View.VISIBLE);
				convertView.setBackgroundResource(R.drawable.listrow_completed);

			} else if (fulldate != null
					&& fulldate.before(currentdate)) {
				holder.imgstatus.setImageResource(R.drawable.expired);
				holder.imgstatus.setVisibility(View.VISIBLE);
				convertView.setBackgroundResource(R.drawable.listrow_expired);

			} else {
				holder.imgstatus.setVisibility(View.GONE);

				convertView.setBackgroundResource(R.drawable.listrow_default);

			}

			holder.title.setText(item.getTitle());

			// Rows with "null" dates or times get blank text, so a recycled row does not keep
			// another task's values.
			if (!item.getStartDate().equals("null"))
				holder.date.setText(temp_date);
			else
				holder.date.setText("");

			if (!item.getStartTime().equals("null"))
				holder.time.setText(temp_time);
			else
				holder.time.setText("");

			// The claimer label shows the display name when there is one and is cleared otherwise.
			if (item.getMemberClaimed() != null) {
				if (item.getMemberClaimed().getDisplayName() != null)

					holder.claimer.setText(""
							+ item.getMemberClaimed().getDisplayName());
				else
					holder.claimer.setText("");

			}

			else {
				holder.claimer.setText("");
			}

			return convertView;
		}
	}

	/**
	 * Stored in each row's tag so a recycled row reuses its child views without calling
	 * findViewById again.
	 */
	class ViewHolder {
		TextView title = null;
		ImageView imgstatus;
		TextView date = null;
		TextView time = null;
		TextView claimer = null;
	}

	/**
	 * Loads the session values that the URL, the claimer filter and the REST calls use; missing
	 * keys give 0 or null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		username = preferences.getString("username", null);
		user_id = preferences.getInt("user_id", 0);
		token = preferences.getString("token", null);
		secret = preferences.getString("secret", null);
		comm_id = preferences.getInt("community_id", 0);
		user_json = preferences.getString("user_json", null);
		task_json = preferences.getString("mytask_json", null);
		name = preferences.getString("name", null);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setHasOptionsMenu(true);
		setMenuVisibility(true);
		// The spinner lives in the activity's layout, while the banner and the empty-state view
		// come from this fragment's own view.
		spinner = (ProgressBar) getSherlockActivity().findViewById(
				R.id.my_spinner);

		update_container = (RelativeLayout) getView().findViewById(
				R.id.update_container);
		noMyTask_container = (RelativeLayout) getView().findViewById(
				R.id.noMyTask_container);
		tv_update = (TextView) update_container.findViewById(R.id.lbltaskupdate);
		lv = getListView();
	}

	/**
	 * Positions match tasklist because the adapter was filled from that same list.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {

		Intent intent = new Intent(getActivity(), TaskDetail.class);
		intent.putExtra("task", tasklist.get(position));
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isOptionsItemSelected = false;
		if (item.getItemId() == R.id.add_mytask) {
			Intent addTask = new Intent(getSherlockActivity()
					.getApplicationContext(), AddTask.class);
			startActivity(addTask);
			isOptionsItemSelected = true;
		} else if (item.getItemId() == R.id.help_mytask) {
			Intent help = new Intent(getSherlockActivity()
					.getApplicationContext(), Help_FAQ.class);
			startActivity(help);
			isOptionsItemSelected = true;
		} else if (item.getItemId() == R.id.logout_mytask) {

			// Clears every stored session key and commits before the logout request. The token and
			// secret fields still hold the values read in onCreate, so ReadMyTask can still send
			// them. It runs with no URL, which leads to the Login screen.
			preferences = PreferenceManager
					.getDefaultSharedPreferences(getSherlockActivity());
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
			new ReadMyTask().execute();
			isOptionsItemSelected = true;
		} else {
			isOptionsItemSelected = super.onOptionsItemSelected(item);
		}
		return isOptionsItemSelected;
	}

}
