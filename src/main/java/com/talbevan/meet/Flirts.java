/*
 * Shows search results as a grid or a list. Both views, a profile pager and the app's gallery are
 * all given one results list. onResume rebuilds the adapters over a fresh list when the app marks
 * the search as changed; otherwise it copies the pager's total count to the grid and list. It then
 * restores the grid/list mode stored per user in SharedPreferences, and onPause writes that mode
 * back. Pages come from the static buildSearchRequest, using search settings from the launching
 * intent, and each response is appended to the list. A zero total swaps in an empty-results
 * layout.
 */
package com.talbevan.meet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ViewSwitcher;

import com.talbevan.list.GridAdapter;
import com.talbevan.list.OnPageRequestListener;
import com.talbevan.list.PagedListAdapter;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.Gender;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.meet.response.UsersResponse;
import com.talbevan.net.ApiCallback;
import com.talbevan.net.ApiRequestTask;

import java.util.ArrayList;
import java.util.List;

public class Flirts extends MeetActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OnPageRequestListener {

	private PagedListAdapter listAdapter;
	private GridAdapter gridAdapter;
	private ViewSwitcher gridListSwitch;
	private ViewSwitcher gridListSwitchControl;
	private Button checkOutButton;
	private Button checkOutClosedButton;
	private Button winkBombButton;
	private Button searchButton;
	private Button searchAgainButton;
	private boolean showAsList;
	/**
	 * Passed to the grid, list and pager adapters and registered with the app as the gallery;
	 * responses are appended to it.
	 */
	private List results;
	private ProfilePagerAdapter resultsAdapter;
	private UserProfile currentUser;
	/**
	 * Set when a search request is built and cleared when its response arrives; onPageRequested
	 * ignores calls while it is set.
	 */
	private boolean loading;
	private ApiRequestTask searchRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flirts);
		searchButton = (Button) findViewAndSetClickListener(R.id.search_btn, this);
		checkOutButton = (Button) findViewAndSetClickListener(R.id.check_out_btn, this);
		checkOutClosedButton = (Button) findViewAndSetClickListener(R.id.check_out_closed_btn, this);
		winkBombButton = (Button) findViewAndSetClickListener(R.id.wink_bomb_btn, this);
		gridListSwitchControl = (ViewSwitcher) findViewAndSetClickListener(R.id.grid_list_switch_control, this);
		gridListSwitch = (ViewSwitcher) findViewById(R.id.grid_list_switch);
	}

	@Override
	protected void onDestroy() {
		clearResults();
		super.onDestroy();
	}

	/**
	 * Empties the list, unregisters the gallery, then releases each adapter and sets it to null,
	 * so onResume's null checks see the torn-down state and a rebuild starts fresh.
	 */
	private void clearResults() {
		if (results != null) {
			results.clear();
			MeetApp.getInstance().setGallery(null);
		}
		if (listAdapter != null) {
			listAdapter.release();
			listAdapter = null;
		}
		if (gridAdapter != null) {
			gridAdapter.release();
			gridAdapter = null;
		}
		if (resultsAdapter != null) {
			resultsAdapter.clearUsers();
			resultsAdapter = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MeetApp app = MeetApp.getInstance();
		currentUser = app.getCurrentUser();
		// With no signed-in user, login opens and the activity finishes; the else branch keeps the
		// rest of onResume from touching the missing user.
		if (currentUser == null) {
			AppNavigator.openLogReg(this, false);
			finish();
		} else {
			if (currentUser.isViewGuests()) {
				checkOutButton.setVisibility(View.VISIBLE);
				checkOutClosedButton.setVisibility(View.GONE);
			}
			else {
				checkOutButton.setVisibility(View.GONE);
				checkOutClosedButton.setVisibility(View.VISIBLE);
			}
			// A changed search discards everything and builds new adapters over a new list with an
			// initial capacity of 200.
			if (app.isSearchChanged()) {
				clearResults();
				results = new ArrayList(200);
				app.setGallery(results);
				gridAdapter = new UserGridAdapter(this);
				gridAdapter.init(this, null, R.string.no_results, results);
				gridAdapter.setOnItemClickListener(this);
				listAdapter = new UserListAdapter(this);
				listAdapter.init(this, null, R.string.no_results, results);
				listAdapter.setOnItemClickListener(this);
				resultsAdapter = new ProfilePagerAdapter(getLayoutInflater());
				resultsAdapter.setUsers(results);
				// The pager is also registered with the app, alongside the gallery list.
				app.setProfilePager(resultsAdapter);
				int unreadMessageCount = MeetApp.getInstance().getUnreadMessageCount();
				if (unreadMessageCount > 0) {
					showUnreadNotification(unreadMessageCount);
				}
				// Clearing the flag sends later resumes into the sync branch below until the
				// search changes again.
				app.setSearchChanged(false);
			}
			else if (resultsAdapter != null && gridAdapter != null && listAdapter != null) {
				// The pager's total is copied to the grid and list, so all three report the same
				// total count.
				int totalCount = resultsAdapter.getTotalCount();
				gridAdapter.setTotalCount(totalCount);
				listAdapter.setTotalCount(totalCount);
			}
			// restore the grid or list mode chosen last time
			SharedPreferences settings = getPreferences();
			// With no signed-in user there are no preferences, and grid mode is the default.
			showAsList = settings != null ? settings.getBoolean("showAsList", false) : false;
			// toggleView runs only when the shown child doesn't match the stored mode. For
			// example, a stored list mode while the grid is showing flips the switcher once.
			int currentViewId = gridListSwitch.getCurrentView().getId();
			if (showAsList) {
				if (currentViewId == R.id.grid) {
					toggleView();
				}
			}
			else {
				if (currentViewId == R.id.list) {
					toggleView();
				}
			}
		}
	}

	private static SharedPreferences getPreferences() {
		MeetApp app = MeetApp.getInstance();
		UserProfile user = app.getCurrentUser();
		// The preferences file is named per user, e.g. "Flirts_42" for user id 42, so each account
		// keeps its own view mode.
		return user != null ? app.getSharedPreferences("Flirts_" + user.getUserId(), MODE_PRIVATE) : null;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		UserProfile user = (UserProfile) ((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter().getItem(position);
		SearchSettings params = getSearchParams();
		MeetApp.getInstance().setContact(user);
		Intent gallery = new Intent(this, UsersGallery.class);
		// The gallery receives the clicked position and the same search settings through the
		// intent, while the clicked user is passed through the app as the contact.
		gallery.putExtra("position", position);
		gallery.putExtra("searchParams", params);
		startActivity(gallery);
	}

	@Override
	public void onClick(View v) {
		// searchAgainButton is only assigned after an empty result replaces the switcher contents;
		// before that it is null and never matches.
		if (v == searchButton || v == searchAgainButton) {
			AppNavigator.openSearch(this);
		}
		else if (v == checkOutButton) {
			AppNavigator.openGuests(this);
		}
		else if (v == checkOutClosedButton) {
			AppNavigator.openPayments(this, PromoType.VIEW_GUESTS);
		}
		else if (v == gridListSwitchControl) {
			toggleView();
			// showAsList is flipped together with the views, so onPause stores the mode now on
			// screen.
			showAsList = !showAsList;
		}
		else if (v == winkBombButton) {
			AppNavigator.openWinkBomb(this);
		}
	}

	@Override
	public void onBackPressed() {
		// Back opens the main screen instead of returning to the previous activity.
		AppNavigator.openMain(this);
	}

	private void toggleView() {
		gridListSwitch.showNext();
		gridListSwitchControl.showNext();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences settings = getPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("showAsList", showAsList);
			editor.commit();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the intent makes getSearchParams read the newest extras when this activity is
		// reused.
		setIntent(intent);
	}

	@Override
	public final void onPageRequested(int position) {
		if (!loading) {
			SearchSettings params = getSearchParams();
			suppressWaitDialog();
			// buildSearchRequest has already sent the request; the returned task is kept only so
			// its response can be recognised.
			searchRequest = buildSearchRequest(params, this, position);
			loading = true;
		}
	}

	@Override
	public final void onResponseReceived(ApiRequestTask request, ApiResponse response) {
		if (request == searchRequest) {
			UsersResponse r = (UsersResponse) response;
			int totalCount = r.getTotalCount();
			List users = r.getItems();
			results.addAll(users);
			if (resultsAdapter != null) {
				resultsAdapter.setTotalCount(totalCount);
			}
			if (listAdapter != null) {
				listAdapter.setTotalCount(totalCount);
			}
			if (gridAdapter != null) {
				gridAdapter.setTotalCount(totalCount);
			}
			if (loading) {
				loading = false;
			}
			// A zero total replaces the grid and list with the empty layout, connects its search
			// button to this listener and disables the view toggle.
			if (totalCount == 0) {
				gridListSwitch.removeAllViews();
				getLayoutInflater().inflate(R.layout.empty_flirts, gridListSwitch, true);
				searchAgainButton = (Button) gridListSwitch.findViewById(R.id.search_btn);
				searchAgainButton.setOnClickListener(this);
				gridListSwitchControl.setEnabled(false);
			}
		}
		else {
			super.onResponseReceived(request, response);
		}
	}

	private SearchSettings getSearchParams() {
		// Search settings come from the intent's "search_params" extra, which onNewIntent keeps
		// current.
		return (SearchSettings) getIntent().getSerializableExtra("search_params");
	}

	public static ApiRequestTask buildSearchRequest(SearchSettings params, ApiCallback callback, int position) {
		// The two fields are crossed: the request's gender comes from the interested-in setting,
		// and interestedIn comes from the user's own gender.
		int gender = params.getInterestedIn().getValue();
		int interestedIn = params.getGender().getValue();
		int ageFrom = params.getAgeFrom();
		int ageTo = params.getAgeTo();
		boolean onlyOnline = params.isOnlyOnline();
		boolean withPhoto = params.isWithPhoto();
		int ethnicity = params.getEthnicity().getValue();
		ApiRequestTask request = new ApiRequestTask(callback, new UsersResponse());
		// BOTH leaves out the filter. interestedIn is sent as the key string from
		// Gender.fromValue, not as a number.
		if (gender != Gender.BOTH.getValue()) {
			request.addIntParam("gender", gender);
		}
		if (interestedIn != Gender.BOTH.getValue()) {
			request.addParam("interestedIn", Gender.fromValue(interestedIn).getKey());
		}
		request.addIntParam("ageFrom", ageFrom);
		request.addIntParam("ageTo", ageTo);
		request.addParam("online", Boolean.toString(onlyOnline));
		request.addParam("withPhoto", Boolean.toString(withPhoto));
		request.addIntParam("ethnicity", ethnicity);
		// Pages are 1-based with 40 items each: position 80 gives 80 / 40 + 1 = 3.
		request.addIntParam("page", position / 40 + 1);
		request.addIntParam("perPage", 40);
		// The request is sent before it is returned; callers keep the task only to match its
		// response.
		request.getJson(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/search");
		return request;
	}

}
