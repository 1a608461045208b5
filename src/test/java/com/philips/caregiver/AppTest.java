/*
 * Base class for the screen tests. Before each test it starts a fresh API server, points
 * RestHelper at it through the system property, and makes AsyncTasks run inline. After each test
 * it stops the server and clears the property again. Helpers follow one rhythm: every action
 * (open, click, menu, tap, release) ends with settle, so results are on screen before the next
 * assertion. Navigation is checked by taking intents from the application's started-activity queue
 * with started or next.
 */
package com.philips.caregiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.philips.caregiver.stub.ApiServer;
import com.readystatesoftware.viewbadger.BadgeView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the screens under Robolectric against the API stand-in. AsyncTasks run their background
 * work at once on the calling thread; settle() then delivers their results on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Created anew for each test, so seeded members and communities never carry over.
	 */
	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start();
		// From here on, RestHelper's target sends every request to this server while keeping the
		// path the app built.
		System.setProperty(RestHelper.API_URL_PROPERTY, server.url());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		server.stop();
		// Cleared so that RestHelper reverts to the URLs it is given.
		System.clearProperty(RestHelper.API_URL_PROPERTY);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static String text(int id) {
		return app().getString(id);
	}

	protected static void settle() {
		// Runs everything queued on the main looper, including posted onPostExecute calls and the
		// work they queue in turn.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup takes the screen through create, start, resume and visible. The settle that
		// follows delivers results of tasks started in onCreate.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return activity;
	}

	protected static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent(app(), screen));
	}

	/**
	 * The intent of the next screen the app started, checked to be of the given class.
	 */
	protected static Intent started(Class<? extends Activity> screen) {
		// getNextStartedActivity removes the intent from the queue, so each launch can be checked
		// only once; a second call for the same launch fails.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Opens the next screen the app started, with the intent it gave.
	 */
	protected static <T extends Activity> T next(Class<T> screen) {
		return open(screen, started(screen));
	}

	protected static void type(Activity screen, int id, String value) {
		((EditText) screen.findViewById(id)).setText(value);
	}

	protected static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	protected static void menu(Activity screen, int id) {
		shadowOf(screen).clickMenuItem(id);
		settle();
	}

	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog shown", dialog);
		// String.valueOf turns a missing message into "null", which then fails any comparison with
		// a real text.
		return String.valueOf(((ShadowAlertDialog) shadowOf(dialog)).getMessage());
	}

	/**
	 * Wi-Fi goes off on a device with no mobile radio, which has no mobile network info at all.
	 */
	protected static void offline() {
		wifi(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
	}

	protected static void online() {
		wifi(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
	}

	/**
	 * Taps a control while offline, which must show the no-internet dialog; then goes online again.
	 */
	protected static void refusedOffline(Activity screen, int id) {
		offline();
		click(screen, id);
		assertEquals(text(R.string.no_internet_msg), dialogMessage());
		online();
	}

	private static void wifi(NetworkInfo.DetailedState detail, NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The Wi-Fi info is always marked available; only its connected state changes between
		// offline and online.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
	}

	/**
	 * Holds back the AsyncTasks started from now on, as requests that are still running.
	 */
	protected static List<Runnable> holdTasks() {
		List<Runnable> held = new ArrayList<Runnable>();
		// held::add stores each task's work instead of running it, so onPostExecute never fires
		// and the screen stays waiting until release.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/**
	 * Lets the held requests end and delivers their results.
	 */
	protected static void release(List<Runnable> held) {
		// The inline executor comes back first, so tasks started while the held ones finish run at
		// once instead of being held too.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Runs over a copy and leaves held intact; the settle below delivers each task's posted
		// result.
		for (Runnable task : new ArrayList<Runnable>(held)) task.run();
		settle();
	}

	/**
	 * Logs in through the launcher screen, as a user does; the next started screen is left for
	 * the caller.
	 */
	protected static Login login(String email, String password) {
		Login login = open(Login.class);
		type(login, R.id.txtUsername, email);
		type(login, R.id.txtPassword, password);
		click(login, R.id.btnLogin);
		return login;
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	protected static void tap(ListView list, int position) {
		// Passes the position as the row id too, so a handler that reads the id sees the position,
		// not an id from the adapter.
		list.performItemClick(null, position, position);
		settle();
	}

	/**
	 * Logs in and chooses the first community of CommunityList, which opens Home.
	 */
	protected static Home home(String email, String password) {
		return homeScreen(email, password).get();
	}

	protected static ActivityController<Home> homeScreen(String email, String password) {
		login(email, password);
		tap(next(CommunityList.class).getListView(), 0);
		// Built here instead of with next, so the caller gets the controller and can drive further
		// lifecycle steps.
		ActivityController<Home> home = Robolectric.buildActivity(Home.class, started(Home.class)).setup();
		settle();
		return home;
	}

	/**
	 * The text of the badge shown beside a row's title, or null when it is hidden.
	 */
	protected static String badge(ListAdapter adapter, int position) {
		// A fresh row (no convertView) is inflated into a FrameLayout parent so that it gets
		// layout parameters.
		View row = adapter.getView(position, null, new FrameLayout(app()));
		ViewGroup parent = (ViewGroup) row.findViewById(android.R.id.text1).getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			// The first visible BadgeView among text1's siblings wins; hidden badges are skipped.
			if (child instanceof BadgeView && child.getVisibility() == View.VISIBLE) return ((BadgeView) child).getText().toString();
		}
		return null;
	}

	protected static Intent withCommunity(Class<? extends Activity> screen, Community community) {
		return new Intent(app(), screen).putExtra("community", community);
	}

	protected static String label(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Selects one of Home's tabs and returns the fragment it shows.
	 */
	protected static Fragment tab(Home home, int position) {
		home.getSupportActionBar().setSelectedNavigationItem(position);
		settle();
		// Unselected tabs are detached and leave the container, so the fragment found here is the
		// one for the tab just selected.
		return home.getSupportFragmentManager().findFragmentById(R.id.home_container);
	}
}
