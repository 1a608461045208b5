/*
 * Shows a community's tasks that no member has claimed, fetched on each resume and cached in
 * preferences so the list can be rebuilt offline. onResume chooses between a network fetch through
 * ReadUnclaimedTask, a reparse of the cached JSON, or a no-internet dialog. The task drops claimed
 * tasks and passes the rest to setList on first load, or to updateList once an adapter exists. The
 * adapter formats each row's start date and time and marks completed or past-due tasks. The
 * options menu opens task creation or help, or clears the stored session and runs the same task
 * with no URL to log out.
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
import android.widget.ArrayAdapter;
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

public class UnclaimedFragment extends SherlockListFragment {
	private final int droidGreen = Color.parseColor("#A4C639");
	ListView lv;
	UnclaimedTaskAdapter adapter;
	/**
	 * Rows currently shown, in adapter order; onListItemClick indexes it by list position, so it
	 * must always match the adapter's data.
	 */
	private ArrayList<AllTask> tasklist;
	SharedPreferences preferences;
	String token;
	String secret;
	int comm_id;
	Context context;
	View utab;
	ProgressBar spinner;
	/**
	 * Raw tasks response, loaded from the "utask_json" preference in onCreate and replaced after
	 * each fetch; onResume falls back to it when no network is connected.
	 */
	String task_json;
	AlertDialog.Builder builder;
	AlertDialog alert;
	/**
	 * Chooses how onPostExecute applies results: true refills the existing adapter, false builds a
	 * new one. It is set just before each fetch starts.
	 */
	boolean update = false;
	RelativeLayout noUTask_container;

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

		// A live fetch wins whenever wifi or mobile is connected; the cached JSON is used only
		// offline, and the dialog appears only when there is neither.
		if (isNetworkAvailable()) {
			// An adapter exists only after setList has shown a non-empty list, so update is true
			// only when updateList has an adapter to refill.
			if (adapter != null) {
				update = true;
				new ReadUnclaimedTask()
						.execute("https://api.caregiver.example/community/"
								+ comm_id + "/tasks");
			} else {
				update = false;
				new ReadUnclaimedTask()
						.execute("https://api.caregiver.example/community/"
								+ comm_id + "/tasks");
			}

		} else if (task_json != null) {
			// Same filter as doInBackground, run on the UI thread: a task counts as unclaimed when
			// getMemberClaimed returns null.
			Parser parse = new Parser();
			ArrayList<AllTask> alltask_list = parse.parseAllTask(task_json);
			ArrayList<AllTask> unclaimed_list = new ArrayList<AllTask>();
			for (int i = 0; i < alltask_list.size(); i++) {
				if (alltask_list.get(i).getMemberClaimed() == null) {
					AllTask alltask = alltask_list.get(i);
					unclaimed_list.add(alltask);
				}
			}
			setList(unclaimed_list);
		} else {
			builder = new AlertDialog.Builder(getSherlockActivity());

			builder.setTitle(getResources().getString(R.string.no_internet))
					.setMessage(
							getResources().getString(R.string.no_internet_msg))
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
								return;
						}
					});

			alert = builder.create();
			alert.show();
		}
		super.onResume();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.unclaimed_fragment, container,
				false);
		return view;
	}

	/**
	 * Refresh path. On an empty list it only swaps visibility, so the adapter keeps its old rows
	 * hidden behind the empty-state container.
	 */
	public void updateList(ArrayList<AllTask> unclaimed_list) {

		tasklist = unclaimed_list;
		if (tasklist.size() == 0) {
			lv.setVisibility(View.GONE);
			noUTask_container.setVisibility(View.VISIBLE);
		} else {
			noUTask_container.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
			adapter.setData(tasklist);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * First-load path. It does nothing if the fragment has lost its activity by the time the task
	 * finishes. An empty list leaves adapter unset, so the next resume takes this path again.
	 */
	public void setList(ArrayList<AllTask> unclaimed_list) {

		if (getActivity() != null && getActivity().getBaseContext() != null) {

			Context context = getActivity().getBaseContext();
			tasklist = unclaimed_list;
			if (tasklist.size() == 0) {
				lv.setVisibility(View.GONE);
				noUTask_container.setVisibility(View.VISIBLE);
			} else {
				noUTask_container.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
				adapter = new UnclaimedTaskAdapter(context);
				adapter.setData(tasklist);
				setListAdapter(adapter);
			}
		}

	}

	/**
	 * Checks only the wifi and mobile network types; any other connection type counts as offline.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Check if wifi or mobile network is available or not
		return (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Session values are read once here; the logout request later sends these fields even
		// after the menu handler has cleared the stored keys.
		token = preferences.getString("token", null);
		secret = preferences.getString("secret", null);
		comm_id = preferences.getInt("community_id", 0);
		task_json = preferences.getString("utask_json", null);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		setMenuVisibility(true);
		// The spinner is looked up in the host activity's layout, not in this fragment's view.
		spinner = (ProgressBar) getSherlockActivity().findViewById(
				R.id.un_spinner);
		noUTask_container = (RelativeLayout) getView().findViewById(
				R.id.noUTask_container);
		lv = getListView();
	}

	public void onListItemClick(ListView l, View v, int position, long id) {

		Intent intent = new Intent(getActivity(), TaskDetail.class);

		// position maps straight to tasklist because the adapter was filled from tasklist in the
		// same order.
		AllTask task = tasklist.get(position);

		intent.putExtra("task", task);
		startActivity(intent);

	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean menuClick = true;
		if (item.getItemId() == R.id.add_unclaimed) {
			Intent addTask = new Intent(getSherlockActivity()
					.getApplicationContext(), AddTask.class);
			startActivity(addTask);
		} else if (item.getItemId() == R.id.help_unclaimed) {
			Intent help = new Intent(getSherlockActivity()
					.getApplicationContext(), Help_FAQ.class);
			startActivity(help);
		} else if (item.getItemId() == R.id.logout_unclaimed) {
			// All session and cache keys are cleared and committed before the logout request
			// starts, so the next onCreate finds no token or cached tasks.
			preferences = PreferenceManager
					.getDefaultSharedPreferences(getSherlockActivity());
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("username", null);
			edit.putString("name", null);
			edit.putInt("user_id", 0);
			edit.putInt("community_id", 0);
			edit.putString("user_json", null);
			edit.putString("utask_json", null);
			edit.putString("community_json", null);
			edit.putString("token", null);
			edit.putString("secret", null);
			edit.commit();
			// Passing no URL selects the logout branch in doInBackground.
			new ReadUnclaimedTask().execute();
		} else {
			menuClick = super.onOptionsItemSelected(item);
		}
		return menuClick;
	}

	/**
	 * Runs one request off the UI thread: with a URL it fetches, caches and filters tasks; with
	 * none it logs out.
	 */
	private class ReadUnclaimedTask extends
			AsyncTask<String, Void, ArrayList<AllTask>> {
		// Taken on the UI thread when the task is made, as the fragment may leave its activity
		// while the logout request runs.
		final SherlockFragmentActivity activity = getSherlockActivity();

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			// The spinner shows only on first load; refreshes update the list without it.
			if (!update)
				spinner.setVisibility(View.VISIBLE);

		}

		// automatically done on worker thread (separate from UI thread);
		// no URL means log out
		@Override
		protected ArrayList<AllTask> doInBackground(final String... urls) {
			ArrayList<AllTask> alltask_list = new ArrayList<AllTask>();
			if (urls.length == 0) {
				RestHelper rhelper = new RestHelper();
				rhelper.getLogout(
						"https://api.caregiver.example/member/logout",
						token, secret);
				// Null is the logout signal that onPostExecute checks.
				return null;
			} else {
				RestHelper rhelper = new RestHelper();
				// The raw response is cached before parsing, so the offline branch of onResume can
				// rebuild the same list.
				String result = rhelper.getAllTasks(urls[0], token, secret);

				SharedPreferences.Editor edit = preferences.edit();
				edit.putString("utask_json", result);
				edit.commit();
				task_json = result;

				Parser parse = new Parser();
				alltask_list = parse.parseAllTask(result);
				ArrayList<AllTask> unclaimed_list = new ArrayList<AllTask>();
				for (int i = 0; i < alltask_list.size(); i++) {
					if (alltask_list.get(i).getMemberClaimed() == null) {
						AllTask alltask = alltask_list.get(i);
						unclaimed_list.add(alltask);
					}
				}
				alltask_list = unclaimed_list;
			}
			return alltask_list;
		}

		// can use UI thread here
		@Override
		protected void onPostExecute(final ArrayList<AllTask> list) {

			// A null result comes only from the logout branch. The spinner is left untouched and
			// the list is not updated in that case; Login is opened instead.
			if (list != null) {
				spinner.setVisibility(View.GONE);
				if (update)
					updateList(list);
				else
					setList(list);
			} else {
				Intent logout = new Intent(activity.getApplicationContext(),
						Login.class);
				activity.startActivity(logout);
				activity.finish();
			}
		}
	}

	public class UnclaimedTaskAdapter extends ArrayAdapter<AllTask> {

		private final LayoutInflater mInflater;
		
		Date fulldate;
		SimpleDateFormat date_format = new SimpleDateFormat(
				"yyyy-MM-dd", Locale.US);
		SimpleDateFormat date_newformat = new SimpleDateFormat(
				"MMM d", Locale.US);
		SimpleDateFormat time_format = new SimpleDateFormat("HH:mm",Locale.US);
		SimpleDateFormat time_newformat = new SimpleDateFormat("h:mm a",Locale.US);

		public UnclaimedTaskAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);

			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Replaces all items; a null list leaves the adapter empty.
		 */
		public void setData(List<AllTask> data) {
			clear();
			if (data != null) {
				for (AllTask alltask : data) {
					add(alltask);
				}
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			String temp_date = null;
			String temp_time = null;
			Date date = null;
			// calendarA ends up holding the start date with the start time's hour and minute;
			// calendarB only carries the parsed time.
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
			
			final AllTask item = getItem(position);
			try {
				
				// Both the literal text "null" and an empty string mean there is no date.
				if( !item.getStartDate().equals("null")  && item.getStartDate().length()!=0 )
					{
					date = date_format
							.parse(item.getStartDate());
					temp_date = date_newformat.format(date);
					calendarA.setTime(date);
					}
				
				if( !item.getStartTime().equals("null") && item.getStartTime().length()!=0 )
					{
					// For example, "14:30" parses under HH:mm, is shown as "2:30 PM", and hour 14
					// and minute 30 are copied onto the date in calendarA.
					Date time = time_format.parse(item
							.getStartTime());
					temp_time = time_newformat.format(time);
					calendarB.setTime(time);
					calendarA.set(Calendar.HOUR_OF_DAY, calendarB.get(Calendar.HOUR_OF_DAY));
					calendarA.set(Calendar.MINUTE, calendarB.get(Calendar.MINUTE));
					
					}
				
				// A time with no date gives no deadline, so such a row is never marked expired.
				if( date != null){
					fulldate = calendarA.getTime();
				}
				else 
					fulldate = null;
			} catch (ParseException e) {
				// A bad date or time string clears fulldate, so the row falls back to the default
				// style.
				fulldate = null;
				e.printStackTrace();
			}
			
			// Completed takes priority over expired; a row is expired only when its combined start
			// is before the time taken at the top of getView.
			if (item.getIsCompleted()) {
				holder.imgstatus.setImageResource(R.drawable.completed);
				holder.imgstatus.setVisibility(View.VISIBLE);
				convertView.setBackgroundResource(R.drawable.listrow_completed);
			} else if (( fulldate != null) && fulldate.before(currentdate)){
				holder.imgstatus.setImageResource(R.drawable.expired);
				holder.imgstatus.setVisibility(View.VISIBLE);
				convertView.setBackgroundResource(R.drawable.listrow_expired);
			} else {
				holder.imgstatus.setVisibility(View.GONE);
				convertView.setBackgroundResource(R.drawable.listrow_default);
			}
			
			holder.title.setText(item.getTitle());
			
			// Rows are recycled, so every text is set on each call, even to empty, to clear values
			// left from the previous task.
			if(!item.getStartDate().equals("null"))
				holder.date.setText(temp_date);
			else
				holder.date.setText("");
				
			if(!item.getStartTime().equals("null"))
				holder.time.setText(temp_time);
			else
				holder.time.setText("");
				
			if (item.getMemberClaimed() != null && item.getMemberClaimed().getDisplayName() != null) 
				holder.claimer.setText("" + item.getMemberClaimed().getDisplayName());
			else 
				holder.claimer.setText("");
			
			return convertView;
		}

	}

	/**
	 * Keeps a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView imgstatus;
		TextView title;
		TextView date;
		TextView time;
		TextView claimer;
	}
}
