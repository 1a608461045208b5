/*
 * Robolectric tests of Home's four tabs and the task screens, run against a server seeded by
 * seed() and mostly logged in as Ann. Results of child activities are handed back by hand with
 * receiveResult, so the parent reacts as it would on a real return. The server hands out task ids
 * in the order tasks are added, which is how a new task is found as cook + 1. TaskDetail's buttons
 * are reached by their numeric view ids, 1 to 5.
 */
package com.philips.caregiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/**
 * Jobs 16 to 25: Home's tabs, the task lists, a task's detail, adding and editing tasks, asking
 * members to volunteer, answering requests and sending a task to the calendar.
 */
public class TaskTest extends AppTest {
	int lea, ann, bob, care, shop, drive, cook;

	/**
	 * Lea leads Care, with Ann and Bob as members. Shop is claimed by Ann and dated, Drive is
	 * undated and unclaimed, and cook is unclaimed with a start and an end time. Their ids are 1,
	 * 2 and 3. cook is written in lower case, so a title sort has to ignore case to put it first.
	 */
	private void seed() {
		lea = server.addMember("Lea", "lea@example.org", "pw");
		ann = server.addMember("Ann", "ann@example.org", "pw");
		bob = server.addMember("Bob", "bob@example.org", "pw");
		care = server.addCommunity("Care", "", lea);
		server.setMemberType(care, ann, "M");
		server.setMemberType(care, bob, "M");
		shop = server.addTask(care, lea, "Shop", "2030-05-02", "10:00", "null", ann);
		drive = server.addTask(care, lea, "Drive", "null", "null", "null", 0);
		cook = server.addTask(care, lea, "cook", "2031-01-01", "18:00", "19:30", 0);
	}

	private static String title(ListFragment list, int position) {
		return ((AllTask) list.getListAdapter().getItem(position)).getTitle();
	}

	/**
	 * Opens TaskDetail on a task as the lists do, with the task as the server now holds it.
	 */
	private TaskDetail detail(String title) {
		return open(TaskDetail.class, detailIntent(title));
	}

	private Intent detailIntent(String title) {
		// Lists the tasks of the community saved in preferences, using the saved token and secret,
		// and wraps the first task whose title matches. A title not found fails the test with an
		// AssertionError that names it.
		String json = new RestHelper().getAllTasks(server.url() + "/community/" + prefs().getInt("community_id", 0) + "/tasks",
				prefs().getString("token", null), prefs().getString("secret", null));
		for (AllTask task : new Parser().parseAllTask(json)) {
			if (task.getTitle().equals(title)) return new Intent(app(), TaskDetail.class).putExtra("task", task);
		}
		throw new AssertionError(title);
	}

	/**
	 * The minute since the epoch, which is what the screens set: they keep the current seconds.
	 */
	private static long minutes(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		// Calendar months count from 0, so minutes(2031, 0, 1, 18, 0) is 1 January 2031 at 18:00
		// local time. Dividing by 60000 drops the seconds and milliseconds that set() leaves from
		// now.
		calendar.set(year, month, day, hour, minute);
		return calendar.getTimeInMillis() / 60000;
	}

	@Test
	public void homeOpensOnMyTasksAndEachTabShowsItsListAndMenu() {
		seed();
		Home home = home("ann@example.org", "pw");
		// The expected fragment and one menu item for each tab, indexed 0 My Tasks, 1 Unclaimed, 2
		// All Tasks and 3 Settings.
		Class<?>[] fragments = { MyTaskFragment.class, UnclaimedFragment.class, AllTaskFragment.class, SettingFragment.class };
		int[] items = { R.id.add_mytask, R.id.add_unclaimed, R.id.sort_alltask, R.id.help_settings };
		assertEquals(MyTaskFragment.class, home.getSupportFragmentManager().findFragmentById(R.id.home_container).getClass());
		// Walking backwards ends on tab 0 after leaving it, so the default tab is also reached by
		// switching to it.
		for (int i = 3; i >= 0; i--) {
			Fragment shown = tab(home, i);
			assertEquals(fragments[i], shown.getClass());
			assertTrue(((ListFragment) shown).getListAdapter().getCount() > 0);
			// A fresh menu built now must hold the current tab's item, so the options menu follows
			// the selected tab.
			MenuBuilder menu = new MenuBuilder(home);
			home.onCreateOptionsMenu(menu);
			assertNotNull(menu.findItem(items[i]));
		}
		menu(home, R.id.add_mytask);
		started(AddTask.class);
	}

