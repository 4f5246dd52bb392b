/*
 * Runs the app's people-browsing screens under Robolectric against the replacement server held in
 * `server`, each test starting from sign-in or a fresh launch. Other users are made through
 * `Accounts` over plain HTTP, and `server.setPoints` sets balances, all before the app reads them.
 * The app is then driven by tapping views, and each step is checked through the text shown or the
 * next activity started. The private helpers at the end combine these steps: `seen` lets the main
 * looper run 20 ms before reading text, `confirm` taps a button and then the latest dialog's
 * positive button, `buy` goes through Payments, and `winks` and `favourites` ask the server for
 * counts.
 */
package com.talbevan.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.net.URL;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs of section B (browse people), each from the app's start. */
public class BrowseJobsTest extends JobTest {

	@Test
	public void mainShowsUnreadCountsAndPointsAndLeadsToEachSection() throws Exception {
		// Ann is registered before anyone acts on her, because the other accounts need her id as
		// the target of their calls.
		final Accounts ann = Accounts.register(server, "ann@example.com", "secret", "ann"); // a welcome notification
		final Accounts carol = Accounts.register(server, "carol@example.com", "secret", "carol"); // a FlirtBuzz item
		// Carol's message and profile visit reach the server before ann signs in, so they are
		// already there when the app first asks.
		carol.call("contacts/sendMessage", "contactId", "" + ann.id, "message", "hi");
		carol.call("users/getProfile", "userId", "" + ann.id);
		signIn("ann@example.com"); // the server holds 1 message, 2 notifications, 1 FlirtBuzz item
		// The Flirts screen is kept so the test can go back from it to Main once the later server
		// changes are in place.
		final Flirts flirts = next(Flirts.class);
		// Bob acts only after sign-in, so Main's counts must come from a request made when Main
		// opens, not from what was fetched at login.
		final Accounts bob = Accounts.register(server, "bob@example.com", "secret", "bob"); // FlirtBuzz 2
		bob.call("contacts/sendMessage", "contactId", "" + ann.id, "message", "hi");
		bob.call("favourites/add", "userId", "" + ann.id);
		bob.call("users/getProfile", "userId", "" + ann.id);
		server.setPoints("bob@example.com", 5);
		bob.call("money/orderGift", "userId", "" + ann.id, "giftId", "1"); // a notification and FlirtBuzz 3
		// The balance is changed on the server only, so the app sees 70 after it next refreshes;
		// the wait keeps Main's balance line from being read too early.
		server.setPoints("ann@example.com", 70);
		waitUntil(() -> app.getPoints() == 70);
		flirts.onBackPressed();
		final Main main = next(Main.class);
		final String shown = texts(main.getWindow().getDecorView());
		// Messages shows 2 because carol and bob each sent one "hi".
		assertTrue(shown, shown.contains("Messages | 2 | Notifications | 6 | FlirtBuzz | 3 |"));
		assertTrue(shown, shown.contains("Your balance: 70 points"));
		// `buttons` and `screens` are parallel arrays, so entry i of one must belong with entry i
		// of the other.
		final int[] buttons = {R.id.flirts, R.id.chats, R.id.notifications_btn, R.id.flirtbuzz_btn, R.id.money, R.id.profile_btn,
				R.id.favourites_btn, R.id.look_at_me_btn, R.id.invite_friends_btn, R.id.offer_wall_btn};
		final Class<?>[] screens = {Flirts.class, Chats.class, Notifications.class, FlirtBuzz.class, Money.class, Profile.class,
				Favorites.class, LookAtMe.class, InviteFriends.class, FlurryOfferWall.class};
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// Robolectric's `getNextStartedActivity` removes the intent it returns, so each pass
			// reads the activity started by its own click.
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void flirtsShowsSavedSearchInPagesOf40AsGridOrListAndOpensTheUserTapped() throws Exception {
		// 41 people is one more than a page of 40, so the last person needs a second page request.
		people(41);
		searchFor(Accounts.register(server, "ann@example.com", "secret", "ann"));
		signIn("ann@example.com");
		final Flirts flirts = next(Flirts.class);
		final ListView list = flirts.findViewById(R.id.list);
		// The grid lists the newest registrations first, Person40 before Person39, and `seen`
		// joins each text with " | ".
		waitUntil(() -> seen(flirts.findViewById(R.id.grid)).startsWith("36 | Person40 | 36 | Person39 |"));
		final ViewGroup row = (ViewGroup) ((ViewGroup) flirts.findViewById(R.id.grid)).getChildAt(0);
		final TextView age = (TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(2);
		// The row is measured at its laid-out width, then again with the same specs after the age
		// text grows. The second measure must report a wider age cell, so a cell that kept its old
		// size under unchanged specs would fail here.
		final int width = View.MeasureSpec.makeMeasureSpec(row.getWidth(), View.MeasureSpec.EXACTLY);
		row.measure(width, View.MeasureSpec.UNSPECIFIED);
		final int ageWidth = age.getMeasuredWidth();
		age.setText("36 years");
		row.measure(width, View.MeasureSpec.UNSPECIFIED); // same specs: the changed cell is measured again
		assertTrue(age.getMeasuredWidth() > ageWidth);
		// Only the first page of 40 has been loaded so far.
		assertEquals(40, app.getGallery().size());
		flirts.findViewById(R.id.grid_list_switch_control).performClick();
		idle();
		// The switch control flips the `ViewSwitcher`, and the list must become its current child.
		assertEquals(R.id.list, ((ViewSwitcher) flirts.findViewById(R.id.grid_list_switch)).getCurrentView().getId());
		assertTrue(texts(list).startsWith("Person40 (36) | nearby |"));
		// Selecting position 39, the last row of the first page, brings the end of the list into
		// view, and the test then waits for the 41st person to load.
		list.setSelection(39);
		idle();
		waitUntil(() -> app.getGallery().size() == 41); 
		// Person0 was registered first, so with newest-first order it ends the list.
		assertTrue(texts(list).endsWith("Person0 (36) | nearby | "));
		// The tapped row's list position becomes the pager's item, and the name follows as
		// Person(40 − position). For example, position 0 opens Person40.
		list.performItemClick(list.getChildAt(0), list.getFirstVisiblePosition(), 0);
		final UsersGallery gallery = next(UsersGallery.class);
		assertEquals(list.getFirstVisiblePosition(), ((ViewPager) gallery.findViewById(R.id.users_pager)).getCurrentItem());
		assertEquals("Person" + (40 - list.getFirstVisiblePosition()), app.getContact().getName());
	}

	@Test
	public void searchSavesTheFiltersAndShowsItsResultsInFlirts() throws Exception {
		// Only one person exists, and no search has been saved yet, so the first Flirts screen
		// shows its empty panel.
		people(1);
		signIn("ann@example.com");
		Flirts flirts = next(Flirts.class);
		waitUntil(() -> seen(flirts.getWindow().getDecorView()).contains("Nobody found. Search again"));
		// The search button is looked up inside the grid/list switch, so this is the one on the
		// empty panel.
		flirts.findViewById(R.id.grid_list_switch).findViewById(R.id.search_btn).performClick();
		Search search = next(Search.class);
		((CompoundButton) search.findViewById(R.id.interested_both_btn)).setChecked(true);
		((CompoundButton) search.findViewById(R.id.with_photo)).setChecked(false);
		search.findViewById(R.id.search_btn).performClick();
		final Flirts results = next(Flirts.class);
		// With "both" checked and the photo filter off, Person0, who registered looking for both,
		// is the only result.
		waitUntil(() -> seen(results.findViewById(R.id.grid)).equals("36 | Person0 | "));
		// Opening Search again must show the filters from the previous search, which shows they
		// were saved and not reset.
		results.findViewById(R.id.search_btn).performClick();
		search = next(Search.class);
		assertTrue(((CompoundButton) search.findViewById(R.id.interested_both_btn)).isChecked());
		assertFalse(((CompoundButton) search.findViewById(R.id.with_photo)).isChecked());
	}

	@Test
	public void selectLocationGoesFromCountryToRegionToCityAndSavesTheCity() throws Exception {
		final Accounts ann = Accounts.register(server, "ann@example.com", "secret", "ann");
		// Saving the login and password before `launch` lets the app sign in on its own, without
		// the login screen.
		app.saveLogin("ann@example.com");
		app.savePassword("secret");
		launch();
		final SelectLocation select = next(SelectLocation.class);
		final String[] choices = {"United Kingdom", "England", "London"};
		final int[] spinners = {R.id.country, R.id.state, R.id.city}, groups = {R.id.country_group, R.id.state_group, R.id.city_group};
		// Each level waits until its group shows text, because the region and city choices load
		// only after the level above has been chosen. `setSelection(…, false)` picks the item
		// without animation.
		for (int i = 0; i < 3; i++) {
			final Spinner spinner = select.findViewById(spinners[i]);
			final View group = select.findViewById(groups[i]);
			waitUntil(() -> seen(group).length() > 0);
			spinner.setSelection(position(spinner, choices[i]), false);
		}
		select.findViewById(R.id.done_btn).performClick();
		next(Flirts.class);
		// The saved location is read back from the server through ann's own session and must
		// combine the chosen city and country.
		assertEquals("London, United Kingdom", ann.call("users/getProfile", "userId", "" + ann.id).getJSONObject("user").getString("@location"));
	}

	@Test
	public void usersGallerySwipesThroughTheResultsAndActsOnTheUserShown() throws Exception {
		// Two people give the pager two pages. Person1 is newer, so the first grid cell is
		// Person1.
		final Accounts[] people = people(2);
		final Accounts ann = Accounts.register(server, "ann@example.com", "secret", "ann");
		searchFor(ann);
		signIn("ann@example.com");
		final Flirts flirts = next(Flirts.class);
		final ListView grid = flirts.findViewById(R.id.grid);
		waitUntil(() -> seen(grid).equals("36 | Person1 | 36 | Person0 | "));
		((ViewGroup) grid.getChildAt(0)).getChildAt(0).performClick();
		final UsersGallery gallery = next(UsersGallery.class);
		((ViewPager) gallery.findViewById(R.id.users_pager)).setCurrentItem(1, false);
		seen(gallery.findViewById(R.id.users_pager));
		final View page = page(gallery, "Person0");
		confirm(page, R.id.wink_btn);
		// This overload takes the receiver first, so it counts what ann sent in Person0's
		// conversation.
		waitUntil(() -> winks(people[0], ann) == 1);
		confirm(page, R.id.favourites_btn);
		waitUntil(() -> favourites(ann) == 1);
		// The favourite must be Person0, the page shown, and not Person1, who was tapped in the
		// grid.
		assertEquals(people[0].id, ann.call("favourites/getList").getJSONObject("favourites").getJSONArray("user").getJSONObject(0).getLong("@userId"));
		page.findViewById(R.id.gift_btn).performClick();
		next(GiveGift.class);
		// The gift screen works on the contact of the page it was opened from.
		assertEquals(people[0].id, app.getContact().getUserId());
	}

	/** The gallery page that shows the named user. */
	private static View page(UsersGallery gallery, String name) {
		// Each page's name view is compared with the name plus the " | " that `texts` appends
		// after every text.
		final ViewGroup pager = gallery.findViewById(R.id.users_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (texts(pager.getChildAt(i).findViewById(R.id.value_name)).equals(name + " | ")) {
				return pager.getChildAt(i);
			}
		}
		// A missing name fails the test instead of returning null.
		throw new AssertionError(name + " not shown");
	}

	@Test
	public void flirtBuzzShowsWhatPeopleDidAndOpensTheirProfile() throws Exception {
		final Accounts bob = Accounts.register(server, "bob@example.com", "secret", "bob");
		// Bob's city and status create FlirtBuzz items. The distance and city names in the checks
		// below are what the server reports for that city id as seen from ann.
		bob.call("location/updateLocation", "cityId", "10102");
		bob.call("users/saveProfile", "statusText", "Out for coffee");
		searchFor(Accounts.register(server, "ann@example.com", "secret", "ann"));
		signIn("ann@example.com");
		final ListView rows = flirtBuzz(2);
		final String shown = texts(rows);
		// Rows run newest first, so bob's status row comes before his "joined" row, which ends the
		// text.
		assertTrue(shown, shown.startsWith("bob, 36 | 347 mi | "));
		assertTrue(shown, shown.contains(" | Out for coffee | bob, 36 | 347 mi | "));
		assertTrue(shown, shown.endsWith(" | bob from San Francisco, United States joined. Say hello to him! | "));
		// Row 1 is the "joined" item, and it must open bob's profile.
		openProfile(rows, 1);
		assertEquals(bob.id, app.getContact().getUserId());
	}

	@Test
	public void userProfileOfAnotherUserWinksFavouritesAndOpensPhotosGiftsAndChat() throws Exception {
		final Accounts carl = Accounts.register(server, "carl@example.com", "secret", "carl");
		final Accounts bob = Accounts.register(server, "bob@example.com", "secret", "bob");
		// Carl is given points before ordering a gift for bob, so bob's profile has one gift, and
		// `photo` gives him one photo.
		server.setPoints("carl@example.com", 5);
		carl.call("money/orderGift", "userId", "" + bob.id, "giftId", "1");
		photo("bob@example.com");
		final Accounts ann = Accounts.register(server, "ann@example.com", "secret", "ann");
		searchFor(ann);
		signIn("ann@example.com");
		final ListView rows = flirtBuzz(4);
		final UserProfile profile = openProfile(rows, 0);
		waitUntil(() -> seen(profile.getWindow().getDecorView()).contains("Photos | 1 | Gifts | 1 | bob | nearby, just now | 36 years, Man | "));
		// The block button stays hidden for a user ann has not blocked.
		assertFalse(profile.findViewById(R.id.block_btn).isShown());
		confirm(profile, R.id.wink_btn);
		waitUntil(() -> winks(bob, ann) == 1);
		// A second wink asks no question and shows this message at once, so it is tapped without
		// `confirm`.
		profile.findViewById(R.id.wink_btn).performClick();
		assertEquals("You have already winked at bob.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The favourites button toggles: the first confirmed tap adds bob, and the second removes
		// him, bringing the count back to 0.
		confirm(profile, R.id.favourites_btn);
		waitUntil(() -> favourites(ann) == 1);
		confirm(profile, R.id.favourites_btn);
		waitUntil(() -> favourites(ann) == 0);
		final int[] buttons = {R.id.to_photos, R.id.to_gifts, R.id.gift_btn, R.id.chat_btn};
		final Class<?>[] screens = {PhotoGallery.class, ViewGifts.class, GiveGift.class, Chat.class};
		for (int i = 0; i < buttons.length; i++) {
			// Intents left from earlier steps are cleared, so the check reads only the intent from
			// this click.
			shadowOf(app).clearNextStartedActivities();
			profile.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void favoritesListsMyFavouritesAndOpensOne() throws Exception {
		// Favorites opened with nobody signed in must send the user to LogReg first.
		open(new Intent(app, Favorites.class)); // no user logged in, as after a process restore
		next(LogReg.class);
		final Accounts bob = Accounts.register(server, "bob@example.com", "secret", "bob");
		final Accounts carl = Accounts.register(server, "carl@example.com", "secret", "carl");
		final Accounts ann = Accounts.register(server, "ann@example.com", "secret", "ann");
		ann.call("favourites/add", "userId", "" + bob.id);
		ann.call("favourites/add", "userId", "" + carl.id);
		signIn("ann@example.com");
		next(Flirts.class).onBackPressed();
		final Main main = next(Main.class);
		// The list is opened twice to show that each visit reloads it. Carl, added last, is listed
		// before bob.
		openList(main, R.id.favourites_btn, Favorites.class, 2);
		final ListView list = openList(main, R.id.favourites_btn, Favorites.class, 2); // each visit lists them
		assertEquals("carl (36) | nearby | bob (36) | nearby | ", texts(list));
		openProfile(list, 1);
		assertEquals(bob.id, app.getContact().getUserId());
	}

	@Test
	public void favoritesLeaveTheEmptyPanelOnceOneIsAddedElsewhere() throws Exception {
		Accounts.register(server, "bob@example.com", "secret", "bob");
		searchFor(Accounts.register(server, "ann@example.com", "secret", "ann"));
		final Accounts ann = signIn("ann@example.com");
		next(Flirts.class).onBackPressed();
		final Main main = next(Main.class);
		main.findViewById(R.id.favourites_btn).performClick();
		// The screen is held through an `ActivityController`, so the test can pause and resume it
		// by hand.
		final ActivityController<Favorites> favorites = start(started(Favorites.class));
		final ViewSwitcher content = favorites.get().findViewById(R.id.content);
		// Child 1 of the content switcher is the empty panel and child 0 is the list.
		waitUntil(() -> content.getDisplayedChild() == 1); // none yet
		// Favorites is paused while a favourite is added from FlirtBuzz. On resume it must reload
		// and switch to the list without being recreated.
		favorites.pause();
		main.findViewById(R.id.flirtbuzz_btn).performClick();
		final ListView buzz = next(FlirtBuzz.class).findViewById(R.id.list);
		waitUntil(() -> rows(buzz) == 1);
		confirm(openProfile(buzz, 0), R.id.favourites_btn);
		waitUntil(() -> favourites(ann) == 1);
		favorites.resume();
		final ListView list = favorites.get().findViewById(R.id.list);
		waitUntil(() -> rows(list) == 1);
		assertEquals(0, content.getDisplayedChild());
	}

	@Test
	public void whoFavouriteMeIsBoughtThroughPaymentsAndThenListsWhoAddedMe() throws Exception {
		final Accounts bob = Accounts.register(server, "bob@example.com", "secret", "bob");
		bob.call("favourites/add", "userId", "" + Accounts.register(server, "ann@example.com", "secret", "ann").id);
		server.setPoints("ann@example.com", 60);
		signIn("ann@example.com");
		next(Flirts.class).onBackPressed();
		next(Main.class).findViewById(R.id.favourites_btn).performClick();
		final Favorites favorites = next(Favorites.class);
		// The button that leads to the list stays hidden until the service is bought, and the
		// closed button stands in for it.
		assertFalse(favorites.findViewById(R.id.who_fav_me_btn).isShown());
		buy(favorites, R.id.who_fav_me_closed_btn, " | 7 days for 50 points | 30 days for 150 points | ");
		assertEquals(10, server.points("ann@example.com"));
		favorites.findViewById(R.id.who_fav_me_btn).performClick();
		final ListView list = next(WhoFavouriteMe.class).findViewById(R.id.list);
		waitUntil(() -> rows(list) == 1);
		assertEquals("bob (36) | nearby | ", texts(list));
	}

	@Test
	public void guestsAreBoughtThroughPaymentsAndThenListWhoLookedAtMe() throws Exception {
		final Accounts bob = Accounts.register(server, "bob@example.com", "secret", "bob");
		bob.call("users/getProfile", "userId", "" + Accounts.register(server, "ann@example.com", "secret", "ann").id);
		// As with favourites, 60 points minus the 50-point offer leaves 10.
		server.setPoints("ann@example.com", 60);
		signIn("ann@example.com");
		final Flirts flirts = next(Flirts.class);
		buy(flirts, R.id.check_out_closed_btn, " | 7 days for 50 points | 30 days for 150 points | ");
		flirts.findViewById(R.id.check_out_btn).performClick();
		final ListView list = next(Guests.class).findViewById(R.id.list);
		waitUntil(() -> rows(list) == 1);
		// The row shows bob's profile visit from before sign-in as a visit just now.
		assertEquals("bob (36) | nearby | Visited you just now | ", texts(list));
		assertEquals(10, server.points("ann@example.com"));
	}

	@Test
	public void notificationsListWhatHappenedAndATapOpensWhatItIsAbout() throws Exception {
		final Accounts bob = Accounts.register(server, "bob@example.com", "secret", "bob");
		final Accounts ann = Accounts.register(server, "ann@example.com", "secret", "ann");
		bob.call("favourites/add", "userId", "" + ann.id);
		server.setPoints("bob@example.com", 5);
		bob.call("money/orderGift", "userId", "" + ann.id, "giftId", "1");
		// Setting ann's balance makes the "Your balance is now 5 points" notification, which lists
		// as the newest row.
		server.setPoints("ann@example.com", 5);
		signIn("ann@example.com");
		next(Flirts.class).onBackPressed();
		final Main main = next(Main.class);
		openList(main, R.id.notifications_btn, Notifications.class, 4);
		final ListView list = openList(main, R.id.notifications_btn, Notifications.class, 4); // each visit lists them
		assertEquals("Your balance is now 5 points | just now | bob sent you a gift | just now | Someone added you to favourites | just now | "
				+ "Welcome, ann! Fill in your profile and say hello to someone. | just now | ", texts(list));
		// Rows 0 to 2 are the balance, gift and favourites notifications in list order. Each must
		// open its own screen, and the favourites one opens Payments.
		final Class<?>[] screens = {Money.class, ViewGifts.class, Payments.class};
		for (int i = 0; i < screens.length; i++) {
			shadowOf(app).clearNextStartedActivities();
			list.performItemClick(list.getChildAt(i), i, i);
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		// The welcome row opens no screen; it shows its own text in a dialog.
		list.performItemClick(list.getChildAt(3), 3, 3);
		assertEquals("Welcome, ann! Fill in your profile and say hello to someone.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void lookAtMeShowsTheFeaturedUsersAndBuysAPlaceAmongThem() throws Exception {
		final Accounts bob = Accounts.register(server, "bob@example.com", "secret", "bob");
		server.setPoints("bob@example.com", 30);
		// Bob's order is paid from the 30 points just set, which puts him in the featured grid
		// before ann buys.
		bob.call("money/order", "id", "5");
		Accounts.register(server, "ann@example.com", "secret", "ann");
		server.setPoints("ann@example.com", 30);
		signIn("ann@example.com");
		next(Flirts.class).onBackPressed();
		next(Main.class).findViewById(R.id.look_at_me_btn).performClick();
		final LookAtMe lookAtMe = next(LookAtMe.class);
		final ListView grid = lookAtMe.findViewById(R.id.list);
		waitUntil(() -> seen(grid).equals("36 | 0 bob | "));
		// The first offer costs 30 points, so ann's 30 points fall to 0. After that she is listed
		// before bob.
		buy(lookAtMe, R.id.buy_btn, " | 1 hour for 30 points | 1 day for 100 points | ");
		waitUntil(() -> seen(grid).equals("36 | 0 ann | 36 | 0 bob | "));
		assertEquals(0, server.points("ann@example.com"));
	}

	// ---- the rules the jobs rest on

	@Test
	public void searchFiltersKeepOnlyThePeopleWhoMatch() throws Exception {
		final Accounts[] people = people(4);
		// Person1 looks only for women and Person2's birthday makes him too old, so neither
		// matches ann's search. Person3 gets a photo, and only Person3 and Person0 remain.
		people[1].call("users/saveProfile", "interestedIn", "female");
		people[2].call("users/saveProfile", "birthday", "1960-01-01");
		photo("p3@example.com");
		searchFor(Accounts.register(server, "ann@example.com", "secret", "ann"));
		signIn("ann@example.com");
		final Flirts flirts = next(Flirts.class);
		waitUntil(() -> seen(flirts.findViewById(R.id.grid)).equals("36 | Person3 | 36 | Person0 | "));
		flirts.findViewById(R.id.search_btn).performClick();
		final Search search = next(Search.class);
		((CompoundButton) search.findViewById(R.id.with_photo)).setChecked(true);
		search.findViewById(R.id.search_btn).performClick();
		final Flirts withPhoto = next(Flirts.class);
		waitUntil(() -> seen(withPhoto.findViewById(R.id.grid)).equals("36 | Person3 | "));
	}

	@Test
	public void pagingAsksForTheNextPageUntilTheTotalIsLoaded() throws Exception {
		people(41);
		searchFor(Accounts.register(server, "ann@example.com", "secret", "ann"));
		signIn("ann@example.com");
		final Flirts flirts = next(Flirts.class);
		final ListView grid = flirts.findViewById(R.id.grid), list = flirts.findViewById(R.id.list);
		// The wait needs both the first page of 40 and grid children, so the first cell can be
		// tapped.
		waitUntil(() -> app.getGallery().size() == 40 && grid.getChildCount() > 0);
		((ViewGroup) grid.getChildAt(0)).getChildAt(0).performClick();
		final UsersGallery gallery = next(UsersGallery.class);
		final ViewPager pager = gallery.findViewById(R.id.users_pager);
		// Moving to item 39, the last of the first page, must make the app load the 41st person.
		pager.setCurrentItem(39, false);
		waitUntil(() -> seen(pager) != null && app.getGallery().size() == 41);
		pager.setCurrentItem(40, false);
		seen(pager);
		page(gallery, "Person0");
		// The sleep and idle give any extra page request time to run. The size staying 41 shows
		// that no request is made once the total is loaded.
		Thread.sleep(500);
		idle();
		assertEquals(41, app.getGallery().size());
		// Flirts is resumed by hand, as on returning from the gallery, so it picks up the 41
		// people loaded there.
		new android.app.Instrumentation().callActivityOnResume(flirts);
		flirts.findViewById(R.id.grid_list_switch_control).performClick();
		list.setSelection(40);
		idle();
		// With every person loaded, the list keeps no loading footer.
		assertEquals(0, list.getFooterViewsCount());
		assertTrue(texts(list).endsWith("Person0 (36) | nearby | "));
	}

	@Test
	public void paidServicesShowTheirOfferUntilBoughtThenWhoItIsAbout() throws Exception {
		final Accounts bob = Accounts.register(server, "bob@example.com", "secret", "bob");
		bob.call("favourites/add", "userId", "" + Accounts.register(server, "ann@example.com", "secret", "ann").id);
		// 50 points cover the first offer but not the 150-point second offer.
		server.setPoints("ann@example.com", 50);
		signIn("ann@example.com");
		final Flirts flirts = next(Flirts.class);
		assertFalse(flirts.findViewById(R.id.check_out_btn).isShown());
		waitUntil(() -> app.getPrices() != null);
		flirts.findViewById(R.id.check_out_closed_btn).performClick();
		final ListView offers = next(Payments.class).findViewById(R.id.list);
		// Row 0 is above the offers, so row 2 is the 150-point offer. With only 50 points, it
		// leads to Money instead of buying.
		offers.getChildAt(2).performClick();
		next(Money.class);
		flirts.onBackPressed();
		next(Main.class).findViewById(R.id.notifications_btn).performClick();
		final Notifications notifications = next(Notifications.class);
		final ListView list = notifications.findViewById(R.id.list);
		waitUntil(() -> rows(list) == 3);
		assertTrue(texts(list).contains("Someone added you to favourites"));
		// Row 1 is the favourites notification, and tapping it leads to the who-favourited-me
		// offers.
		list.performItemClick(list.getChildAt(1), 1, 1);
		final Payments payments = next(Payments.class);
		final ListView favOffers = payments.findViewById(R.id.list);
		confirm(favOffers.getChildAt(1), favOffers.getChildAt(1).getId());
		waitUntil(payments::isFinishing);
		// Notifications is resumed by hand after Payments finishes. Once the service is bought,
		// the same notification must name bob.
		new android.app.Instrumentation().callActivityOnResume(notifications);
		waitUntil(() -> seen(list).contains("bob added you to favourites"));
		openProfile(list, 2);
		assertEquals(bob.id, app.getContact().getUserId());
	}

	@Test
	public void aBlockedUserCanNeitherWinkNorBeFoundUntilUnblockedOnTheProfile() throws Exception {
		final Accounts bob = people(1)[0];
		final Accounts ann = Accounts.register(server, "ann@example.com", "secret", "ann");
		searchFor(ann);
		ann.call("favourites/add", "userId", "" + bob.id);
		signIn("ann@example.com");
		final Flirts flirts = next(Flirts.class);
		final ListView grid = flirts.findViewById(R.id.grid);
		waitUntil(() -> seen(grid).equals("36 | Person0 | "));
		((ViewGroup) grid.getChildAt(0)).getChildAt(0).performClick();
		next(UsersGallery.class).findViewById(R.id.chat_btn).performClick();
		final Chat chat = next(Chat.class);
		// Ann blocks bob from the chat, and the server must then refuse his winks to her.
		confirm(chat, R.id.block_btn);
		waitUntil(() -> !winks(bob, ann.id));
		flirts.findViewById(R.id.search_btn).performClick();
		next(Search.class).findViewById(R.id.search_btn).performClick();
		final Flirts none = next(Flirts.class);
		// The blocked user is also left out of search results, so the only person cannot be found.
		waitUntil(() -> seen(none.getWindow().getDecorView()).contains("Nobody found. Search again"));
		none.onBackPressed();
		// Favourites still lists bob, and his profile must offer "Unblock"; confirming it hides
		// the button and lets his winks through again.
		final ListView list = openList(next(Main.class), R.id.favourites_btn, Favorites.class, 1);
		final UserProfile profile = openProfile(list, 0);
		waitUntil(() -> profile.findViewById(R.id.block_btn).isShown());
		assertEquals("Unblock", ((Button) profile.findViewById(R.id.block_btn)).getText().toString());
		confirm(profile, R.id.block_btn);
		assertFalse(profile.findViewById(R.id.block_btn).isShown());
		waitUntil(() -> winks(bob, ann.id));
	}

	/** Taps Main's button of a list screen and waits for the list to show the rows; returns the list. */
	private ListView openList(Main main, int button, Class<? extends Activity> screen, int rows) {
		// The shared path for list screens: tap Main's button, take the screen it starts, and wait
		// until the list holds the expected rows.
		main.findViewById(button).performClick();
		final ListView list = next(screen).findViewById(R.id.list);
		waitUntil(() -> rows(list) == rows);
		return list;
	}

	/** Taps the given row of a list of people and waits for the user profile that it opens. */
	private UserProfile openProfile(ListView list, int row) {
		// The row's child view and its list position are both passed, so the click reaches the
		// list's item-click listener.
		list.performItemClick(list.getChildAt(row), row, row);
		return next(UserProfile.class);
	}

	/** Taps the locked button, buys the first offer Payments shows and comes back to the screen. */
	private void buy(MeetActivity screen, int lockedButton, String offers) {
		// The wait on prices keeps the locked button from being tapped before Payments has offers
		// to show.
		waitUntil(() -> app.getPrices() != null);
		screen.findViewById(lockedButton).performClick();
		final Payments payments = next(Payments.class);
		final ListView list = payments.findViewById(R.id.list);
		assertTrue(texts(list), texts(list).endsWith(offers));
		// Row 0 sits above the offers, so row 1 is the first offer. Passing the row and its own id
		// works because `findViewById` on a view returns the view itself when the id matches.
		confirm(list.getChildAt(1), list.getChildAt(1).getId());
		waitUntil(payments::isFinishing);
		// Payments finishing is not enough for the test; resuming the screen by hand lets it show
		// what was just bought.
		new android.app.Instrumentation().callActivityOnResume(screen);
	}

	/** From Flirts to Main and FlirtBuzz, once it shows the given number of rows. */
	private ListView flirtBuzz(int count) {
		// `next(Flirts.class)` is where sign-in lands, so this helper is meant to run straight
		// after `signIn`.
		next(Flirts.class).onBackPressed();
		next(Main.class).findViewById(R.id.flirtbuzz_btn).performClick();
		final ListView rows = next(FlirtBuzz.class).findViewById(R.id.list);
		waitUntil(() -> rows(rows) == count);
		return rows;
	}

	/** What the view shows once the screen has drawn its next frame. */
	private static String seen(View view) {
		// Running the main looper for 20 ms lets posted layout and adapter updates happen before
		// the text is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return texts(view);
	}

	/** The rows a list shows, without its footers. */
	private static int rows(ListView list) {
		// A list with a footer wraps its adapter in a `HeaderViewListAdapter`, so the wrapped
		// count leaves the footer rows out.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Taps the button and says yes to the question it asks. */
	private static void confirm(Activity screen, int button) {
		confirm(screen.getWindow().getDecorView(), button);
	}

	private static void confirm(View screen, int button) {
		screen.findViewById(button).performClick();
		// The question is answered by tapping the positive button of the newest dialog, so it must
		// be the one the tap just opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Whether the server takes a wink from the user to the other one. */
	private static boolean winks(Accounts from, long to) {
		try {
			// A wink the server takes is really sent. `Accounts` throws on an "error" status,
			// which this turns into false.
			from.call("contacts/sendWink", "contactId", "" + to);
			return true;
		} catch (Exception refused) {
			return false;
		}
	}

	private static int winks(Accounts to, Accounts from) {
		try {
			// The receiver's conversation with the sender gives `@totalCount`, which counts the
			// winks as messages. Failures end the test, since a lambda passed to `waitUntil`
			// cannot throw checked exceptions.
			return to.call("contacts/getMessagesDesc", "contactId", "" + from.id).getJSONObject("messages").getInt("@totalCount");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static int favourites(Accounts user) {
		try {
			// The count comes from the server, not from what the app shows, so it checks that the
			// app's action reached the server.
			return user.call("favourites/getList").getJSONObject("favourites").getInt("@totalCount");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Adds a photo to the user's profile through the upload the app uses (multipart, part "image"). */
	private void photo(String login) throws Exception {
		final String base = "http://127.0.0.1:" + server.port();
		// The login body is built by hand with the password "secret", so this works only for
		// accounts registered with it. `setDoOutput(true)` makes `HttpURLConnection` send a POST.
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/app/rest/users/login").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("{\"user\":{\"login\":\"" + login + "\",\"password\":\"secret\"}}").getBytes());
		// Only the cookie's name=value part before the first ";" is sent back.
		final String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		c = (HttpURLConnection) new URL(base + "/app/upload/attached").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", cookie);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		// A multipart body with boundary "b" and a part named "image". The part's content is
		// placeholder text, and the test only needs a 200 answer.
		c.getOutputStream().write(("--b\r\nContent-Disposition: form-data; name=\"image\"; filename=\"a.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\npicture\r\n--b--\r\n").getBytes());
		assertEquals(200, c.getResponseCode());
	}

	private static int position(Spinner spinner, String name) {
		// Items are matched by their `toString` text, and a missing one fails the test.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " not offered");
	}

	/** Registers n other men who look for anyone, so that they are found. */
	private Accounts[] people(int n) throws Exception {
		final Accounts[] people = new Accounts[n];
		for (int i = 0; i < n; i++) {
			(people[i] = Accounts.register(server, "p" + i + "@example.com", "secret", "Person" + i)).call("users/saveProfile", "interestedIn", "both");
		}
		return people;
	}

	/** The search the user saved: people looking for men, with or without photo. */
	private void searchFor(Accounts user) {
		// `commit` writes the preferences at once, so they are in place before sign-in. The file
		// is keyed by the user's server id.
		app.getSharedPreferences("Search_" + user.id, 0).edit().putInt("interested", 3).putBoolean("withPhoto", false).commit();
	}
}
