package com.talbevan.meet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

/**
 * The start command (README): runs the app from its launcher against the replacement server and prints each screen
 * it reaches with what it shows. With -Dlogin and -Dpassword the account is registered first and the login saved,
 * as the app saves it, so the start signs in.
 */
public class Start extends JobTest {

	@Test
	public void start() throws Exception {
		final String login = System.getProperty("login"), password = System.getProperty("password");
		if (login != null && password != null) {
			Accounts.register(server, login, password, "Start");
			app.saveLogin(login);
			app.savePassword(password);
		}
		Activity screen = launch();
		print(screen);
		final long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			idle();
			final Intent next = shadowOf(app).getNextStartedActivity();
			// a second start of the screen shown (LogReg is singleTop) brings no new screen
			if (next != null && next.getComponent() != null && !next.getComponent().getClassName().equals(screen.getClass().getName())) {
				screen = open(next);
				print(screen);
			}
		}
	}

	private static void print(Activity screen) {
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		System.out.println("Shows:  " + texts(screen.getWindow().getDecorView()));
	}
}
