/*
 * Lists the user's guests in pages of 20 loaded from the server. onCreate builds the adapter,
 * which calls onPageRequested for each page, and onResponseReceived appends the matching response.
 * Tapping a guest row opens that guest's profile.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talbevan.list.OnPageRequestListener;
import com.talbevan.list.PagedListAdapter;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.response.Guest;
import com.talbevan.meet.response.GuestsResponse;
import com.talbevan.net.ApiRequestTask;

public class Guests extends MeetActivity implements AdapterView.OnItemClickListener, OnPageRequestListener {

	private PagedListAdapter listController;
	private ApiRequestTask guestsRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guests);
		listController = new UserListAdapter2(this);
		listController.init(this, null, R.string.no_guests);
		listController.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		listController.release();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Object item = parent.getAdapter().getItem(position);
		// Rows that are not Guest objects are skipped, so a tap on any other kind of row does
		// nothing.
		if (item instanceof Guest) {
			AppNavigator.openUserProfile(this, ((Guest) item).getUser());
		}
	}

	@Override
	public final void onPageRequested(int position) {
		suppressWaitDialog();
		guestsRequest = new ApiRequestTask(this, new GuestsResponse());
		// Pages are 1-based: position 20 gives 20 / 20 + 1 = 2.
		guestsRequest.addIntParam("page", position / 20 + 1);
		guestsRequest.addIntParam("perPage", 20);
		guestsRequest.getJson(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/guests/getList");
	}

	@Override
	public final void onResponseReceived(ApiRequestTask request, ApiResponse response) {
		// Only the latest page request is matched; other requests go to the base class.
		if (request == guestsRequest) {
			GuestsResponse r = (GuestsResponse) response;
			listController.addPage(r.getTotalCount(), r.getItems());
		}
		else {
			super.onResponseReceived(request, response);
		}
	}

}
