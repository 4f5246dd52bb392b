/*
 * Shows offers from the Flurry AppCircle "OFFER_WALL" placement in a list with a header. The first
 * onStart builds the adapter with that header, later starts reload the offers, and every start
 * registers this activity as the AppCircle callback. processOffers clears the list and loads all
 * current offers as one page; it runs on every page request. An ads-updated event schedules an
 * OfferWallRefresher on the UI thread. Tapping an offer tags the Flurry session with the user id,
 * accepts the offer and logs an event.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talbevan.list.PagedListAdapter;
import com.talbevan.list.OnPageRequestListener;

import java.util.Collections;
import java.util.List;

public class FlurryOfferWall extends MeetActivity implements AdapterView.OnItemClickListener, com.flurry.android.AppCircleCallback, OnPageRequestListener  {

	private com.flurry.android.AppCircle offerWall = null;
	/**
	 * True from onCreate until the first onStart has built the adapter; after that, each start
	 * reloads the offers instead.
	 */
	private boolean firstLoad;
	private PagedListAdapter listController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flurry_offer_wall);
		firstLoad = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (offerWall == null) {
			offerWall = com.flurry.android.FlurryAgent.getAppCircle();
		}
		if (firstLoad) {
			View header = getLayoutInflater().inflate(R.layout.app_header, null);
			header.setOnClickListener(null);
			((TextView) header.findViewById(R.id.description)).setText(R.string.publisher_header);
			listController = new AppOfferAdapter(this);
			listController.init(this, header, R.string.no_results);
			listController.setOnItemClickListener(this);
			firstLoad = false;
		}
		else {
			processOffers();
		}

		com.flurry.android.AppCircle.setAppCircleCallback(this);
	}

	public static int getOfferCount() {
		com.flurry.android.FlurryAgent.getAppCircle();
		// Zero when no offer is available, otherwise the size of the OFFER_WALL list.
		int cnt = com.flurry.android.AppCircle.isOfferAvailable() ? com.flurry.android.AppCircle.getOffers("OFFER_WALL").size() : 0;
		return cnt;
	}

	final void processOffers() {
		// The list is cleared first, so each reload replaces the rows instead of adding to them.
		listController.clear();
		if (com.flurry.android.AppCircle.isOfferAvailable()) {
			List offers = com.flurry.android.AppCircle.getOffers("OFFER_WALL");
			// All offers arrive as a single page whose total equals its size.
			listController.addPage(offers.size(), offers);
		}
		else {
			// With no offers, an empty page with total 0 is still added, so the adapter gets an
			// answer for its request.
			listController.addPage(0, Collections.EMPTY_LIST);
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		com.flurry.android.Offer offer = (com.flurry.android.Offer) parent.getAdapter().getItem(position);
		String userId = Long.toString(MeetApp.getInstance().getCurrentUser().getUserId());
		// Cookies are cleared before the user id is added, so only the current user's id is
		// attached when the offer is accepted.
		com.flurry.android.FlurryAgent.clearUserCookies();
		com.flurry.android.FlurryAgent.addUserCookie("userId", userId);
		try {
			long offerId = offer.getId();
			com.flurry.android.AppCircle.acceptOffer(this, offerId);
			String eventName = "Accepted Offer";
			com.flurry.android.FlurryAgent.onEvent(eventName, new OfferParamsMap(this, offerId));
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public final void onAdsUpdated(com.flurry.android.CallbackEvent event) {
		final String TAG = "onAdsUpdated: ";
		int type = event.getType();

		String message = null;
		// Only 202, 201 and 101 get a label; any other type leaves message null.
		if (type == 202) {
			message = "ADS_UPDATED";
		} else if (type == 201) {
			message = "ADS_LOADED_FROM_CACHE";
		} else if (type == 101) {
			message = "ERROR_MARKET_LAUNCH";
		}
		String msg = TAG + message;

		// refresh the list on the UI thread once new ads arrive
		if (202 == type) {
			runOnUiThread(new OfferWallRefresher(this));
		}

	}

	@Override
	public final void onPageRequested(int position) {
		// Every page request reloads the whole offer list rather than a single page.
		processOffers();
	}

}
