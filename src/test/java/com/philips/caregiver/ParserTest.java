/*
 * Feeds hand-written JSON to `Parser`'s four readers and checks what they build: `parseLogin`'s
 * key map, `parseCommunity`'s `Community` with members, `parseTask`'s single `AllTask`, and
 * `parseAllTask`'s task list. Beyond field mapping, the tests pin down the readers' behaviour. A
 * nested element is kept only once the field that completes it is read, and its fields gather
 * until then. Keys absent from the JSON stay absent from the map, JSON null arrives as the string
 * "null", and nested objects that are not read are skipped. Inputs that could stall are read on a
 * separate daemon thread with a timeout, so a read that never ends fails instead of hanging the
 * run.
 */
package com.philips.caregiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The JSON readers of Parser: which fields land where, and when a nested element counts as complete.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {
	/**
	 * JUnit creates a new test instance per method, so each test gets its own `Parser`.
	 */
	private final Parser parser = new Parser();

	/** JSON written with single quotes for readability. */
	private static String j(String json) {
		// Every single quote becomes a double quote, so values written here cannot contain
		// apostrophes.
		return json.replace('\'', '"');
	}

	@Test
	@SuppressWarnings("unchecked")
	public void loginFillsEveryKey() {
		HashMap<String, Object> map = parser.parseLogin(j("{'email':'ann@x.org','id':7,'name':'Ann',"
				+ "'communities':[{'description':'Helping mum','id':3,'name':'Mum','display_name':'Annie','member_type':'leader'}],"
				+ "'volunteer_requests':[{'community_id':3,'id':11,'member_id':8,'requested_by':7,'requested_on':'2013-05-02','task_id':21,"
				+ "'member_suggested':{'id':8,'name':'Sam','email':'sam@x.org'},'member_requested':{'id':9,'name':'Rae','email':'rae@x.org'}}],"
				+ "'used_temporary_password':1,'settings':{'notification:volunteer_request':1,'notification:unclaimed':0,"
				+ "'notification:claim_deleted':1,'notification:volunteer_me':0,'notification:volunteer_other':0,"
				+ "'notification:new_unclaimed':1},'token':'tok','secret':'sec'}"));
		assertEquals("ann@x.org", map.get("email"));
		assertEquals(7, map.get("id"));
		assertEquals("Ann", map.get("name"));
		// The map holds plain `Object`s, so list values are cast back, hence the unchecked
		// warning.
		List<Community> communities = (List<Community>) map.get("community_list");
		assertEquals(1, communities.size());
		Community mum = communities.get(0);
		assertEquals(3, mum.getID());
		assertEquals("Mum", mum.getName());
		assertEquals("Helping mum", mum.getDescription());
		assertEquals("leader", mum.getMemberType());
		List<AllTask.VolunteerRequests> requests = (List<AllTask.VolunteerRequests>) map.get("volunteer_list");
		assertEquals(1, requests.size());
		AllTask.VolunteerRequests request = requests.get(0);
		assertEquals(3, request.getCommunityId());
		assertEquals(11, request.getID());
		assertEquals(8, request.getMemberId());
		assertEquals(7, request.getRequestedBy());
		assertEquals("2013-05-02", request.getRequestedOn());
		assertEquals(21, request.getTaskId());
		assertEquals("Sam", request.getSuggested().getName());
		assertEquals("sam@x.org", request.getSuggested().getEmail());
		assertEquals(9, request.getRequested().getID());
		assertEquals("rae@x.org", request.getRequested().getEmail());
		assertEquals(1, map.get("temp_password"));
		SettingData settings = (SettingData) map.get("settings");
		assertEquals(1, settings.getVolunteerRequest());
		assertEquals(0, settings.getUnclaimed());
		assertEquals(1, settings.getClaimDeleted());
		assertEquals(0, settings.getVolunteerMe());
		assertEquals(0, settings.getVolunteerOther());
		assertEquals(1, settings.getNewUnclaimed());
		assertEquals("tok", map.get("token"));
		assertEquals("sec", map.get("secret"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void loginKeepsOnlyFinishedElementsAndOnlyFieldsSent() {
		HashMap<String, Object> map = parser.parseLogin(j("{'email':'bo@x.org',"
				+ "'communities':[{'description':'Old','id':1,'name':'Lost'},{'id':2,'name':'Two','member_type':'member'}],"
				+ "'volunteer_requests':[{'id':5,'member_requested':{'id':3,'name':'Rae'}}],'token':null}"));
		List<Community> communities = (List<Community>) map.get("community_list");
		// The first community never reaches `member_type` and is dropped. The second is kept, but
		// it still carries description "Old" from the dropped one, because fields gather until
		// `member_type` completes an element.
		assertEquals(1, communities.size());
		assertEquals(2, communities.get(0).getID());
		assertEquals("Two", communities.get(0).getName());
		assertEquals("Old", communities.get(0).getDescription());
		// This request has only `id` and `member_requested`, and it is not kept.
		assertTrue(((List<?>) map.get("volunteer_list")).isEmpty());
		// JSON null is stored as the string "null", not as Java null.
		assertEquals("null", map.get("token"));
		// Keys that the JSON never sent are not put into the map at all.
		for (String absent : new String[] {"id", "name", "temp_password", "settings", "secret"})
			assertFalse(absent, map.containsKey(absent));
	}

	@Test
	public void communityReadsMembersAndKeepsAnEmptyList() {
		Community care = parser.parseCommunity(j("{'description':'d','id':4,'name':'Care','members':["
				+ "{'email':'a@x.org','id':1,'name':'Al','display_name':'Ally','member_type':'leader'},"
				+ "{'email':'b@x.org','id':2,'name':'Bo','member_type':'member'}]}"));
		assertEquals(4, care.getID());
		assertEquals("Care", care.getName());
		assertEquals("d", care.getDescription());
		ArrayList<Community.Members> members = care.getMembers();
		assertEquals(2, members.size());
		assertEquals("a@x.org", members.get(0).getEmail());
		assertEquals("leader", members.get(0).getMemberType());
		assertEquals(2, members.get(1).getID());
		assertEquals("Bo", members.get(1).getName());
		assertEquals("member", members.get(1).getMemberType());
		// Both an empty `members` array and a missing `members` key give an empty list, never
		// null.
		assertTrue(parser.parseCommunity(j("{'id':5,'members':[]}")).getMembers().isEmpty());
		assertTrue(parser.parseCommunity(j("{'id':6,'name':'Bare'}")).getMembers().isEmpty());
	}

	@Test
	public void taskReadsItsFieldsAndStepsOverMembersAndRequests() {
		// The nested `community` yields `id` and `name`, but its `description` stays null.
		// `member_claimed` and `volunteer_requests` are skipped, and `title`, which comes after
		// them, still lands.
		AllTask task = parser.parseTask(j("{'id':7,'description':'Milk','location':'Home','start_date':'2013-05-02',"
				+ "'start_time':null,'end_time':'10:00','community':{'id':3,'name':'Care','description':'late'},"
				+ "'member_claimed':{'id':91,'name':'Mo','member_type':'member'},'member_created':{'id':92,'title':'X'},"
				+ "'volunteer_requests':[{'id':93,'member_requested':{'email':'r@x.org'}}],'title':'Shop'}"));
		assertEquals(7, task.getID());
		assertEquals("Shop", task.getTitle());
		assertEquals("Milk", task.getDescription());
		assertEquals("Home", task.getLocation());
		assertEquals("2013-05-02", task.getStartDate());
		assertEquals("null", task.getStartTime());
		assertEquals("10:00", task.getEndTime());
		assertEquals(3, task.getCommunity().getID());
		assertEquals("Care", task.getCommunity().getName());
		assertNull(task.getCommunity().getDescription());
		assertNull(task.getMemberClaimed());
		assertTrue(task.getVolunteerRequests().isEmpty());
	}

	@Test
	public void allTasksEndAtTheirRequestsAndEachGetsItsOwn() {
		// `claimed_by` null reads as 0 and `is_completed` 1 reads as true. Each task's
		// `member_claimed` and requests are kept, and each task ends at its `volunteer_requests`
		// array.
		ArrayList<AllTask> tasks = parser.parseAllTask(j("[{'claimed_by':null,'is_completed':1,'id':1,'title':'A',"
				+ "'member_claimed':{'id':4,'name':'Mo','display_name':'Mo B','member_type':'member'},"
				+ "'volunteer_requests':[{'id':8,'member_requested':{'email':'r@x.org'}}]},"
				+ "{'claimed_by':4,'is_completed':0,'id':2,'title':'B','volunteer_requests':[]}]"));
		assertEquals(2, tasks.size());
		AllTask first = tasks.get(0), second = tasks.get(1);
		assertEquals(0, first.getClaimedBy());
		assertTrue(first.getIsCompleted());
		assertEquals("A", first.getTitle());
		assertEquals(4, first.getMemberClaimed().getID());
		assertEquals("Mo B", first.getMemberClaimed().getDisplayName());
		assertEquals(1, first.getVolunteerRequests().size());
		assertEquals(8, first.getVolunteerRequests().get(0).getID());
		assertEquals(2, second.getID());
		assertEquals(4, second.getClaimedBy());
		assertFalse(second.getIsCompleted());
		assertNull(second.getMemberClaimed());
		assertTrue(second.getVolunteerRequests().isEmpty());
		// Each task must get its own request list, not a shared instance.
		assertNotSame(first.getVolunteerRequests(), second.getVolunteerRequests());
	}

	/**
	 * Reads on a thread of its own, so that a read that never ends fails the test.
	 */
	private static <T> T read(Callable<T> reading) throws Exception {
		// A daemon thread cannot keep the JVM alive if a read is still stuck after the timeout.
		ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> {
			Thread daemon = new Thread(runnable);
			daemon.setDaemon(true);
			return daemon;
		});
		try {
			// After 20 seconds, `get` throws `TimeoutException` and the test fails. `shutdownNow`
			// then tries to interrupt the reading thread.
			return thread.submit(reading).get(20, TimeUnit.SECONDS);
		} finally {
			thread.shutdownNow();
		}
	}

	@Test
	public void failedEmptyOrUnexpectedBodiesEndTheRead() throws Exception {
		// An error object, an empty body, a top-level array given to `parseLogin`, and null all
		// give empty results, and none of them hang.
		assertTrue(read(() -> parser.parseAllTask(j("{'error':'no such community'}"))).isEmpty());
		assertTrue(read(() -> parser.parseAllTask("")).isEmpty());
		assertTrue(read(() -> parser.parseLogin("[]")).isEmpty());
		assertTrue(read(() -> parser.parseLogin(null)).isEmpty());
		assertTrue(read(() -> parser.parseCommunity(null)).getMembers().isEmpty());
	}

	@Test
	public void taskWithoutRequestsRunsIntoTheNext() {
		// Task 1 has no `volunteer_requests`, so it never ends. Its `location` carries into task
		// 2, whose `id` and `title` overwrite it, giving one task: 2, "B", "Here".
		ArrayList<AllTask> tasks = parser.parseAllTask(j("[{'id':1,'title':'A','location':'Here'},"
				+ "{'id':2,'title':'B','volunteer_requests':[]}]"));
		assertEquals(1, tasks.size());
		assertEquals(2, tasks.get(0).getID());
		assertEquals("B", tasks.get(0).getTitle());
		assertEquals("Here", tasks.get(0).getLocation());
	}
}
