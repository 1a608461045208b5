/*
 * Walks the community screens the way a user would. Each test seeds members, communities, member
 * types and tasks on `server`, logs in, then moves from one activity to the next by clicking,
 * typing, tapping and using menus. After each step it checks what the new screen shows and what
 * `server` and the shared preferences now hold. The preference keys `community_id` and
 * `my_membership` carry the chosen community from screen to screen, so tests read them after each
 * selection. A child activity's result is passed back explicitly with Robolectric's
 * `receiveResult`, so that the parent's result handling runs before the parent's labels are
 * checked.
 */
package com.philips.caregiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 6 to 11: creating, editing, deleting and choosing a community, and answering invitations
 * and leadership requests.
 */
public class CommunityTest extends AppTest {
	/**
	 * A member with no community is sent to `CreateCommunity` after login. Creating one must start
	 * `Home`, store the new id, give the creator type "L" on `server` and finish
	 * `CreateCommunity`.
	 */
	@Test
	public void createCommunityAfterLoginWithoutOne() {
		int me = server.addMember("Ann", "ann@example.org", "pw");
		login("ann@example.org", "pw");
		CreateCommunity create = next(CreateCommunity.class);
		click(create, R.id.btnCreateComm);
		AddCommunity add = next(AddCommunity.class);
		type(add, R.id.txtCommName, "Grandpa");
		type(add, R.id.txtCommDescription, "Weekly visits");
		click(add, R.id.btnCreate);
		started(Home.class);
		// With a default of 0, a key that was never written would look up the wrong community, and
		// the name check below would fail.
		int created = prefs().getInt("community_id", 0);
		assertEquals("Grandpa", server.communityName(created));
		assertEquals("L", server.memberType(created, me));
		assertTrue(create.isFinishing());
	}

	/**
	 * Three entry points must all start `AddCommunity`: the `add_comm` item in `CommunityList`'s
	 * menu, the same item in `CommunitySelection`'s menu, and `CommunitySettings`' button. An
	 * empty name must then bring up the `create_error` dialog and leave the screen open.
	 */
	@Test
	public void everyAddEntryOpensAddCommunityAndEmptyNameIsRefused() {
		int me = server.addMember("Ann", "ann@example.org", "pw");
		server.addCommunity("Grandpa", "", me);
		login("ann@example.org", "pw");
		menu(next(CommunityList.class), R.id.add_comm);
		started(AddCommunity.class);
		menu(open(CommunitySelection.class), R.id.add_comm);
		started(AddCommunity.class);
		click(open(CommunitySettings.class), R.id.btnCreateCommunity);
		AddCommunity add = next(AddCommunity.class);
		click(add, R.id.btnCreate);
		assertEquals(text(R.string.create_error), dialogMessage());
		assertFalse(add.isFinishing());
		// A single space passes: only an empty field is refused, so creation goes through and
		// `Home` starts.
		type(add, R.id.txtCommName, " ");
		click(add, R.id.btnCreate);
		started(Home.class);
	}

