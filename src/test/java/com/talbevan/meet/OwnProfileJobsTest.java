/*
 * Checks the user's own profile screens end to end: Profile shows what the server holds, its
 * buttons open Edit and the gifts screen, and Edit saves changes that show on Profile and to other
 * users. Each test signs Ann in, reaches her profile or Edit, then compares the screen text from
 * texts() with a profile fetched from the server through some account's session and, where it
 * matters, with the app's own copy of the current user. Edit is reached either from Profile, after
 * which saving opens Profile again, or through AppNavigator.openEdit with true, after which saving
 * just closes it.
 */
package com.talbevan.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class OwnProfileJobsTest extends JobTest {

	@Test
	public void profileShowsOwnDataAndOpensEditPhotosAndGifts() throws Exception {
		final Accounts me = signIn("ann@example.com");
		// The status is set on the server before the profile opens, so it has to come from the
		// server.
		me.call("users/saveProfile", "statusText", "Hello there");
		final Profile profile = openOwnProfile();
		final String shown = texts(profile.getWindow().getDecorView());
		// texts() reads the decor view in view order, so these pieces must show in this order.
		assertTrue(shown, shown.contains("Hello there | Photos | Gifts | ann | "));
		assertTrue(shown, shown.contains("Los Angeles, United States | Interested in: Woman | Edit profile"));
		profile.findViewById(R.id.to_photos).performClick();
		idle();
		// With no photos yet, the Photos button starts nothing.
		assertNull("no photos yet: the dimmed Photos button opens nothing", shadowOf(app).getNextStartedActivity());
		profile.findViewById(R.id.edit_btn).performClick();
		next(Edit.class);
		profile.findViewById(R.id.to_gifts).performClick();
		next(ViewGifts.class);
		// Opening the gifts sets the app's current contact to Ann's own id.
		assertEquals(me.id, app.getContact().getUserId());
	}

	@Test
	public void editSavesAndTheSavedValuesShowOnProfileAndToOthers() throws Exception {
		final Accounts me = signIn("ann@example.com");
		openOwnProfile().findViewById(R.id.edit_btn).performClick();
		final Edit edit = next(Edit.class);
		((EditText) edit.findViewById(R.id.name_edit)).setText("Annie");
		((EditText) edit.findViewById(R.id.status_edit)).setText("Out hiking");
		((Spinner) edit.findViewById(R.id.height_edit)).setSelection(30);
		edit.findViewById(R.id.interested_both_btn).performClick();
		edit.findViewById(R.id.save_btn).performClick();
		final Profile profile = next(Profile.class);
		waitUntil(() -> profile.findViewById(R.id.about_panel).getVisibility() == View.VISIBLE);
		final String shown = texts(profile.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Out hiking | Photos | Gifts | Annie | "));
		assertTrue(shown, shown.contains("Interested in: Both | Height: 5' 6\" | "));
		// Bob's session reads the profile, so the saved values are what other users see.
		final JSONObject seen = Accounts.register(server, "bob@example.com", "secret", "bob")
				.call("users/getProfile", "userId", "" + me.id).getJSONObject("user");
		assertEquals("Annie", seen.getString("@name"));
		assertEquals("both", seen.getString("@interestedIn"));
		assertEquals("Out hiking", seen.getJSONObject("status").getString("$"));
		// The birthday, not touched in Edit, keeps its value through the save.
		assertEquals("1990-05-01", seen.getString("@birthday"));
		assertEquals(168, seen.getInt("height"));
	}

	@Test
	public void editOpenedToFinishClosesAfterSavingAndAnEmptyNameKeepsTheOldOne() throws Exception {
		// Ann starts with height 220 on the server before the app signs in.
		Accounts.register(server, "ann@example.com", "secret", "ann").call("users/saveProfile", "height", "220");
		final Accounts me = signIn("ann@example.com");
		// Opened with true, so saving closes Edit instead of opening Profile.
		AppNavigator.openEdit(next(Flirts.class), true);
		final Edit edit = next(Edit.class);
		assertEquals("7' 0\" | ", texts(edit.findViewById(R.id.height_edit))); // above the list: its last height
		((EditText) edit.findViewById(R.id.name_edit)).setText("");
		((Spinner) edit.findViewById(R.id.ethnicity_edit)).setSelection(2);
		edit.findViewById(R.id.save_btn).performClick();
		waitUntil(edit::isFinishing);
		// After the save no other screen was started.
		assertNull(shadowOf(app).getNextStartedActivity());
		final JSONObject saved = me.call("users/getProfile", "userId", "" + me.id).getJSONObject("user");
		// The empty name was not saved: the server keeps "ann".
		assertEquals("ann", saved.getString("@name"));
		assertEquals(2, saved.getInt("@ethnicity"));
		// The app's own copy of the current user holds the new ethnicity too.
		assertEquals(2, app.getCurrentUser().getEthnicity().getValue());
	}
}
