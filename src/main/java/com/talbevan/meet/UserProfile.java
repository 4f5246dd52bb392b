/*
 * Shows one user's profile screen. The avatar is bound at once from the contact stored in MeetApp,
 * then a getProfile request loads full details, which replace that contact and are animated in. A
 * tap on an options button records a pending action and opens a yes/no dialog, and the positive
 * button calls onClick(DialogInterface, int), which sends the wink, favourite or blacklist request
 * for that action. Responses are matched by reference to the task that produced them, and any
 * unmatched response goes to MeetActivity.
 */
package com.talbevan.meet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.response.UserResponse;
import com.talbevan.net.ApiRequestTask;

public class UserProfile extends MeetActivity implements DialogInterface.OnClickListener, View.OnClickListener
{
	private UserProfileHolder views;
	private com.talbevan.meet.model.UserProfile user;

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

	/**
	 * Each request field keeps the latest task of its kind so onResponseReceived can tell replies
	 * apart by identity. The wink task is not kept, so its reply goes to the superclass.
	 */
	private ApiRequestTask profileRequest;
	private ApiRequestTask favouriteRequest;
	private ApiRequestTask blockRequest;

	private Animation leftAnim;
	private Animation rightAnim;
	private Animation downAnim;

	@Override
	public final void onResponseReceived(final ApiRequestTask task, final ApiResponse response)
	{
		if (favouriteRequest == task)
		{
			// The favourite flag flips only once the server replies, whereas the blacklist flag
			// flips as soon as that request is sent.
			user.toggleMyFavourite();
			views.bindFavourite(user);
		}
		else if (profileRequest == task)
		{
			// The fetched profile replaces the one bound in onCreate and is also stored back as
			// MeetApp's current contact.
			user = ((UserResponse) response).getUser();

			MeetApp.getInstance().setContact(user);
			views.bindDetails(user);

			View optionsPanel = views.getOptionsPanel();
			// reset rewinds each animation so it plays from the start every time a profile reply
			// arrives.
			leftAnim.reset();
			optionsPanel.startAnimation(leftAnim);

			View aboutPanel = views.getAboutPanel();
			rightAnim.reset();
			aboutPanel.startAnimation(rightAnim);

			String status = user.getStatusText();
			// A null or empty status hides the status view entirely instead of leaving an empty
			// line.
			if ((status != null) && (status.length() > 0))
			{
				this.statusText.setVisibility(View.VISIBLE);
				downAnim.reset();
				this.statusText.startAnimation(downAnim);
			}
			else
			{
				this.statusText.setVisibility(View.GONE);
			}

			views.bindFavourite(user);
		}
		else if (task == blockRequest)
		{
			// ignore reply
		}
		else
		{
			super.onResponseReceived(task, response);
		}
	}

	@Override
	protected final void handleFailure(final ApiRequestTask task, final ApiResponse response)
	{
		// A captcha screen takes precedence; the default failure handling runs only when
		// startCaptchaIfNeeded reports that it started none.
		if (!AppNavigator.startCaptchaIfNeeded(this, response))
		{
			super.handleFailure(task, response);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Only the positive button is wired to this listener, so reaching here means the user
		// confirmed the action stored in pendingAction; which is not checked.
		if (pendingAction == 2)
		{
			suppressWaitDialog();
			favouriteRequest = new ApiRequestTask(this, new ApiResponse());
			favouriteRequest.addLongParam("userId", user.getUserId());
			// The endpoint is chosen from the state before the toggle: a current favourite is
			// removed, otherwise the user is added.
			if (user.isMyFavourite())
			{
				favouriteRequest.getJson(MeetApp.getTransport(), "https://s0.service.example/app/rest/favourites/remove");
			}
			else
			{
				favouriteRequest.getJson(MeetApp.getTransport(), "https://s0.service.example/app/rest/favourites/add");
			}

			// The favourites-changed flag is raised when the request is sent, not when it
			// succeeds.
			MeetApp.getInstance().setFavoritesChanged(true);
		}
		else if (pendingAction == 1)
		{
			suppressWaitDialog();
			ApiRequestTask winkRequest = new ApiRequestTask(this, new ApiResponse());
			winkRequest.addLongParam("contactId", user.getUserId());
			winkRequest.getJson(MeetApp.getTransport(), "https://s0.service.example/app/rest/contacts/sendWink");
			// Set after sending, so a second tap on the wink button shows the already-winked
			// notice instead of sending again.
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

			// Example: for a user not on the blacklist, add is true, blacklist/add is requested,
			// and the user is toggled to blocked before any reply arrives.
			user.toggleBlackList();
			views.setBlocked(user.isInBlackList());

			// After an unblock the block button is hidden, so this screen then offers no way to
			// block the same user again.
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
			// The photo gallery opens only when the user has at least one photo, and the gifts
			// screen only when the gift count is positive; otherwise the tap does nothing.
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
			// The dialog wording reflects the current blacklist state, and
			// onClick(DialogInterface, int) reads that state again when it chooses the endpoint.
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
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = getLayoutInflater();
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.user_profile,
			null);
		setContentView(layout);

		views = new UserProfileHolder(layout);

		// MeetApp must already hold a contact when this screen starts, because its user id is
		// needed for the profile request below.
		user = MeetApp.getInstance().getContact();

		views.findViews();
		views.bindAvatar(user);
		views.setButtonListener(this);

		avatarView = views.getAvatarView();
		statusText = views.getStatusView();

		photoButton = views.getPhotosButton();
		giftsButton = views.getGiftsButton();
		blockButton = views.getBlockButton();
		winkButton = views.getWinkButton();
		messageButton = views.getChatButton();
		favouriteButton = views.getFavouriteButton();
		giveGiftButton = views.getGiftButton();

		leftAnim = AnimationUtils.loadAnimation(this,
			R.anim.push_left_up_in);
		rightAnim = AnimationUtils.loadAnimation(this,
			R.anim.push_right_up_in);
		downAnim = AnimationUtils.loadAnimation(this,
			R.anim.push_down_in);

		suppressWaitDialog();
		profileRequest = new ApiRequestTask(this, new UserResponse());
		profileRequest.addLongParam("userId", user.getUserId());
		profileRequest.getJson(MeetApp.getTransport(), "https://s0.service.example/app/rest/users/getProfile");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		View optionsPanel = findViewById(R.id.options_panel);
		// The gift count is refreshed on every resume, but only once the options panel exists and
		// is visible.
		if ((optionsPanel != null) && (optionsPanel.getVisibility() == View.VISIBLE))
		{
			AppNavigator.showGiftCount(optionsPanel, user, giftsButton);
		}
	}
}
