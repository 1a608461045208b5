/*
 * Robolectric tests that run the settings screens, the help and logout menus and the offline
 * fallbacks against a seeded server. Each test calls seed() first, so the ids, rows and list
 * counts below assume that data. The AppTest helpers open screens, switch Home's tabs and check
 * which activity started. offline() and online() go around the steps whose lists must come from
 * cached JSON rather than the server.
 */
package com.philips.caregiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * Jobs 26 to 31: the Settings tab, the calendar and e-mail settings, help, logging out and the
 * offline fallbacks.
 */
public class SettingsTest extends AppTest {
	/**
	 * Ids returned by the server in seed(); care is the only community the tests use.
	 */
	int lea, ann, care;

	/**
	 * Lea leads Care as the leader given to addCommunity, Ann is a full member (M) and Ivy is only
	 * invited (I), which gives Care a pending member. Shop is claimed by Ann and undated, with its
	 * date and times sent as the text "null". Drive is dated and unclaimed, so it is the only row
	 * of Ann's Unclaimed tab.
	 */
	private void seed() {
		lea = server.addMember("Lea", "lea@example.org", "pw");
		ann = server.addMember("Ann", "ann@example.org", "pw");
		care = server.addCommunity("Care", "", lea);
		server.setMemberType(care, ann, "M");
		server.setMemberType(care, server.addMember("Ivy", "ivy@example.org", "pw"), "I");
		server.addTask(care, lea, "Shop", "null", "null", "null", ann);
		server.addTask(care, lea, "Drive", "2031-02-03", "08:15", "null", 0);
	}

	/**
	 * Checks or unchecks a preference the way a tap does.
	 */
	private static void toggle(PreferenceFragment screen, String key) {
		screen.findPreference(key).performClick(screen.getPreferenceScreen());
	}

	/**
	 * A settings activity keeps its preferences in a PreferenceFragment placed in
	 * android.R.id.content. A key with no preference there makes findPreference return null, and
	 * isChecked then throws a NullPointerException.
	 */
	private static boolean checked(android.app.Activity settings, String key) {
		PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		return ((CheckBoxPreference) screen.findPreference(key)).isChecked();
	}

