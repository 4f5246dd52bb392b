/*
 * Checks app start-up through JobTest's helpers: the launched app is MeetApp.getInstance(), launch
 * shows Logo and then LogReg for a new user, and signIn leads to Flirts with that account current.
 */
package com.talbevan.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends JobTest {

	@Test
	public void appStartsFromItsManifestAndANewUserIsAskedToLogIn() {
		assertSame(app, MeetApp.getInstance());
		assertTrue(launch() instanceof Logo);
		next(LogReg.class);
	}

	@Test
	public void savedLoginSignsInAndOpensFlirts() throws Exception {
		final Accounts me = signIn("ann@example.com");
		next(Flirts.class);
		assertEquals(me.id, app.getCurrentUser().getUserId());
	}
}
