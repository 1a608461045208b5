/*
 * Drives the account screens end to end against the server that AppTest starts. Each test seeds
 * members and communities through server, steps through screens with login, next, type and click,
 * and then checks both what the screen shows and what the server now holds. Refusals are checked
 * through the message of the latest alert dialog, and lost connections through offline and
 * refusedOffline.
 */
package com.philips.caregiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1 to 4: logging in, creating an account, forgetting the password and setting a new one.
 */
public class AccountTest extends AppTest {
	@Test
	public void logInOpensTheMembersCommunities() {
		// addMember returns the member's id, which makes Ann the lead of the community added next.
		int me = server.addMember("Ann", "ann@example.org", "secret1");
		server.addCommunity("Mum's care", "Helping mum", me);
		login("ann@example.org", "secret1");
		// next opens the screen that login started, which loads the list from the server.
		CommunityList list = next(CommunityList.class);
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("Mum's care", list.comm_list.get(0).getName());
	}

	@Test
	public void logInRoutesByCommunitiesAndRefusesWrongPasswordOrOffline() {
		server.addMember("Bob", "bob@example.org", "pw");
		login("bob@example.org", "pw");
		// A member with no community is sent to CreateCommunity rather than CommunityList.
		started(CreateCommunity.class);
		login("bob@example.org", "wrong");
		// A wrong password shows the empty_login dialog and starts no screen.
		assertEquals(text(R.string.empty_login), dialogMessage());
		offline();
		login("bob@example.org", "pw");
		assertEquals(text(R.string.no_internet_msg), dialogMessage());
	}

	@Test
	public void signUpFromLoginWithTermsAndPrivacyLinks() {
		click(open(Login.class), R.id.btnCreateAccount);
		Signup signup = next(Signup.class);
		TextView terms = (TextView) signup.findViewById(R.id.lblTerms);
		// The test expects the terms span first and the privacy span second in the array.
		ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
		// Calling onClick directly runs the link's action without a touch event; next then opens
		// the screen it started.
		links[0].onClick(terms);
		Help_Terms termsScreen = next(Help_Terms.class);
		assertEquals(text(R.string.terms_text), ((TextView) termsScreen.findViewById(R.id.txtTerms)).getText().toString());
		links[1].onClick(terms);
		Help_Privacy privacy = next(Help_Privacy.class);
		assertEquals(text(R.string.privacy_text), ((TextView) privacy.findViewById(R.id.txtPrivacy)).getText().toString());

		type(signup, R.id.txtFullname, "Cleo");
		type(signup, R.id.txtEmail, "cleo@example.org");
		type(signup, R.id.txtSignupPassword, "pw");
		type(signup, R.id.txtConfirmPassword, "pw");
		((CheckBox) signup.findViewById(R.id.checkEula)).setChecked(true);
		((CheckBox) signup.findViewById(R.id.checkPrivacy)).setChecked(true);
		// Matching passwords and both boxes ticked create the account; the new member has no
		// community yet, so CreateCommunity follows.
		click(signup, R.id.btnSignup);
		started(CreateCommunity.class);
		// Logging in again shows the server kept the account with that password.
		login("cleo@example.org", "pw");
		started(CreateCommunity.class);

		// Each row holds a locale qualifier, then the expected words of the first and the second
		// link in that locale.
		String[][] french = { { "fr-rCA", "conditions d'utilisation de ce service", "énoncé de confidentialité" },
				{ "fr-rFR", "conditions d'utilisation de ce logiciel", "charte de confidentialité" } };
		for (String[] locale : french) {
			// The new qualifiers apply to screens opened afterwards, so a fresh Signup is opened
			// for each locale.
			RuntimeEnvironment.setQualifiers(locale[0]);
			Spanned text = (Spanned) ((TextView) open(Signup.class).findViewById(R.id.lblTerms)).getText();
			ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
			for (int i = 0; i < 2; i++) {
				// Compares the exact linked words, so each span must cover the whole translated
				// phrase.
				assertEquals(locale[i + 1], text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString());
			}
		}
	}

