/*
 * Lists the gifts of MeetApp's current contact in a paged list of twenty per page, and opens the
 * profile of the user attached to a tapped gift. onPageRequested receives a list position and
 * requests the matching page. Each reply is added as a page along with the server's total count.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.talbevan.list.OnPageRequestListener;
import com.talbevan.list.PagedListAdapter;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.Gift;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.meet.response.UserGiftsResponse;
import com.talbevan.net.ApiRequestTask;

public class ViewGifts extends MeetActivity implements AdapterView.OnItemClickListener, OnPageRequestListener
{
	private PagedListAdapter giftList;
	private ApiRequestTask giftsRequest;

	@Override
	public final void onPageRequested(int position)
	{
		suppressWaitDialog();

		giftsRequest = new ApiRequestTask(this, new UserGiftsResponse());
		UserProfile profile = MeetApp.getInstance().getContact();
		giftsRequest.addLongParam("userId", profile.getUserId());

		// Positions map to 1-based pages of 20: position 0 or 19 gives page 1, and position 40
		// gives page 3. perPage must match the divisor.
		int page = position / 20 + 1;
		giftsRequest.addIntParam("page", page);
		giftsRequest.addIntParam("perPage", 20);

		giftsRequest.getJson(MeetApp.getTransport(), "https://s0.service.example/app/rest/gifts/getUserGifts");
	}

	@Override
	protected final void onResponseReceived(final ApiRequestTask task,
											final ApiResponse response)
	{
		if (task == giftsRequest)
		{
			UserGiftsResponse giftResponse = (UserGiftsResponse) response;
			giftList.addPage(giftResponse.getTotalCount(), giftResponse.getItems());
		}
		else
		{
			super.onResponseReceived(task, response);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_gifts);

		giftList = new GiftListAdapter(this);
		giftList.init(this, null, R.string.no_gifts);

		giftList.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy()
	{
		giftList.release();

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Adapter adapter = parent.getAdapter();
		// Items are cast to Gift, so the list adapter must hold only Gift objects.
		Gift gift = (Gift) adapter.getItem(position);
		UserProfile profile = gift.getUser();

		AppNavigator.openUserProfile(this, profile);
	}
}
