/*
 * Tests how a session starts and ends against the test server: a saved login, the Login screen's
 * wrong-password and success paths, Facebook sign-in that the server refuses, password recovery,
 * and log off. Each test seeds accounts, saved credentials or a device location, launches the app,
 * follows screens with next, and waits for toasts, dialogs, app state or server log lines.
 */
package com.talbevan.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A1, A2, A4, A5, A6: start, log in, Facebook, restore password, log off. */
public class SessionLoginTest extends JobTest {

	private static String location(Accounts user) {
		try {
			// optString gives "" when the profile has no location, so a startsWith check stays
			// false until the server sets one.
			return user.call("users/getProfile", "userId", "" + user.id).getJSONObject("user").optString("@location");
		} catch (Exception e) {
			// Checked exceptions are wrapped so the helper can be called inside a waitUntil
			// lambda.
			throw new AssertionError(e);
		}
	}

	private void waitForToast(String text) {
		// String.valueOf turns a missing toast into "null", so the check is false instead of
		// throwing.
		waitUntil(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void savedLoginOfAUserWithHiddenLocationOpensSelectLocation() throws Exception {
		Accounts.register(server, "hid@example.com", "secret", "hid");
		// With a saved login and password, launch signs the new account in with no screen input.
		app.saveLogin("hid@example.com");
		app.savePassword("secret");
		launch();
		next(SelectLocation.class);
	}

	@Test
	public void loginScreenShowsTheServersErrorThenLogsInSavesTheLoginAndLoadsItsData() throws Exception {
		final Accounts me = Accounts.register(server, "bob@example.com", "secret", "bob");
		final Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(34.05);
		here.setLongitude(-118.24);
		here.setTime(System.currentTimeMillis());
		// A GPS fix in Los Angeles is simulated before launch, so it is there when the session
		// starts.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		launch();
		next(LogReg.class).findViewById(R.id.login_btn).performClick();
		final Login login = next(Login.class);
		type(login, R.id.email_edit, "bob@example.com");
		type(login, R.id.password_edit, "wrong");
		login.findViewById(R.id.login_btn).performClick();
		// The server's refusal shows as a toast and Login stays open for another try.
		waitForToast("Wrong password");
		type(login, R.id.password_edit, "secret");
		login.findViewById(R.id.login_btn).performClick();
		next(Flirts.class);
		// The signed-in user is the registered account, and the login is saved.
		assertEquals(me.id, app.getCurrentUser().getUserId());
		assertEquals("bob@example.com", app.getSavedLogin());
		// Both price lists must load, and neither may be empty.
		waitUntil(() -> app.getPrices() != null && !app.getPrices().isEmpty()
				&& app.getPointPrices() != null && !app.getPointPrices().isEmpty());
		// After sign-in the app asks the server for offers with the user's id.
		waitUntil(() -> server.log.stream().anyMatch(l -> l.startsWith("flurryOffers " + me.id)));
		// The server turns the simulated coordinates into a place name on the profile.
		waitUntil(() -> location(me).startsWith("Los Angeles"));
	}

	@Test
	public void facebookSignInCancelledGoesToLogRegAndAHandedCodeIsRefusedByTheServer() {
		app.setFbLogin(true);
		launch();
		final LogReg logReg = next(LogReg.class);
		// A code is handed on before the tap, so the sign-in reaches the server, which refuses it;
		// no session is left.
		com.facebook.android.Facebook.handOnCode("code1");
		logReg.findViewById(R.id.facebook_btn).performClick();
		waitForToast("Facebook login is not available on this server");
		assertFalse(app.isSessionValid());
	}

	@Test
	public void restorePasswordRefusesAMalformedEmailAndSendsAKnownOne() throws Exception {
		Accounts.register(server, "cat@example.com", "secret", "cat");
		launch();
		next(LogReg.class).findViewById(R.id.login_btn).performClick();
		next(Login.class).findViewById(R.id.restore_password).performClick();
		final RestorePassword restore = next(RestorePassword.class);
		type(restore, R.id.email_edit, "cat-example.com");
		restore.findViewById(R.id.restore_btn).performClick();
		// The malformed address is refused at once with a toast, with no wait for the server.
		assertEquals(app.getString(R.string.not_email), ShadowToast.getTextOfLatestToast());
		type(restore, R.id.email_edit, "cat@example.com");
		restore.findViewById(R.id.restore_btn).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Only a well-formed address reaches the server, which logs it.
		assertTrue(server.log.contains("recoveryPassword cat@example.com"));
	}

	@Test
	public void startedAgainWhileSignedInGoesOnFromLogo() throws Exception {
		signIn("eve@example.com");
		next(Flirts.class);
		// A new start while signed in skips the login and returns to Flirts.
		launch();
		next(Flirts.class);
	}

	@Test
	public void logoffEndsTheSessionForgetsTheLoginAndTheNextStartAsksAgain() throws Exception {
		final Accounts me = signIn("dan@example.com");
		next(Flirts.class).onOptionsItemSelected(new RoboMenuItem(R.id.logoff));
		// LogReg is opened with the logout flag set, and the saved login is cleared.
		assertTrue(next(LogReg.class).getIntent().getBooleanExtra("logout", false));
		assertNull(app.getSavedLogin());
		Accounts.register(server, "eli@example.com", "secret", "Eli").call("contacts/sendMessage", "contactId", "" + me.id, "message", "Hi");
		// Three seconds pass with no notification for the new message, so nothing is polling for
		// the logged-off user.
		runFor(3000);
		assertTrue(notifications().isEmpty());
		launch();
		next(LogReg.class);
	}
}
