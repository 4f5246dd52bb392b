package com.talbevan.meet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import server.ReplacementServer;

/** Runs the app as its host does: the replacement server, the manifest's permissions, the launcher, the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

	protected ReplacementServer server;
	protected MeetApp app;

	@Before
	public void startServer() throws Exception {
		server = ReplacementServer.start(0);
		System.setProperty("meet.server", "http://127.0.0.1:" + server.port());
		app = (MeetApp) RuntimeEnvironment.getApplication();
		final String[] permissions = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		if (permissions != null) {
			shadowOf(app).grantPermissions(permissions);
		}
	}

	/** Stops the server and lets the app's requests still under way fail and come back, so none runs into the next test. */
	@After
	public void stopServer() {
		server.stop();
		final ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitUntil(() -> {
			final boolean quiet = requests.getActiveCount() == 0 && requests.getQueue().isEmpty();
			idle(); // the answers already posted come back here, in this test
			return quiet && requests.getActiveCount() == 0 && requests.getQueue().isEmpty();
		});
	}

	/**
	 * Registers a user in Los Angeles on the server, saves its login as the app does after a login, and starts the
	 * app, which signs in and moves on to Flirts. Returns the user's own HTTP session.
	 */
	protected Accounts signIn(String login) throws Exception {
		final Accounts me = Accounts.register(server, login, "secret", login.substring(0, login.indexOf('@')));
		me.call("location/updateLocation", "cityId", "10101");
		app.saveLogin(login);
		app.savePassword("secret");
		launch();
		return me;
	}

	/** From Flirts through the main menu and Main's profile button, as the user goes; waits for the details. */
	protected Profile openOwnProfile() {
		next(Flirts.class).onOptionsItemSelected(new RoboMenuItem(R.id.main_menu));
		next(Main.class).findViewById(R.id.profile_btn).performClick();
		final Profile profile = next(Profile.class);
		waitUntil(() -> profile.findViewById(R.id.about_panel).getVisibility() == View.VISIBLE);
		return profile;
	}

	/** Starts the launcher activity of the manifest. */
	protected Activity launch() {
		final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no launcher activity", intent);
		return open(intent);
	}

	/** Creates, shows and focuses the activity the intent names, as the host does. */
	protected <T extends Activity> T open(Intent intent) {
		return this.<T>start(intent).get();
	}

	/** As open(), keeping the controller, so a test can pause and resume the screen as the host does. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> ActivityController<T> start(Intent intent) {
		try {
			final Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			final ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
			controller.windowFocusChanged(true);
			idle();
			return controller;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the app to start an activity of the given class, and opens it; earlier starts are passed over. */
	protected <T extends Activity> T next(Class<T> cls) {
		return open(started(cls));
	}

	/** Waits for the app to start an activity of the given class; earlier starts are passed over. */
	protected Intent started(Class<? extends Activity> cls) {
		final Intent[] found = new Intent[1];
		waitUntil(() -> {
			Intent i;
			while ((i = shadowOf(app).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Opens Chats from the screen's menu and waits for its list. */
	protected Chats openChats(Activity from) {
		from.onOptionsItemSelected(new RoboMenuItem(R.id.chats));
		final Chats chats = next(Chats.class);
		waitUntil(() -> !texts(chats.findViewById(R.id.content)).isEmpty());
		return chats;
	}

	/** Taps the first conversation of Chats and waits for its messages. */
	protected Chat openChat(Chats chats) {
		final ListView list = chats.findViewById(R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		final Chat chat = next(Chat.class);
		waitUntil(() -> !texts(chat.findViewById(R.id.list)).isEmpty());
		return chat;
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Drives the main looper with the clock, as time passes on a device, until the condition holds. */
	protected void waitUntil(BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Drives the main looper for the given time, as it passes on a device. */
	protected void runFor(long millis) {
		final long end = System.currentTimeMillis() + millis;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	/** The notifications the app has raised and not cancelled. */
	protected java.util.List<android.app.Notification> notifications() {
		return shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts a screen shows, in view order. */
	protected static String texts(View v) {
		final StringBuilder b = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			b.append(((TextView) v).getText()).append(" | ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				b.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return b.toString();
	}
}
