/*
 * Tests the screens reached from deep links, the options menu, sharing and the Facebook like
 * dialog, each started from a signed-in Flirts screen. Deep links go through DeepLinkHandler with
 * the Flirts activity as the context, and each test then expects the named screen, started intent
 * or dialog.
 */
package com.talbevan.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** A9, A10, A11: deep links, the options menu, share and the Facebook like dialog. */
public class SessionNavigationTest extends JobTest {

	@Test
	public void everyDeepLinkPageOpensItsScreen() throws Exception {
		signIn("deb@example.com");
		final Flirts flirts = next(Flirts.class);
		final Accounts other = Accounts.register(server, "gus@example.com", "secret", "Gus");
		final com.talbevan.meet.model.UserProfile user = new com.talbevan.meet.model.UserProfile();
		// A model profile of Gus is built from the server's JSON, so the user page has a contact
		// to show.
		user.parseNode(other.call("users/getProfile", "userId", "" + other.id).getJSONObject("user"));
		// Each link name is paired with the screen it must open; both order links open Payments.
		final Object[][] pages = {{"contacts", Chats.class}, {"gifts", ViewGifts.class}, {"money", Money.class},
				{"profile", Profile.class}, {"notifications", Notifications.class}, {"lookatme", LookAtMe.class},
				{"favourites", Favorites.class}, {"flirts", Flirts.class}, {"inviteFriends", InviteFriendsList.class},
				{"orderViewGuests", Payments.class}, {"orderViewWhoFavMe", Payments.class}, {"userProfile", UserProfile.class},
				{"downloadApps", FlurryOfferWall.class}, {"flirtbuzz", FlirtBuzz.class}};
		for (Object[] page : pages) {
			assertTrue(DeepLinkHandler.isDeepLink("meet24://" + page[0]));
			DeepLinkHandler.handleDeepLink(flirts, "meet24://" + page[0], user);
			// The cast is unchecked, since the table holds plain Objects.
			next((Class<? extends android.app.Activity>) page[1]);
		}
		// The userProfile link set Gus as the current contact.
		assertEquals(other.id, app.getContact().getUserId());
	}

	@Test
	public void optionsMenuOpensChatsAndMain() throws Exception {
		signIn("fox@example.com");
		final Flirts flirts = next(Flirts.class);
		final RoboMenu menu = new RoboMenu(flirts);
		// Building the menu through the activity gives findItem real items to select.
		assertTrue(flirts.onCreateOptionsMenu(menu));
		flirts.onOptionsItemSelected(menu.findItem(R.id.chats));
		next(Chats.class);
		flirts.onOptionsItemSelected(menu.findItem(R.id.main_menu));
		next(Main.class);
	}

	@Test
	public void shareOpensAChooserAndTheLikeDialogShowsOnceSignedInToFacebook() throws Exception {
		signIn("jo@example.com");
		final Flirts flirts = next(Flirts.class);
		DeepLinkHandler.handleDeepLink(flirts, "meet24://share", null);
		// Sharing starts a chooser that wraps the send intent with the app's share text.
		final Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(app.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

		DeepLinkHandler.handleDeepLink(flirts, "meet24://facebookLike", null);
		// With no Facebook code handed on, the like link shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		com.facebook.android.Facebook.handOnCode("like");
		DeepLinkHandler.handleDeepLink(flirts, "meet24://facebookLike", null);
		final AlertDialog like = ShadowAlertDialog.getLatestAlertDialog();
		// After a code is handed on, the same link shows the like dialog with its title.
		assertTrue(like.isShowing());
		assertEquals(app.getString(R.string.fb_like), shadowOf(like).getTitle().toString());
	}
}
