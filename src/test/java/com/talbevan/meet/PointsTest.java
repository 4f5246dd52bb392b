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
		server.setPoints(login, points);
		signIn(login);
		return next(Flirts.class);
	}

	/** Signs in a user with the given points and opens the Main screen from Flirts' menu. */
	private Main mainWith(String login, int points) throws Exception {
		signInWith(login, points).onOptionsItemSelected(new RoboMenuItem(R.id.main_menu));
		return next(Main.class);
	}

	private long addandroid(String order) {
		return server.log.stream().filter(l -> l.startsWith("addandroid") && l.endsWith(order)).count();
	}

	@Test
	public void moneyShowsBalanceAndProductsAndReportsAPaidOrder() throws Exception {
		final Main main = mainWith("ann@example.com", 40);
		waitUntil(() -> app.getPointPrices() != null);
		main.findViewById(R.id.money).performClick();
		final Money money = next(Money.class);
		final String shown = texts(money.findViewById(android.R.id.content));
		assertTrue(shown, shown.startsWith("Your balance: 40 points | 100 points | 100 points | $0.99 | "));
		assertTrue(shown, shown.contains("1200 points | $9.99 | 20% bonus\nBest value"));

		money.findViewById(R.id.content).findViewWithTag("points_550").performClick();
		idle();
		assertTrue(app.getSavedOrders().isEmpty());
		assertEquals(0, addandroid("o-1"));

		BillingService.markPaid("points_550", "o-1");
		waitUntil(() -> addandroid("o-1") == 1);
		assertEquals("points_550", app.getSavedOrders().get("o-1"));
		assertEquals(40, server.points("ann@example.com"));

		money.onOptionsItemSelected(new RoboMenuItem(R.id.logoff));
		next(LogReg.class);
		signIn("ann@example.com");
		waitUntil(() -> addandroid("o-1") == 2);
		assertEquals("points_550", app.getSavedOrders().get("o-1"));
	}

	/** Clicks the list row whose text is the given one (the list lays out its rows first). */
	private static void clickRow(android.widget.ListView list, String text) {
		list.measure(1000, 4000);
		list.layout(0, 0, 1000, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			final View row = list.getChildAt(i);
			if (texts(row).startsWith(text)) {
				if (!row.performClick()) {
					list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
				}
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	private static void yes() {
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void paymentsBuysAServiceWithPointsAndOpensMoneyWhenShort() throws Exception {
		final Flirts flirts = signInWith("ann@example.com", 60);
		waitUntil(() -> app.getPrices() != null);
		flirts.findViewById(R.id.check_out_closed_btn).performClick();
		final Payments payments = next(Payments.class);
		final android.widget.ListView list = payments.findViewById(R.id.list);
		clickRow(list, "30 days");
		next(Money.class);
		clickRow(list, "7 days");
		yes();
		waitUntil(payments::isFinishing);
		assertEquals(10, server.points("ann@example.com"));
		assertEquals(10, app.getPoints());
		assertTrue(app.getCurrentUser().isViewGuests());
	}
}