	@Test
	public void settingsRowsOpenTheirScreensAndPendingMembersBannerOpensMemberList() {
		seed();
		// Tab 3 is Settings, here seen by the leader Lea. Its rows 0, 1 and 2 are community
		// choice, calendar and e-mail, checked by the title of row 1 and by the activity each row
		// starts.
		SettingFragment settings = (SettingFragment) tab(home("lea@example.org", "pw"), 3);
		View calendarRow = settings.getListAdapter().getView(1, null, new FrameLayout(app()));
		assertEquals(text(R.string.calendar), ((TextView) calendarRow.findViewById(R.id.setting_title)).getText().toString());
		tap(settings.getListView(), 0);
		started(CommunitySelection.class);
		tap(settings.getListView(), 1);
		started(CalendarSettings.class);
		tap(settings.getListView(), 2);
		started(EmailSettings.class);
		// The banner shows because Care, which Lea leads, has Ivy waiting as an invited member.
		// Its text ends with the community's name.
		assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.supdate_container).getVisibility());
		assertEquals(text(R.string.comm_change) + " Care", label(settings.getActivity(), R.id.lblsettingupdate));
		click(settings.getActivity(), R.id.btnSettingSeeAll);
		// The member list gets the whole Community parcel, which carries Lea's own member type, L,
		// along with the id.
		Community shown = started(MemberList.class).getParcelableExtra("community");
		assertEquals(care, shown.getID());
		assertEquals("L", shown.getMemberType());
	}

	@Test
	public void calendarSettingSendsAClaimedDatedTaskStraightToTheCalendar() {
		seed();
		Home home = home("ann@example.org", "pw");
		CalendarSettings calendar = open(CalendarSettings.class);
		// The calendar preference starts off, so one toggle turns it on, and the shared preference
		// is written at once.
		assertFalse(checked(calendar, "cal_preference"));
		toggle((PreferenceFragment) calendar.getFragmentManager().findFragmentById(android.R.id.content), "cal_preference");
		assertTrue(prefs().getBoolean("cal_preference", false));
		// Drive is the only unclaimed task, so it is row 0. Button 2 on its detail claims it, and
		// with the preference on, an ACTION_INSERT calendar intent is the next start, where
		// TaskTest sees AddToCalendar instead.
		ListFragment unclaimed = (ListFragment) tab(home, 1);
		tap(unclaimed.getListView(), 0);
		click(next(TaskDetail.class), 2);
		Intent insert = org.robolectric.Shadows.shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("Drive", insert.getStringExtra("title"));
	}

	@Test
	public void emailSettingsLoadFromTheMemberAndAreSentOnPause() {
		seed();
		home("ann@example.org", "pw");
		// The checkbox is read only after settle(), because it is filled from the member's
		// settings on the server, where every key starts at 1.
		ActivityController<EmailSettings> controller = Robolectric.buildActivity(EmailSettings.class).setup();
		settle();
		assertTrue(checked(controller.get(), "email_volrequest"));
		toggle((PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content), "email_volrequest");
		// Pausing is what sends the settings: afterwards the server holds 0 for the unticked key
		// and 1 for the others.
		controller.pause();
		settle();
		assertEquals(0, server.setting(ann, "notification:volunteer_request"));
		// Resuming loads from the server again, so the box stays unticked only because the pause
		// reached it.
		controller.resume();
		assertFalse(checked(controller.get(), "email_volrequest"));
		assertEquals(1, server.setting(ann, "notification:unclaimed"));
		// Offline, the change to e-mail unclaimed can't reach the server. After the pause and
		// resume it is still kept on screen and in the shared preferences.
		offline();
		toggle((PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content), "email_unclaimed");
		controller.pause().resume();
		assertFalse(checked(controller.get(), "email_unclaimed"));
		assertFalse(prefs().getBoolean("email_unclaimed", true));
		online();
		// A fresh screen opened online takes the server's values over the local ones. Volunteer
		// request stays 0 from the first pause, and unclaimed is back to 1 because the offline
		// change was never sent.
		EmailSettings again = open(EmailSettings.class);
		assertFalse(checked(again, "email_volrequest"));
		assertTrue(checked(again, "email_unclaimed"));
	}

	@Test
	public void helpItemOfEachTabOpensTheFaq() {
		seed();
		Home home = home("ann@example.org", "pw");
		// Each tab adds its own help item, so the ids line up with tab indexes 0 to 3.
		int[] items = { R.id.help_mytask, R.id.help_unclaimed, R.id.help_alltask, R.id.help_settings };
		for (int i = 0; i < items.length; i++) {
			tab(home, i);
			menu(home, items[i]);
			started(Help_FAQ.class);
		}
		Help_FAQ faq = open(Help_FAQ.class);
		// The FAQ lists seven entries, and the answer view of the first row holds faq_ans1.
		assertEquals(7, faq.getListAdapter().getCount());
		View first = faq.getListAdapter().getView(0, null, new FrameLayout(app()));
		assertEquals(text(R.string.faq_ans1), ((TextView) first.findViewById(R.id.help_answers)).getText().toString());
	}

	@Test
	public void logoutItemOfEachTabEndsTheSession() {
		seed();
		// There is one logout item per tab. Each round logs in again, so there is a live token to
		// end.
		int[] items = { R.id.logout_mytask, R.id.logout_unclaimed, R.id.logout_alltask, R.id.logout_settings };
		for (int i = 0; i < items.length; i++) {
			ActivityController<Home> screen = homeScreen("ann@example.org", "pw");
			Home home = screen.get();
			String token = prefs().getString("token", null);
			tab(home, i);
			List<Runnable> logout = holdTasks();
			menu(home, items[i]);
			// The screen closes while the logout request runs.
			screen.pause().stop().destroy();
			// The logout work runs only here, after the activity is destroyed. It must still end
			// the session on the server, drop the token and the cached user JSON from preferences,
			// and start Login.
			release(logout);
			assertFalse(server.tokenLive(token));
			assertNull(prefs().getString("token", null));
			assertNull(prefs().getString("user_json", null));
			started(Login.class);
			assertTrue(home.isFinishing());
		}
	}

	@Test
	public void offlineListsFallBackToCachedJsonOrShowNoInternet() {
		seed();
		// Task 2 is Drive, the second task seed() adds, so Ann has one volunteer request.
		server.suggest(2, ann, lea);
		login("ann@example.org", "pw");
		// Going through the community list once while online fills the caches: choosing Care opens
		// Home, and tab 2 loads all the tasks.
		Intent communities = started(CommunityList.class);
		tap(open(CommunityList.class, communities).getListView(), 0);
		tab(next(Home.class), 2);
		// Offline, choosing the community again still starts Home, with the request count read
		// from the cached member JSON.
		offline();
		tap(open(CommunityList.class, communities).getListView(), 0);
		Intent chosen = started(Home.class);
		assertEquals(1, chosen.getIntExtra("volunteer_size", 0));
		Home home = open(Home.class, chosen);
		// All of these come from cached data. My Tasks shows Ann's Shop, Unclaimed shows Drive and
		// All Tasks shows both. Care's member list has three people, Ivy's invitation included.
		assertEquals("Shop", ((AllTask) ((ListFragment) tab(home, 0)).getListAdapter().getItem(0)).getTitle());
		assertEquals(1, ((ListFragment) tab(home, 1)).getListAdapter().getCount());
		assertEquals(2, ((ListFragment) tab(home, 2)).getListAdapter().getCount());
		assertEquals(1, open(CommunitySelection.class).getListAdapter().getCount());
		Community care = open(CommunitySelection.class).list.get(0);
		assertEquals(3, open(MemberList.class, withCommunity(MemberList.class, care)).getListAdapter().getCount());

		// With the preferences cleared nothing is cached, so the offline community screen shows
		// the no-internet dialog instead.
		prefs().edit().clear().commit();
		open(CommunitySelection.class);
		assertEquals(text(R.string.no_internet_msg), dialogMessage());
	}

	@Test
	public void listsLoadedOnScreenAreTheOfflineFallbackThere() {
		seed();
		Home home = home("ann@example.org", "pw");
		// Walk is added on the server after Home has loaded, so only lists fetched later can
		// contain it.
		server.addTask(care, lea, "Walk", "null", "null", "null", 0);
		// Tabs 1 and 2 are fetched online here, with Walk in them. Offline, those same lists come
		// back.
		tab(home, 1);
		tab(home, 2);
		offline();
		// Unclaimed has Drive and Walk, All Tasks adds Shop, and My Tasks has Shop alone. No alert
		// appears, since every list has a cached fallback.
		assertEquals(2, ((ListFragment) tab(home, 1)).getListAdapter().getCount());
		assertEquals(3, ((ListFragment) tab(home, 2)).getListAdapter().getCount());
		assertEquals(1, ((ListFragment) tab(home, 0)).getListAdapter().getCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aFailedRefreshKeepsTheListsShownAndCached() {
		seed();
		login("lea@example.org", "pw");
		// Three screens load with a valid session, and the user JSON cached now is kept for the
		// final check.
		ActivityController<CommunityList> list = Robolectric.buildActivity(CommunityList.class, started(CommunityList.class)).setup();
		ActivityController<CommunitySelection> selection = Robolectric.buildActivity(CommunitySelection.class).setup();
		settle();
		ActivityController<MemberList> members = Robolectric.buildActivity(MemberList.class,
				withCommunity(MemberList.class, selection.get().list.get(0))).setup();
		settle();
		String cached = prefs().getString("user_json", null);
		// Logging out directly through RestHelper ends the session on the server but leaves the
		// token in preferences. Every refresh below is therefore refused as not logged in.
		new RestHelper().getLogout(server.url() + "/member/logout", prefs().getString("token", null), prefs().getString("secret", null));
		list.pause().resume();
		selection.pause().resume();
		members.pause().resume();
		settle();
		// The lists keep their counts: one community, one selectable community and Care's three
		// members. The cached JSON is also unchanged, so a refused refresh overwrites neither the
		// screen nor the cache.
		assertEquals(1, list.get().getListAdapter().getCount());
		assertEquals(1, selection.get().getListAdapter().getCount());
		assertEquals(3, members.get().getListAdapter().getCount());
		assertEquals(cached, prefs().getString("user_json", null));
	}
}
