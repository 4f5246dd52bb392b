/*
 * Tests the extras reached from Main and the app's background reports, checked mostly through
 * lines the replacement server appends to `server.log`. `PhoneContacts` is installed as the
 * contacts provider for the invite test, and `fix` pushes simulated GPS fixes before sign-in.
 * `main` reaches Main through Flirts' options menu, and `logged` looks for a log line by its
 * start.
 */
package com.talbevan.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class ExtrasTest extends JobTest {

	/** The phone's contacts as the host's contacts provider gives them: Dan has no number. */
	public static final class PhoneContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A phone lookup returns one number: "555010" plus the first selection argument.
			// Contact id 1 gives Amy 5550101.
			if (uri.getPath().startsWith("/data/phones")) {
				final MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
				c.addRow(new Object[] {"555010" + args[0]});
				return c;
			}
			// Dan's has-phone flag is 0, so the invite list skips him and shows only Amy, Eve and
			// Fay.
			final MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
			c.addRow(new Object[] {"1", "Amy", 1});
			c.addRow(new Object[] {"2", "Dan", 0});
			c.addRow(new Object[] {"3", "Eve", 1});
			c.addRow(new Object[] {"4", "Fay", 1});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private Main main(String login) throws Exception {
		signIn(login);
		// Main is opened through the options menu instead of the back button, as the app's users
		// would reach it from Flirts.
		next(Flirts.class).onOptionsItemSelected(new RoboMenuItem(R.id.main_menu));
		return next(Main.class);
	}

	private boolean logged(String start) {
		// The log is locked while it is streamed, so no line can be added during the scan.
		synchronized (server.log) {
			return server.log.stream().anyMatch(l -> l.startsWith(start));
		}
	}

	@Test
	public void offerWallShowsNoResults() throws Exception {
		main("ann@example.com").findViewById(R.id.offer_wall_btn).performClick();
		final FlurryOfferWall wall = next(FlurryOfferWall.class);
		final String shown = texts(wall.findViewById(R.id.list));
		assertEquals("Install an app and earn points | Nothing found | ", shown);
	}

	@Test
	public void inviteFriendsTextsTheCheckedContacts() throws Exception {
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		main("ann@example.com").findViewById(R.id.invite_friends_btn).performClick();
		final InviteFriends invite = next(InviteFriends.class);
		assertEquals("You get 0 points for every friend who joins.",
				((android.widget.TextView) invite.findViewById(R.id.text)).getText().toString());
		invite.findViewById(R.id.invite_btn).performClick();
		final InviteFriendsList list = next(InviteFriendsList.class);
		final ListView contacts = list.findViewById(R.id.list);
		// The check matches only the start of the list text. Dan is absent because he has no
		// number.
		waitUntil(() -> texts(contacts).startsWith("Amy | 5550101 | Eve | 5550103 | Fay | 5550104 | "));
		for (int i = 0; i < 3; i++) {
			assertTrue(((android.widget.CheckBox) contacts.getChildAt(i).findViewById(R.id.check_box)).isChecked());
		}
		// Tapping row 2 unchecks Fay. Eve is then the last contact left checked, so the last text
		// sent goes to 5550103.
		contacts.performItemClick(contacts.getChildAt(2), 2, 2); // Fay unchecked
		list.findViewById(R.id.send_btn).performClick();
		final org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms =
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5550103", sms.getDestinationAddress());
		assertEquals("Join me on Meet24, the dating app: http://meet24.example/get", sms.getText());
	}

	@Test
	public void installReferrerIsKeptSentAtLoginAndHandedOn() throws Exception {
		// The package is set so the broadcast reaches only this app's receiver.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=meet ads"));
		idle();
		// The referrer is reported before anyone signs in, and the later login must also send it
		// with the client token.
		waitUntil(() -> logged("analytics/referrer {referrer=utm_source=meet ads}"));
		signIn("ann@example.com");
		next(Flirts.class);
		waitUntil(() -> logged("clientToken ann@example.com utm_source=meet ads"));
	}

	@Test
	public void analyticsPostsTheSessionEvents() throws Exception {
		signIn("ann@example.com");
		next(Flirts.class).onOptionsItemSelected(new RoboMenuItem(R.id.main_menu));
		final Intent intent = shadowOf(app).getNextStartedActivity();
		// Main is built from the intent Flirts started and run through its whole lifecycle, so the
		// session ends and its end event is posted.
		Robolectric.buildActivity(Main.class, intent).setup().pause().stop().destroy();
		waitUntil(() -> server.log.toString().contains("name=session_end"));
		final String log = server.log.toString();
		// `matches` needs a session_start name inside one event's braces.
		assertTrue(log, log.matches(".*analytics/event \\{[^}]*name=session_start.*"));
	}

	@Test
	public void errorReportReachesTheServer() throws Exception {
		signIn("ann@example.com");
		next(Flirts.class).logError("TEST", new IllegalStateException("broken"));
		waitUntil(() -> logged("logError"));
		final String line = server.log.stream().filter(l -> l.startsWith("logError")).findFirst().get();
		assertTrue(line, line.contains("errType=TEST") && line.contains("errMessage=broken") && line.contains("platform=Android"));
	}

	/** The device reports a fix (as its location service would) at the given place and time. */
	private void fix(double latitude, double longitude, long time) {
		final Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(time);
		// The fix goes through the shadow `LocationManager`, so the app's location listeners
		// receive it as from GPS.
		shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	/** Signs in and waits for the server to place the user in the given city. */
	private void signInAndExpectCity(String city) throws Exception {
		final Accounts me = signIn("ann@example.com");
		next(Flirts.class);
		// The server's city comes from the fix sent at login, so the test waits until ann's
		// profile text names the expected city.
		waitUntil(() -> {
			try {
				return me.call("users/getProfile", "userId", Long.toString(me.id)).toString().contains(city);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void locationFromTheDeviceIsSentAtLogin() throws Exception {
		fix(51.5, -0.1, System.currentTimeMillis());
		signInAndExpectCity("London");
	}

	@Test
	public void olderAndImpossibleFixesDoNotReplaceTheLocation() throws Exception {
		final long now = System.currentTimeMillis();
		// Only the newest valid fix may count: London is ten minutes older, and latitude 95 is
		// beyond the ±90 range, so the server must still place ann in Berlin.
		fix(52.5, 13.4, now);
		fix(51.5, -0.1, now - 600000); // London, ten minutes older
		fix(95, 13.4, now + 1); // no such latitude
		signInAndExpectCity("Berlin");
	}
}