	/**
	 * Editing from `CommunityDetail` prefills `AddCommunity` and writes the new name to `server`.
	 * Once the result is handed back, the detail label is updated, and the detail screen's other
	 * buttons still work.
	 */
	@Test
	public void leaderEditsCommunityAndKeepsLeaderActions() {
		int me = server.addMember("Lea", "lea@example.org", "pw");
		int care = server.addCommunity("Old name", "Old mission", me);
		login("lea@example.org", "pw");
		CommunityDetail detail = open(CommunityDetail.class,
				withCommunity(CommunityDetail.class, next(CommunityList.class).comm_list.get(0)));
		click(detail, R.id.btnEditComm);
		Intent edit = started(AddCommunity.class);
		AddCommunity add = open(AddCommunity.class, edit);
		assertEquals("Old name", label(add, R.id.txtCommName));
		type(add, R.id.txtCommName, "New name");
		click(add, R.id.btnCreate);
		assertEquals("New name", server.communityName(care));
		// The `lblCNameValue` check below depends on this result reaching the detail screen.
		shadowOf(detail).receiveResult(edit, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertEquals("New name", label(detail, R.id.lblCNameValue));

		click(detail, R.id.btnMembers);
		MemberList members = next(MemberList.class);
		tap(members.getListView(), 0);
		started(MemberDetail.class);
		// Selecting the community records the caller's own type, "L", as `my_membership` before
		// `Home` starts.
		click(detail, R.id.btnSelectComm);
		assertEquals("L", prefs().getString("my_membership", null));
		started(Home.class);
	}

	/**
	 * Deleting needs confirmation. The first dialog is cancelled, two buttons are then checked to
	 * be refused offline, and only the second dialog's positive button removes the community.
	 */
	@Test
	public void leaderDeletesCommunityAfterConfirming() {
		int me = server.addMember("Lea", "lea@example.org", "pw");
		int care = server.addCommunity("Gran", "", me);
		server.addCommunity("Dad", "", me);
		login("lea@example.org", "pw");
		CommunityList list = next(CommunityList.class);
		// The order of the two communities from `server` is not assumed, so the row whose id
		// equals `care` is picked.
		Community gran = list.comm_list.get(0).getID() == care ? list.comm_list.get(0) : list.comm_list.get(1);
		CommunityDetail detail = open(CommunityDetail.class, withCommunity(CommunityDetail.class, gran));
		click(detail, R.id.btnDeleteComm);
		// `BUTTON_NEGATIVE` dismisses this first confirmation, which is why the second click below
		// can still find the community to delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		refusedOffline(detail, R.id.btnSelectComm);
		refusedOffline(detail, R.id.btnDeleteComm);
		click(detail, R.id.btnDeleteComm);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(server.communityExists(care));
		// After deletion, `CommunitySelection` lists only the remaining community, and
		// `community_id` is reset to 0. The default of -1 shows that the key was actually written.
		CommunitySelection selection = next(CommunitySelection.class);
		assertEquals(1, selection.list.size());
		assertEquals(0, prefs().getInt("community_id", -1));
	}

	/**
	 * The caller is "M" in Care, has an "I" invitation and a "T" request in two other communities,
	 * and has three tasks in Care. One task is claimed by the caller and one carries a suggestion
	 * for the caller.
	 */
	@Test
	public void chooseCommunityOpensHomeWithCountsAndBadgesMarkRequests() {
		int lea = server.addMember("Lea", "lea@example.org", "pw");
		int me = server.addMember("Ann", "ann@example.org", "pw");
		int ivy = server.addMember("Ivy", "ivy@example.org", "pw");
		int care = server.addCommunity("Care", "", lea);
		server.setMemberType(care, me, "M");
		server.setMemberType(care, ivy, "I");
		server.setMemberType(server.addCommunity("Invites me", "", lea), me, "I");
		server.setMemberType(server.addCommunity("Wants me to lead", "", lea), me, "T");
		// A claimer of 0 leaves the task unclaimed. The three text arguments are the string
		// "null", which is how these tests mark an absent value.
		int drive = server.addTask(care, lea, "Drive", "null", "null", "null", 0);
		server.addTask(care, lea, "Cook", "null", "null", "null", 0);
		server.addTask(care, lea, "Shop", "null", "null", "null", me);
		server.suggest(drive, me, lea);

		login("ann@example.org", "pw");
		CommunityList list = next(CommunityList.class);
		// Rows follow the seed order. Row 0 is "M" with no badge, row 1 is "I" with `comm_invite`,
		// and row 2 is "T" with `leader_request`.
		assertNull(badge(list.getListAdapter(), 0));
		assertEquals(text(R.string.comm_invite), badge(list.getListAdapter(), 1));
		assertEquals(text(R.string.leader_request), badge(list.getListAdapter(), 2));
		tap(list.getListView(), 0);
		Home home = next(Home.class);
		assertEquals(care, prefs().getInt("community_id", 0));
		assertEquals("M", prefs().getString("my_membership", null));
		// The tab counts trace back to the seed: Shop is claimed by the caller, giving (1), and
		// Drive and Cook have claimer 0, giving (2).
		assertEquals(text(R.string.tab_mytask) + " (1)", home.getSupportActionBar().getTabAt(0).getText());
		assertEquals(text(R.string.tab_unclaimed) + " (2)", home.getSupportActionBar().getTabAt(1).getText());
		assertEquals(text(R.string.tab_alltask), home.getSupportActionBar().getTabAt(2).getText());
		assertEquals(text(R.string.tab_settings) + " (1)", home.getSupportActionBar().getTabAt(3).getText());

		CommunitySelection selection = open(CommunitySelection.class);
		tap(selection.getListView(), 0);
		CommunityDetail detail = next(CommunityDetail.class);
		assertEquals("Care", label(detail, R.id.lblCNameValue));
		// A detail screen opened by an "M" member hides `btnEditComm`.
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.btnEditComm).getVisibility());
		click(detail, R.id.btnSelectComm);
		// Each selection restarts `Home` with counts as extras: `unclaimed_size` is 2 from Drive
		// and Cook.
		Intent again = started(Home.class);
		assertEquals(2, again.getIntExtra("unclaimed_size", 0));
		click(detail, R.id.btnSelectComm);
		again = started(Home.class);
		assertEquals(1, again.getIntExtra("volunteer_size", 0));
		assertEquals(1, again.getIntExtra("member_size", 0));
	}

	/**
	 * Accepting an invitation turns "I" into "M" on `server` and returns `RESULT_OK`. Once the
	 * list receives that result, its first row shows "M". Declining removes the membership
	 * entirely and finishes the screen.
	 */
	@Test
	public void invitationIsAcceptedOrDeclined() {
		int lea = server.addMember("Lea", "lea@example.org", "pw");
		int me = server.addMember("Ann", "ann@example.org", "pw");
		int first = server.addCommunity("First", "Mission one", lea);
		int second = server.addCommunity("Second", "", lea);
		server.setMemberType(first, me, "I");
		server.setMemberType(second, me, "I");
		login("ann@example.org", "pw");
		CommunityList list = next(CommunityList.class);
		tap(list.getListView(), 0);
		Intent opened = started(InvitationDetail.class);
		InvitationDetail invitation = open(InvitationDetail.class, opened);
		assertEquals("First", label(invitation, R.id.cTitle));
		refusedOffline(invitation, R.id.btnIAccept);
		click(invitation, R.id.btnIAccept);
		assertEquals("M", server.memberType(first, me));
		assertEquals(Activity.RESULT_OK, shadowOf(invitation).getResultCode());
		shadowOf(list).receiveResult(opened, Activity.RESULT_OK, shadowOf(invitation).getResultIntent());
		settle();
		assertEquals("M", list.comm_list.get(0).getMemberType());

		tap(list.getListView(), 1);
		InvitationDetail other = next(InvitationDetail.class);
		click(other, R.id.btnIDecline);
		assertNull(server.memberType(second, me));
		assertTrue(other.isFinishing());
	}

	/**
	 * Accepting a leadership request depends on `server` still holding "T". When the type is
	 * changed to "M" behind the screen, the accept shows the `error` toast and the screen stays
	 * open. With "T" restored, the accept turns it into "L" and finishes. Declining the second
	 * request leaves the member at "M".
	 */
	@Test
	public void leadershipRequestIsAcceptedOrDeclined() {
		int lea = server.addMember("Lea", "lea@example.org", "pw");
		int me = server.addMember("Ann", "ann@example.org", "pw");
		int first = server.addCommunity("First", "", lea);
		int second = server.addCommunity("Second", "", lea);
		server.setMemberType(first, me, "T");
		server.setMemberType(second, me, "T");
		login("ann@example.org", "pw");
		next(CommunityList.class);
		CommunitySelection selection = open(CommunitySelection.class);
		tap(selection.getListView(), 0);
		LeaderDetail request = next(LeaderDetail.class);
		assertEquals("First", label(request, R.id.lTitle));
		// The request line is the inviting member's name followed by `invite_you_leader`.
		assertEquals("Lea " + text(R.string.invite_you_leader), label(request, R.id.txtLeaderName));
		refusedOffline(request, R.id.btnLAccept);
		server.setMemberType(first, me, "M");
		click(request, R.id.btnLAccept);
		assertEquals(text(R.string.error), ShadowToast.getTextOfLatestToast());
		assertFalse(request.isFinishing());
		server.setMemberType(first, me, "T");
		click(request, R.id.btnLAccept);
		assertEquals("L", server.memberType(first, me));
		assertTrue(request.isFinishing());

		tap(selection.getListView(), 1);
		LeaderDetail other = next(LeaderDetail.class);
		click(other, R.id.btnLDecline);
		assertEquals("M", server.memberType(second, me));
	}
}
