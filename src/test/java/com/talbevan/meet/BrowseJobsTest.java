package com.talbevan.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import org.junit.Test;

/** The jobs of section B (browse people), each from the app's start. */
public class BrowseJobsTest extends JobTest {

	@Test
	public void mainShowsUnreadCountsAndPointsAndLeadsToEachSection() throws Exception {
		final Accounts bob = Accounts.register(server, "bob@example.com", "secret", "bob");
		final Accounts ann = signIn("ann@example.com");
		final Flirts flirts = next(Flirts.class);
		bob.call("contacts/sendMessage", "contactId", "" + ann.id, "message", "hi");
		bob.call("favourites/add", "userId", "" + ann.id);
		server.setPoints("ann@example.com", 70);
		waitUntil(() -> app.getPoints() == 70 && app.getActionCount() == 3 && app.getGalleryViewCount() == 1);
		flirts.onBackPressed();
		final Main main = next(Main.class);
		final String shown = texts(main.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Messages | 1 | Notifications | 3 | FlirtBuzz | 1 |"));
		assertTrue(shown, shown.contains("Your balance: 70 points"));
		final int[] buttons = {R.id.flirts, R.id.chats, R.id.notifications_btn, R.id.flirtbuzz_btn, R.id.money, R.id.profile_btn,
				R.id.favourites_btn, R.id.look_at_me_btn, R.id.invite_friends_btn, R.id.offer_wall_btn};
		final Class<?>[] screens = {Flirts.class, Chats.class, Notifications.class, FlirtBuzz.class, Money.class, Profile.class,
				Favorites.class, LookAtMe.class, InviteFriends.class, FlurryOfferWall.class};
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void flirtsShowsSavedSearchInPagesOf40AsGridOrListAndOpensTheUserTapped() throws Exception {
		people(41);
		searchFor(Accounts.register(server, "ann@example.com", "secret", "ann"));
		signIn("ann@example.com");
		final Flirts flirts = next(Flirts.class);
		final ListView list = flirts.findViewById(R.id.list);
		waitUntil(() -> texts(flirts.findViewById(R.id.grid)).startsWith("36 | Person40 | 36 | Person39 |"));
		assertEquals(40, app.getGallery().size());
		flirts.findViewById(R.id.grid_list_switch_control).performClick();
		idle();
		assertEquals(R.id.list, ((ViewSwitcher) flirts.findViewById(R.id.grid_list_switch)).getCurrentView().getId());
		assertTrue(texts(list).startsWith("Person40 (36) | nearby |"));
		list.setSelection(39);
		idle();
		waitUntil(() -> app.getGallery().size() == 41); 
		assertTrue(texts(list).endsWith("Person0 (36) | nearby | "));
		list.performItemClick(list.getChildAt(0), list.getFirstVisiblePosition(), 0);
		final UsersGallery gallery = next(UsersGallery.class);
		assertEquals(list.getFirstVisiblePosition(), ((android.support.v4.view.ViewPager) gallery.findViewById(R.id.users_pager)).getCurrentItem());
		assertEquals("Person" + (40 - list.getFirstVisiblePosition()), app.getContact().getName());
	}

	@Test
	public void searchSavesTheFiltersAndShowsItsResultsInFlirts() throws Exception {
		people(1);
		signIn("ann@example.com");
		Flirts flirts = next(Flirts.class);
		waitUntil(() -> texts(flirts.getWindow().getDecorView()).contains("Nobody found. Search again"));
		flirts.findViewById(R.id.grid_list_switch).findViewById(R.id.search_btn).performClick();
		Search search = next(Search.class);
		((CompoundButton) search.findViewById(R.id.interested_both_btn)).setChecked(true);
		((CompoundButton) search.findViewById(R.id.with_photo)).setChecked(false);
		search.findViewById(R.id.search_btn).performClick();
		final Flirts results = next(Flirts.class);
		waitUntil(() -> texts(results.findViewById(R.id.grid)).equals("36 | Person0 | "));
		results.findViewById(R.id.search_btn).performClick();
		search = next(Search.class);
		assertTrue(((CompoundButton) search.findViewById(R.id.interested_both_btn)).isChecked());
		assertFalse(((CompoundButton) search.findViewById(R.id.with_photo)).isChecked());
	}

	/** Registers n other men who look for anyone, so that they are found. */
	private void people(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			Accounts.register(server, "p" + i + "@example.com", "secret", "Person" + i).call("users/saveProfile", "interestedIn", "both");
		}
	}

	/** The search the user saved: people looking for men, with or without photo. */
	private void searchFor(Accounts user) {
		app.getSharedPreferences("Search_" + user.id, 0).edit().putInt("interested", 3).putBoolean("withPhoto", false).commit();
	}
}
