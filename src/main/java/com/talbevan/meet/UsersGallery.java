/*
 * Pages through user profiles with a ViewPager whose adapter is held by MeetApp and handed this
 * activity through setGallery. Each bindUser call points the button fields, view holder and
 * current user at one page, and fetches that profile if it is not yet checked. More results come
 * through onPageRequested, which builds a search request from the intent's search settings and
 * appends the reply to MeetApp's gallery list. Wink, favourite and blacklist work as on the single
 * profile screen: a tap stores pendingAction, and a confirmed dialog sends the request for the
 * user bound last.
 */
package com.talbevan.meet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.HideOnAnimationEndListener;
import com.talbevan.list.OnPageRequestListener;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.meet.response.UserResponse;
import com.talbevan.meet.response.UsersResponse;
import com.talbevan.net.ApiRequestTask;

import java.util.List;

public class UsersGallery extends MeetActivity implements DialogInterface.OnClickListener, View.OnClickListener,
		OnPageRequestListener
{
	/**
	 * Static so it outlives this activity; it records the session in which the swipe tip was last
	 * shown, which limits the tip to once per session.
	 */
	private static String tipSessionId;

	private ViewPager pager;
	private UserProfileHolder views;
	private UserProfile user;
	private ProfilePagerAdapter usersAdapter;

	private ImageView avatarView;
	private TextView statusText;

	private Button photoButton;
	private Button giftsButton;
	private Button blockButton;
	private Button winkButton;
	private Button messageButton;
	private Button favouriteButton;
	private Button giveGiftButton;

	// 1 = wink, 2 = favourite, 3 = blacklist
	private int pendingAction;

	private ApiRequestTask profileRequest;
	private ApiRequestTask searchRequest;
	private ApiRequestTask favouriteRequest;
	private ApiRequestTask blockRequest;

	@Override
	public final void onPageRequested(int index)
	{
		Intent intent = getIntent();
		// Without an intent nothing is requested; the search settings come from its searchParams
		// extra.
		if (intent != null)
		{
			SearchSettings settings = (SearchSettings) intent
					.getSerializableExtra("searchParams");

			suppressWaitDialog();
			// The built request is kept so that its reply can be recognised in onResponseReceived.
			searchRequest = Flirts.buildSearchRequest(settings, this, index);
		}
	}

	/**
	 * Every field set here refers to the most recently bound page, so later clicks and replies act
	 * on that user only.
	 */
	public final void bindUser(int position, UserProfile user, UserProfileHolder viewHolder)
	{
		this.user = user;
		this.views = viewHolder;
		// winked is cleared on every bind, so the already-winked notice covers only a wink sent
		// since this user was last bound.
		this.winked = false;

		this.views.setButtonListener(this);

		this.avatarView = this.views.getAvatarView();
		this.statusText = this.views.getStatusView();

		this.photoButton = this.views.getPhotosButton();
		this.giftsButton = this.views.getGiftsButton();
		this.blockButton = this.views.getBlockButton();
		this.winkButton = this.views.getWinkButton();
		this.messageButton = this.views.getChatButton();
		this.favouriteButton = this.views.getFavouriteButton();
		this.giveGiftButton = this.views.getGiftButton();

		// Once a profile is marked checked it is not fetched again; an unchecked profile is
		// requested each time it is bound.
		if (!user.isChecked())
		{
			suppressWaitDialog();

			profileRequest = new ApiRequestTask(this, new UserResponse(user));
			profileRequest.addLongParam("userId", user.getUserId());
			profileRequest.getJson(MeetApp.getTransport(), "https://s0.service.example/app/rest/users/getProfile");
		}
	}

	@Override
	public final void onResponseReceived(final ApiRequestTask task, final ApiResponse response)
	{
		if (favouriteRequest == task)
		{
			user.toggleMyFavourite();
			views.bindFavourite(user);
		}
		else if (profileRequest == task)
		{
			UserProfile fetched = ((UserResponse) response).getUser();
			// The reply may arrive after the pager has bound another user. The id check keeps that
			// other user from being marked checked, so the earlier one is fetched again when it is
			// next bound.
			if (user.getUserId() == fetched.getUserId())
			{
				user.markChecked();
			}
		}
		else if (searchRequest == task)
		{
			final UsersResponse usersResponse = (UsersResponse) response;
			final int total = usersResponse.getTotalCount();
			List<UserProfile> users = usersResponse.getItems();

			final List<UserProfile> gallery = MeetApp.getInstance().getGallery();
			// Items are appended to MeetApp's gallery list in reply order, and the server's total
			// count is handed to the adapter.
			gallery.addAll(users);
			usersAdapter.setTotalCount(total);
		}
		else if (task == blockRequest)
		{
			// skip
		}
		else
		{
			super.onResponseReceived(task, response);
		}
	}

	@Override
	protected final void handleFailure(final ApiRequestTask task, final ApiResponse response)
	{
		if (!AppNavigator.startCaptchaIfNeeded(this, response))
		{
			super.handleFailure(task, response);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (pendingAction == 2)
		{
			suppressWaitDialog();
			favouriteRequest = new ApiRequestTask(this, new ApiResponse());
			favouriteRequest.addLongParam("userId", user.getUserId());
			// A current favourite is removed, otherwise the user is added; the local flag flips
			// only when favouriteRequest's reply arrives.
			if (user.isMyFavourite())
			{
				favouriteRequest.getJson(MeetApp.getTransport(), "https://s0.service.example/app/rest/favourites/remove");
			}
			else
			{
				favouriteRequest.getJson(MeetApp.getTransport(), "https://s0.service.example/app/rest/favourites/add");
			}

			MeetApp.getInstance().setFavoritesChanged(true);
		}
		else if (pendingAction == 1)
		{
			suppressWaitDialog();
			ApiRequestTask winkRequest = new ApiRequestTask(this, new ApiResponse());
			winkRequest.addLongParam("contactId", user.getUserId());
			winkRequest.getJson(MeetApp.getTransport(), "https://s0.service.example/app/rest/contacts/sendWink");
			winked = true;
		}
		else if (pendingAction == 3)
		{
			boolean add = !user.isInBlackList();

			suppressWaitDialog();

			blockRequest = new ApiRequestTask(this, new ApiResponse());
			blockRequest.addLongParam("userId", user.getUserId());

			String url = add ? "https://s0.service.example/app/rest/blacklist/add"
					: "https://s0.service.example/app/rest/blacklist/remove";
			blockRequest.getJson(MeetApp.getTransport(), url);

			// The blacklist flag is flipped and shown at once, before the server replies, and the
			// reply itself is ignored.
			user.toggleBlackList();
			views.setBlocked(user.isInBlackList());

			if (!user.isInBlackList())
			{
				this.blockButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean winked;

	@Override
	public void onClick(View v)
	{
		if (v == winkButton)
		{
			if (winked)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.wink);
				builder.setIcon(R.drawable.wink_icon);
				builder.setMessage(getResources().getString(R.string.already_winked,
					user.getName()));
				builder.setNeutralButton(android.R.string.ok, null);
				builder.show();
			}
			else
			{
				pendingAction = 1;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.wink);
				builder.setIcon(R.drawable.wink_icon);
				builder.setMessage(R.string.wink_to);

				builder.setPositiveButton(android.R.string.yes, this);
				builder.setNegativeButton(android.R.string.no, null);
				builder.show();
			}
		}
		else if (v == messageButton)
		{
			AppNavigator.openChat(this, user);
		}
		else if (v == favouriteButton)
		{
			boolean add = !user.isMyFavourite();
			String msg = add ? getResources().getString(R.string.add_to_favourites,
				user.getName()) : getResources().getString(R.string.del_from_favourites,
				user.getName());

			pendingAction = 2;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.favorites);

			if (user.isMyFavourite())
			{
				builder.setIcon(R.drawable.rem_favourite_icon);
			}
			else
			{
				builder.setIcon(R.drawable.add_favourite_icon);
			}

			builder.setMessage(msg);

			builder.setPositiveButton(android.R.string.yes, this);
			builder.setNegativeButton(android.R.string.no, null);
			builder.show();
		}
		else if (v == giveGiftButton)
		{
			AppNavigator.openGiveGift(this, user);
		}
		else if ((v == photoButton) || (v == avatarView))
		{
			// The photo gallery opens only when the user has photos, and the gifts screen only
			// when the gift count is positive; otherwise the tap does nothing.
			if (user.getPhotos().size() > 0)
			{
				AppNavigator.openPhotoGallery(this, user);
			}
		}
		else if (v == giftsButton)
		{
			if (user.getGiftsCount() > 0)
			{
				AppNavigator.openViewGifts(this, user);
			}
		}
		else if (v == blockButton)
		{
			pendingAction = 3;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (!user.isInBlackList())
			{
				builder.setTitle(R.string.block_lbl);
				builder.setMessage(R.string.block_msg);
			}
			else
			{
				builder.setTitle(R.string.unblock_lbl);
				builder.setMessage(R.string.unblock_msg);
			}

			builder.setPositiveButton(android.R.string.yes, this);
			builder.setNegativeButton(android.R.string.no, null);
			builder.show();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This is the page to open first; a missing extra opens the first page.
		int pos = getIntent().getIntExtra("position", 0);

		setContentView(R.layout.user_gallery);
		pager = (ViewPager) findViewById(R.id.users_pager);
		// The 15 dp gap is converted to pixels for the current screen density.
		pager.setPageMargin(dpToPx(15));

		usersAdapter = MeetApp.getInstance().getProfilePager();
		// Without a shared adapter there is nothing to page through, so openLogReg is started and
		// this activity finishes.
		if (usersAdapter == null)
		{
			AppNavigator.openLogReg(this, false);
			finish();
		}
		else
		{
			usersAdapter.setGallery(this);
			pager.setAdapter(usersAdapter);
			pager.setCurrentItem(pos);

			MeetApp app = MeetApp.getInstance();
			int swipeTips = app.getSwipeTips();
			String sessionId = app.getSessionId();
			// The tip shows only while fewer than three have been counted and it has not yet
			// appeared in this session. Example: swipeTips of 2 in a new session shows the tip and
			// stores 3, after which this check fails.
			if ((swipeTips < 3) && (!sessionId.equals(tipSessionId)))
			{
				View tipView = findViewById(R.id.swipe_tip);
				tipView.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
				// The tip stays fully visible for 3000 ms before fading, and the listener hides
				// the view when the fade ends.
				anim.setStartOffset(3000);
				anim.setAnimationListener(new HideOnAnimationEndListener(tipView));
				tipView.startAnimation(anim);

				swipeTips++;
				app.setSwipeTips(swipeTips);

				tipSessionId = sessionId;
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		if (usersAdapter != null)
		{
			// The adapter comes from MeetApp and outlives this activity, so it is detached here
			// and the field cleared. A null field also covers the case where onCreate finished
			// early.
			usersAdapter.resetPrimary();
			usersAdapter.setGallery(null);
			usersAdapter = null;
		}

		if (pager != null)
		{
			pager.removeAllViews();
		}

		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// views stays null until bindUser has run for some page.
		if (views != null)
		{
			View optionsPanel = views.getOptionsPanel();
			if ((optionsPanel != null) && (optionsPanel.getVisibility() == View.VISIBLE))
			{
				AppNavigator.showGiftCount(optionsPanel, user, giftsButton);
			}
		}
	}
}
