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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.flurry.android.FlurryAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Shows the community's tasks, fetched from the server when a network is up, else rebuilt from the
 * JSON cached in preferences under "alltask_json".
 */
public class AllTaskFragment extends SherlockListFragment {
	AllTaskAdapter adapter;
	private ArrayList<AllTask> tasklist;
	SharedPreferences preferences;
	ProgressBar spinner;
	RelativeLayout noAllTask_container;
	ListView lv;

	String token;
	String secret;
	int comm_id;
	AlertDialog.Builder builder;
	AlertDialog alert;
	Context context;
	boolean update = false;
	String task_json;

	static final int ADD_REQUEST = 1;

	@Override
	public void onStart(){
		super.onStart();
		FlurryAgent.onStartSession(getActivity(), "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.alltask_fragment, container, false);
		return view;	
	}

	/**
	 * Replaces the cached JSON that onResume parses when there is no network.
	 */
	public void update(String result){
		task_json = result;
	}

	@Override
	public void onResume(){
		// An existing adapter means the list was shown before, so the fetch refreshes it in place
		// and hides no rows behind the spinner.
		if (isNetworkAvailable()){
			if (adapter != null){
				update = true;
				new ReadAllTask().execute("https://api.careteam.example/community/" + comm_id + "/tasks");
			}
			else{
				update = false;
				new ReadAllTask().execute("https://api.careteam.example/community/" + comm_id + "/tasks");
			}
		}
		else if (task_json != null){
			Parser parse = new Parser();
			ArrayList<AllTask> alltask_list = parse.parseAllTask(task_json);
			setList(alltask_list);
		}
		else{
			builder = new AlertDialog.Builder(getSherlockActivity());
			builder.setTitle(getResources().getString(R.string.no_internet))
			.setMessage(getResources().getString(R.string.no_internet_msg))
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
			});
			alert = builder.create();
			alert.show();
		}
		super.onResume();
	}


	/*
	 * Refreshes the already created adapter with a newly loaded task list.
	 */
	public void updateList(ArrayList<AllTask> alltask_list){
		// Needs the adapter that setList created. On an empty list only the visibility is switched
		// and the adapter keeps its rows.
		tasklist = alltask_list;
		if (tasklist.size() == 0){
			lv.setVisibility(View.GONE);
			noAllTask_container.setVisibility(View.VISIBLE);
		}
		else{
			noAllTask_container.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);

			Collections.sort(tasklist, TASK_COMPARATOR);
			adapter.setData(tasklist);
			adapter.notifyDataSetChanged();
		}
	}

	/*
	 * Set the ListAdapter used in this fragment. Will call custom adapted AllTaskAdapter to create item views
	 */
	public void setList(ArrayList<AllTask> alltask_list){
		// Can run from onPostExecute after the fragment has left its activity, so there may be no
		// context. An empty list sets no adapter.
		if (getActivity() != null){
			if (getActivity().getBaseContext() != null){
				Context context = getActivity().getBaseContext();
				tasklist = alltask_list;
				if (tasklist.size() == 0){
					lv.setVisibility(View.GONE);
					noAllTask_container.setVisibility(View.VISIBLE);
				}
				else{
					noAllTask_container.setVisibility(View.GONE);
					lv.setVisibility(View.VISIBLE);

					Collections.sort(tasklist, TASK_COMPARATOR);
					adapter = new AllTaskAdapter(context);
					adapter.setData(tasklist);
					setListAdapter(adapter);
				}
			}
		}
	}

	// To check if there's a network connection available
	private boolean isNetworkAvailable(){
		// Only a connected Wi-Fi or mobile network counts as available.
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		return (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
	}

	// AsyncTask: To retrieve a list of tasks in JSON format, then parse the JSON into AllTask objects.
	// Without a URL it logs the user out instead.
	private class ReadAllTask extends AsyncTask<String, Void, ArrayList<AllTask>>{
		// Taken on the UI thread when the task is made, as the fragment may leave its activity
		// while the logout request runs.
		final SherlockFragmentActivity activity = getSherlockActivity();
		@Override
		protected void onPreExecute(){
			// The spinner only shows on the first load; a refresh keeps the current list on
			// screen.
			if (!update){
				spinner.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected ArrayList<AllTask> doInBackground(String... urls){
			// token and secret are the fields read in onCreate, so they still hold the values the
			// logout menu just removed from preferences.
			if (urls.length == 0){
				RestHelper rhelper = new RestHelper();
				rhelper.getLogout("https://api.careteam.example/member/logout", token, secret);
				// Null makes onPostExecute open Login and finish the host activity, and leave the
				// spinner as it is.
				return null;
			}
			else{
				RestHelper rhelper = new RestHelper();
				String result = rhelper.getAllTasks(urls[0], token, secret);
				// The raw response is cached before parsing, so the offline path in onResume can
				// rebuild the list.
				SharedPreferences.Editor edit = preferences.edit();
				edit.putString("alltask_json", result);
				edit.commit();
				update(result);
				Parser parse = new Parser();
				return parse.parseAllTask(result);
			}
		}

		@Override
		protected void onPostExecute(ArrayList<AllTask> list){
			if (list != null){
				spinner.setVisibility(View.GONE);
				if (update){
					updateList(list);
				}
				else{
					setList(list);
				}
			}
			else{
				Intent logout = new Intent(activity.getApplicationContext(), Login.class);
				activity.startActivity(logout);
				activity.finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		token = preferences.getString("token", null);
		secret = preferences.getString("secret", null);
		// 0 when no community is stored.
		comm_id = preferences.getInt("community_id", 0);
		task_json = preferences.getString("alltask_json", null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		registerForContextMenu(getListView());
		setHasOptionsMenu(true);
		setMenuVisibility(true);
		// The spinner belongs to the activity layout, not this fragment's view.
		spinner = (ProgressBar) getSherlockActivity().findViewById(R.id.all_spinner);
		
		noAllTask_container = (RelativeLayout) getView().findViewById(R.id.noAllTask_container);
		lv = getListView();
	}

	// Will send user to details of the AllTask
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		Intent intent = new Intent(getActivity(), TaskDetail.class);
		// tasklist is the same sorted list given to the adapter, so the row position indexes it
		// directly.
		intent.putExtra("task", tasklist.get(position));
		startActivity(intent);
	}

	// Methods used for the sorting Context Menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getResources().getString(R.string.sort_tasks));
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item){
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		if (item.getItemId() == R.id.sortby_task){
			if (adapter != null){
				Collections.sort(tasklist, TASK_COMPARATOR);
				adapter.setData(tasklist);
				adapter.notifyDataSetChanged();
			}
		}
		else if (item.getItemId() == R.id.sortby_date){
			if (adapter != null){
				Collections.sort(tasklist, DATE_COMPARATOR);
				adapter.setData(tasklist);
				adapter.notifyDataSetChanged();
			}
		}
		else if (item.getItemId() == R.id.sortby_claimer){
			if (adapter != null){
				Collections.sort(tasklist, VOLUNTEER_COMPARATOR);
				adapter.setData(tasklist);
				adapter.notifyDataSetChanged();
			}
		}
		else{
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/*
	 * Comparator to perform sort by Task Title
	 */
	public static final Comparator<AllTask> TASK_COMPARATOR = new Comparator<AllTask>(){
		public int compare(AllTask obj1, AllTask obj2){
			return obj1.getTitle().compareToIgnoreCase(obj2.getTitle());
		}
	};

	/*
	 * Comparator to perform sort by Date of Task
	 */
	public static final Comparator<AllTask> DATE_COMPARATOR = new Comparator<AllTask>(){
		@Override
		public int compare(AllTask obj1, AllTask obj2){
			Date date1 = null;
			Date time1 = null;
			Date date2 = null;
			Date time2 = null;
			// New formatter instances on each call, since SimpleDateFormat keeps mutable state.
			SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat time_format = new SimpleDateFormat("HH:mm");

			Calendar calendarA = Calendar.getInstance();
			Calendar calendarB = Calendar.getInstance();

			// parse dates in yyyy-MM-dd and times in HH:mm string format
			try{
				// The text "null" marks a missing value; a time may also be empty. One exception
				// stops all four parses, so later fields stay null.
				if (!obj1.getStartDate().equals("null")){
					date1 = date_format.parse(obj1.getStartDate());
				}
				if (!obj1.getStartTime().equals("null") && obj1.getStartTime().length() != 0){
					time1 = time_format.parse(obj1.getStartTime());
				}
				if (!obj2.getStartDate().equals("null")){
					date2 = date_format.parse(obj2.getStartDate());
				}
				if (!obj2.getStartTime().equals("null") && obj2.getStartTime().length() != 0){
					time2 = time_format.parse(obj2.getStartTime());
				}
			}
			catch (ParseException e){}

			// If there is both a date and time for obj1(left), we need to
			// combine the 2 into 1 date
			// If only date or only time exists, we only need to use that
			// If neither exists, define fulldate as null
			Date fulldate1 = null;
			// For example, "2013-05-02" with "14:30" gives 2 May 2013, 14:30 in the default time
			// zone. getTime returns a new Date, so calendarA can be reused for obj2.
			if (date1 != null && time1 != null){
				calendarA.setTime(date1);
				calendarB.setTime(time1);
				calendarA.set(Calendar.HOUR_OF_DAY, calendarB.get(Calendar.HOUR_OF_DAY));
				calendarA.set(Calendar.MINUTE, calendarB.get(Calendar.MINUTE));
				fulldate1 = calendarA.getTime();
			}
			else if (date1 == null && time1 == null){
				fulldate1 = null;
			}
			else if (date1 == null){
				// A time alone parses as 1 January 1970 at that hour, so it sorts before any later
				// dated task.
				fulldate1 = time1;
			}
			else{
				fulldate1 = date1;
			}

			// If there is both a date and time for obj2(right), we need to
			// combine the 2 into 1 date
			// If only date or only time exists, we only need to use that
			// If neither exists, define fulldate as null
			Date fulldate2 = null;
			if (date2 != null && time2 != null){
				calendarA.setTime(date2);
				calendarB.setTime(time2);
				calendarA.set(Calendar.HOUR_OF_DAY, calendarB.get(Calendar.HOUR_OF_DAY));
				calendarA.set(Calendar.MINUTE, calendarB.get(Calendar.MINUTE));
				fulldate2 = calendarA.getTime();
			}
			else if (date2 == null && time2 == null){
				fulldate2 = null;
			}
			else if (date2 == null){
				fulldate2 = time2;
			}
			else{
				fulldate2 = date2;
			}

			int result = nullSafeDateComparator(fulldate1, fulldate2);
			if (result == 0){
				result = nullSafeDateComparator(fulldate1, fulldate2);
			}
			return result;
		}

		// this is to compare 2 Date objects, with null checks performed
		public int nullSafeDateComparator(Date one, Date two){
			// Exactly one is null: the null side sorts first.
			if (one == null ^ two == null){
				return one == null ? -1 : 1;
			}
			if (one == null && two == null){
				return 0;
			}
			return one.compareTo(two);
		}
	};

	/*
	 * Comparator to perform sort by Volunteer on Task
	 */
	public static final Comparator<AllTask> VOLUNTEER_COMPARATOR = new Comparator<AllTask>(){
		// Sorts by the claiming member's name, ignoring case. Unclaimed tasks come first.
		public int compare(AllTask obj1, AllTask obj2){
			// get name of member_claimed of each AllTask object
			String vol1 = null;
			String vol2 = null;
			if (obj1.getMemberClaimed() != null){
				vol1 = obj1.getMemberClaimed().getName();
			}
			if (obj2.getMemberClaimed() != null){
				vol2 = obj2.getMemberClaimed().getName();
			}

			int result = nullSafeStringComparator(vol1, vol2);
			if (result == 0){
				result = nullSafeStringComparator(vol1, vol2);
			}
			return result;
		}

		// this is to compare 2 String objects, with null checks performed
		public int nullSafeStringComparator(String one, String two){
			if (one == null ^ two == null){
				return (one == null) ? -1 : 1;
			}
			if (one == null && two == null){
				return 0;
			}
			return one.compareToIgnoreCase(two);
		}
	};

	/*
	 * Handles the action bar items: add, sort, help and logout.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item){
		boolean result = true;
		// if user has selected the Add AllTask icon
		if (item.getItemId() == R.id.add_alltask){
			Intent addTask = new Intent(getSherlockActivity().getApplicationContext(), AddTask.class);
			startActivity(addTask);
		}
		// if user has selected the Sort AllTask icon
		else if (item.getItemId() == R.id.sort_alltask){
			// Works because onActivityCreated registered the list view for a context menu.
			getActivity().openContextMenu(getListView()); // open context menu when
															// this button is selected
		}
		// if user has selected the Help icon
		else if (item.getItemId() == R.id.help_alltask){
			Intent help = new Intent(getSherlockActivity().getApplicationContext(), Help_FAQ.class);
			startActivity(help);
		}
		else if (item.getItemId() == R.id.logout_alltask){
			// Clears the stored session and cached JSON before the no-argument task calls logout
			// and opens Login.
			preferences = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("username", null);
			edit.putString("name", null);
			edit.putInt("user_id", 0);
			edit.putInt("community_id", 0);
			edit.putString("user_json", null);
			edit.putString("alltask_json", null);
			edit.putString("community_json", null);
			edit.putString("token", null);
			edit.putString("secret", null);
			edit.commit();
			new ReadAllTask().execute();
		}
		else{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
