package com.talbevan.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.vending.billing.BillingService;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class PointsTest extends JobTest {

	/** Signs in a user with the given points; returns the Flirts screen the app opens. */
	private Flirts signInWith(String login, int points) throws Exception {
		Accounts.register(server, login, "secret", login.substring(0, login.indexOf('@')));
		// The balance is set before signing in, so the session starts with it.
		server.setPoints(login, points);
		signIn(login);
		return next(Flirts.class);
	}

	/** Signs in a user with the given points and opens the Main screen from Flirts' menu. */
	private Main mainWith(String login, int points) throws Exception {
		// The menu item is built directly from its id; no menu is inflated.
		signInWith(login, points).onOptionsItemSelected(new RoboMenuItem(R.id.main_menu));
		return next(Main.class);
	}

	/** How often the server was told of the order ("productId orderNumber") of ann. */
	private long reported(String order) {
		// The log is read under its own lock, so the count is not taken while another thread
		// appends to the list.
		synchronized (server.log) {
			return server.log.stream().filter(l -> l.equals("addandroid ann@example.com " + order)).count();
		}
	}

	/** Opens Money from Main once the products are loaded, and taps a product (the store answers unpaid). */
	private Money buy(Main main, String productId) {
		// Money's products come from the point prices, so until they load the tag lookup below
		// would find no row.
		waitUntil(() -> app.getPointPrices() != null);
		main.findViewById(R.id.money).performClick();
		final Money money = next(Money.class);
		// Each product row is tagged with its product id.
		money.findViewById(R.id.content).findViewWithTag(productId).performClick();
		// The store answers unpaid here, so this only lets the tap's work run; nothing is reported
		// yet.
		idle();
		return money;
	}

	@Test
	public void moneyShowsBalanceAndProductsAndReportsAPaidOrder() throws Exception {
		final Money money = buy(mainWith("ann@example.com", 40), "points_550");
		final String shown = texts(money.findViewById(android.R.id.content));
		// texts joins the shown strings with " | ": the balance of 40 first, then the first
		// product.
		assertTrue(shown, shown.startsWith("Your balance: 40 points | 100 points | 100 points | $0.99 | "));
		assertTrue(shown, shown.contains("1200 points | $9.99 | 20% bonus\nBest value"));
		// Before payment no order is saved and none is reported.
		assertTrue(app.getSavedOrders().isEmpty());
		assertEquals(0, reported("points_550 o-1"));

		// The store now reports order o-1 as paid, which starts the report to the server.
		BillingService.markPaid("points_550", "o-1");
		waitUntil(() -> reported("points_550 o-1") == 1);
		// The paid order is saved under its order number, and the server balance stays at 40 after
		// the report.
		assertEquals("points_550", app.getSavedOrders().get("o-1"));
		assertEquals(40, server.points("ann@example.com"));

		// The order stays saved, so logging off and signing in again reports it a second time.
		money.onOptionsItemSelected(new RoboMenuItem(R.id.logoff));
		next(LogReg.class);
		signIn("ann@example.com");
		waitUntil(() -> reported("points_550 o-1") == 2);
		assertEquals("points_550", app.getSavedOrders().get("o-1"));
	}

	@Test
	public void paidOrdersStaySavedUntilAcceptedAndAllAreResentAtTheNextLogin() throws Exception {
		final Money money = buy(mainWith("ann@example.com", 0), "points_100");
		BillingService.markPaid("points_100", "o-1");
		waitUntil(() -> reported("points_100 o-1") == 1);
		// Ann's session ends on the server, so the next report gets no session.
		server.throwUser("ann@example.com");
		BillingService.markPaid("points_1200", "o-2"); // answered "no session"
		idle();
		money.onOptionsItemSelected(new RoboMenuItem(R.id.logoff));
		next(LogReg.class);
		signIn("ann@example.com");
		// At the next login every saved order is sent: o-1 for the second time, o-2 for the first.
		waitUntil(() -> reported("points_100 o-1") == 2 && reported("points_1200 o-2") == 1);
		// Both orders are still saved, and neither balance has grown from 0.
		assertEquals(2, app.getSavedOrders().size());
		assertEquals(0, server.points("ann@example.com"));
		assertEquals(0, app.getPoints());
	}

	/** Clicks the list row whose text is the given one (the list lays out its rows first). */
	private static void clickRow(android.widget.ListView list, String text) {
		// Without a measure and layout pass the list has created no child rows, so getChildCount
		// would be 0.
		list.measure(1000, 4000);
		list.layout(0, 0, 1000, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			final View row = list.getChildAt(i);
			// The match is on a prefix, so "30 days" finds a row whose text begins with it.
			if (texts(row).startsWith(text)) {
				// performClick returns false when the row has no click listener; the click then
				// goes to the list at its adapter position, the first visible position plus i.
				if (!row.performClick()) {
					list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
				}
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	/** The grid cell showing the item at the given index (found before its icon, which has the same tag). */
	private static View cell(View v, int index) {
		// Integer.valueOf(...).equals also copes with a view that has no tag. A view is checked
		// before its children, so the cell is returned before its icon.
		if (Integer.valueOf(index).equals(v.getTag(R.id.position_tag))) {
			return v;
		}
		// Views that are not groups stop the loop at once; the search is depth-first and returns
		// the first match in child order.
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			final View found = cell(((android.view.ViewGroup) v).getChildAt(i), index);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void yes() {
		// Clicks the positive button of the newest dialog; it throws if no dialog has been shown.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void paymentsBuysAServiceWithPointsAndOpensMoneyWhenShort() throws Exception {
		final Flirts flirts = signInWith("ann@example.com", 50);
		// The service list on Payments is built from these prices.
		waitUntil(() -> app.getPrices() != null);
		flirts.findViewById(R.id.check_out_closed_btn).performClick();
		final Payments payments = next(Payments.class);
		final android.widget.ListView list = payments.findViewById(R.id.list);
		// 30 days costs more than the 50 points, so Money opens, and the list stays in hand for
		// the next tap.
		clickRow(list, "30 days");
		next(Money.class);
		clickRow(list, "7 days"); // exactly enough
		yes();
		// After the confirmation, Payments finishes and the 50 points are gone: 50 - 50 = 0 on
		// both sides.
		waitUntil(payments::isFinishing);
		assertEquals(0, server.points("ann@example.com"));
		assertEquals(0, app.getPoints());
		// The bought service turns on viewing guests for the current user.
		assertTrue(app.getCurrentUser().isViewGuests());
	}

	/** Carol (given points for it) sends the user a rose; the user opens their gifts from Main > Profile. */
	private ViewGifts giftFromCarol(String login, int points) throws Exception {
		final Accounts me = Accounts.register(server, login, "secret", "Ann");
		final Accounts carol = Accounts.register(server, "carol@example.com", "secret", "Carol");
		// Carol gets 5 points, enough for gift 1, the first grid price shown later.
		server.setPoints("carol@example.com", 5);
		carol.call("money/orderGift", "userId", Long.toString(me.id), "giftId", "1");
		mainWith(login, points).findViewById(R.id.profile_btn).performClick();
		next(Profile.class).findViewById(R.id.to_gifts).performClick();
		final ViewGifts gifts = next(ViewGifts.class);
		// The gift list loads on its own, so the test waits for the sender's name.
		waitUntil(() -> texts(gifts.findViewById(R.id.list)).contains("Carol"));
		return gifts;
	}

	@Test
	public void viewGiftsListsTheGiftsReceived() throws Exception {
		final String shown = texts(giftFromCarol("ann@example.com", 0).findViewById(R.id.list));
		assertTrue(shown, shown.startsWith("Carol | "));
	}

	@Test
	public void giveGiftSendsAGiftForPointsAndOpensMoneyWhenShort() throws Exception {
		// Ann holds 12 points, so the 50-point ring is short and the 10-point heart is not.
		final android.widget.ListView gifts = giftFromCarol("ann@example.com", 12).findViewById(R.id.list);
		clickRow(gifts, "Carol");
		next(UserProfile.class).findViewById(R.id.gift_btn).performClick();
		final GiveGift give = next(GiveGift.class);
		final android.widget.ListView grid = give.findViewById(R.id.grid);
		// The prices appear in grid order once the gifts load.
		waitUntil(() -> texts(grid).startsWith("5 | 10 | 20 | 15 | "));
		cell(grid, 4).performClick(); // the ring, 50 points
		yes();
		next(Money.class);
		cell(grid, 1).performClick(); // the heart, 10 points
		yes();
		// 12 - 10 leaves 2 points, seen first in the app and then on the server.
		waitUntil(() -> app.getPoints() == 2);
		assertEquals(2, server.points("ann@example.com"));
		final Accounts carol = Accounts.register(server, "carol@example.com", "secret", "Carol");
		// Carol's received gifts count 1: the heart Ann sent back.
		assertEquals(1, carol.call("gifts/getUserGifts", "userId", Long.toString(carol.id))
				.getJSONObject("userGifts").getInt("@totalCount"));
	}

	@Test
	public void winkBombSendsWinksForPointsAndOpensMoneyWhenShort() throws Exception {
		// Ann is interested in men, and Bob is the only man registered, so a bomb finds one
		// target.
		Accounts.register(server, "ann@example.com", "secret", "Ann").call("users/saveProfile", "interestedIn", "male");
		Accounts.register(server, "bob@example.com", "secret", "Bob");
		final Flirts flirts = signInWith("ann@example.com", 25);
		waitUntil(() -> app.getPrices() != null);
		flirts.findViewById(R.id.wink_bomb_btn).performClick();
		final WinkBomb bomb = next(WinkBomb.class);
		assertEquals("One wink costs 2 points", ((android.widget.TextView) bomb.findViewById(R.id.wink_price)).getText());
		final android.widget.Spinner count = bomb.findViewById(R.id.wink_bomb);
		// Position 1 is 25 winks at 2 points each, 50 points, more than Ann's 25.
		count.setSelection(1); // 25 winks, 50 points
		bomb.findViewById(R.id.send_btn).performClick();
		yes();
		next(Money.class);
		count.setSelection(0); // 10 winks, 20 points, one man to wink at
		bomb.findViewById(R.id.send_btn).performClick();
		yes();
		// Of the 10 winks only one is sent, since one man matches, so 2 points are charged: 25 - 2
		// = 23.
		waitUntil(() -> "Winks sent: 1".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
		assertEquals(23, server.points("ann@example.com"));
		assertEquals(23, app.getPoints());
	}
}
