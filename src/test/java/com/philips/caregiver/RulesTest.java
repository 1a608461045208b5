/*
 * Checks `AllTaskFragment`'s three comparators, the rows drawn by `AllTaskAdapter`,
 * `MyTaskAdapter` and `UnclaimedTaskAdapter`, and a `Community` round trip through a `Parcel`.
 * `task()` builds `AllTask`s using the string "null" for an absent date or time. `sorted()` turns
 * a comparator's ordering into a space-joined string of titles. `assertRow()` reads one row's
 * status icon and text fields. The adapters are driven directly with `getView` on a throwaway
 * parent, with no activity running.
 */
package com.philips.caregiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The task list's sort orders and the completed / expired / plain states of the three task row adapters.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * End time is always "null". A claimer becomes a `MemberClaimed` whose display name is the
	 * name plus " B", and that display name is what the rows show.
	 */
	private static AllTask task(String title, String date, String time, String claimer) {
		AllTask task = new AllTask();
		task.setTitle(title);
		task.setStartDate(date);
		task.setStartTime(time);
		task.setEndTime("null");
		if (claimer != null) {
			AllTask.MemberClaimed member = new AllTask.MemberClaimed();
			member.setName(claimer);
			member.setDisplayName(claimer + " B");
			task.setMemberClaimed(member);
		}
		return task;
	}

	private static String sorted(Comparator<AllTask> order, AllTask... tasks) {
		// Sorts a copy, so the varargs array keeps its order.
		List<AllTask> list = new ArrayList<AllTask>(Arrays.asList(tasks));
		Collections.sort(list, order);
		StringBuilder titles = new StringBuilder();
		for (AllTask task : list)
			titles.append(task.getTitle()).append(' ');
		return titles.toString().trim();
	}

	@Test
	public void titleOrderIgnoresCase() {
		// Plain `String` order would put "Banana" first, since 'B' sorts before 'a'. Case is
		// ignored here.
		assertEquals("apple Banana cherry", sorted(AllTaskFragment.TASK_COMPARATOR,
				task("cherry", "null", "null", null), task("Banana", "null", "null", null), task("apple", "null", "null", null)));
	}

	@Test
	public void dateOrderCombinesDateAndTimeWithUndatedFirst() {
		// Undated tasks come first: "none" with no time, then "timeOnly". Dated tasks follow by
		// date and then by time, so May 1 with no time precedes the May 2 times 09:00, 12:00 and
		// 14:30.
		assertEquals("none timeOnly may1 9am noon 2pm", sorted(AllTaskFragment.DATE_COMPARATOR,
				task("2pm", "2013-05-02", "14:30", null), task("timeOnly", "null", "23:00", null), task("may1", "2013-05-01", "null", null),
				task("none", "null", "null", null), task("9am", "2013-05-02", "09:00", null), task("noon", "2013-05-02", "12:00", null)));
	}

	@Test
	public void volunteerOrderPutsUnclaimedFirstThenNameIgnoringCase() {
		// Unclaimed "open" leads. The rest follow by claimer name, ignoring case: al, Bob, Cy.
		assertEquals("open a b c", sorted(AllTaskFragment.VOLUNTEER_COMPARATOR,
				task("c", "null", "null", "Cy"), task("a", "null", "null", "al"), task("open", "null", "null", null),
				task("b", "null", "null", "Bob")));
	}

	@Test
	public void everyAdapterMarksCompletedAndExpiredRows() {
		Context context = RuntimeEnvironment.getApplication();
		AllTask done = task("Done", "2001-02-03", "14:30", "Mo");
		done.setIsCompleted(true);
		// Done is completed, Late's date has passed and Soon's lies far ahead, so each row state
		// appears exactly once.
		List<AllTask> tasks = Arrays.asList(done, task("Late", "2001-02-04", "null", null), task("Soon", "2999-01-05", "09:05", "Al"));
		AllTaskAdapter all = new AllTaskAdapter(context);
		all.setData(tasks);
		// The inner adapters need an enclosing fragment instance, but the fragment is never
		// attached.
		MyTaskFragment.MyTaskAdapter mine = new MyTaskFragment().new MyTaskAdapter(context);
		mine.setData(tasks);
		UnclaimedFragment.UnclaimedTaskAdapter unclaimed = new UnclaimedFragment().new UnclaimedTaskAdapter(context);
		unclaimed.setData(tasks);
		for (ArrayAdapter<AllTask> adapter : Arrays.<ArrayAdapter<AllTask>>asList(all, mine, unclaimed)) {
			String name = adapter.getClass().getSimpleName();
			FrameLayout parent = new FrameLayout(context);
			// Expected rows show the date as a short month and day and the time on a 12-hour
			// clock. A missing time or claimer gives "". The icon is `completed`, `expired`, or
			// none for an ordinary row.
			assertRow(name, adapter.getView(0, null, parent), R.drawable.completed, "Done", "Feb 3", "2:30 PM", "Mo B");
			assertRow(name, adapter.getView(1, null, parent), R.drawable.expired, "Late", "Feb 4", "", "");
			assertRow(name, adapter.getView(2, null, parent), 0, "Soon", "Jan 5", "9:05 AM", "Al B");
		}
	}

	private static void assertRow(String adapter, View row, int icon, String title, String date, String time, String claimer) {
		ImageView status = (ImageView) row.findViewById(R.id.imgStatus);
		// An icon of 0 means the status image must be `GONE`. Otherwise it must be visible and
		// created from that drawable resource.
		assertEquals(adapter + " " + title, icon == 0 ? View.GONE : View.VISIBLE, status.getVisibility());
		if (icon != 0)
			assertEquals(adapter + " " + title, icon, shadowOf(status.getDrawable()).getCreatedFromResId());
		assertEquals(adapter, title, text(row, R.id.task_title));
		assertEquals(adapter + " " + title, date, text(row, R.id.task_date));
		assertEquals(adapter + " " + title, time, text(row, R.id.task_time));
		assertEquals(adapter + " " + title, claimer, text(row, R.id.task_claimer));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void communityWithMembersCrossesAParcelAsExtraAndInAList() {
		// A description of "null", the type and one member must all survive both as a single
		// parcelable extra and inside a parcelable list.
		Community community = new Community();
		community.setID(7);
		community.setName("Care");
		community.setDescription("null");
		community.setMemberType("L");
		Community.Members member = new Community.Members();
		member.setID(3);
		member.setName("Ivy");
		member.setEmail("ivy@example.org");
		member.setMemberType("I");
		community.getMembers().add(member);
		Bundle extras = new Bundle();
		extras.putParcelable("community", community);
		extras.putParcelableArrayList("comm_list", new ArrayList<Community>(Arrays.asList(community)));
		Parcel parcel = Parcel.obtain();
		// The whole `Bundle` is written out and read back, so the values are actually marshalled
		// rather than returned as the same objects.
		extras.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle read = Bundle.CREATOR.createFromParcel(parcel);
		// The class loader must be set before `Community` can be read back from the unparcelled
		// `Bundle`.
		read.setClassLoader(Community.class.getClassLoader());
		for (Community back : new Community[] { read.<Community>getParcelable("community"), read.<Community>getParcelableArrayList("comm_list").get(0) }) {
			assertEquals(7 + " Care null L", back.getID() + " " + back.getName() + " " + back.getDescription() + " " + back.getMemberType());
			Community.Members ivy = back.getMembers().get(0);
			assertEquals(3 + " Ivy ivy@example.org I", ivy.getID() + " " + ivy.getName() + " " + ivy.getEmail() + " " + ivy.getMemberType());
		}
	}
}
