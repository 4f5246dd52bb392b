/*
 * Lets the user pick a gift from a paged grid and send it to the contact held by the app. onCreate
 * reads that contact and builds the grid adapter, which pulls pages through onPageRequested. A tap
 * stores the gift and asks for confirmation; Yes either leaves openMoneyIfShort to handle a
 * shortage of points or sends an order. onResponseReceived tells the order apart from list pages
 * by request identity: an order updates points and the recipient's gift count, and a list page is
 * appended to the grid. A bypassed order response still updates points when it is not an error.
 */
package com.talbevan.meet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;

import com.talbevan.list.GridAdapter;
import com.talbevan.list.OnPageRequestListener;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.response.BalanceResponse;
import com.talbevan.meet.response.Gift;
import com.talbevan.meet.response.GiftsResponse;
import com.talbevan.net.ApiRequestTask;

public class GiveGift extends MeetActivity implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, OnPageRequestListener {

	private UserProfile selectedUser;
	/**
	 * Set on each tap and read by the dialog's Yes handler, so it always refers to the most
	 * recently tapped gift.
	 */
	private Gift selectedGift;
	private GridAdapter listController;
	private ApiRequestTask orderRequest;
	private ApiRequestTask listRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.give_gift);
		// The recipient is read from the app once, here, and kept for the activity's lifetime.
		selectedUser = MeetApp.getInstance().getContact();
		listController = new GiveGiftAdapter(this);
		listController.init(this, null, R.string.no_results);
		listController.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		listController.release();
		selectedUser = null;
		selectedGift = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The grid's adapter is wrapped in a HeaderViewListAdapter, so the gift is read from the
		// wrapped adapter.
		selectedGift = (Gift) ((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter().getItem(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.gift_icon);
		builder.setTitle(R.string.gift);
		builder.setMessage(getResources().getString(R.string.give_gift_question, selectedUser.getName()));
		builder.setPositiveButton(android.R.string.yes, this);
		// No has no listener, so it only dismisses the dialog and sends no order.
		builder.setNegativeButton(android.R.string.no, null);
		builder.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The order is sent only when openMoneyIfShort returns false for the gift's cost in
		// points.
		if (!AppNavigator.openMoneyIfShort(this, selectedGift.getCostInPoints())) {
			orderRequest = new ApiRequestTask(this, new BalanceResponse());
			orderRequest.addLongParam("userId", selectedUser.getUserId());
			orderRequest.addLongParam("giftId", selectedGift.getId());
			orderRequest.getJson(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/money/orderGift");
		}
	}

	@Override
	public final void onPageRequested(int position) {
		suppressWaitDialog();
		listRequest = new ApiRequestTask(this, new GiftsResponse());
		// Pages are 1-based with 40 gifts each: position 40 gives page 2.
		listRequest.addIntParam("page", position / 40 + 1);
		listRequest.addIntParam("perPage", 40);
		listRequest.getJson(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/gifts/getList");
	}

	@Override
	public final void onResponseReceived(ApiRequestTask request, ApiResponse response) {
		if (request == orderRequest) {
			MeetApp app = MeetApp.getInstance();
			app.updatePoints((BalanceResponse) response);
			// The balance response updates the stored points, and the recipient's local gift
			// counter goes up by one.
			selectedUser.incrementGifts();
		}
		else if (request == listRequest) {
			GiftsResponse r = (GiftsResponse) response;
			listController.addPage(r.getTotalCount(), r.getItems());
		}
		else {
			super.onResponseReceived(request, response);
		}
	}

	@Override
	protected final void onResponseBypassed(ApiRequestTask request, ApiResponse response) {
		// Bypassed responses are handled only for the order request when it is not an error; the
		// gift count is not touched and list responses are ignored.
		if (request == orderRequest && !response.isError())  {
			MeetApp app = MeetApp.getInstance();
			app.updatePoints((BalanceResponse) response);
		}
	}

}
