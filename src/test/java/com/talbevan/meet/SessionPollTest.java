/*
 * Tests what the user sees when the server signals maintenance, messages, gifts, winks, a session
 * end or a time-out, as these arrive through the long poll. Each test drives the server, then
 * waits for the matching screen, notification, dialog or popup, and some check that the app
 * confirmed the event in the server log. The last two tests stop the poll or pause every screen
 * and show that events wait for the next login or the next current screen.
 */
package com.talbevan.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** A7, A8: maintenance and the long poll's events as the user sees them. */
public class SessionPollTest extends JobTest {

	/** The view of a popup window shown over the activity, found by its text. */
	private View popup(Activity a, String text) {
		// Popup windows are views added to the activity's window manager, so they are found
		// through its shadow rather than in the activity's own view tree.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews()) {
			if (texts(v).contains(text)) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Depth-first, so the first TextView in child order is returned, or null if there is none.
	 */
	private static TextView firstText(View v) {
		if (v instanceof TextView) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			final TextView t = firstText(((android.view.ViewGroup) v).getChildAt(i));
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void maintenanceAtLoginAndDuringThePollOpensMaintenanceWithItsMessage() throws Exception {
		final String message = app.getString(R.string.under_maintenance);
		Accounts.register(server, "max@example.com", "secret", "max");
		server.setMaintenance(true);
		app.saveLogin("max@example.com");
		app.savePassword("secret");
		launch();
		// Maintenance during the saved-login start opens Maintenance with its message.
		assertTrue(texts(next(Maintenance.class).findViewById(android.R.id.content)).contains(message));
		server.setMaintenance(false);
		signIn("max@example.com");
		next(Flirts.class);
		// Maintenance turned on during a live session reaches the app through the poll.
		server.setMaintenance(true);
		assertTrue(texts(next(Maintenance.class).findViewById(android.R.id.content)).contains(message));
	}

	@Test
	public void newMessageRaisesTheUnreadNotificationAndPurchasedPointsRefreshTheBalance() throws Exception {
		final Accounts me = signIn("meg@example.com");
		next(Flirts.class);
		final Accounts other = Accounts.register(server, "ned@example.com", "secret", "Ned");
		other.call("contacts/sendMessage", "contactId", "" + me.id, "message", "Hi");
		waitUntil(() -> notifications().size() == 1);
		// The notification's intent opens Chats with refresh set.
		final Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(Chats.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("refresh", false));
		final Chats chats = open(open);
		waitUntil(() -> texts(chats.findViewById(android.R.id.content)).contains("Ned"));
		// Opening Chats clears the unread notification.
		assertEquals(0, notifications().size());
		server.setPoints("meg@example.com", 70);
		// A balance change on the server reaches the app with no user action.
		waitUntil(() -> app.getPoints() == 70);
	}

	@Test
	public void giftDialogAndWinkPopupAreConfirmedToTheServerAndOpenTheirLinks() throws Exception {
		final Accounts me = signIn("liz@example.com");
		final Flirts flirts = next(Flirts.class);
		final Accounts other = Accounts.register(server, "ken@example.com", "secret", "Ken");
		server.setPoints("ken@example.com", 100);
		other.call("money/orderGift", "userId", "" + me.id, "giftId", "1");
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The gift arrives as a dialog naming the sender and the gift.
		assertEquals("Ken sent you a gift: Rose. Do you want to see it?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		next(ViewGifts.class);
		// Accepting the dialog opens the gifts and confirms the dialog to the server.
		waitUntil(() -> server.log.stream().anyMatch(l -> l.startsWith("misc/onDialogConfirm")));

		other.call("contacts/sendWink", "contactId", "" + me.id);
		waitUntil(() -> popup(flirts, "Ken winked at you") != null);
		// A tap on the popup's text opens the sender's profile and confirms the notification to
		// the server.
		firstText(popup(flirts, "Ken winked at you")).performClick();
		next(UserProfile.class);
		assertEquals(other.id, app.getContact().getUserId());
		waitUntil(() -> server.log.stream().anyMatch(l -> l.startsWith("misc/onNotificationConfirm")));
	}

	@Test
	public void throwUserOpensLogReg() throws Exception {
		signIn("ida@example.com");
		next(Flirts.class);
		server.throwUser("ida@example.com");
		// A session ended on the server sends the app back to LogReg.
		next(LogReg.class);
	}

	@Test
	public void timeOutEndsThePollUntilTheNextLogin() throws Exception {
		// The server session lasts 3000 ms in this test; the finally block clears the setting so
		// later tests get the usual length.
		System.setProperty("meet.server.sessionMillis", "3000");
		try {
			final Accounts me = signIn("tim@example.com");
			next(Flirts.class);
			// 8000 ms is longer than the 3000 ms session, so the session times out.
			runFor(8000);
			final Accounts ola = Accounts.register(server, "ola@example.com", "secret", "Ola");
			ola.call("contacts/sendMessage", "contactId", "" + me.id, "message", "Hi");
			runFor(3000);
			// After the time-out the message raises no notification.
			assertEquals(0, notifications().size());
			launch();
			// A new launch signs in again, and the next message is notified.
			next(Flirts.class);
			ola.call("contacts/sendMessage", "contactId", "" + me.id, "message", "Still there?");
			waitUntil(() -> notifications().size() == 1);
		} finally {
			System.clearProperty("meet.server.sessionMillis");
		}
	}

	@Test
	public void eventsComingWhileNoScreenIsCurrentWaitForTheNextScreen() throws Exception {
		final Accounts me = signIn("ann@example.com");
		final Intent[] flirts = new Intent[1];
		waitUntil(() -> {
			final Intent i = shadowOf(app).getNextStartedActivity();
			// The assignment stores the Flirts intent and is never null, so it does not change the
			// condition.
			return i != null && i.getComponent().getClassName().equals(Flirts.class.getName()) && (flirts[0] = i) != null;
		});
		final ActivityController<Flirts> c = Robolectric.buildActivity(Flirts.class, flirts[0]).setup();
		// Pausing the one Flirts screen leaves no screen current.
		c.pause();
		Accounts.register(server, "bea@example.com", "secret", "Bea").call("contacts/sendMessage", "contactId", "" + me.id, "message", "Hi");
		runFor(3000);
		c.windowFocusChanged(true); // no screen is current: the events stay pending
		assertEquals(0, notifications().size());
		// Once the screen resumes, the pending message raises its notification.
		c.resume().windowFocusChanged(true);
		waitUntil(() -> notifications().size() == 1);
	}
}
