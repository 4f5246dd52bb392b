/*
 * Shows the signed-in user's favourites as a paged list loaded from the server, with buttons that
 * lead to who-favourited-me (or to the payment screen when that view is locked) and to the flirts
 * list. onResume requires a current user, picks which of the two who-fav-me buttons is visible,
 * and builds the list adapter on the first resume or when the app marks favourites as changed. The
 * adapter then calls onPageRequested for each page it needs. onResponseReceived matches the
 * response to the stored request and hands it back through addPage; responses to any other request
 * go to the base class.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ViewSwitcher;

import com.talbevan.list.OnPageRequestListener;
import com.talbevan.list.PagedListAdapter;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.response.FavouritesResponse;
import com.talbevan.net.ApiRequestTask;

public class Favorites extends MeetActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OnPageRequestListener {

	private Button whoFavMeButton;
	private Button whoFavMeClosedButton;
	private Button flirtsButton;
	private UserProfile currentUser;
	/**
	 * Built in onResume rather than onCreate, so it stays null until the first resume; it is
	 * released both when it is rebuilt and in onDestroy.
	 */
	private PagedListAdapter listController;
	/**
	 * Holds only the latest page request, so onResponseReceived can tell this screen's page
	 * responses apart from requests the base class handles.
	 */
	private ApiRequestTask favoritesRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites);
		whoFavMeButton = (Button) findViewAndSetClickListener(R.id.who_fav_me_btn, this);
		whoFavMeClosedButton = (Button) findViewAndSetClickListener(R.id.who_fav_me_closed_btn, this);
		flirtsButton = (Button) findViewAndSetClickListener(R.id.flirts, this);
	}

	@Override
	protected void onDestroy() {
		// The adapter only exists after onResume has passed the signed-in check, so an activity
		// finished early for lack of a user reaches here with it still null.
		if (listController != null) {
			listController.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MeetApp app = MeetApp.getInstance();
		currentUser = app.getCurrentUser();
		// With no signed-in user, the screen opens login/registration and finishes; the return
		// skips the button and list setup, which read currentUser.
		if (currentUser == null) {
			AppNavigator.openLogReg(this, false);
			finish();
			return;
		}
		if (currentUser.isViewWhoFavMe()) {
			whoFavMeButton.setVisibility(View.VISIBLE);
			whoFavMeClosedButton.setVisibility(View.GONE);
		}
		else {
			whoFavMeButton.setVisibility(View.GONE);
			whoFavMeClosedButton.setVisibility(View.VISIBLE);
		}
		// build the list on the first visit, and again when the app marks it as stale
		if (listController == null || app.isFavoritesChanged()) {
			if (listController != null) {
				// The old adapter is released before it is replaced, so a stale list does not stay
				// attached.
				listController.release();
			}
			listController = new UserListAdapter(this);
			listController.init(this, null, R.string.no_favourites);
			listController.setOnItemClickListener(this);
			// Clearing the flag after the rebuild makes later resumes keep the existing adapter
			// until something marks favourites changed again.
			app.setFavoritesChanged(false);
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		UserProfile user = (UserProfile) parent.getAdapter().getItem(position);
		AppNavigator.openUserProfile(this, user);
	}

	@Override
	public void onClick(View v) {
		if (v == whoFavMeButton) {
			AppNavigator.openWhoFavouriteMe(this);
		}
		else if (v == whoFavMeClosedButton) {
			AppNavigator.openPayments(this, PromoType.VIEW_FAV_ME);
		}
		else if (v == flirtsButton) {
			AppNavigator.openFlirtsList(this);
			// This activity finishes after opening flirts, so it is not left behind it.
			finish();
		}
	}

	@Override
	public final void onPageRequested(int position) {
		suppressWaitDialog();
		favoritesRequest = new ApiRequestTask(this, new FavouritesResponse());
		// Pages are 1-based with 20 items each: position 0 gives page 1, and position 45 gives 45
		// / 20 + 1 = 3.
		favoritesRequest.addIntParam("page", position / 20 + 1);
		favoritesRequest.addIntParam("perPage", 20);
		favoritesRequest.getJson(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/favourites/getList");
	}

	@Override
	public final void onResponseReceived(ApiRequestTask request, ApiResponse response) {
		if (request == favoritesRequest) {
			FavouritesResponse r = (FavouritesResponse) response;
			// The server's total count, not the page size, tells the adapter how many rows exist
			// overall.
			listController.addPage(r.getTotalCount(), r.getItems());
			// the list, or the empty panel when there is none
			((ViewSwitcher) findViewById(R.id.content)).setDisplayedChild(r.getTotalCount() == 0 ? 1 : 0);
		}
		else {
			super.onResponseReceived(request, response);
		}
	}

}
