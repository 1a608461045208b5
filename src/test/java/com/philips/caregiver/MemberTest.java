/*
 * Checks the member screens against one seeded community. `seed()` creates Care, led by `lea`, and
 * adds one member each of type "M", "I" and "T". `members()` logs a user in, makes Care the
 * current community and opens its `MemberList`. `row()` finds a member's position by name so that
 * tests never depend on list order. From there, each test taps or clicks through `MemberDetail`,
 * `Signup`, `InviteMembers`, `InviteEmail` and `ContactList`, and checks member types on `server`,
 * toasts and dialog messages.
 */
package com.philips.caregiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.philips.caregiver.stub.ContactsStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 5 and 12 to 15: a community's members, acting on one, editing one's own profile and
 * inviting by e-mail or from the contacts.
 */
public class MemberTest extends AppTest {
	/**
	 * These fields are set only by `seed()` and are 0 until it runs, so every test calls it first.
	 */
	int lea, ann, ivy, tom, care;

	private void seed() {
		lea = server.addMember("Lea", "lea@example.org", "pw");
		ann = server.addMember("Ann", "ann@example.org", "pw");
		ivy = server.addMember("Ivy", "ivy@example.org", "pw");
		tom = server.addMember("Tom", "tom@example.org", "pw");
		// `addCommunity` makes `lea` the "L" member of Care, as the leader test checks.
		care = server.addCommunity("Care", "", lea);
		server.setMemberType(care, ann, "M");
		server.setMemberType(care, ivy, "I");
		server.setMemberType(care, tom, "T");
	}

	/**
	 * Logs in, chooses the community in CommunityList (which stores it as the current one) and
	 * opens its member list as CommunityDetail does.
	 */
	private MemberList members(String email) {
		login(email, "pw");
		CommunityList list = next(CommunityList.class);
		tap(list.getListView(), 0);
		// Asserts that the tap led to `Home` before the member list is opened for the same
		// community.
		started(Home.class);
		return open(MemberList.class, withCommunity(MemberList.class, list.comm_list.get(0)));
	}

	private int row(MemberList list, String name) {
		for (int i = 0; i < list.member_list.size(); i++) {
			// Uses `startsWith` because the caller's own row has a `you_tag` suffix added to the
			// name.
			if (list.member_list.get(i).getName().startsWith(name)) return i;
		}
		// A missing name fails the test, with that name as the message.
		throw new AssertionError(name);
	}

	@Test
	public void membersAreListedWithYouTagBadgesAndLeaderMenu() {
		seed();
		MemberList list = members("lea@example.org");
		// All four seeded members appear, including the pending "I" and "T" members.
		assertEquals(4, list.getListAdapter().getCount());
		// The caller's row is the name, two spaces, then `you_tag` in brackets.
		assertEquals("Lea  (" + text(R.string.you_tag) + ")", list.member_list.get(row(list, "Lea")).getName());
		assertNull(badge(list.getListAdapter(), row(list, "Ann")));
		assertEquals(text(R.string.comm_invite), badge(list.getListAdapter(), row(list, "Ivy")));
		assertEquals(text(R.string.leader_request), badge(list.getListAdapter(), row(list, "Tom")));
		// The options menu exists only for the leader. `onCreateOptionsMenu` returns true with an
		// `add_member` item for "L" and false for an "M" member.
		MenuBuilder menu = new MenuBuilder(list);
		assertTrue(list.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.add_member));
		menu(list, R.id.add_member);
		started(InviteMembers.class);

