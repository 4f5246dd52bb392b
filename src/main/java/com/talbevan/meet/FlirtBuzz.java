/*
 * Lists flirt-buzz items filtered by the user's saved search settings, loaded from the server in
 * offset-based batches of 20. onCreate loads the settings, builds the scroll adapter, attaches the
 * layout's TimeView to it and resets the app's unread buzz count. The adapter then drives
 * onPageRequested, and onResponseReceived appends each batch with a running total that tells the
 * adapter whether to ask for more.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;

import com.talbevan.list.OnPageRequestListener;
import com.talbevan.meet.model.BuzzItem;
import com.talbevan.meet.model.Gender;
import com.talbevan.meet.response.BuzzListResponse;
import com.talbevan.net.ApiRequestTask;
import com.talbevan.widget.TimeView;

import com.talbevan.meet.model.ApiResponse;

public class FlirtBuzz extends MeetActivity implements AdapterView.OnItemClickListener, OnPageRequestListener {

	private BuzzScrollAdapter listController;
	private TimeView timeView;
	private SearchSettings searchParams;
	private ApiRequestTask flirtBuzzRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flirtbuzz);
		timeView = (TimeView) findViewById(R.id.when);
		MeetApp app = MeetApp.getInstance();
		searchParams = new SearchSettings(app);
		// Settings are loaded once here, so changes made elsewhere apply only to a newly created
		// screen.
		searchParams.load();
		listController = new BuzzScrollAdapter(this);
		listController.init(this, null, R.string.flirtbuzz_empty);
		listController.setOnItemClickListener(this);
		listController.attach(timeView);
		// The unread buzz counter is set to zero as soon as this screen is created, before any
		// item has loaded.
		app.setUnreadBuzzCount(0);
	}

	@Override
	protected void onDestroy() {
		listController.release();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The list view wraps its adapter in a HeaderViewListAdapter, so the item is read from the
		// wrapped adapter.
		BuzzItem item = (BuzzItem) ((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter().getItem(position);
		AppNavigator.openUserProfile(this, item.getUser());
	}

	@Override
	public final void onPageRequested(int offset) {
		suppressWaitDialog();
		flirtBuzzRequest = new ApiRequestTask(this, new BuzzListResponse());
		Gender gender = searchParams.getInterestedIn();
		// BOTH sends no gender filter at all; a specific gender is sent as its numeric value.
		if (gender != Gender.BOTH) {
			flirtBuzzRequest.addIntParam("gender", gender.getValue());
		}
		flirtBuzzRequest.addIntParam("ageFrom", searchParams.getAgeFrom());
		flirtBuzzRequest.addIntParam("ageTo", searchParams.getAgeTo());
		// This endpoint takes the raw offset the adapter asks for, with a fixed count of 20,
		// rather than a page number.
		flirtBuzzRequest.addIntParam("offset", offset);
		flirtBuzzRequest.addIntParam("count", 20);
		flirtBuzzRequest.postForm(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/flirtbuzz/getList", "application/xml");
	}

	@Override
	protected final void onResponseReceived(ApiRequestTask request, ApiResponse response) {
		if (request == flirtBuzzRequest) {
			BuzzListResponse r = (BuzzListResponse) response;
			// The new total is the rows already held plus the response's count. For example, 20
			// held and 20 returned gives 40, and 60 when more are available.
			int count = listController.getCount() + r.getTotalCount();
			// leave room for one more page while the server has more items
			if (r.isHasMore()) {
				count += 20;
			}
			listController.addPage(count, r.getItems());
		}
		else {
			super.onResponseReceived(request, response);
		}
	}

}