	@Test
	public void signUpListsTheInvitationToAnswerAndRefusesBadFormOrTakenEmail() {
		int lead = server.addMember("Lea", "lea@example.org", "pw");
		int care = server.addCommunity("Dad", "", lead);
		login("lea@example.org", "pw");
		// The community comes from CommunityList so that the invite carries the same Parcelable
		// the app itself builds.
		Intent invite = new Intent(app(), InviteEmail.class).putExtra("community", next(CommunityList.class).comm_list.get(0));
		InviteEmail inviteEmail = open(InviteEmail.class, invite);
		type(inviteEmail, R.id.txtInviteEmail, "dan@example.org");
		click(inviteEmail, R.id.btnInvite);
		// The invitation must exist on the server before Dan has an account.
		assertTrue(server.pendingInvitation(care, "dan@example.org"));

		Signup signup = open(Signup.class);
		type(signup, R.id.txtEmail, "dan@example.org");
		type(signup, R.id.txtSignupPassword, "pw");
		type(signup, R.id.txtConfirmPassword, "other");
		click(signup, R.id.btnSignup);
		// Mismatched passwords with the boxes unticked are refused with empty_create.
		assertEquals(text(R.string.empty_create), dialogMessage());
		type(signup, R.id.txtConfirmPassword, "pw");
		((CheckBox) signup.findViewById(R.id.checkEula)).setChecked(true);
		((CheckBox) signup.findViewById(R.id.checkPrivacy)).setChecked(true);
		click(signup, R.id.btnSignup);
		// After signing up, Dan's list shows the invited community at row 0, and tapping it opens
		// InvitationDetail.
		tap(next(CommunityList.class).getListView(), 0);
		click(next(InvitationDetail.class), R.id.btnIAccept);
		// user_id is the id the app stored for the signed-up member; the server must now list that
		// member in the community with type "M".
		assertEquals("M", server.memberType(care, prefs().getInt("user_id", 0)));

		Signup again = open(Signup.class);
		type(again, R.id.txtEmail, "lea@example.org");
		((CheckBox) again.findViewById(R.id.checkEula)).setChecked(true);
		((CheckBox) again.findViewById(R.id.checkPrivacy)).setChecked(true);
		click(again, R.id.btnSignup);
		// An e-mail already in use is refused with account_exists_msg.
		assertEquals(text(R.string.account_exists_msg), dialogMessage());
	}

	@Test
	public void forgotPasswordIssuesTemporaryOneAndNewPasswordIsSet() {
		int me = server.addMember("Eve", "eve@example.org", "old");
		server.addCommunity("Gran", "", me);
		click(open(Login.class), R.id.btnForgot);
		ForgotPassword forgot = next(ForgotPassword.class);
		type(forgot, R.id.txtResetEmail, "eve@example.org");
		click(forgot, R.id.btnReset);
		// A successful reset shows a toast and closes ForgotPassword.
		assertEquals(text(R.string.confirmation_password_email), ShadowToast.getTextOfLatestToast());
		assertTrue(forgot.isFinishing());
		// The temporary password is read from the server, since the test has no mailbox.
		String temporary = server.temporaryPassword("eve@example.org");
		assertNotNull(temporary);

		login("eve@example.org", temporary);
		// Logging in with the temporary password opens Signup in reset mode with the e-mail
		// already filled in.
		Signup reset = next(Signup.class);
		assertTrue(reset.reset);
		assertEquals("eve@example.org", ((TextView) reset.findViewById(R.id.txtEmail)).getText().toString());
		type(reset, R.id.txtSignupPassword, "new");
		// In reset mode only the new password is typed; the confirmation and checkboxes are left
		// untouched.
		click(reset, R.id.btnSignup);
		next(CommunityList.class);
		login("eve@example.org", "new");
		// started only checks the target; the old password is no longer accepted, and the new one
		// is.
		started(CommunityList.class);
	}

	@Test
	public void forgotPasswordRefusesEmptyOrUnknownEmail() {
		ForgotPassword forgot = open(ForgotPassword.class);
		click(forgot, R.id.btnReset);
		// An empty e-mail gives error_password_required; an unknown one gives error_password_email
		// and keeps the screen open.
		assertEquals(text(R.string.error_password_required), dialogMessage());
		type(forgot, R.id.txtResetEmail, "nobody@example.org");
		click(forgot, R.id.btnReset);
		assertEquals(text(R.string.error_password_email), dialogMessage());
		assertFalse(forgot.isFinishing());
		refusedOffline(forgot, R.id.btnReset);
	}
}