	@Test
	public void myTasksShowClaimedOnesAndTheVolunteerRequestBanner() {
		seed();
		// Lea asks Ann to volunteer for Drive, which gives one request.
		server.suggest(drive, ann, lea);
		ActivityController<Home> home = homeScreen("ann@example.org", "pw");
		MyTaskFragment mine = (MyTaskFragment) tab(home.get(), 0);
		// Only Shop, which Ann claimed, counts as hers; Drive is only requested.
		assertEquals(1, mine.getListAdapter().getCount());
		assertEquals("Shop", title(mine, 0));
		assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.update_container).getVisibility());
		assertEquals(text(R.string.number1_volunteer_requests) + " 1 " + text(R.string.number2_volunteer_requests),
				label(mine.getActivity(), R.id.lbltaskupdate));
		click(mine.getActivity(), R.id.btnSeeAll);
		assertEquals(1, started(VolunteerTaskList.class).getParcelableArrayListExtra("volunteer_tasks").size());

		// The refresh started by resume is held and run only after destroy. No assertion follows,
		// so the test passes as long as delivering the late result throws nothing.
		List<Runnable> refresh = holdTasks();
		home.pause().resume();
		home.pause().stop().destroy();
		release(refresh);
	}

	@Test
	public void volunteerRequestsAreAcceptedOrDeclinedFromTheirList() {
		seed();
		// Walk is task 4. Drive and Walk each get a request for Ann in Care, and a third request
		// is for a task in another community.
		int walk = server.addTask(care, lea, "Walk", "null", "null", "null", 0);
		server.suggest(drive, ann, lea);
		server.suggest(walk, ann, lea);
		int other = server.addCommunity("Other", "", lea);
		server.setMemberType(other, ann, "M");
		server.suggest(server.addTask(other, lea, "Far", "null", "null", "null", 0), ann, lea);
		Home home = home("ann@example.org", "pw");
		click(home, R.id.btnSeeAll);
		VolunteerTaskList list = next(VolunteerTaskList.class);
		// Only Care's two requests are listed; the one from the other community is left out.
		assertEquals(2, list.getListAdapter().getCount());
		tap(list.getListView(), 0);
		Intent opened = started(VolunteerDetail.class);
		VolunteerDetail accept = open(VolunteerDetail.class, opened);
		assertEquals("Lea " + text(R.string.who_asked_you_volunteer), label(accept, R.id.txtSuggestedBy));
		refusedOffline(accept, R.id.btnAccept);
		// Accepting claims Drive for Ann on the server.
		click(accept, R.id.btnAccept);
		assertEquals(Integer.toString(ann), server.task(drive).get("claimed_by"));
		// The detail's result is handed to the list as it would be on return, and the list then
		// drops Drive.
		shadowOf(list).receiveResult(opened, shadowOf(accept).getResultCode(), shadowOf(accept).getResultIntent());
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("Walk", ((AllTask) list.getListAdapter().getItem(0)).getTitle());

		tap(list.getListView(), 0);
		opened = started(VolunteerDetail.class);
		VolunteerDetail decline = open(VolunteerDetail.class, opened);
		// Declining removes the request and leaves Walk unclaimed, which the server reports as
		// "0".
		click(decline, R.id.btnDecline);
		assertFalse(server.hasRequest(walk, ann));
		assertEquals("0", server.task(walk).get("claimed_by"));
		shadowOf(list).receiveResult(opened, shadowOf(decline).getResultCode(), shadowOf(decline).getResultIntent());
		assertEquals(0, list.getListAdapter().getCount());
		// Going to tab 1 and back to tab 0 shows My Tasks again, and its banner is gone now that
		// no requests remain.
		tab(home, 1);
		assertEquals(View.GONE, tab(home, 0).getView().findViewById(R.id.update_container).getVisibility());
	}

	@Test
	public void unclaimedTabListsTasksNobodyClaimed() {
		seed();
		ListFragment unclaimed = (ListFragment) tab(home("ann@example.org", "pw"), 1);
		// Shop is claimed, so two tasks remain, in the order they were added.
		assertEquals(2, unclaimed.getListAdapter().getCount());
		assertEquals("Drive", title(unclaimed, 0));
		assertEquals("cook", title(unclaimed, 1));
	}

	@Test
	public void allTasksSortByTitleDateOrClaimerFromTheSortMenu() {
		seed();
		Home home = home("ann@example.org", "pw");
		ListFragment all = (ListFragment) tab(home, 2);
		// The first order is by title ignoring case, so the lower-case cook comes first.
		assertEquals("cook Drive Shop", title(all, 0) + " " + title(all, 1) + " " + title(all, 2));
		menu(home, R.id.sort_alltask);
		// The sort choices arrive as context-menu items, so each one is passed to
		// onMenuItemSelected with FEATURE_CONTEXT_MENU.
		home.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.sortby_date));
		// By date, the undated Drive comes first, then Shop in 2030 and cook in 2031.
		assertEquals("Drive Shop cook", title(all, 0) + " " + title(all, 1) + " " + title(all, 2));
		home.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.sortby_claimer));
		// By claimer, Shop, the only claimed task, goes after the unclaimed ones.
		assertEquals("Shop", title(all, 2));
		home.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.sortby_task));
		assertEquals("cook", title(all, 0));

		// Sue leads a community with no tasks, so All Tasks has no adapter. Sorting it anyway must
		// not throw, and that is the only check.
		server.addCommunity("Quiet", "", server.addMember("Sue", "sue@example.org", "pw"));
		Home quiet = home("sue@example.org", "pw");
		assertNull(((ListFragment) tab(quiet, 2)).getListAdapter());
		menu(quiet, R.id.sort_alltask);
		quiet.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.sortby_date));
	}

	@Test
	public void taskDetailVolunteersUnclaimsCompletesEditsAsksAndDeletes() {
		seed();
		home("ann@example.org", "pw");
		// Button 2 on the unclaimed cook volunteers: Ann claims it, a toast confirms, and
		// AddToCalendar gets cook's start of 18:00 on 1 January 2031.
		click(detail("cook"), 2);
		assertEquals(Integer.toString(ann), server.task(cook).get("claimed_by"));
		assertEquals(text(R.string.task_claimed), ShadowToast.getTextOfLatestToast());
		Intent calendar = started(AddToCalendar.class);
		assertEquals(minutes(2031, 0, 1, 18, 0), calendar.getLongExtra("start_date", 0) / 60000);
		// A fresh detail shows the claim, and button 1 gives it up again.
		click(detail("cook"), 1);
		assertEquals("0", server.task(cook).get("claimed_by"));
		// Finishing marks cook completed, and a new detail then has no button 2 to volunteer with.
		menu(detail("cook"), R.id.finish_tdetail);
		assertEquals("1", server.task(cook).get("is_completed"));
		assertNull(detail("cook").findViewById(2));

		TaskDetail driving = detail("Drive");
		// On Drive, button 4 opens AddTask in edit mode, 3 opens AskVolunteer for this task's id,
		// and 5 deletes the task on the server and closes the screen.
		click(driving, 4);
		assertTrue(started(AddTask.class).getBooleanExtra("edit", false));
		click(driving, 3);
		assertEquals(drive, started(AskVolunteer.class).getIntExtra("task_id", 0));
		click(driving, 5);
		assertNull(server.task(drive));
		assertTrue(driving.isFinishing());
	}

	@Test
	public void addTaskWithDateTimesAndVolunteerOpensAddToCalendarThatSendsTheEvent() {
		seed();
		menu(home("ann@example.org", "pw"), R.id.add_mytask);
		ActivityController<AddTask> screen = Robolectric.buildActivity(AddTask.class, started(AddTask.class)).setup();
		AddTask add = screen.get();
		menu(add, R.id.add_task);
		assertEquals(text(R.string.task_required), dialogMessage());
		type(add, R.id.txtTaskName, "Walk dog");
		type(add, R.id.txtLocation, "Park");
		add.showDatePickerDialog(null);
		settle();
		// The activity is recreated while the date picker is open. The typed name and location
		// survive, and so does the picker, since the date is later set on the restored
		// "datePicker" fragment.
		add = screen.recreate().get();
		add.showStartTimePickerDialog(null);
		add.showEndTimePickerDialog(null);
		settle();
		((AddTask.DatePickerFragment) add.getSupportFragmentManager().findFragmentByTag("datePicker")).onDateSet(null, 2030, 4, 20);
		((AddTask.StartTimePickerFragment) add.getSupportFragmentManager().findFragmentByTag("startTimePicker")).onTimeSet(null, 9, 30);
		((AddTask.EndTimePickerFragment) add.getSupportFragmentManager().findFragmentByTag("endTimePicker")).onTimeSet(null, 10, 15);
		// The picker set month 4, which counts from 0, so the server stores 2030-05-20.
		// btnVolunteer claims the task for Ann and hides the ask button.
		click(add, R.id.btnVolunteer);
		assertEquals(View.INVISIBLE, add.findViewById(R.id.btnAskVolunteer).getVisibility());
		menu(add, R.id.add_task);
		// Ids run in sequence, so the new task comes right after cook.
		int walk = cook + 1;
		assertEquals("Walk dog", server.task(walk).get("title"));
		assertEquals("2030-05-20 09:30 10:15", server.task(walk).get("start_date") + " " + server.task(walk).get("start_time") + " "
				+ server.task(walk).get("end_time"));
		assertEquals(Integer.toString(ann), server.task(walk).get("claimed_by"));
		assertTrue(add.isFinishing());

		// Saving finished AddTask, and for this dated task claimed by Ann it opens AddToCalendar
		// next.
		AddToCalendar calendar = next(AddToCalendar.class);
		assertEquals("Walk dog", label(calendar, R.id.txtTaskN));
		assertEquals("May 20", label(calendar, R.id.txtTaskDate));
		assertEquals("9:30 AM", label(calendar, R.id.txtsTime));
		// Sending starts an ACTION_INSERT with the title, the location and the picked 09:30 to
		// 10:15 on 20 May 2030, compared to the minute, and sets RESULT_OK.
		click(calendar, R.id.btnSendCal);
		Intent insert = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("Walk dog", insert.getStringExtra("title"));
		assertEquals("Park", insert.getStringExtra("eventLocation"));
		assertEquals(minutes(2030, 4, 20, 9, 30), insert.getLongExtra("beginTime", 0) / 60000);
		assertEquals(minutes(2030, 4, 20, 10, 15), insert.getLongExtra("endTime", 0) / 60000);
		assertEquals(Activity.RESULT_OK, shadowOf(calendar).getResultCode());
	}

	@Test
	public void addTaskAsksChosenMembersToVolunteer() {
		seed();
		menu(home("ann@example.org", "pw"), R.id.add_mytask);
		AddTask add = next(AddTask.class);
		type(add, R.id.txtTaskName, "Visit");
		// Volunteers are asked before the task exists, and the pick comes back to AddTask as a
		// result.
		click(add, R.id.btnAskVolunteer);
		Intent asked = started(AskVolunteer.class);
		AskVolunteer ask = open(AskVolunteer.class, asked);
		ask.getListView().setItemChecked(2, true);
		click(ask, R.id.btnSendRequest);
		shadowOf(add).receiveResult(asked, shadowOf(ask).getResultCode(), shadowOf(ask).getResultIntent());
		menu(add, R.id.add_task);
		// The request is made only once the task is saved, for its id cook + 1, and only for Bob,
		// the member in row 2.
		assertTrue(server.hasRequest(cook + 1, bob));
		assertFalse(server.hasRequest(cook + 1, lea));
	}

	@Test
	public void editedTaskIsShownAndItsNewDateGoesToTheCalendar() {
		seed();
		home("ann@example.org", "pw");
		// Built with a controller so that the same TaskDetail receives both edit results below.
		ActivityController<TaskDetail> cooking = Robolectric.buildActivity(TaskDetail.class, detailIntent("cook")).setup();
		click(cooking.get(), 4);
		Intent edit = started(AddTask.class);
		AddTask add = open(AddTask.class, edit);
		assertEquals("cook", label(add, R.id.txtTaskName));
		type(add, R.id.txtTaskName, "Cook dinner");
		menu(add, R.id.add_task);
		// Only the edited title changes on the server; the date that was not touched keeps its
		// value.
		assertEquals("Cook dinner", server.task(cook).get("title"));
		assertEquals("2031-01-01", server.task(cook).get("start_date"));
		// Handing AddTask's result back updates the detail's title without reopening the screen.
		shadowOf(cooking.get()).receiveResult(edit, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		settle();
		assertEquals("Cook dinner", label(cooking.get(), R.id.txtTitle));

		click(cooking.get(), 4);
		edit = started(AddTask.class);
		add = open(AddTask.class, edit);
		add.showDatePickerDialog(null);
		settle();
		((AddTask.DatePickerFragment) add.getSupportFragmentManager().findFragmentByTag("datePicker")).onDateSet(null, 2032, 1, 3);
		// The new date is 2032-02-03, since month 1 is February. Volunteering afterwards sends
		// that date with cook's unchanged 18:00 start, so the detail uses the edited task from the
		// result.
		menu(add, R.id.add_task);
		shadowOf(cooking.get()).receiveResult(edit, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		settle();
		click(cooking.get(), 2);
		assertEquals(minutes(2032, 1, 3, 18, 0), started(AddToCalendar.class).getLongExtra("start_date", 0) / 60000);
	}

	@Test
	public void askVolunteerSendsRequestsToPickedMembersOrEveryone() {
		seed();
		home("ann@example.org", "pw");
		click(detail("cook"), 3);
		AskVolunteer ask = next(AskVolunteer.class);
		// All three Care members are listed, Ann included, and the task's title is shown.
		assertEquals(3, ask.getListView().getCount());
		assertEquals("cook", label(ask, R.id.taskTitle));
		// Only the checked row, Bob, is asked, and a toast confirms it.
		ask.getListView().setItemChecked(2, true);
		click(ask, R.id.btnSendRequest);
		assertTrue(server.hasRequest(cook, bob));
		assertFalse(server.hasRequest(cook, lea));
		assertEquals(text(R.string.request_sent), ShadowToast.getTextOfLatestToast());

		click(detail("Drive"), 3);
		AskVolunteer everyone = next(AskVolunteer.class);
		everyone.getListView().setItemChecked(2, true);
		CheckBox all = (CheckBox) everyone.findViewById(R.id.checkEveryone);
		// Ticking everyone clears the single pick and asks every member except Ann, the sender.
		all.performClick();
		assertFalse(everyone.getListView().isItemChecked(2));
		click(everyone, R.id.btnSendRequest);
		assertTrue(server.hasRequest(drive, lea));
		assertTrue(server.hasRequest(drive, bob));
		assertFalse(server.hasRequest(drive, ann));
	}
}