		MemberList asMember = members("ann@example.org");
		assertFalse(asMember.onCreateOptionsMenu(new MenuBuilder(asMember)));
	}

	@Test
	public void memberLeavesCommunity() {
		seed();
		MemberList list = members("ann@example.org");
		tap(list.getListView(), row(list, "Ann"));
		MemberDetail me = next(MemberDetail.class);
		assertEquals("Ann", label(me, R.id.lblMNameValue));
		// An "M" member looking at their own detail has no `btnAssignLeader`.
		assertEquals(View.INVISIBLE, me.findViewById(R.id.btnAssignLeader).getVisibility());
		click(me, R.id.btnLeaveComm);
		assertNull(server.memberType(care, ann));
		assertEquals(text(R.string.community_left), ShadowToast.getTextOfLatestToast());
		// After leaving, the member is sent to `CommunitySelection` to choose again.
		started(CommunitySelection.class);
	}

	@Test
	public void leaderCannotLeaveButPromotesRemovesAndCancelsInvitations() {
		seed();
		int bob = server.addMember("Bob", "bob@example.org", "pw");
		server.setMemberType(care, bob, "M");
		MemberList list = members("lea@example.org");
		tap(list.getListView(), row(list, "Lea"));
		MemberDetail me = next(MemberDetail.class);
		// The leader's own leave is refused with the `leave_community_msg` dialog, and the type
		// stays "L".
		click(me, R.id.btnLeaveComm);
		assertEquals(text(R.string.leave_community_msg), dialogMessage());
		assertEquals("L", server.memberType(care, lea));
		refusedOffline(me, R.id.btnLeaveComm);

		tap(list.getListView(), row(list, "Ann"));
		MemberDetail annDetail = next(MemberDetail.class);
		// On another member's detail, the leader sees no `btnLeaveComm`.
		assertEquals(View.INVISIBLE, annDetail.findViewById(R.id.btnLeaveComm).getVisibility());
		click(annDetail, R.id.btnAssignLeader);
		// Assigning the leader sets "T", which is a pending request, not "L".
		assertEquals("T", server.memberType(care, ann));
		tap(list.getListView(), row(list, "Bob"));
		click(next(MemberDetail.class), R.id.btnRemoveMember);
		assertNull(server.memberType(care, bob));
		tap(list.getListView(), row(list, "Ivy"));
		MemberDetail invited = next(MemberDetail.class);
		// `btnUninvite` is visible for an "I" member. Using it clears the membership and finishes
		// the screen.
		assertEquals(View.VISIBLE, invited.findViewById(R.id.btnUninvite).getVisibility());
		click(invited, R.id.btnUninvite);
		assertNull(server.memberType(care, ivy));
		assertTrue(invited.isFinishing());
	}

	@Test
	public void ownProfileIsEditedAndShown() {
		seed();
		MemberList list = members("ann@example.org");
		tap(list.getListView(), row(list, "Ann"));
		MemberDetail me = next(MemberDetail.class);
		click(me, R.id.btnEditMember);
		// The member's own profile is edited through `Signup`, prefilled with the current name.
		Intent edit = started(Signup.class);
		Signup signup = open(Signup.class, edit);
		assertEquals("Ann", label(signup, R.id.txtFullname));
		type(signup, R.id.txtFullname, "Ann Smith");
		click(signup, R.id.btnSignup);
		assertEquals("Ann Smith", server.memberName(ann));
		// Handing `Signup`'s result back is what lets `lblMNameValue` show the new name.
		shadowOf(me).receiveResult(edit, shadowOf(signup).getResultCode(), shadowOf(signup).getResultIntent());
		assertEquals("Ann Smith", label(me, R.id.lblMNameValue));
	}

	@Test
	public void inviteByEmailAndEmptyAddressIsRefused() {
		seed();
		int sue = server.addMember("Sue", "sue@example.org", "pw");
		MemberList list = members("lea@example.org");
		menu(list, R.id.add_member);
		InviteMembers invite = next(InviteMembers.class);
		assertEquals("Care", label(invite, R.id.lblCommValue));
		click(invite, R.id.btnEnterEmail);
		InviteEmail email = next(InviteEmail.class);
		click(email, R.id.btnInvite);
		// An empty address is refused with the `error_password_required` message.
		assertEquals(text(R.string.error_password_required), dialogMessage());
		type(email, R.id.txtInviteEmail, "sue@example.org");
		refusedOffline(email, R.id.btnInvite);
		click(email, R.id.btnInvite);
		assertEquals("I", server.memberType(care, sue));
		assertEquals(text(R.string.invited), ShadowToast.getTextOfLatestToast());
		assertTrue(email.isFinishing());
	}

	@Test
	public void inviteFromContacts() {
		seed();
		// `ContactsStandIn` is registered as the contacts provider. Each insert gives one display
		// name with one e-mail address.
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		for (String[] contact : new String[][] { { "Zoe", "zoe@example.org" }, { "Max", "max@example.org" } }) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Contacts.DISPLAY_NAME, contact[0]);
			values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, contact[1]);
			app().getContentResolver().insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, values);
		}
		MemberList list = members("lea@example.org");
		menu(list, R.id.add_member);
		click(next(InviteMembers.class), R.id.btnContactList);
		ContactList contacts = next(ContactList.class);
		// Max was inserted second but appears in row 0, so rows are not in insertion order.
		// Tapping row 1 therefore picks Zoe.
		assertEquals(2, contacts.getListAdapter().getCount());
		TextView first = (TextView) contacts.getListAdapter().getView(0, null, new FrameLayout(app())).findViewById(android.R.id.text1);
		assertEquals("max@example.org", first.getText().toString());
		tap(contacts.getListView(), 1);
		InviteEmail email = next(InviteEmail.class);
		assertEquals("zoe@example.org", label(email, R.id.txtInviteEmail));
		assertEquals("Zoe", label(email, R.id.lblNameValue));
		click(email, R.id.btnInvite);
		// Zoe has no account on `server`, so the invite is recorded as a pending invitation for
		// the address rather than as a member type.
		assertTrue(server.pendingInvitation(care, "zoe@example.org"));
	}
}
