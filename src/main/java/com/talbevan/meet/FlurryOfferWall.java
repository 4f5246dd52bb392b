package com.talbevan.meet;

import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talbevan.list.PagedListAdapter;
import com.talbevan.list.OnPageRequestListener;

import java.util.Collections;
import java.util.List;

public class FlurryOfferWall extends MeetActivity implements AdapterView.OnItemClickListener, com.flurry.android.c, OnPageRequestListener  {

	private com.flurry.android.b offerWall = null;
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
			offerWall = com.flurry.android.f.b();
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

		com.flurry.android.b.a(this);
	}

	public static int getOfferCount() {
		com.flurry.android.f.b();
		int cnt = com.flurry.android.b.a() ? com.flurry.android.b.a("OFFER_WALL").size() : 0;
		return cnt;
	}

	final void processOffers() {
		listController.clear();
		if (com.flurry.android.b.a()) {
			List offers = com.flurry.android.b.a("OFFER_WALL");
			listController.addPage(offers.size(), offers);
			final String TAG = "processOffers numOffers: ";
			String msg = TAG + offers.size();
		}
		else {
			listController.addPage(0, Collections.EMPTY_LIST);
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		com.flurry.android.h offer = (com.flurry.android.h) ((Adapter)parent.getAdapter()).getItem(position);
		long id2 = MeetApp.getInstance().getCurrentUser().getUserId();
		String userId = Long.toString(id2);
		com.flurry.android.f.c();
		com.flurry.android.f.a("userId", userId);
		try {
			long offerId = offer.a();
			com.flurry.android.b.a(this, offerId);
			String eventName = "Accepted Offer";
			com.flurry.android.f.a(eventName, new OfferParamsMap(this, offerId));
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public final void a(com.flurry.android.d event) {
		final String TAG = "onAdsUpdated: ";
		int port = event.a();

		String message = null;
		if (port == 202) {
			message = "ADS_UPDATED";
		} else if (port == 201) {
			message = "ADS_LOADED_FROM_CACHE";
		} else if (port == 101) {
			message = "ERROR_MARKET_LAUNCH";
		}
		String msg = TAG + message;

		// refresh the list on the UI thread once new ads arrive
		if (202 == port) {
			runOnUiThread(new OfferWallRefresher(this));
		}

	}

	@Override
	public final void onPageRequested(int position) {
		processOffers();
	}

}
