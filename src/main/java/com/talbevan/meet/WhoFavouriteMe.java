/*
 * Shows a paged list of the users returned by the who-favourited-me endpoint, ten per page, and
 * opens a user's profile on tap. Each page request carries only page and perPage, with no user id.
 * Replies are matched to the latest request and added together with the server's total.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.talbevan.list.OnPageRequestListener;
import com.talbevan.list.PagedListAdapter;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.meet.response.FavouritesResponse;
import com.talbevan.net.ApiRequestTask;

public class WhoFavouriteMe extends MeetActivity implements AdapterView.OnItemClickListener, OnPageRequestListener
{
	private PagedListAdapter favouriteList;
	private ApiRequestTask favouritesRequest;

	@Override
	public final void onPageRequested(int position)
	{
		suppressWaitDialog();
		favouritesRequest = new ApiRequestTask(this, new FavouritesResponse());
		// Positions map to 1-based pages at 10 per page: position 9 gives page 1, and position 25
		// gives page 3.
		favouritesRequest.addIntParam("page", position / 10 + 1);
		favouritesRequest.addIntParam("perPage", 10);
		favouritesRequest.getJson(MeetApp.getTransport(), "https://s0.service.example/app/rest/favourites/getWhoFavMe");
	}

	@Override
	public final void onResponseReceived(final ApiRequestTask task, final ApiResponse response)
	{
		// Only the latest page request is recognised; a reply to a request that a newer one has
		// replaced goes to MeetActivity.
		if (task == favouritesRequest)
		{
			FavouritesResponse favResponse = (FavouritesResponse) response;
			favouriteList.addPage(favResponse.getTotalCount(), favResponse.getItems());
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

		setContentView(R.layout.who_favourite_me);

		favouriteList = new UserListAdapter(this);
		favouriteList.init(this, null, R.string.no_fav_me);

		favouriteList.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy()
	{
		favouriteList.release();

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Adapter adapter = parent.getAdapter();
		// Items are cast to UserProfile, so the adapter must hold only profiles.
		UserProfile profile = (UserProfile) adapter.getItem(position);
		AppNavigator.openUserProfile(this, profile);
	}
}
