/*
 * Shows those tasks of the stored community whose ids appear among the volunteer requests passed
 * in "volunteer_tasks". onCreate reads token, secret and community id from the default shared
 * preferences, then starts ReadVolunteerTask. That task fetches every task of the community, keeps
 * the requested ones, and hands them to the adapter on the main thread. tasklist is what list
 * positions refer to, so clicks and returned results both index into it.
 */
package com.philips.caregiver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

/**
 * Lists the current community's tasks that the member was asked to volunteer for. A row answered
 * in VolunteerDetail comes back with its position and RESULT_OK and is dropped.
 */
public class VolunteerTaskList extends SherlockListActivity {
	/**
	 * Request code that tells onActivityResult the result came from VolunteerDetail.
	 */
	private static final int ANSWER = 1;
	ArrayList<AllTask.VolunteerRequests> vrequests;
	ArrayList<AllTask> tasklist = new ArrayList<AllTask>();
	AllTaskAdapter adapter;
	String token, secret;
	int comm_id;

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
		vrequests = getIntent().getParcelableArrayListExtra("volunteer_tasks");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		token = preferences.getString("token", null);
		secret = preferences.getString("secret", null);
		// 0 when no community id was stored; the request URL is then built with 0.
		comm_id = preferences.getInt("community_id", 0);
		adapter = new AllTaskAdapter(this);
		setListAdapter(adapter);
		new ReadVolunteerTask().execute(Config.CONNECTION_URL + "/community/" + comm_id + "/tasks");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, VolunteerDetail.class);
		// The position travels with the request and comes back in the result. onActivityResult
		// removes that index, so tasklist must not be reordered while VolunteerDetail is open.
		intent.putExtra("requested_task", tasklist.get(position));
		intent.putExtra("position", position);
		startActivityForResult(intent, ANSWER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == ANSWER) {
			// Removes by index, so every later row shifts up by one; the adapter is then given the
			// shortened list.
			tasklist.remove(data.getIntExtra("position", -1));
			adapter.setData(tasklist);
		}
	}

	private class ReadVolunteerTask extends AsyncTask<String, Void, ArrayList<AllTask>> {
		@Override
		protected ArrayList<AllTask> doInBackground(String... urls) {
			String result = new RestHelper().getAllTasks(urls[0], token, secret);
			// A failed request leaves the result null, so onPostExecute keeps the current list,
			// which is empty until a fetch succeeds.
			if (result == null) return null;
			ArrayList<AllTask> requested = new ArrayList<AllTask>();
			for (AllTask task : new Parser().parseAllTask(result)) {
				// The break adds each task at most once, even when several requests name it. Task
				// order follows the server's response, and the check costs tasks times requests
				// comparisons.
				for (AllTask.VolunteerRequests request : vrequests) {
					if (request.getTaskId() == task.getID()) {
						requested.add(task);
						break;
					}
				}
			}
			return requested;
		}

		@Override
		protected void onPostExecute(ArrayList<AllTask> list) {
			if (list != null) {
				// Replaced only here, on the main thread, so list clicks never see a list still
				// being built.
				tasklist = list;
				adapter.setData(tasklist);
			}
		}
	}
}
